/*
 * Declares an empty sealed base type with no members of its own.
 */
package com.jaltarex.felicia.application

sealed class Action
