/*
 * Turns request headers into a User and answers with a 400 status and a message when a header
 * parameter is missing.
 */
package com.jaltarex.felicia.infrastructure.web.controllers

import com.jaltarex.felicia.application.AuthorizedUser
import com.jaltarex.felicia.application.NonAuthorizedUser
import com.jaltarex.felicia.application.User
import io.ktor.application.ApplicationCall
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import java.util.UUID

fun getUser(headers: Headers): User{
    val login = headers["login"]
    val password = headers["password"]
    // A missing group_id header gets a fresh random UUID, so such requests land in unrelated
    // groups.
    val groupId = headers["group_id"] ?: UUID.randomUUID().toString()

    // Login and password must both be present; either one alone yields a NonAuthorizedUser and is
    // otherwise ignored.
    return if (login != null && password != null) {
        AuthorizedUser(
            login = login,
            password = password,
            groupId = groupId
        )
    } else {
        NonAuthorizedUser(
            groupId = groupId
        )
    }
}

suspend fun parameterNotFound(call: ApplicationCall, parameter: String): Unit = with(call) {
    response.status(
        value = HttpStatusCode.BadRequest
    )
    // The status is set first, then the response pipeline runs with the message text as its
    // subject.
    response.pipeline.execute(
        context = this,
        subject = "Could not find paramenter '$parameter' in headers to connect"
    )
}
