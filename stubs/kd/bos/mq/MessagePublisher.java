// Stand-in for the host platform's asynchronous messages (plain replacement, not the real API).
package kd.bos.mq;

import kd.bos.host.HostStore;

/**
 * Sends a message to a region's queue; the stand-in records it.
 */
public class MessagePublisher {

    public static void publish(String region, Object message) {
        HostStore.send(new HostStore.Message(region, message));
    }
}
