// Stand-in for the product's watchdog: the list of volatile objects that jobs made and have not removed yet, which
// the product cleans up after a crash; kept in memory.
package com.company.product.api.plugin.features.job.model.listeners.volatiles;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.VolatileObjectRequest;

public class VolatileObjectListener {

    private final Set<VolatileObjectRequest> objects = new LinkedHashSet<>();

    public synchronized void reportCreation(ReportCreationRequest request) {
        objects.add(request);
    }

    public synchronized void reportRemoval(ReportRemovalRequest request) {
        objects.remove(request);
    }

    /**
     * The objects reported made and not yet removed, in the order they were made.
     */
    public synchronized List<VolatileObjectRequest> getObjects() {
        return new ArrayList<>(objects);
    }
}
