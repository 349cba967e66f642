/*
 * Pairs a Kafka consumer of string keys and values with the set of topics it reads.
 */
package com.jaltarex.felicia.application

import org.apache.kafka.clients.consumer.KafkaConsumer

data class Client(
    val topics: Set<String>,
    val source: KafkaConsumer<String, String>
)
