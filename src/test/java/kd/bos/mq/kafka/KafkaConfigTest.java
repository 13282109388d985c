/*
 * Checks that KafkaConfig.getConsumerConfig carries the security settings of a parsed KafkaInfo.
 * One message goes in through PLAINTEXT, then it is read back through the SASL_PLAINTEXT and SSL
 * listeners using configs built from properties texts, so each read can only succeed if its
 * listener's login or TLS setup is right.
 */
package kd.bos.mq.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import kd.bos.kafka.IKafkaSender;
import kd.bos.kafka.KafkaFactory;
import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.kafka.TestBroker;
import kd.bos.kafka.enums.SerializerType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaConfigTest {

    @BeforeAll
    static void startBroker() throws Exception {
        TestBroker.start();
    }

    @Test
    void consumerConfigsReadThroughTheSaslAndSslListeners() {
        IKafkaSender<String> sender = KafkaFactory.getPlaintextSender(SerializerType.STRING, TestBroker.plaintext, "consumer");
        sender.send("consumed");
        sender.close();

        // vhost v is given only because getKafkaInfo requires one.
        System.setProperty("test.kafka.sasl", "host=" + TestBroker.saslPlaintext + "\nvhost=v\nsecurity.protocol=SASL_PLAINTEXT\n"
                + "user=" + TestBroker.USER + "\npassword=" + TestBroker.PASSWORD + "\n");
        System.setProperty("test.kafka.ssl", "host=" + TestBroker.ssl + "\nvhost=v\nsecurity.protocol=SSL\n"
                + "ssl.truststore.location=" + TestBroker.truststore + "\nssl.truststore.password=" + TestBroker.STORE_PASSWORD + "\n");
        KafkaInfo sasl = KafkamqFactory.getKafkaInfo("test.kafka.sasl");
        KafkaInfo ssl = KafkamqFactory.getKafkaInfo("test.kafka.ssl");

        // Each read uses its own consumer from the topic's start, so both find the same single
        // message.
        assertEquals(Collections.singletonList("consumed"), TestBroker.read(KafkaConfig.getConsumerConfig(sasl), "consumer", 1));
        assertEquals(Collections.singletonList("consumed"), TestBroker.read(KafkaConfig.getConsumerConfig(ssl), "consumer", 1));
    }
}
