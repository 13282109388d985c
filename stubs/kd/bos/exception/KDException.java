// Stand-in for the platform's kd.bos.exception.KDException: the message carries the error code and
// the given text, and the cause is kept.
package kd.bos.exception;

import java.util.Arrays;

public class KDException extends RuntimeException {

    public KDException(Throwable cause, BosErrorCode code, Object... args) {
        super(code + ": " + Arrays.toString(args), cause);
    }

    public KDException(BosErrorCode code, Object... args) {
        this(null, code, args);
    }
}
