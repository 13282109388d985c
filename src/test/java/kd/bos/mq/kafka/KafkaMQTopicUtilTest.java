/*
 * Checks KafkaMQTopicUtil.createTopic against the shared broker: a topic is made with the
 * requested partition count, a repeat call for an existing topic still succeeds, and with
 * autocreate disabled nothing is made though the call reports success.
 */
package kd.bos.mq.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.TestBroker;

import org.apache.kafka.clients.admin.AdminClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaMQTopicUtilTest {

    @BeforeAll
    static void startBroker() throws Exception {
        TestBroker.start();
    }

    @Test
    void createsATopicOnceAndNothingWhenDisabled() throws Exception {
        KafkaInfo kafkaInfo = new KafkaInfo();
        kafkaInfo.setHost(TestBroker.plaintext);
        assertTrue(KafkaMQTopicUtil.createTopic(kafkaInfo, "created", 3));
        // The topic now exists, yet the call still returns true.
        assertTrue(KafkaMQTopicUtil.createTopic(kafkaInfo, "created", 3));
        System.setProperty("mq.kafka.topic.autocreate.enable", "false");
        try {
            assertTrue(KafkaMQTopicUtil.createTopic(kafkaInfo, "not-created", 3));
        } finally {
            // Cleared in finally so later tests in the JVM see the default again even if the
            // assertion fails.
            System.clearProperty("mq.kafka.topic.autocreate.enable");
        }

        try (AdminClient admin = AdminClient.create(KafkaConfig.getAdminConfig(kafkaInfo))) {
            // Three partitions show that the first call created the topic and the second did not
            // replace it.
            assertEquals(3, admin.describeTopics(Collections.singleton("created")).allTopicNames().get()
                    .get("created").partitions().size());
            assertFalse(admin.listTopics().names().get().contains("not-created"));
        }
    }
}
