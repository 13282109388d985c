/*
 * Checks KafkaFactory against the shared test broker: every serializer type over PLAINTEXT, the
 * sender cache, SASL senders including a failed build, and SSL and SASL_SSL senders. Each test
 * sends one message per topic, closes its senders, then reads every topic back from its start
 * through the PLAINTEXT listener and expects exactly that message.
 */
package kd.bos.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import kd.bos.kafka.enums.SerializerType;

import org.apache.kafka.common.config.ConfigException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaFactoryTest {

    /**
     * start() returns at once if a broker already runs, so all test classes in one JVM share a
     * single broker.
     */
    @BeforeAll
    static void startBroker() throws Exception {
        TestBroker.start();
    }

    @Test
    void plaintextSendersDeliverEachTypeAndAreCachedPerTypeHostAndTopic() {
        IKafkaSender<String> string = KafkaFactory.getPlaintextSender(SerializerType.STRING, TestBroker.plaintext, "plain-string");
        IKafkaSender<byte[]> byteArray = KafkaFactory.getPlaintextSender(SerializerType.BYTE_ARRAY, TestBroker.plaintext, "plain-bytes");
        IKafkaSender<ByteBuffer> byteBuffer = KafkaFactory.getPlaintextSender(SerializerType.BYTE_BUFFER, TestBroker.plaintext, "plain-buffer");
        // The same type, host and topic return the cached instance; a different topic alone gives
        // a new one.
        assertSame(string, KafkaFactory.getPlaintextSender(SerializerType.STRING, TestBroker.plaintext, "plain-string"));
        assertNotSame(string, KafkaFactory.getPlaintextSender(SerializerType.STRING, TestBroker.plaintext, "plain-other"));

        string.send("text");
        byteArray.send("bytes".getBytes(StandardCharsets.UTF_8));
        byteBuffer.send(ByteBuffer.wrap("buffer".getBytes(StandardCharsets.UTF_8)));
        string.close();
        byteArray.close();
        byteBuffer.close();
        // Asking again with the plain-other arguments returns the sender cached at the
        // assertNotSame above, so this closes that one.
        KafkaFactory.getPlaintextSender(SerializerType.STRING, TestBroker.plaintext, "plain-other").close();

        // read seeks to the start of the topic, so messages sent before it was called are still
        // found.
        assertEquals(Collections.singletonList("text"), TestBroker.read("plain-string", 1));
        assertEquals(Collections.singletonList("bytes"), TestBroker.read("plain-bytes", 1));
        assertEquals(Collections.singletonList("buffer"), TestBroker.read("plain-buffer", 1));
    }

    @Test
    void saslSendersDeliverAndAFailedBuildCachesNothing() {
        // With an empty password the build throws ConfigException; the next call with the same
        // type, host and topic still returns a working sender, which shows the failed build was
        // not cached.
        assertThrows(ConfigException.class, () -> KafkaFactory.getSaslSender(SerializerType.STRING, TestBroker.saslPlaintext,
                "sasl", null, null, TestBroker.USER, ""));
        IKafkaSender<String> sasl = KafkaFactory.getSaslSender(SerializerType.STRING, TestBroker.saslPlaintext,
                "sasl", null, null, TestBroker.USER, TestBroker.PASSWORD);
        // getSender with a user and password reaches the SASL_PLAINTEXT listener, so it sets up
        // SASL as getSaslSender does.
        IKafkaSender<String> deprecated = KafkaFactory.getSender(SerializerType.STRING, TestBroker.saslPlaintext,
                "sasl-deprecated", TestBroker.USER, TestBroker.PASSWORD);
        sasl.send("sasl");
        deprecated.send("deprecated");
        sasl.close();
        deprecated.close();

        assertEquals(Collections.singletonList("sasl"), TestBroker.read("sasl", 1));
        assertEquals(Collections.singletonList("deprecated"), TestBroker.read("sasl-deprecated", 1));
    }

    @Test
    void sslSendersDeliverThroughTheSslListeners() {
        // Only the truststore and its password are given: the broker sets no ssl.client.auth, so
        // the client needs no keystore.
        IKafkaSender<String> ssl = KafkaFactory.getSslSender(SerializerType.STRING, TestBroker.ssl, "ssl",
                TestBroker.truststore, TestBroker.STORE_PASSWORD, null, null, null, null);
        IKafkaSender<String> saslSsl = KafkaFactory.getSaslAndSslSender(SerializerType.STRING, TestBroker.saslSsl, "sasl-ssl",
                null, null, TestBroker.USER, TestBroker.PASSWORD, TestBroker.truststore, TestBroker.STORE_PASSWORD, null, null, null, null);
        ssl.send("ssl");
        saslSsl.send("sasl-ssl");
        ssl.close();
        saslSsl.close();

        assertEquals(Collections.singletonList("ssl"), TestBroker.read("ssl", 1));
        assertEquals(Collections.singletonList("sasl-ssl"), TestBroker.read("sasl-ssl", 1));
    }
}
