package br.onion.model;

import java.io.Serializable;

/**
 * A currency as the server numbers it, with the prefix printed before amounts (e.g. "R$", "G$").
 */
public class Currency implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String prefix;

    public long getId() {
        return id;
    }

    public String getPrefix() {
        return prefix;
    }
}
