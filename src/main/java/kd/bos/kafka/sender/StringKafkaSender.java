/*
 * Kafka sender for String messages. Each constructor supplies Kafka's StringSerializer class name
 * and forwards its arguments to the matching AbstractKafkaSender constructor, which sets the
 * security properties and creates the producer. Records are sent without keys to the topic fixed
 * at construction.
 */
package kd.bos.kafka.sender;

import javax.annotation.Nonnull;

public class StringKafkaSender extends AbstractKafkaSender<String> {
	private static final String SERIALIZER_TYPE = "org.apache.kafka.common.serialization.StringSerializer";

	/**
	 * Uses the factory default SASL mechanism and login module. SASL takes effect only if both
	 * user and pwd are non-null.
	 */
	@Deprecated
	public StringKafkaSender(String host,String topic,String user,String pwd) {
		super(SERIALIZER_TYPE, host, topic, user, pwd);
	}

	public StringKafkaSender(String host,String topic,String saslMechanism,String loginModule,String user,String pwd) {
		super(SERIALIZER_TYPE, host, topic, saslMechanism, loginModule, user, pwd);
	}

	/**
	 * SSL only: the security protocol becomes SSL.
	 */
	public StringKafkaSender(String host, String topic,  @Nonnull String sslTruststoreLocation,  @Nonnull String sslTruststorePassword, String sslKeyPassword, String sslKeystoreType, String sslKeystoreLocation, String sslKeystorePassword) {
		super(SERIALIZER_TYPE, host, topic, sslTruststoreLocation, sslTruststorePassword, sslKeyPassword, sslKeystoreType, sslKeystoreLocation, sslKeystorePassword);
	}

	/**
	 * SASL_SSL when user and pwd are both present, otherwise SSL.
	 */
	public StringKafkaSender(String host,String topic,String saslMechanism,String loginModule,String user,String pwd,
								@Nonnull String sslTruststoreLocation,  @Nonnull String sslTruststorePassword, String sslKeyPassword, String sslKeystoreType, String sslKeystoreLocation, String sslKeystorePassword) {
		super(SERIALIZER_TYPE, host, topic, saslMechanism, loginModule, user, pwd, sslTruststoreLocation, sslTruststorePassword, sslKeyPassword, sslKeystoreType, sslKeystoreLocation, sslKeystorePassword);
	}


	/**
	 * Only delegates; errors are logged by the parent, not rethrown.
	 */
	@Override
	public void send(String kafkaMsg) {
		super.send(kafkaMsg);
	}

}
