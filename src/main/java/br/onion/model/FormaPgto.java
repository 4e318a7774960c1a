package br.onion.model;

import java.io.Serializable;

/**
 * A payment method. currency is null when it is paid in the restaurant's own currency; trocoPara
 * is the change text the user asked for (cash only).
 */
public class FormaPgto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Currency currency;
    private String trocoPara;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getTrocoPara() {
        return trocoPara;
    }

    public void setTrocoPara(String trocoPara) {
        this.trocoPara = trocoPara;
    }
}
