/*
 * Creates Kafka topics on demand through one process-wide AdminClient that is created lazily.
 * createTopic first checks the mq.kafka.topic.autocreate.enable switch. It then builds the shared
 * client from the first KafkaInfo it receives and checks whether the topic exists with
 * describeTopics. If the topic is missing, it submits a create request up to three times and waits
 * up to 30 seconds after each. A semaphore limits how many threads submit requests at once. It is
 * released before the wait, so it bounds submission rather than completion.
 */
package kd.bos.mq.kafka;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.kafka.KafkaInfo;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.KafkaFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息队列topic助手，封装消息队列相关的工具方法。
 */
public class KafkaMQTopicUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaMQTopicUtil.class);
    /**
     * volatile makes the double-checked null test in initAdminClient see a fully constructed
     * client.
     */
    private static volatile AdminClient ADMIN_CLIENT;
    private static final Object LOCKER = new Object();
    private static Semaphore SEMAPHORE_CREATETOPIC;

    static {
        //创建Topic的semaphore数量
        String permits = System.getProperty("mq.kafka.admin.create.topic.semaphore.permits", "2");
        // The permit count defaults to 2. A non-numeric property value makes parseInt throw, and
        // class initialization fails.
        SEMAPHORE_CREATETOPIC = new Semaphore(Integer.parseInt(permits));
    }

    private KafkaMQTopicUtil() {
    }

    /**
     * kafka专用的：创建topic。
     *
     * @param kafkaInfo     kafka连接信息
     * @param topicName     主题名称
     * @param numPartitions 分区数量
     */
    public static boolean createTopic(KafkaInfo kafkaInfo, String topicName, int numPartitions) {
        String createTopicEnbale = System.getProperty("mq.kafka.topic.autocreate.enable", "true");
        boolean createTopicFlag = Boolean.parseBoolean(createTopicEnbale);
        // When auto-creation is disabled, the method reports success without contacting Kafka.
        if (!createTopicFlag) {
            return true;
        }
        initAdminClient(kafkaInfo);
        //topic如果存在，直接返回成功
        if (isTopicExist(topicName)) {
            return true;
        }

        //topic如果不存在，需要创建topic
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        short replicationFactor = 1;
        // The factor counts comma-separated host entries, not brokers. For example,
        // "a:9092,b:9092" splits into 2 entries and gives factor 2, while one host gives 1.
        if (kafkaInfo.getHost().split(",").length > 1) {
            replicationFactor = 2;
        }
        int maxTryTimes = 3;
        int tryTimes = 0;
        while (tryTimes < maxTryTimes) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            boolean acquired = false;
            try {
                SEMAPHORE_CREATETOPIC.acquire();
                acquired = true;
                CreateTopicsResult result = ADMIN_CLIENT.createTopics(Collections.singleton(new NewTopic(topicName, numPartitions, replicationFactor)));
                Map<String, KafkaFuture<Void>> values = result.values();
                // The callback sets the flag even when throwable is non-null. A failed create, for
                // example one a concurrent creator already made, still ends the loop with true.
                values.forEach((name, future) -> future.whenComplete((action, throwable) -> {
                            if (throwable != null) {
                                LOGGER.error("error when KafkaMQTopicUtil createTopic:{},errorMessage:{}", topicName, throwable.getMessage());
                            }
                            atomicBoolean.set(true);
                            countDownLatch.countDown();
                        }
                ));
            } catch (InterruptedException e) {
                LOGGER.error("semaphore InterruptedException");
                Thread.currentThread().interrupt();
                break;
            } finally {
                // A permit is released only if one was taken. An interrupted acquire holds none.
                if (acquired) {
                    SEMAPHORE_CREATETOPIC.release();
                }
            }
            try {
                // If no callback arrives within 30 seconds, the loop submits a new request.
                // atomicBoolean is shared across attempts, so a late completion from an earlier
                // attempt can still set it.
                boolean isAwait = countDownLatch.await(30, TimeUnit.SECONDS);
                if (isAwait) {
                    LOGGER.info("finish createTopic in 30 seconds");
                } else {
                    LOGGER.info("finish createTopic more than 30 seconds");
                }
            } catch (InterruptedException e) {
                LOGGER.error("countDownLatch InterruptedException");
                Thread.currentThread().interrupt();
                break;
            }
            if (atomicBoolean.get()) {
                break;
            }
            tryTimes++;
        }
        // tryTimes is incremented only after an attempt that is still unfinished, so a nonzero
        // value means at least one wait ran out. An interrupt on the first attempt leaves it at 0.
        if (tryTimes != 0) {
            LOGGER.info("error when KafkaMQTopicUtil createTopic:" + topicName + ",tryTimes=" + tryTimes);
        }
        // Returns false when none of the 3 attempts completed, or when the thread was interrupted.
        return atomicBoolean.get();
    }


    /**
     * 判断此主题是否已经存在的方法。
     *
     * @param topicName 主题名称
     * @return {@code true}表示这个主题存在；否则不存在
     */
    static boolean isTopicExist(String topicName) {
        // 先在客户端上，调用describeTopic检查一次。如果抛出异常，说明主题不存在；否则说明主题已存在
        try {
            // get() blocks without a timeout. Any ExecutionException, including connection errors
            // and not only an unknown topic, is read as "absent" and leads to a create attempt.
            ADMIN_CLIENT.describeTopics(Collections.singletonList(topicName)).all().get();
            // 已存在：创建好了
            return true;
        } catch (ExecutionException | InterruptedException e) {
            // Restores the interrupt flag that the catch consumed, so callers can still see the
            // interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // 不存在：没创建好
            return false;
        }
    }

    /**
     * kafkaInfo is used only on the first call. Later calls reuse that client even if they pass
     * different connection details.
     */
    private static void initAdminClient(KafkaInfo kafkaInfo) {
        if (ADMIN_CLIENT == null) {
            synchronized (LOCKER) {
                if (ADMIN_CLIENT == null) {
                    Properties properties = KafkaConfig.getAdminConfig(kafkaInfo);
                    ADMIN_CLIENT = AdminClient.create(properties);
                }
            }

        }
    }
}
