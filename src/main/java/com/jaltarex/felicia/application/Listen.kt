/*
 * Creates a per-user Kafka consumer and searches one of its topics for a record matching a regular
 * expression. startListen must run first: it blocks until partitions are assigned and stores the
 * consumer in the shared clients map under the user's uid. consume then polls that consumer until
 * a match is found or the deadline passes.
 */
package com.jaltarex.felicia.application

import org.apache.kafka.clients.consumer.KafkaConsumer
import java.time.Duration
import java.time.Instant
import java.util.UUID

fun startListen(topics: Set<String>, user: User, clients: MutableMap<UUID, Client>, kafkaHost: String) {
    val credentials = when (user) {
        is AuthorizedUser -> KafkaAuthCredentials.SaslAuth(user.login, user.password)
        is NonAuthorizedUser -> KafkaAuthCredentials.NoAuth
    }
    val consumer = createKafkaConsumer(kafkaHost, credentials, user.groupId)
    consumer.subscribe(topics)
    // Polling drives the group join, so loop until partitions are assigned.
    while (consumer.assignment().isEmpty()) consumer.poll(Duration.ofMillis(100))
    // Fixes each partition's start offset now, at the log end, before anything is published
    // afterwards.
    consumer.assignment().forEach { consumer.position(it) }
    clients[user.uid] = Client(topics, consumer)
}

fun consume(duration: Duration, consumer: KafkaConsumer<String, String>, pattern: String, topic: String): String? {
    val regex = Regex(pattern)
    val end = Instant.now() + duration
    // Only the requested topic is fetched during the search.
    consumer.pause(consumer.assignment().filter { it.topic() != topic })
    try {
        while (Instant.now() < end) {
            val records = consumer.poll(maxOf(Duration.between(Instant.now(), end), Duration.ZERO))
            for (partition in records.partitions()) {
                val found = records.records(partition).firstOrNull { regex.containsMatchIn(it.value()) } ?: continue
                // Rewinds every returned partition to its first fetched record, so unexamined
                // records come back on the next call. The matched partition then moves just past
                // the match.
                records.partitions().forEach { consumer.seek(it, records.records(it).first().offset()) }
                consumer.seek(partition, found.offset() + 1)
                return found.value()
            }
        }
        return null
    } finally {
        // Undoes the pause even when returning early or throwing.
        consumer.resume(consumer.paused())
    }
}
