/*
 * Checks how KafkamqFactory.getKafkaInfo parses a properties text kept in a system property: which
 * fields it copies, which it derives or defaults, that it caches by property name, and that
 * missing settings raise KDException.
 */
package kd.bos.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.exception.KDException;

import org.junit.jupiter.api.Test;

class KafkamqFactoryTest {
    /**
     * Gives a keystore type, keystore location and key password but no keystore password, so the
     * keystore fields are expected to be dropped.
     */
    private static final String SASL_SSL = "host=127.0.0.1:9093\nuser=u\npassword=p\nvhost=v\nsecurity.protocol=SASL_SSL\n"
            + "ssl.truststore.location=/trust.p12\nssl.truststore.password=tp\nssl.key.password=kp\n"
            + "ssl.keystore.type=PKCS12\nssl.keystore.location=/key.p12\n";

    @Test
    void parsesSaslSslSettingsAndCachesThem() {
        System.setProperty("test.kafka.saslssl", SASL_SSL);
        // Same text plus a keystore password and an explicit mechanism, under a second property
        // name so the first cached result is not reused.
        System.setProperty("test.kafka.keystore", SASL_SSL + "ssl.keystore.password=kp\nsasl.mechanism=SCRAM-SHA-256\n");

        KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo("test.kafka.saslssl");
        assertEquals("SASL_SSL", kafkaInfo.getSecurityProtocol());
        // No sasl.mechanism is in the text, so PLAIN is the default.
        assertEquals("PLAIN", kafkaInfo.getSaslMechanism());
        assertEquals("org.apache.kafka.common.security.plain.PlainLoginModule required username=\"u\" password=\"p\";",
                kafkaInfo.getSaslJaasConfig());
        assertEquals("/trust.p12", kafkaInfo.getSslTruststoreLocation());
        assertEquals("tp", kafkaInfo.getSslTruststorePassword());
        // Both stay null although the text sets them, because ssl.keystore.password is missing.
        assertNull(kafkaInfo.getSslKeystoreLocation());
        assertNull(kafkaInfo.getSslKeyPassword());
        // A second call with the same name returns the very same object.
        assertSame(kafkaInfo, KafkamqFactory.getKafkaInfo("test.kafka.saslssl"));

        KafkaInfo withKeystore = KafkamqFactory.getKafkaInfo("test.kafka.keystore");
        assertEquals("SCRAM-SHA-256", withKeystore.getSaslMechanism());
        assertEquals("PKCS12", withKeystore.getSslKeystoreType());
        assertEquals("/key.p12", withKeystore.getSslKeystoreLocation());
        assertEquals("kp", withKeystore.getSslKeystorePassword());
        assertEquals("kp", withKeystore.getSslKeyPassword());
    }

    @Test
    void missingSettingsEndInKDException() {
        System.setProperty("test.kafka.novhost", "host=127.0.0.1:9092\n");
        System.setProperty("test.kafka.notruststore", "host=127.0.0.1:9092\nvhost=v\nsecurity.protocol=SSL\nssl.truststore.password=tp\n");

        // In turn: no such property at all, a text with a host but no vhost, and SSL with a
        // truststore password but no truststore location.
        assertThrows(KDException.class, () -> KafkamqFactory.getKafkaInfo("test.kafka.unset"));
        assertThrows(KDException.class, () -> KafkamqFactory.getKafkaInfo("test.kafka.novhost"));
        assertThrows(KDException.class, () -> KafkamqFactory.getKafkaInfo("test.kafka.notruststore"));
    }
}
