// Stand-in for the product's notification sink: creates events and keeps the posted ones in memory.
package com.company.product.api.plugin.factory.services.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.company.product.api.plugin.factory.services.notification.hints.Hint;

public class PluginEventListener {

    private final List<PluginEvent> posted = Collections.synchronizedList(new ArrayList<>());

    public PluginEvent create(NotificationService.ID id, Hint... hints) {
        return new PluginEvent(this, id, null, hints);
    }

    public PluginEvent create(NotificationService.ID id, Throwable cause, Hint... hints) {
        return new PluginEvent(this, id, cause, hints);
    }

    void deliver(PluginEvent event) {
        posted.add(event);
    }

    public List<PluginEvent> getPosted() {
        return new ArrayList<>(posted);
    }
}
