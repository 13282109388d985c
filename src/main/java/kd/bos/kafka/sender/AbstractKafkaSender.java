/*
 * Builds one Kafka producer per instance from a serializer class name, a broker list and optional
 * SASL and/or SSL settings, then sends each message to the topic fixed at construction. Every
 * constructor fills a fresh Properties in the same order: common settings, then SASL, then SSL,
 * and only then creates the producer. The order matters because setSslProperties reads the
 * protocol that setSaslProperties wrote in order to choose SASL_SSL or SSL. send logs exceptions
 * instead of throwing them. close shuts the producer down, and the instance has no way to reopen
 * it.
 */
package kd.bos.kafka.sender;

import java.util.Properties;

import javax.annotation.Nonnull;

import kd.bos.kafka.IKafkaSender;
import kd.bos.kafka.KafkamqFactory;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractKafkaSender<T> implements IKafkaSender<T> {
    private static final String BOOTSTRAP_SERVERS_CONFIG = "bootstrap.servers";
    private static final String SASL_JAAS_CONFIG = "sasl.jaas.config";
    private static final String SASL_MECHANISM = "sasl.mechanism";
    private static final String SECURITY_PROTOCOL = "security.protocol";
    private static final Logger logger = LoggerFactory.getLogger(AbstractKafkaSender.class);
    private String topic;
    private Properties props;
    private Producer<String, T> producer;

    /**
     * Delegates with the KafkamqFactory default SASL mechanism and login module in place of
     * explicit values.
     */
    @Deprecated
    public AbstractKafkaSender(String serializerType, String host, String topic, String user, String pwd)  {
        this(serializerType, host, topic, KafkamqFactory.DEFAULT_SASL_MECHANISM, KafkamqFactory.DEFAULT_SASL_LOGINMODULECLASS, user, pwd);
    }

    public AbstractKafkaSender(String serializerType, String host, String topic, String saslMechanism, String loginModule, String user, String pwd)  {
        this.topic = topic;
        this.props = new Properties();
        setCommonProperties(props, serializerType, host);
        setSaslProperties(props, saslMechanism, loginModule, user, pwd);
        // The producer is built only after every property is set, because KafkaProducer reads its
        // configuration when it is constructed.
        this.producer = new KafkaProducer<String, T>(props);
    }

    /**
     * There is no SASL step here, so setSslProperties finds no SASL_PLAINTEXT protocol and selects
     * plain SSL.
     */
    public AbstractKafkaSender(String serializerType, String host, String topic,  @Nonnull String sslTruststoreLocation,  @Nonnull String sslTruststorePassword, String sslKeyPassword, String sslKeystoreType, String sslKeystoreLocation, String sslKeystorePassword) {
        this.topic = topic;
        this.props = new Properties();
        setCommonProperties(props, serializerType, host);
        setSslProperties(props, sslTruststoreLocation, sslTruststorePassword, sslKeyPassword, sslKeystoreType, sslKeystoreLocation, sslKeystorePassword);
        this.producer = new KafkaProducer<String, T>(props);
    }

    /**
     * The SASL step must run before the SSL step. If user or pwd is null, the SASL step writes
     * nothing and the protocol ends up as SSL alone.
     */
    public AbstractKafkaSender(String serializerType, String host, String topic, String saslMechanism, String loginModule, String user, String pwd,
                               @Nonnull String sslTruststoreLocation,  @Nonnull String sslTruststorePassword, String sslKeyPassword, String sslKeystoreType, String sslKeystoreLocation, String sslKeystorePassword) {
        this.topic = topic;
        this.props = new Properties();
        setCommonProperties(props, serializerType, host);
        setSaslProperties(props, saslMechanism, loginModule, user, pwd);
        setSslProperties(props, sslTruststoreLocation, sslTruststorePassword, sslKeyPassword, sslKeystoreType, sslKeystoreLocation, sslKeystorePassword);
        this.producer = new KafkaProducer<String, T>(props);
    }

    @Override
    public void send(T kafkaMsg) {
        try {
            // The record has no key, so the producer's partitioner chooses the partition. With
            // acks=0, a broker-side failure does not reach this catch.
            producer.send(new ProducerRecord<String, T>(topic, kafkaMsg));
        } catch (Exception e) {
            logger.warn("AbstractKafkaSender send error", e);
        }
    }

    /**
     * The same serializer class is used for both key and value. acks=0 means the producer waits
     * for no broker acknowledgement. The request size limit is 1024*1024*10 = 10485760 bytes.
     */
    private static void setCommonProperties(Properties properties, String serializerType, String host) {
        properties.setProperty(BOOTSTRAP_SERVERS_CONFIG, host);
        properties.setProperty("key.serializer", serializerType);
        properties.setProperty("value.serializer", serializerType);
        properties.setProperty("acks", "0");
        properties.setProperty("max.request.size", String.valueOf(1024 * 1024 * 10));
    }

    private void setSaslProperties(Properties properties, String saslMechanism, String loginModule, String user, String password) {
        // SASL is configured only when both user and password are non-null. Otherwise no protocol
        // is written here, so the connection stays plaintext unless SSL is added later.
        if (user != null && password != null) {
            properties.setProperty(SECURITY_PROTOCOL, SecurityProtocol.SASL_PLAINTEXT.name);
            // A null mechanism falls back to the factory default. A null loginModule is passed
            // through to getSaslJaasConfig unchanged.
            String mechanism = saslMechanism == null ? KafkamqFactory.DEFAULT_SASL_MECHANISM : saslMechanism;
            properties.setProperty(SASL_MECHANISM, mechanism);
            String saslJaasConfig = KafkamqFactory.getSaslJaasConfig(loginModule, user, password);
            properties.setProperty(SASL_JAAS_CONFIG, saslJaasConfig);
        }
    }

    private void setSslProperties(Properties properties, String sslTruststoreLocation, String sslTruststorePassword, String sslKeyPassword, String sslKeystoreType, String sslKeystoreLocation, String sslKeystorePassword) {
        // security.protocol is written after this call, so the value chosen below overrides any
        // protocol that addSslConfig might set.
        KafkamqFactory.addSslConfig(properties, sslTruststoreLocation, sslTruststorePassword, sslKeyPassword, sslKeystoreType, sslKeystoreLocation, sslKeystorePassword);
        // SASL_SSL where setSaslProperties already chose SASL_PLAINTEXT, otherwise SSL.
        boolean sasl = SecurityProtocol.SASL_PLAINTEXT.name.equals(properties.getProperty(SECURITY_PROTOCOL));
        properties.setProperty(SECURITY_PROTOCOL, sasl ? SecurityProtocol.SASL_SSL.name : SecurityProtocol.SSL.name);
    }


    @Override
    public void close(){
        // KafkaProducer.close() without a timeout waits for records that are still buffered to be
        // sent before it returns.
        this.producer.close();
    }
}
