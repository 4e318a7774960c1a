package br.onion.model.JSONModels;

import java.util.List;

/**
 * A state of a country asset: its abbreviation ("sigla", e.g. "SP") and its cities.
 */
public class StateJSON {
    private String sigla;
    private List<String> cidades;

    public String getSigla() {
        return sigla;
    }

    public List<String> getCidades() {
        return cidades;
    }
}
