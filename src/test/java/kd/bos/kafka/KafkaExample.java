/*
 * Sends each command-line message to a topic and reads the same messages back, from platform
 * settings through to a sender. The connection text is set as a system property and parsed by
 * KafkamqFactory, the topic is made with one partition, and a consumer is assigned and positioned
 * before anything is sent. The sender is closed before polling starts.
 */
package kd.bos.kafka;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.kafka.enums.SerializerType;
import kd.bos.mq.kafka.KafkaConfig;
import kd.bos.mq.kafka.KafkaMQTopicUtil;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

/**
 * What a caller writes. Arguments: a broker address, a topic, then the messages to send.
 */
public class KafkaExample {

    public static void main(String[] args) {
        // 平台把连接信息以properties文本放在系统属性中
        System.setProperty("mq.kafka.example", "host=" + args[0] + "\nvhost=example\n");
        // The vhost is in the text only because getKafkaInfo throws without one.
        KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo("mq.kafka.example");
        String topic = args[1];
        KafkaMQTopicUtil.createTopic(kafkaInfo, topic, 1);

        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(KafkaConfig.getConsumerConfig(kafkaInfo))) {
            List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
                    .map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
            consumer.assign(partitions);
            // auto.offset.reset is latest: fixing the positions now reads only what is sent below
            partitions.forEach(consumer::position);

            IKafkaSender<String> sender = KafkaFactory.getPlaintextSender(SerializerType.STRING, kafkaInfo.getHost(), topic);
            for (int i = 2; i < args.length; i++) {
                sender.send(args[i]);
            }
            sender.close();

            int read = 0;
            // Stops once it has read as many records as were sent, or after 30 polls of up to one
            // second; with messages a, b and c, args.length is 5 and it stops after three records.
            for (int polls = 0; read < args.length - 2 && polls < 30; polls++) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofSeconds(1))) {
                    System.out.println("read: " + new String(record.value(), StandardCharsets.UTF_8));
                    read++;
                }
            }
        }
    }
}
