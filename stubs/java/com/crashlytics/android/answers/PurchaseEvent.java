// Stand-in for Answers' PurchaseEvent (not served).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * The values are discarded here; in Answers they become event attributes.
 */
public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {

    public PurchaseEvent putItemPrice(BigDecimal price) {
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        return this;
    }

    public PurchaseEvent putItemName(String name) {
        return this;
    }

    public PurchaseEvent putItemId(String id) {
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        return this;
    }
}
