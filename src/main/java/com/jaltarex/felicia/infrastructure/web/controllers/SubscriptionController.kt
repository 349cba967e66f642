/*
 * Runs an HTTP server on port 8080 that lets callers subscribe to topics and then poll them for a
 * matching message. The subscribe route reads the host and topics from request headers and hands
 * them, the user and the shared clients map to startListen. It then stores the user's uid in an
 * Identification session cookie. The find route uses that cookie to look up a client in the same
 * map, so a caller must subscribe before finding.
 */
package com.jaltarex.felicia.infrastructure.web.controllers

import com.jaltarex.felicia.application.Client
import com.jaltarex.felicia.application.consume
import com.jaltarex.felicia.application.startListen
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.features.StatusPages
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.response.respond
import io.ktor.routing.post
import io.ktor.routing.routing
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.sessions.Sessions
import io.ktor.sessions.cookie
import io.ktor.sessions.get
import io.ktor.sessions.sessions
import io.ktor.sessions.set
import java.io.IOException
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Shared by every request handler and keyed by the uid kept in the session cookie; a concurrent
 * map because handlers may run on different threads.
 */
val clients = ConcurrentHashMap<UUID, Client>()

fun main() {
    embeddedServer(Netty, 8080) {
        install(Sessions) {
            cookie<IdentSession>("Identification")
        }
        routing {
            install(StatusPages) {
                // Any IOException thrown inside a route is answered with a bare 500 instead of
                // propagating.
                exception<IOException> { cause -> call.respond(HttpStatusCode.InternalServerError) }
            }

            post("/kafka/subscribe") {
                val kafkaHost =
                    call.request.headers["host"] ?: return@post parameterNotFound(this.call, "host")
                val user = getUser(call.request.headers)
                val topicsNode =
                    call.request.headers["topics"] ?: return@post parameterNotFound(this.call, "topics")
                // Splits the comma list, trims each name and drops duplicates, so "a, b,a" becomes
                // {"a", "b"}.
                val topics = topicsNode.split(",").map { it.trim() }.toSet()
                println("BBBBB ${Thread.currentThread().name}")
                startListen(topics, user, clients, kafkaHost)
                println("subscribe")
                println("cookies ${user.uid}")
                // Saving the uid lets a later find request from the same caller locate this
                // client.
                call.sessions.set(IdentSession(user.uid))
                call.response.status(HttpStatusCode.OK)
                call.respond("")
            }

            post("/kafka/find") {
                val pattern =
                    call.request.queryParameters["pattern"] ?: return@post parameterNotFound(this.call, "pattern")
                val topic = call.request.headers["topic"] ?: return@post parameterNotFound(this.call, "topic")
                // A non-numeric timeout is rejected the same way as a missing one.
                val timeout = call.request.headers["timeout"]?.toLongOrNull()
                    ?: return@post parameterNotFound(this.call, "timeout")

                val session = call.sessions.get<IdentSession>() ?: return@post parameterNotFound(this.call, "Identification")
                println("session: $session")

                val client = clients[session.uid]
                if (client == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    return@post call.respond("Client not found")
                }

                // Only topics named at subscribe time can be searched.
                if (!client.topics.contains(topic)) {
                    call.response.status(HttpStatusCode.BadRequest)
                    return@post call.respond("Cannot find topic '$topic' in client's subscriptions.")
                }

                // The header is read as seconds, so "5" gives consume a five-second wait.
                val duration = Duration.ofSeconds(timeout)
                val message = consume(duration, client.source, pattern, topic)
                if (message != null) {
                    call.respond(TextContent(message, ContentType.Application.Json, HttpStatusCode.OK))
                } else {
                    // A null result means no match arrived in time, answered as 204 with an empty
                    // body.
                    call.response.status(HttpStatusCode.NoContent)
                    call.respond("")
                }
            }
        }
    }.start(true)
}
