/*
 * Turns a system property that holds properties-format text into a cached KafkaInfo with host,
 * user, decoded password, vhost and the optional SASL or SSL settings. getKafkaInfo checks the
 * cache, and on a miss calls creatKafkaInfo, which parses the text. creatKafkaInfo then picks
 * addSaslPlaintextConfig, addSslConfig or both according to security.protocol. getSaslJaasConfig
 * and the public addSslConfig are also usable on their own: the first builds a JAAS login string
 * and the second writes SSL entries into a caller's Properties.
 */
package kd.bos.kafka;

import java.io.StringReader;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

import org.apache.kafka.common.config.ConfigException;

/**
 * kafka配置类
 */
public class KafkamqFactory {
    // kafka连接信息缓存,每次连接必须先加载缓存,避免每次去读System.properties(竞争)
    private final static ConcurrentHashMap<String, KafkaInfo> kafkaInfoMap = new ConcurrentHashMap<>();

    /**
     * Used by addSaslPlaintextConfig when sasl.mechanism is absent or empty.
     */
    public static final String DEFAULT_SASL_MECHANISM = "PLAIN";
    /**
     * Used by getSaslJaasConfig when no login module class is given.
     */
    public static final String DEFAULT_SASL_LOGINMODULECLASS = "org.apache.kafka.common.security.plain.PlainLoginModule";

    /**
     * 读取系统属性中的配置,获取连接信息
     *
     * @param serverKey 存放kafka配置的系统属性名
     * @return Kafka的连接信息(ip地址,用户名和密码,vhost)
     */
    public static KafkaInfo getKafkaInfo(String serverKey) {
        // Lock-free fast path: once a key is cached, later calls never enter the synchronized
        // block.
        KafkaInfo kafkaInfo = kafkaInfoMap.get(serverKey);

        if (kafkaInfo != null) {
            return kafkaInfo;
        }

        // Locks on the class, so building a KafkaInfo is serialized across all keys, not only the
        // requested one.
        synchronized (KafkamqFactory.class) {
            // 二次校验，避免重复初始化
            if (kafkaInfoMap.containsKey(serverKey)) {
                return kafkaInfoMap.get(serverKey);
            }

            // The KafkaInfo is put in the map only after parsing succeeds. A failed key stays
            // uncached, and every later call parses it again.
            try {
                kafkaInfo = creatKafkaInfo(serverKey);
                // 缓存到map中
                kafkaInfoMap.put(serverKey, kafkaInfo);
                return kafkaInfo;
            } catch (Exception e) {
                e.printStackTrace();
                // Also re-wraps the KDException that creatKafkaInfo already throws, so callers
                // always see the kafkaConfiguration error code.
                throw new KDException(e, BosErrorCode.kafkaConfiguration, e.getMessage());
            }
        }

    }

    private static KafkaInfo creatKafkaInfo(String serverKey) {
        String serverInfo = System.getProperty(serverKey);
        if (serverInfo == null ) {
            System.err.println("kafka server not config for " + serverKey);
            // Thrown inside the try block of getKafkaInfo, so it gets wrapped once more there.
            throw new KDException(BosErrorCode.mqServerConfiguration, "kafka server not config for " + serverKey);
        }

        Properties prop = new Properties();
        StringReader reader = new StringReader(serverInfo);
        try {
            prop.load(reader);
            KafkaInfo kafkaInfo = new KafkaInfo();

                // host and user are stored as read, with no check, and may be null.
                String value = prop.getProperty("host");
                kafkaInfo.setHost(value);

                value = prop.getProperty("user");
                kafkaInfo.setUsername(value);

                value = prop.getProperty("password");
                // 密码解密
                value = Encrypters.decode(value);

                kafkaInfo.setPassword(value);

                // vhost is the only mandatory field in this block. If it is missing,
                // requireNonNull throws a NullPointerException, which the catch below turns into a
                // KDException.
                value = Objects.requireNonNull(prop.getProperty("vhost"), "kafka vhost can't be empty.");

                kafkaInfo.setVhost(value);

               //************************** kafka认证部分 begin ***************************//
               String securityProtocol = prop.getProperty("security.protocol");
               // With no security.protocol, all authentication fields stay unset. Any value other
               // than the three cases below is stored, but no SASL or SSL settings are added.
               if (StringUtils.isNotEmpty(securityProtocol)) {
                   kafkaInfo.setSecurityProtocol(securityProtocol);
                   switch (securityProtocol) {
                       case "SASL_PLAINTEXT":
                           // Must run after the user and password are set above, because the JAAS
                           // string is built from kafkaInfo's username and password.
                           addSaslPlaintextConfig(prop, kafkaInfo);
                           break;
                       case "SSL":
                           addSslConfig(prop, kafkaInfo);
                           break;
                       case "SASL_SSL":
                           addSaslPlaintextConfig(prop, kafkaInfo);
                           addSslConfig(prop, kafkaInfo);
                           break;
                       default:
                           break;
                   }

               }
               //************************** kafka认证部分 end ***************************//

            return kafkaInfo;
        } catch (Exception e) {
            e.printStackTrace();
            throw new KDException(e, BosErrorCode.kafkaConfiguration, e.getMessage());
        }
    }

