/*
 * Declares NewClient as an Action subclass that carries no data.
 */
package com.jaltarex.felicia.application

class NewClient: Action()
