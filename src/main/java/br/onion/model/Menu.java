package br.onion.model;

import java.io.Serializable;
import java.util.List;

public class Menu implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }
}
