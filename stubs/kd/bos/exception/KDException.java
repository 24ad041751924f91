// Stand-in for the host platform's exception (plain replacement, not the real API).
package kd.bos.exception;

/**
 * The host's unchecked exception.
 */
public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
