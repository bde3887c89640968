// Stand-in for the product's notification hint that names a localized text by its key.
package com.company.product.api.plugin.factory.services.notification.hints;

public final class LocalizedStringHint implements Hint {

    private final String key;

    private LocalizedStringHint(String key) {
        this.key = key;
    }

    public static LocalizedStringHint of(String key) {
        return new LocalizedStringHint(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
