/*
 * Builds Kafka consumers and producers that read and write plain string keys and values. The
 * consumer's security settings depend on the credentials: SASL over SSL with the PLAIN mechanism
 * when a login is given, nothing extra otherwise. The producer only takes a bootstrap host.
 */
package com.jaltarex.felicia.application

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import java.util.Properties

fun createKafkaConsumer(
    host: String,
    authCredentials: KafkaAuthCredentials,
    groupId: String
): KafkaConsumer<String, String> {

    val props = Properties().apply {
        /** Основные настройки **/
        put("bootstrap.servers", host)
        put("group.id", groupId)
        put("key.deserializer", StringDeserializer::class.java)
        put("value.deserializer", StringDeserializer::class.java)
        // No offsets are committed by the client on its own.
        put("enable.auto.commit", false)
        // With no committed offset, a group starts at each partition's end, so only records
        // published after assignment are read.
        put("auto.offset.reset", "latest")

        /** Аутинтификация **/
        when(authCredentials){
            is KafkaAuthCredentials.SaslAuth -> {
                put("security.protocol","SASL_SSL")
                put("sasl.mechanism", "PLAIN")
                put("sasl.jaas.config", authCredentials.SASL_JAAS)
            }
        }
    }

    return KafkaConsumer(props)
}

fun createKafkaProducer(
    host: String
): KafkaProducer<String, String> {

    val properties = Properties().apply {
        put("bootstrap.servers", host)
        put("key.serializer", StringSerializer::class.java)
        put("value.serializer", StringSerializer::class.java)
    }

    return KafkaProducer<String, String>(properties)
}
