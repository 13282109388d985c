/*
 * start() makes the certificates first, then picks ports, writes the config file, formats the log
 * folder and only then starts the server, since each step needs the one before. The static address
 * and truststore fields are filled by start() and read by the test classes, and the read helpers
 * consume a topic from its start so messages sent earlier are found.
 */
package kd.bos.kafka;

import java.io.File;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;
import kd.bos.mq.kafka.KafkaConfig;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;

/**
 * One real Kafka broker in KRaft mode, started once per JVM on free loopback ports, with a
 * PLAINTEXT, a SASL_PLAINTEXT (PLAIN, one user), an SSL and a SASL_SSL listener. Its keystore and
 * the client truststore are made with the JDK's keytool in a temp folder. main() starts it alone.
 */
public final class TestBroker {
    /**
     * USER and PASSWORD appear both in the broker's JAAS entry that defines accepted users and in
     * the clients' login.
     */
    public static final String USER = "alice";
    public static final String PASSWORD = "alice-secret";
    /**
     * One password serves the broker keystore, its key and the client truststore.
     */
    public static final String STORE_PASSWORD = "test-store";

    public static String plaintext;
    public static String saslPlaintext;
    public static String ssl;
    public static String saslSsl;
    public static String truststore;
    /**
     * Non-null means start() already ran, which makes later calls return at once.
     */
    private static KafkaRaftServer server;

    /**
     * synchronized so test classes running at the same time start only one broker.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // A new temporary folder for each broker, holding the stores, the config file and the
        // logs.
        Path dir = Files.createTempDirectory("kafka-test");
        String keystore = dir.resolve("broker.p12").toString();
        String cert = dir.resolve("broker.crt").toString();
        truststore = dir.resolve("truststore.p12").toString();
        keytool("-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        // Exports the self-signed certificate and imports it into a separate truststore, so
        // clients trust the broker without having its private key.
        keytool("-exportcert", "-alias", "broker", "-keystore", keystore, "-storepass", STORE_PASSWORD, "-file", cert);
        keytool("-importcert", "-noprompt", "-alias", "broker", "-file", cert, "-keystore", truststore, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);

        // Binding port 0 asks the system for a free port; all five sockets stay open until every
        // port is picked so the five differ, then close so the broker can bind them: four
        // listeners plus the controller.
        ServerSocket[] sockets = new ServerSocket[5];
        String[] hosts = new String[5];
        for (int i = 0; i < sockets.length; i++) {
            sockets[i] = new ServerSocket(0);
            hosts[i] = "127.0.0.1:" + sockets[i].getLocalPort();
        }
        for (ServerSocket socket : sockets) {
            socket.close();
        }
        plaintext = hosts[0];
        saslPlaintext = hosts[1];
        ssl = hosts[2];
        saslSsl = hosts[3];

        // In PLAIN's JAAS entry username and password are the broker's own login, and each
        // user_NAME entry adds a user the broker accepts, here USER with PASSWORD.
        String jaas = KafkamqFactory.DEFAULT_SASL_LOGINMODULECLASS + " required username=\"" + USER + "\" password=\"" + PASSWORD
                + "\" user_" + USER + "=\"" + PASSWORD + "\";";
        Properties props = new Properties();
        // Broker and controller in one process, the only voter being node 1 on the fifth port.
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        props.put("controller.quorum.voters", "1@" + hosts[4]);
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listeners", "PLAINTEXT://" + plaintext + ",SASL_PLAINTEXT://" + saslPlaintext + ",SSL://" + ssl
                + ",SASL_SSL://" + saslSsl + ",CONTROLLER://" + hosts[4]);
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,SASL_PLAINTEXT:SASL_PLAINTEXT,SSL:SSL,SASL_SSL:SASL_SSL,CONTROLLER:PLAINTEXT");
        // Replication between brokers and the controller listener both use PLAINTEXT, so no
        // credentials are needed inside the cluster.
        props.put("inter.broker.listener.name", "PLAINTEXT");
        props.put("sasl.enabled.mechanisms", "PLAIN");
        // Listener-scoped keys use the listener and mechanism names in lower case; both SASL
        // listeners get the same user.
        props.put("listener.name.sasl_plaintext.plain.sasl.jaas.config", jaas);
        props.put("listener.name.sasl_ssl.plain.sasl.jaas.config", jaas);
        // The keystore serves the SSL and SASL_SSL listeners.
        props.put("ssl.keystore.type", "PKCS12");
        props.put("ssl.keystore.location", keystore);
        props.put("ssl.keystore.password", STORE_PASSWORD);
        props.put("ssl.key.password", STORE_PASSWORD);
        props.put("log.dirs", dir.resolve("logs").toString());
        // With one broker, internal topics must use replication factor 1 or they cannot be
        // created, and consumer groups would fail.
        props.put("offsets.topic.replication.factor", "1");
        props.put("transaction.state.log.replication.factor", "1");
        props.put("transaction.state.log.min.isr", "1");
        // No delay before the first group rebalance, so consumers in a group get partitions
        // without waiting.
        props.put("group.initial.rebalance.delay.ms", "0");
        // The format step reads the config from a file, so the properties are written out before
        // it runs, with a new random cluster id each time.
        Path config = dir.resolve("server.properties");
        try (Writer writer = Files.newBufferedWriter(config)) {
            props.store(writer, null);
        }
        if (StorageTool.execute(new String[]{"format", "-t", Uuid.randomUuid().toString(), "-c", config.toString()}, System.out) != 0) {
            throw new IllegalStateException("formatting " + dir + " failed");
        }
        server = new KafkaRaftServer(kafka.server.KafkaConfig.fromProps(props), Time.SYSTEM);
        server.startup();
        // Stops the broker when the JVM exits, since no test calls shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // Runs keytool from the running JDK, so it need not be on the PATH.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        for (String arg : args) {
            command.add(arg);
        }
        // inheritIO shows keytool's output in the console; a non-zero exit stops start() before
        // the broker is set up.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }

    /**
     * Reads up to count values, as UTF-8 text, from the start of every partition of the topic, waiting
     * at most 30 s.
     */
    public static List<String> read(Properties consumerConfig, String topic, int count) {
        // assign takes every partition directly, without joining a group, and seekToBeginning
        // reads from the first offset whatever the consumer's reset setting.
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerConfig)) {
            List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
                    .map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            List<String> values = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 30000;
            // Every record of a poll is added, so the list can be longer than count: with count 1
            // and three records on the topic, one poll can return all three; after 30 s it returns
            // whatever it has, maybe fewer.
            while (values.size() < count && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(200))) {
                    values.add(new String(record.value(), StandardCharsets.UTF_8));
                }
            }
            return values;
        }
    }

    /** Reads through the PLAINTEXT listener. */
    public static List<String> read(String topic, int count) {
        // A KafkaInfo with only the host set gives a consumer config with no security settings,
        // which suits the PLAINTEXT listener.
        KafkaInfo kafkaInfo = new KafkaInfo();
        kafkaInfo.setHost(plaintext);
        return read(KafkaConfig.getConsumerConfig(kafkaInfo), topic, count);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("PLAINTEXT      " + plaintext);
        System.out.println("SASL_PLAINTEXT " + saslPlaintext + " (PLAIN, user " + USER + ", password " + PASSWORD + ")");
        System.out.println("SSL            " + ssl);
        System.out.println("SASL_SSL       " + saslSsl);
        System.out.println("truststore     " + truststore + " (PKCS12, password " + STORE_PASSWORD + ")");
        // Blocks until the shutdown hook stops the server, for example when the process is
        // interrupted.
        server.awaitShutdown();
    }
}
