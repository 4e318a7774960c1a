package br.onion.model;

import java.io.Serializable;

/**
 * The banner of a featured entry that is not an item.
 */
public class DestaqueImagem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String img;
    private String title;
    private String description;

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
