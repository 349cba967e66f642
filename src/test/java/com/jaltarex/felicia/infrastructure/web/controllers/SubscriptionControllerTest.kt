/*
 * Starts the web application in-process on port 8080 and drives it over HTTP while publishing with
 * a real producer. Each test subscribes with headers naming a broker host and topics, keeps the
 * returned cookie, then calls find with that cookie, a topic and a pattern. Random topic names
 * keep tests from sharing data.
 */
package com.jaltarex.felicia.infrastructure.web.controllers

import com.jaltarex.felicia.application.createKafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread

/** Needs the broker of stubs/kafka/start. */
class SubscriptionControllerTest {

    companion object {
        /**
         * Always publishes through the plaintext listener on 9092, even when a test subscribes
         * through 9093.
         */
        private val producer by lazy { createKafkaProducer("localhost:9092") }
        private lateinit var http: HttpClient

        @BeforeClass @JvmStatic
        fun start() {
            // Lets requests set the host header, which carries the broker address.
            System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host")
            // The in-process consumers trust the stub broker's SSL certificate from this store.
            System.setProperty("javax.net.ssl.trustStore", (System.getenv("TMPDIR") ?: "/tmp") + "/kafka-stub/truststore.jks")
            http = HttpClient.newHttpClient()
            // Waits until port 8080 accepts connections before any test runs.
            thread(isDaemon = true) { main() }
            while (runCatching { Socket("localhost", 8080).close() }.isFailure) Thread.sleep(100)
        }
    }

    private fun post(path: String, vararg headers: String): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("http://localhost:8080$path")).headers(*headers)
            .timeout(Duration.ofSeconds(30))
        return http.send(request.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun subscribe(vararg headers: String) =
        post("/kafka/subscribe", *headers).headers().firstValue("set-cookie").get().substringBefore(";")

    private fun find(cookie: String, topic: String, pattern: String) =
        post("/kafka/find?pattern=$pattern", "cookie", cookie, "topic", topic, "timeout", "5")

    private fun publish(topic: String, vararg values: String) {
        values.forEach { producer.send(ProducerRecord(topic, it)) }
        producer.flush()
    }

    private fun topic() = "test-" + UUID.randomUUID()

    @Test
    fun findsMessagePublishedAfterSubscribe() {
        val topic = topic()
        val cookie = subscribe("host", "localhost:9092", "topics", topic)
        // The first value doesn't match, so find has to skip past it.
        publish(topic, "no", "{\"id\":42}")
        val found = find(cookie, topic, "id.:42")
        assertEquals(200, found.statusCode())
        assertEquals("{\"id\":42}", found.body())
        assertEquals("application/json", found.headers().firstValue("content-type").get())
        // 204 means no match within the five-second timeout.
        assertEquals(204, find(cookie, topic, "absent").statusCode())
    }

    @Test
    fun findsOverSasl() {
        val topic = topic()
        // Port 9093 with a login makes the server use SASL credentials.
        val cookie = subscribe("host", "localhost:9093", "topics", topic, "login", "client", "password", "client-secret")
        publish(topic, "secret")
        assertEquals("secret", find(cookie, topic, "sec").body())
    }

    @Test
    fun laterFindsSeeWhatEarlierOnesLeft() {
        val (first, second) = topic() to topic()
        val cookie = subscribe("host", "localhost:9092", "topics", "$first, $second")
        publish(second, "b1")
        publish(first, "a1", "a2")
        // Returns a1 and leaves a2 for the third call. Searching first must not lose b1 on second.
        assertEquals("a1", find(cookie, first, "a").body())
        assertEquals("b1", find(cookie, second, "b").body())
        assertEquals("a2", find(cookie, first, "a").body())
    }

    @Test
    fun answersBadRequest() {
        // Missing topics header.
        assertEquals(400, post("/kafka/subscribe", "host", "localhost:9092").statusCode())
        // No cookie.
        assertEquals(400, post("/kafka/find", "topic", "t", "timeout", "1").statusCode())
        val cookie = subscribe("host", "localhost:9092", "topics", topic())
        // A topic outside the subscription is rejected.
        assertEquals(400, find(cookie, "other", ".").statusCode())
    }
}
