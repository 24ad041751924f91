// Stand-in for the host platform's transactions (plain in-memory replacement, not the real API).
package kd.bos.db.tx;

/**
 * Opens transactions over the in-memory store.
 */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
