// Stand-in for the product's notification hint that says which side of a job (source or target) an event is about.
package com.company.product.api.plugin.factory.services.notification.hints;

public final class RoleHint implements Hint {

    private static final RoleHint SOURCE = new RoleHint("source");

    private final String role;

    private RoleHint(String role) {
        this.role = role;
    }

    public static RoleHint source() {
        return SOURCE;
    }

    @Override
    public String toString() {
        return role;
    }
}
