/*
 * Models a user who sent no credentials; the private constructor forces creation through invoke,
 * which gives each instance a random uid.
 */
package com.jaltarex.felicia.application

import java.util.UUID

class NonAuthorizedUser private constructor(
    override val uid: UUID,
    override val groupId: String
): User() {

    companion object {
        operator fun invoke(groupId: String): NonAuthorizedUser {
            return NonAuthorizedUser(
                uid = UUID.randomUUID(),
                groupId = groupId
            )
        }
    }
}
