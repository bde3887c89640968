// Stand-in for the product's savepoint disk model: one disk of a backed-up machine.
package com.company.product.api.plugin.features.repository.model;

public class PboDisk {

    private String identifier;
    private String name;
    private long capacityKb;
    private boolean isRoot;

    public PboDisk setIdentifier(final String identifier) { this.identifier = identifier; return this; }

    public PboDisk setName(final String name) { this.name = name; return this; }

    public long getCapacityKb() { return capacityKb; }
    public PboDisk setCapacityKb(final long capacityKb) { this.capacityKb = capacityKb; return this; }

    public PboDisk setIsRoot(final boolean isRoot) { this.isRoot = isRoot; return this; }
}
