// Stand-in for the product's plain-text notification hint.
package com.company.product.api.plugin.factory.services.notification.hints;

public final class StringHint implements Hint {

    private final String text;

    private StringHint(String text) {
        this.text = text;
    }

    public static StringHint of(String text) {
        return new StringHint(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
