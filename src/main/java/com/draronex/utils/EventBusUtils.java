/*
 * Wraps the default greenrobot EventBus. register and unregister first check isRegistered, so a
 * repeated call does nothing instead of throwing.
 */
package com.draronex.utils;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtils {
    
    private EventBusUtils() { }


    public static void register(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }
    }


    public static void unregister(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }


    public static void post(EventMessage event) {
        EventBus.getDefault().post(event);
    }


    /**
     * A sticky event stays stored on the bus and is also delivered to subscribers that register
     * later.
     */
    public static void postSticky(EventMessage event) {
        EventBus.getDefault().postSticky(event);
    }

}
