/*
 * Hands out Kafka producer senders and caches them, so that one instance is reused for each
 * combination of serializer type, host and topic. The four public entry points differ only in
 * which credential arguments they pass to the sender constructors. Each one builds a key with
 * getMapKey and calls computeIfAbsent on the shared static map. The key leaves out every
 * credential, so the first call for a given type, host and topic fixes the connection settings of
 * that sender. A later call for the same three values gets the cached sender back, whichever
 * method it uses and whatever credentials it passes.
 */
package kd.bos.kafka;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import kd.bos.kafka.enums.SerializerType;
import kd.bos.kafka.sender.ByteArrayKafkaSender;
import kd.bos.kafka.sender.ByteBufferKafkaSender;
import kd.bos.kafka.sender.StringKafkaSender;

/**
 * kafka producer的创建工厂
 * <p>同一序列化器类型、host和topic共用一个缓存的IKafkaSender实例。</p>
 */
public class KafkaFactory {

    /**
     * Shared by all four factory methods, which use the same key format. An entry is never
     * removed, so a sender lives as long as the class does.
     */
    private static Map<String, IKafkaSender> senderMap = new ConcurrentHashMap<>(8);

    /**
     * 明文密码连接方式
     * @param serializerType 单条数据序列化器类型
     * @param host kafka的连接ip和端口,例如127.0.0.1:26092
     * @param topic 默认的topic值
     * @return kafka生产者对象
     */
    public static IKafkaSender getPlaintextSender(@Nonnull SerializerType serializerType,
                                    @Nonnull String host,
                                    @Nonnull String topic) {
        // serializerType.value() is read before the lookup, so a null serializerType fails here
        // with a NullPointerException and no sender is built.
        String mapKey = getMapKey(serializerType.value(), host, topic);

        // ConcurrentHashMap.computeIfAbsent runs the mapping function at most once per absent key,
        // so concurrent callers share a single sender. If a constructor throws, nothing is cached,
        // the exception reaches the caller, and the next call tries again.
        return senderMap.computeIfAbsent(mapKey, k -> {
            if (SerializerType.STRING == serializerType) {
                // Uses the same six-argument constructor as getSaslSender, with all four SASL
                // arguments (mechanism, login module class, user name, password) set to null.
                return new StringKafkaSender(host, topic, null,
                        null, null, null);
            }else if (SerializerType.BYTE_ARRAY == serializerType) {
                return new ByteArrayKafkaSender(host, topic, null,
                        null, null, null);
            }else if (SerializerType.BYTE_BUFFER == serializerType) {
                return new ByteBufferKafkaSender(host, topic, null,
                        null, null, null);
            }
            // Reached only when serializerType matches none of the three constants checked above;
            // it then falls back to a string sender.
            return  new StringKafkaSender(host, topic, null,
                null, null, null);
        });

    }

    /**
     * Kafka认SASL认证方式连接
     * @param serializerType 单条数据序列化器类型
     * @param host kafka的连接ip和端口,例如127.0.0.1:26092
     * @param topic 默认的topic值
     * @param saslMechanism 明文传输和认证的方式
     * @param loginModuleClass 动态加载loginModuleClass的class
     * @param userName kafka中的userName
     * @param pwd kafka中的password
     * @return kafka生产者对象
     */
    public static IKafkaSender getSaslSender(@Nonnull SerializerType serializerType,
                                             @Nonnull String host,
                                         @Nonnull String topic,
                                         String saslMechanism,
                                         String loginModuleClass,
                                         String userName,
                                         String pwd) {
        // The key matches the one used by getPlaintextSender. If a plaintext sender already exists
        // for this type, host and topic, it is returned and the SASL arguments here are never
        // used.
        String mapKey = getMapKey(serializerType.value(), host, topic);

        return senderMap.computeIfAbsent(mapKey, k -> {
            if (SerializerType.STRING == serializerType) {
                return new StringKafkaSender(host, topic, saslMechanism, loginModuleClass,
                        userName, pwd);
            }else if (SerializerType.BYTE_ARRAY == serializerType) {
                return new ByteArrayKafkaSender(host, topic, saslMechanism, loginModuleClass,
                        userName, pwd);
            }else if (SerializerType.BYTE_BUFFER == serializerType) {
                return new ByteBufferKafkaSender(host, topic, saslMechanism, loginModuleClass,
                        userName, pwd);
            }
            return new StringKafkaSender(host, topic, saslMechanism, loginModuleClass,
                    userName, pwd);
            });

    }

