/*
 * Turns one KafkaInfo into Properties for a producer, a consumer or an admin client. Each method
 * first sets its client-specific values and then calls putAuthConfig last. putAuthConfig adds
 * security settings only when KafkaInfo names a security protocol. Producer and consumer both
 * exchange raw byte arrays for keys and values.
 */
package kd.bos.mq.kafka;

import java.util.Properties;

import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.util.StringUtils;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

public class KafkaConfig {
    static Properties getProducerConfig(KafkaInfo kafkaInfo) {
        Properties properties = new Properties();
        properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaInfo.getHost());
        properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());

        // The limit comes from the mq.message.payload system property and defaults to 1048576
        // bytes (1 MiB). The value is not validated here; Kafka parses it when the client is
        // built.
        String serverMaxMsg = System.getProperty("mq.message.payload", "1048576");
        properties.put(ProducerConfig.MAX_REQUEST_SIZE_CONFIG, serverMaxMsg);

        /*Producer的主要配置*/
        properties.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, "30000");
        properties.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, "30000");
        properties.put(ProducerConfig.RETRIES_CONFIG, "2");

        // acks=all makes the producer wait for every in-sync replica. Together with 2 retries,
        // this gives stronger delivery than the senders' acks=0.
        properties.put(ProducerConfig.ACKS_CONFIG, "all");

        putAuthConfig(kafkaInfo, properties);
        return properties;
    }

    public static Properties getConsumerConfig(KafkaInfo kafkaInfo) {
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaInfo.getHost());
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());

        // With auto commit off, offsets advance only when the consuming code commits them
        // explicitly.
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");

        //读不到消息时，跳过消息，只读最新消息
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG , "latest");

        //拉取过来消息的最大小数量
        properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, "10");
        // 客户端与服务端通信的，请求超时
        properties.put(ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG, "30000");
        //消费者内置的业务线程池需要得到处理时间，否则会被踢出去
        properties.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, "600000");

        //客户端身份验证
        putAuthConfig(kafkaInfo, properties);

        return properties;
    }

    static Properties getAdminConfig(KafkaInfo kafkaInfo) {
        Properties properties = new Properties();
        properties.setProperty(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaInfo.getHost());
        properties.setProperty(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, "30000");
        putAuthConfig(kafkaInfo, properties);
        return properties;
    }

    private static void putAuthConfig(KafkaInfo kafkaInfo, Properties properties) {
        // A null or empty protocol adds no security properties, so the client uses Kafka's default
        // PLAINTEXT.
        if (StringUtils.isEmpty(kafkaInfo.getSecurityProtocol())){
            return;
        }
       String securityProtocol = kafkaInfo.getSecurityProtocol();
        properties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, securityProtocol);
        // The match is exact and case-sensitive. Any other value, such as "sasl_ssl", reaches
        // default, and only security.protocol is set.
        switch (securityProtocol) {
            case "SASL_PLAINTEXT":
                // Values are taken from KafkaInfo as they are, with no default. Properties is a
                // Hashtable, so a null mechanism or JAAS string makes put throw
                // NullPointerException.
                properties.put(SaslConfigs.SASL_MECHANISM, kafkaInfo.getSaslMechanism());
                properties.put(SaslConfigs.SASL_JAAS_CONFIG, kafkaInfo.getSaslJaasConfig());
                break;
            case "SSL":
                KafkamqFactory.addSslConfig(properties, kafkaInfo.getSslTruststoreLocation(), kafkaInfo.getSslTruststorePassword(),
                        kafkaInfo.getSslKeyPassword(), kafkaInfo.getSslKeystoreType(), kafkaInfo.getSslKeystoreLocation(), kafkaInfo.getSslKeystorePassword());
                break;
            // SASL_SSL needs both the SASL credentials and the SSL stores, so it combines the two
            // cases above.
            case "SASL_SSL":
                properties.put(SaslConfigs.SASL_MECHANISM, kafkaInfo.getSaslMechanism());
                properties.put(SaslConfigs.SASL_JAAS_CONFIG, kafkaInfo.getSaslJaasConfig());
                KafkamqFactory.addSslConfig(properties, kafkaInfo.getSslTruststoreLocation(), kafkaInfo.getSslTruststorePassword(),
                        kafkaInfo.getSslKeyPassword(), kafkaInfo.getSslKeystoreType(), kafkaInfo.getSslKeystoreLocation(), kafkaInfo.getSslKeystorePassword());
                break;
            default:
        }
    }
}
