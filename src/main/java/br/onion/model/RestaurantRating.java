/*
 * Serializable holder of the aggregate ratings of a restaurant: how many ratings there are, one
 * float per category (delivery time, takeout time, packing, food, price benefits), an overall
 * rating, and the list of individual RestaurantUserRating entries. It only stores and returns
 * values and computes no average itself. The numbers start at 0 and the list starts as null until
 * setList runs.
 */
package br.onion.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RestaurantRating implements Serializable {
    private int total;
    private float delivery_time;
    private float takeout_time;
    private float packing;
    private float food;
    private float price_benefits;
    private float rating;
    /**
     * The getter returns this same list object, so changes a caller makes to the returned list are
     * seen by this object.
     */
    private ArrayList<RestaurantUserRating> list;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public float getDelivery_time() {
        return delivery_time;
    }

    public void setDelivery_time(float delivery_time) {
        this.delivery_time = delivery_time;
    }

    public float getTakeout_time() {
        return takeout_time;
    }

    public void setTakeout_time(float takeout_time) {
        this.takeout_time = takeout_time;
    }

    public float getPacking() {
        return packing;
    }

    public void setPacking(float packing) {
        this.packing = packing;
    }

    public float getFood() {
        return food;
    }

    public void setFood(float food) {
        this.food = food;
    }

    public float getPrice_benefits() {
        return price_benefits;
    }

    public void setPrice_benefits(float price_benefits) {
        this.price_benefits = price_benefits;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public ArrayList<RestaurantUserRating> getList() {
        return list;
    }

    public void setList(ArrayList<RestaurantUserRating> list) {
        this.list = list;
    }
}
