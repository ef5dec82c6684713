/*
 * Holds at most one listener; setting another replaces it, and setting null stops delivery.
 */
package core.sdk.base.support.event;

/**
 * The SDK's one event bus. The host app registers a listener that receives every event as a
 * name and its JSON text.
 */
public class EventDispatcher {
    public interface Listener {
        void onEvent(String name, String data);
    }

    private static final EventDispatcher INSTANCE = new EventDispatcher();
    /**
     * Volatile, so a listener set on one thread is seen by senders on other threads.
     */
    private volatile Listener listener;

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void sendEvent(String name, String data) {
        // Read once into a local, so a concurrent reset to null can't slip in between the check
        // and the call; delivery runs on the sender's thread.
        Listener current = listener;
        if (current != null) {
            current.onEvent(name, data);
        }
    }
}
