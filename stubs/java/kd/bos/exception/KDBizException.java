// Stand-in for the host platform's business exception: it fails the operation with its message.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, String message) {
        super(message, cause);
    }
}
