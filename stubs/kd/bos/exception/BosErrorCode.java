// Stand-in for the platform's kd.bos.exception.BosErrorCode: only the codes this library uses.
package kd.bos.exception;

public enum BosErrorCode {
    kafkaConfiguration,
    mqServerConfiguration
}
