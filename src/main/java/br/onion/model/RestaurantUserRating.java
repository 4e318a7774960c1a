/*
 * Serializable record of one user's rating of a restaurant, with ids of the restaurant, user and
 * order, timestamps kept as strings, an overall score, per-item ratings, the user's comment and
 * the restaurant's reply, a privacy flag and an NPS score with its comment. Apart from
 * addNewRating, every method simply reads or writes a field. Ints default to 0, so an id or nps of
 * 0 can also mean the value was never set.
 */
package br.onion.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RestaurantUserRating implements Serializable {
    private int id;
    private String user_name;
    private String created_at;
    private String answered_at;
    private float total_rating;
    /**
     * Null until setRatings or addNewRating runs, so a freshly built object returns null from
     * getRatings, not an empty list.
     */
    private List<Rating> ratings;
    private int restaurant_id;
    private int user_id;
    private int pedido_id;
    private String user_comment;
    private String restaurant_comment;
    private boolean private_comment;
    private int nps;
    private String nps_comment;

    public List<Rating> getRatings() {
        return ratings;
    }

    public void setRatings(List<Rating> ratings) {
        this.ratings = ratings;
    }

    public int getRestaurant_id() {
        return restaurant_id;
    }

    public void setRestaurant_id(int restaurant_id) {
        this.restaurant_id = restaurant_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getPedido_id() {
        return pedido_id;
    }

    public void setPedido_id(int pedido_id) {
        this.pedido_id = pedido_id;
    }

    public String getUser_comment() {
        return user_comment;
    }

    public void setUser_comment(String user_comment) {
        this.user_comment = user_comment;
    }

    public String getRestaurant_comment() {
        return restaurant_comment;
    }

    public void setRestaurant_comment(String restaurant_comment) {
        this.restaurant_comment = restaurant_comment;
    }

    public boolean isPrivate_comment() {
        return private_comment;
    }

    public void setPrivate_comment(boolean private_comment) {
        this.private_comment = private_comment;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getAnswered_at() {
        return answered_at;
    }

    public void setAnswered_at(String answered_at) {
        this.answered_at = answered_at;
    }

    public float getTotal_rating() {
        return total_rating;
    }

    public void setTotal_rating(float total_rating) {
        this.total_rating = total_rating;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    /**
     * Creates the list on first use, so callers can add ratings without calling setRatings first.
     * Each call appends a new Rating, so adding the same name twice keeps both entries; for
     * example addNewRating("food", 4.5) twice leaves two Rating items holding 4.5.
     */
    public void addNewRating(String name, double value) {
        if (ratings == null) {
            ratings = new ArrayList<>();
        }
        ratings.add(new Rating(name, Double.valueOf(value)));
    }

    public int getNps() {
        return nps;
    }

    public void setNps(int nps) {
        this.nps = nps;
    }

    public String getNps_comment() {
        return nps_comment;
    }

    public void setNps_comment(String nps_comment) {
        this.nps_comment = nps_comment;
    }
}
