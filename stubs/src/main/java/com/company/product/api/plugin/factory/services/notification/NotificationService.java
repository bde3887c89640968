// Stand-in for the product's notification service: only the ids of the events the code posts.
package com.company.product.api.plugin.factory.services.notification;

public class NotificationService {

    public enum ID {
        error15, error18, error33, error173, error202, joex124, joex129
    }
}
