package br.onion.model;

import java.io.Serializable;

/**
 * A label shown on a menu item, e.g. "Vegetariano".
 */
public class Tag implements Serializable {
    private static final long serialVersionUID = 1L;

    private String descricao;

    public String getDescricao() {
        return descricao;
    }
}
