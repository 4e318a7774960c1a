package br.onion.model;

/**
 * A menu item together with the restaurant that sells it.
 */
public class Product {
    private Item item;
    private Restaurant restaurant;

    public Item getItem() {
        return item;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }
}
