/*
 * Chooses a KafkaFactory sender's message type: STRING sends String, BYTE_ARRAY byte[],
 * BYTE_BUFFER ByteBuffer.
 */
package kd.bos.kafka.enums;

/**
 * 单条数据序列化器类型
 */
public enum SerializerType {
    STRING("string"),
    BYTE_ARRAY("byteArray"),
    BYTE_BUFFER("byteBuffer");

    private final String value;

    SerializerType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
