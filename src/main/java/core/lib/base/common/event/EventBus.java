/*
 * A single instance that forwards each post to EventDispatcher, so events reach the same host
 * listener and are dropped when none is set.
 */
package core.lib.base.common.event;

import core.sdk.base.support.event.EventDispatcher;

public class EventBus {
    private static final EventBus INSTANCE = new EventBus();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void post(String name, String data) {
        EventDispatcher.getInstance().sendEvent(name, data);
    }
}
