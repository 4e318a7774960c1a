// Stand-in for Answers' AddToCartEvent (not served).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Nothing is stored here; Answers keeps these as event attributes.
 */
public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {

    public AddToCartEvent putItemPrice(BigDecimal price) {
        return this;
    }

    public AddToCartEvent putCurrency(Currency currency) {
        return this;
    }

    public AddToCartEvent putItemName(String name) {
        return this;
    }

    public AddToCartEvent putItemId(String id) {
        return this;
    }
}
