// Stand-in for the product's notification hints: a detail that goes with an event.
package com.company.product.api.plugin.factory.services.notification.hints;

public interface Hint {
}
