// Stand-in for the product's physical machine model: a host that a job backs up.
package com.company.product.api.plugin.plugins.physical.model;

public class PhysicalMachine {

    private final String name;

    public PhysicalMachine(final String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
