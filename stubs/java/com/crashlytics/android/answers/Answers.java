// Stand-in for Fabric Answers (not served): events are dropped.
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers instance = new Answers();

    /** Set by a test to make getInstance throw, as Answers does before Fabric is started. */
    public static IllegalStateException failure;

    public static Answers getInstance() {
        if (failure != null) {
            throw failure;
        }
        return instance;
    }

    public void logAddToCart(AddToCartEvent event) {
    }

    public void logPurchase(PurchaseEvent event) {
    }

    public void logStartCheckout(StartCheckoutEvent event) {
    }

    public void logContentView(ContentViewEvent event) {
    }

    public void logCustom(CustomEvent event) {
    }

    public void logLogin(LoginEvent event) {
    }
}
