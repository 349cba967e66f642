/*
 * Describes how a Kafka client authenticates: either not at all, or with login and password.
 */
package com.jaltarex.felicia.application

sealed class KafkaAuthCredentials {

    object NoAuth: KafkaAuthCredentials()

    class SaslAuth(val login: String, val password: String): KafkaAuthCredentials() {
        /**
         * A JAAS entry for the PLAIN login module, used as sasl.jaas.config.
         */
        val SASL_JAAS = "org.apache.kafka.common.security.plain.PlainLoginModule required " +
            "username=\"$login\" password=\"$password\";"
    }
}
