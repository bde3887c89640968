// Stand-in for the product's savepoint NIC model: one network adapter of a backed-up machine.
package com.company.product.api.plugin.features.repository.model;

public class PboNic {

    private String identifier;
    private String name;
    private String privateIp;

    public PboNic setIdentifier(final String identifier) { this.identifier = identifier; return this; }
    public PboNic setName(final String name) { this.name = name; return this; }
    public PboNic setPrivateIp(final String privateIp) { this.privateIp = privateIp; return this; }
}
