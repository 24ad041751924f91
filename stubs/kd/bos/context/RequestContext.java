// Stand-in for the host platform's request context (plain replacement, not the real API).
package kd.bos.context;

/**
 * The user the current request runs for.
 */
public class RequestContext {

    /**
     * One shared context with user 1 until set; the host keeps one per request.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