    /**
     * Kafka认证SSL认证方式连接
     * @param serializerType 单条数据序列化器类型
     * @param host kafka的连接ip和端口,例如127.0.0.1:26092
     * @param topic 默认的topic值
     * @param sslTruststoreLocation ssl的truststore的location
     * @param sslTruststorePassword ssl的trustore密码
     * @param sslKeyPassword ssl的key密码
     * @param sslKeystoreType ssl的keystore格式
     * @param sslKeystoreLocation ssl的keystore的location
     * @param sslKeystorePassword ssl的keystore密码
     * @return kafka生产者对象
     */
    public static IKafkaSender getSslSender(@Nonnull SerializerType serializerType,
                                         @Nonnull String host,
                                         @Nonnull String topic,

                                         @Nonnull String sslTruststoreLocation,
                                         @Nonnull String sslTruststorePassword,
                                         String sslKeyPassword,
                                         String sslKeystoreType,
                                         String sslKeystoreLocation,
                                         String sslKeystorePassword) {
        String mapKey = getMapKey(serializerType.value(), host, topic);

        // The lambda captures all six SSL arguments, but it only runs when no sender is cached yet
        // for this type, host and topic.
        return senderMap.computeIfAbsent(mapKey, k -> {
            if (SerializerType.STRING == serializerType) {
                // Eight-argument constructor: host, topic, then the truststore location and
                // password, the key password, and the keystore type, location and password.
                return new StringKafkaSender(host, topic, sslTruststoreLocation, sslTruststorePassword,
                        sslKeyPassword, sslKeystoreType, sslKeystoreLocation,
                        sslKeystorePassword);
            }else if (SerializerType.BYTE_ARRAY == serializerType) {
                return new ByteArrayKafkaSender(host, topic, sslTruststoreLocation, sslTruststorePassword,
                        sslKeyPassword, sslKeystoreType, sslKeystoreLocation,
                        sslKeystorePassword);
            }else if (SerializerType.BYTE_BUFFER == serializerType) {
                return new ByteBufferKafkaSender(host, topic, sslTruststoreLocation, sslTruststorePassword,
                        sslKeyPassword, sslKeystoreType, sslKeystoreLocation,
                        sslKeystorePassword);
            }
            return new StringKafkaSender(host, topic, sslTruststoreLocation, sslTruststorePassword,
                    sslKeyPassword, sslKeystoreType, sslKeystoreLocation,
                    sslKeystorePassword);
        });

    }

    /**
     * Kafka认证SASL和SSL认证方式连接
     * @param serializerType 单条数据序列化器类型
     * @param host kafka的连接ip和端口,例如127.0.0.1:27992
     * @param topic 默认的topic值
     * @param saslMechanism 明文传输和认证的方式
     * @param loginModuleClass 动态加载loginModuleClass的class
     * @param user kafka中的userName
     * @param pwd kafka中的password
     * @param sslTruststoreLocation ssl的truststore的location
     * @param sslTruststorePassword ssl的trustore密码
     * @param sslKeyPassword ssl的key密码
     * @param sslKeystoreType ssl的keystore格式
     * @param sslKeystoreLocation ssl的keystore的location
     * @param sslKeystorePassword ssl的keystore密码
     * @return kafka生产者对象
     */
    public static IKafkaSender getSaslAndSslSender(@Nonnull SerializerType serializerType,
                                         @Nonnull String host,
                                         @Nonnull String topic,
                                         String saslMechanism,
                                         String loginModuleClass,
                                         @Nonnull String user,
                                         @Nonnull String pwd,
                                         @Nonnull String sslTruststoreLocation,
                                         @Nonnull String sslTruststorePassword,
                                         String sslKeyPassword,
                                         String sslKeystoreType,
                                         String sslKeystoreLocation,
                                         String sslKeystorePassword) {
        String mapKey = getMapKey(serializerType.value(), host, topic);
        // Same key format as the other three methods, so an existing plaintext, SASL or SSL sender
        // with the same type, host and topic is returned unchanged.
        return senderMap.computeIfAbsent(mapKey, k -> {
            if (SerializerType.STRING == serializerType) {
                // Twelve-argument constructor: the four SASL values come first, followed by the
                // six SSL values in the same order getSslSender uses.
                return new StringKafkaSender(host, topic, saslMechanism, loginModuleClass, user, pwd, sslTruststoreLocation, sslTruststorePassword,
                        sslKeyPassword, sslKeystoreType, sslKeystoreLocation,
                        sslKeystorePassword);
            }else if (SerializerType.BYTE_ARRAY == serializerType) {
                return new ByteArrayKafkaSender(host, topic, saslMechanism, loginModuleClass, user, pwd, sslTruststoreLocation, sslTruststorePassword,
                        sslKeyPassword, sslKeystoreType, sslKeystoreLocation,
                        sslKeystorePassword);
            }else if (SerializerType.BYTE_BUFFER == serializerType) {
                return new ByteBufferKafkaSender(host, topic, saslMechanism, loginModuleClass, user, pwd, sslTruststoreLocation, sslTruststorePassword,
                        sslKeyPassword, sslKeystoreType, sslKeystoreLocation,
                        sslKeystorePassword);
            }

            return new StringKafkaSender(host, topic, saslMechanism, loginModuleClass, user, pwd, sslTruststoreLocation, sslTruststorePassword,
                    sslKeyPassword, sslKeystoreType, sslKeystoreLocation,
                    sslKeystorePassword);
        });

    }

    private static String getMapKey(String serializerType, String host, String topic) {
        return serializerType + "_" + host + "_" + topic;
    }

    /**
     * 获取一个instance，此实例由serializerType、host和topic决定，相同的组合将始终指向同一个实例对象
     * @param serializerType 单条数据序列化器类型
     * @param host 连接地址
     * @param topic 默认的topic值
     * @param userName 用户名
     * @param pwd 密码
     * @return kafka生产者对象
     */
    @Deprecated
    public static IKafkaSender getSender(@Nonnull SerializerType serializerType,
                                         @Nonnull String host,
                                         @Nonnull String topic,
                                         String userName,
                                         String pwd) {
       // Delegates with a null SASL mechanism and a null login module class, so it returns the
       // same cached sender as getSaslSender for the same type, host and topic.
       return getSaslSender(serializerType, host, topic, null, null,
               userName, pwd);
    }
}
