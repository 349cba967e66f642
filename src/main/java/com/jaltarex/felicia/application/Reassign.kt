/*
 * Wraps a Client in an Action, as a data class compared by that client.
 */
package com.jaltarex.felicia.application

data class Reassign(
    val client: Client
): Action()
