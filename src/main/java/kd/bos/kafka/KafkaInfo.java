/*
 * Holds one Kafka connection as plain mutable fields: a broker address, user credentials, and the
 * SASL and SSL client settings, with no checks in any setter. KafkamqFactory.getKafkaInfo fills it
 * from a properties text and caches it, and KafkaConfig turns it into consumer and admin client
 * properties. The tests also build one with only the host set, which is enough to reach the
 * plaintext listener.
 */
package kd.bos.kafka;

/**
 * Kafka的连接信息,由KafkamqFactory从系统属性读取
 */
public class KafkaInfo {
    private String host;
    private String username;
    private String password;
    /**
     * getKafkaInfo throws KDException when the properties text has no vhost, so callers set one
     * even when nothing else needs it.
     */
    private String vhost;
    private String securityProtocol;
    /**
     * When the properties text names no mechanism, getKafkaInfo sets PLAIN.
     */
    private String saslMechanism;
    /**
     * getKafkaInfo builds this from user and password: user u and password p give PlainLoginModule
     * required username="u" password="p"; after the module's package name.
     */
    private String saslJaasConfig;
    private String sslTruststoreLocation;
    private String sslTruststorePassword;
    private String sslKeyPassword;
    private String sslKeystoreType;
    /**
     * getKafkaInfo leaves this and sslKeyPassword null unless ssl.keystore.password is also given,
     * even when ssl.keystore.location is set.
     */
    private String sslKeystoreLocation;
    private String sslKeystorePassword;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public String getSecurityProtocol() {
        return securityProtocol;
    }

    public void setSecurityProtocol(String securityProtocol) {
        this.securityProtocol = securityProtocol;
    }

    public String getSaslMechanism() {
        return saslMechanism;
    }

    public void setSaslMechanism(String saslMechanism) {
        this.saslMechanism = saslMechanism;
    }

    public String getSaslJaasConfig() {
        return saslJaasConfig;
    }

    public void setSaslJaasConfig(String saslJaasConfig) {
        this.saslJaasConfig = saslJaasConfig;
    }

    public String getSslTruststoreLocation() {
        return sslTruststoreLocation;
    }

    public void setSslTruststoreLocation(String sslTruststoreLocation) {
        this.sslTruststoreLocation = sslTruststoreLocation;
    }

    public String getSslTruststorePassword() {
        return sslTruststorePassword;
    }

    public void setSslTruststorePassword(String sslTruststorePassword) {
        this.sslTruststorePassword = sslTruststorePassword;
    }

    public String getSslKeyPassword() {
        return sslKeyPassword;
    }

    public void setSslKeyPassword(String sslKeyPassword) {
        this.sslKeyPassword = sslKeyPassword;
    }

    public String getSslKeystoreType() {
        return sslKeystoreType;
    }

    public void setSslKeystoreType(String sslKeystoreType) {
        this.sslKeystoreType = sslKeystoreType;
    }

    public String getSslKeystoreLocation() {
        return sslKeystoreLocation;
    }

    public void setSslKeystoreLocation(String sslKeystoreLocation) {
        this.sslKeystoreLocation = sslKeystoreLocation;
    }

    public String getSslKeystorePassword() {
        return sslKeystorePassword;
    }

    public void setSslKeystorePassword(String sslKeystorePassword) {
        this.sslKeystorePassword = sslKeystorePassword;
    }
}
