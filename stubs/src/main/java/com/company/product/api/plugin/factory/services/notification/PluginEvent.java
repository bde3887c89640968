// Stand-in for the product's notification event: an id, an optional cause and hints, delivered by post().
package com.company.product.api.plugin.factory.services.notification;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.company.product.api.plugin.factory.services.notification.hints.Hint;

public class PluginEvent {

    private final PluginEventListener listener;
    private final NotificationService.ID id;
    private final Throwable cause;
    private final List<Hint> hints;

    PluginEvent(PluginEventListener listener, NotificationService.ID id, Throwable cause, Hint[] hints) {
        this.listener = listener;
        this.id = id;
        this.cause = cause;
        this.hints = hints == null ? Collections.emptyList() : Arrays.asList(hints);
    }

    public void post() {
        listener.deliver(this);
    }

    public NotificationService.ID getId() {
        return id;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return id + " " + hints;
    }
}
