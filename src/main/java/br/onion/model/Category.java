package br.onion.model;

import java.io.Serializable;
import java.util.List;

/**
 * A menu category and its items. available is false for a category the restaurant has switched
 * off; such categories are still listed, greyed out.
 */
public class Category implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String img;
    private boolean available;
    private List<Item> itens;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public boolean isAvailable() {
        return available;
    }

    public List<Item> getItens() {
        return itens;
    }

    public int totalItens() {
        return itens != null ? itens.size() : 0;
    }
}
