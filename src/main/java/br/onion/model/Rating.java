package br.onion.model;

import java.io.Serializable;

/**
 * One rated aspect of an order, e.g. name "food" with value 4.5.
 */
public class Rating implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Double value;

    public Rating(String name, Double value) {
        this.name = name;
        this.value = value;
    }
}
