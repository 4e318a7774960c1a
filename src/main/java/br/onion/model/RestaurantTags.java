/*
 * Holds the three tags shown for a restaurant: a float delivery value, a promotion flag and an
 * average rating kept as a String. The only constructor requires all three values, and the class
 * has no no-argument form.
 */
package br.onion.model;

public class RestaurantTags {
    private float delivery;
    private boolean promotion;
    private String average_rating;

    public RestaurantTags(float delivery, boolean promotion, String average_rating) {
        this.delivery = delivery;
        this.promotion = promotion;
        this.average_rating = average_rating;
    }

    public float getDelivery() {
        return delivery;
    }

    public void setDelivery(float delivery) {
        this.delivery = delivery;
    }

    public boolean isPromotion() {
        return promotion;
    }

    public void setPromotion(boolean promotion) {
        this.promotion = promotion;
    }

    public String getAverage_rating() {
        return average_rating;
    }

    public void setAverage_rating(String average_rating) {
        this.average_rating = average_rating;
    }
}
