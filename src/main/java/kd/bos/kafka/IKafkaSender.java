package kd.bos.kafka;

/**
 * kafka生产者,由KafkaFactory创建并缓存
 * @param <T> 单条消息的类型
 */
public interface IKafkaSender<T> {

    /**
     * 发送一条消息到创建时指定的topic
     * @param kafkaMsg 消息
     */
    void send(T kafkaMsg);

    /**
     * 关闭生产者
     */
    void close();
}
