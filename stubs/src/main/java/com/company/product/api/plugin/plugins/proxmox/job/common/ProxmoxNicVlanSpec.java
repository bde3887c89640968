// Stand-in for the product's plugin API: the VLAN a recovery job asks for on one NIC: keep the backed-up tag, set a tag, or leave the NIC untagged.
package com.company.product.api.plugin.plugins.proxmox.job.common;

public class ProxmoxNicVlanSpec {

    public enum Mode {
        INHERIT, SET, UNTAGGED
    }

    private final Mode mode;
    private final Integer tag;

    public ProxmoxNicVlanSpec(Mode mode, Integer tag) {
        this.mode = mode;
        this.tag = tag;
    }

    /**
     * The tag to use, or null for an untagged NIC. Throws IllegalStateException when the spec sets
     * a tag outside 1..4094.
     */
    public Integer resolveTag(Integer inheritedTag) {
        switch (mode) {
            case INHERIT:
                return inheritedTag;
            case UNTAGGED:
                return null;
            default:
                if (tag == null || tag < 1 || tag > 4094) {
                    throw new IllegalStateException("VLAN tag " + tag + " is outside 1..4094");
                }
                return tag;
        }
    }
}
