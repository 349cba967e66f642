/*
 * Holds a user's login, password and consumer group id; the private constructor forces creation
 * through invoke, which gives every new instance a fresh random UUID.
 */
package com.jaltarex.felicia.application

import java.util.UUID

class AuthorizedUser private constructor(
    override val uid: UUID,
    override val groupId: String,
    val login: String,
    val password: String
): User() {

    companion object {
        operator fun invoke(login: String, password: String, groupId: String): AuthorizedUser {
            return AuthorizedUser(
                uid = UUID.randomUUID(),
                groupId = groupId,
                login = login,
                password = password
            )
        }
    }
}
