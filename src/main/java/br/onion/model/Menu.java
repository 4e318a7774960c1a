package br.onion.model;

import java.io.Serializable;
import java.util.List;

/**
 * A restaurant's menu: its categories and the featured entries shown on the restaurant's first tab.
 */
public class Menu implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Category> categories;
    private List<Destaque> featured;

    public List<Category> getCategories() {
        return categories;
    }

    public List<Destaque> getFeatured() {
        return featured;
    }
}
