/*
 * Holds a session's UUID in a data class compared by that value.
 */
package com.jaltarex.felicia.infrastructure.web.controllers

import java.util.UUID

data class IdentSession(
    val uid: UUID
)
