// Stand-in for the host platform's business exception (plain replacement, not the real API).
package kd.bos.exception;

/**
 * A business rule that failed; its message is shown to the user.
 */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