    private static void addSaslPlaintextConfig(Properties prop, KafkaInfo kafkaInfo) {
        // Falls back to PLAIN when sasl.mechanism is missing or empty.
        String saslMechanism = StringUtils.isEmpty(prop.getProperty("sasl.mechanism")) ? DEFAULT_SASL_MECHANISM : prop.getProperty("sasl.mechanism");
        kafkaInfo.setSaslMechanism(saslMechanism);

        // An empty user or password makes getSaslJaasConfig throw a ConfigException, which the
        // outer catch wraps as a KDException.
        String saslJaasConfig = getSaslJaasConfig(prop.getProperty("loginModuleClass"), kafkaInfo.getUsername(), kafkaInfo.getPassword());
        kafkaInfo.setSaslJaasConfig(saslJaasConfig);
    }

    private static void addSslConfig(Properties prop, KafkaInfo kafkaInfo) {
        // The truststore location and password are required. The keystore entries below are
        // optional.
        String sslTruststoreLocation = Objects.requireNonNull(prop.getProperty("ssl.truststore.location"), "kafka ssl.truststore.location can't be empty.");
        kafkaInfo.setSslTruststoreLocation(sslTruststoreLocation);
        String sslTruststorePassword = Objects.requireNonNull(prop.getProperty("ssl.truststore.password"), "kafka ssl.truststore.password can't be empty.");
        sslTruststorePassword = Encrypters.decode(sslTruststorePassword);
        kafkaInfo.setSslTruststorePassword(sslTruststorePassword);

        String sslKeyPassword = prop.getProperty("ssl.key.password");

        String sslKeystoreType = prop.getProperty("ssl.keystore.type");
        String sslKeystoreLocation = prop.getProperty("ssl.keystore.location");
        String sslKeystorePassword = prop.getProperty("ssl.keystore.password");

        // The keystore settings are applied only when all three are present. For example, if the
        // type and location are set but the keystore password is missing, none of them is stored
        // and ssl.key.password is ignored as well.
        if (sslKeystoreType != null && sslKeystoreLocation != null && sslKeystorePassword != null) {
            if (StringUtils.isNotEmpty(sslKeyPassword)) {
                sslKeyPassword = Encrypters.decode(sslKeyPassword);
                kafkaInfo.setSslKeyPassword(sslKeyPassword);
            }

            kafkaInfo.setSslKeystoreType(sslKeystoreType);
            kafkaInfo.setSslKeystoreLocation(sslKeystoreLocation);
            sslKeystorePassword = Encrypters.decode(sslKeystorePassword);
            kafkaInfo.setSslKeystorePassword(sslKeystorePassword);
        }
    }

    /**
     * Checks that the user name and password are non-empty, decodes the password, and builds a
     * JAAS entry. For example, an empty loginModuleClass, user "u" and a password that decodes to
     * "p" give: org.apache.kafka.common.security.plain.PlainLoginModule required username="u"
     * password="p";
     */
    public static String getSaslJaasConfig(String loginModuleClass, @Nonnull String userName, @Nonnull String pw) {
        if (StringUtils.isEmpty(userName)) {
            throw new ConfigException("Config item 'userName' of kafka appender can't be empty when securityProtocol is not null.");
        }
        if (StringUtils.isEmpty(pw)) {
            throw new ConfigException("Config item 'password' of kafka appender can't be empty when securityProtocol is not null.");
        }
        // 解密密码
        pw = Encrypters.decode(pw);
        String currLoginModuleClass = StringUtils.isEmpty(loginModuleClass) ? DEFAULT_SASL_LOGINMODULECLASS : loginModuleClass;

        return currLoginModuleClass + " required username=" + "\"" + userName + "\"" + " password=" + "\""
                + pw + "\"" + ";";


    }

    /**
     * Writes the SSL settings into the caller's Properties under Kafka's own key names. Each
     * password argument goes through Encrypters.decode before it is stored.
     */
    public static void addSslConfig(@Nonnull Properties prop,
                                    @Nonnull String sslTruststoreLocation,
                                    @Nonnull String sslTruststorePassword,
                                    String sslKeyPassword,
                                    String sslKeystoreType,
                                    String sslKeystoreLocation,
                                    String sslKeystorePassword) {

        // Nothing catches the NullPointerException here, so it reaches the caller directly. Unlike
        // the private variant, it is not wrapped in a KDException.
        Objects.requireNonNull(sslTruststoreLocation, "kafka ssl.truststore.location can't be empty.");
        prop.put("ssl.truststore.location", sslTruststoreLocation);

        Objects.requireNonNull(sslTruststorePassword, "kafka ssl.truststore.password can't be empty.");
        sslTruststorePassword = Encrypters.decode(sslTruststorePassword);
        prop.put("ssl.truststore.password", sslTruststorePassword);

        // Follows the same rule as the private addSslConfig: the keystore entries and the key
        // password are put only when the keystore type, location and password are all non-null.
        if (sslKeystoreType != null && sslKeystoreLocation != null && sslKeystorePassword != null) {
            if (StringUtils.isNotEmpty(sslKeyPassword)) {
                sslKeyPassword = Encrypters.decode(sslKeyPassword);
                prop.put("ssl.key.password", sslKeyPassword);
            }

            prop.put("ssl.keystore.type", sslKeystoreType);
            prop.put("ssl.keystore.location", sslKeystoreLocation);
            sslKeystorePassword = Encrypters.decode(sslKeystorePassword);
            prop.put("ssl.keystore.password", sslKeystorePassword);
        }
    }


}
