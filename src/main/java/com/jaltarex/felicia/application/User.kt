/*
 * Sealed base for users, each exposing a uid and a group id.
 */
package com.jaltarex.felicia.application

import java.util.UUID

sealed class User {

    abstract val uid: UUID

    abstract val groupId: String
}
