/*
 * Kafka sender for ByteBuffer messages. Each constructor supplies Kafka's ByteBufferSerializer
 * class name and forwards its arguments to the matching AbstractKafkaSender constructor, which
 * configures SASL and/or SSL and creates the producer. Since records carry no key, the serializer
 * in practice applies only to values. The buffer's readable content is what the serializer
 * encodes.
 */
package kd.bos.kafka.sender;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public class ByteBufferKafkaSender extends AbstractKafkaSender<ByteBuffer> {
	private static final String SERIALIZER_TYPE = "org.apache.kafka.common.serialization.ByteBufferSerializer";

	/**
	 * Relies on the factory default SASL mechanism and login module. SASL is set only when user
	 * and pwd are both non-null.
	 */
	@Deprecated
	public ByteBufferKafkaSender(String host,String topic,String user,String pwd) {
		super(SERIALIZER_TYPE,host,topic,user,pwd);
	}

	public ByteBufferKafkaSender(String host,String topic,String saslMechanism,String loginModule,String user,String pwd) {
		super(SERIALIZER_TYPE, host, topic, saslMechanism, loginModule, user, pwd);
	}

	/**
	 * SSL only: the resulting security protocol is SSL.
	 */
	public ByteBufferKafkaSender(String host, String topic,  @Nonnull String sslTruststoreLocation,  @Nonnull String sslTruststorePassword, String sslKeyPassword, String sslKeystoreType, String sslKeystoreLocation, String sslKeystorePassword) {
		super(SERIALIZER_TYPE, host, topic, sslTruststoreLocation, sslTruststorePassword, sslKeyPassword, sslKeystoreType, sslKeystoreLocation, sslKeystorePassword);
	}

	/**
	 * SASL_SSL when user and pwd are both present; otherwise only SSL is applied.
	 */
	public ByteBufferKafkaSender(String host,String topic,String saslMechanism,String loginModule,String user,String pwd,
								@Nonnull String sslTruststoreLocation,  @Nonnull String sslTruststorePassword, String sslKeyPassword, String sslKeystoreType, String sslKeystoreLocation, String sslKeystorePassword) {
		super(SERIALIZER_TYPE, host, topic, saslMechanism, loginModule, user, pwd, sslTruststoreLocation, sslTruststorePassword, sslKeyPassword, sslKeystoreType, sslKeystoreLocation, sslKeystorePassword);
	}

	/**
	 * Delegates to the shared send, which logs failures instead of throwing them.
	 */
	@Override
	public void send(ByteBuffer kafkaMsg) {
		super.send(kafkaMsg);
	}
}
