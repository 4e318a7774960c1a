package br.onion.model.JSONModels;

import java.util.List;

/**
 * A country asset (assets/BR.json, assets/PY.json). A country with states lists them in
 * "estados"; one without lists its cities directly in "cidades".
 */
public class CountryJSON {
    private List<StateJSON> estados;
    private List<String> cidades;

    public List<StateJSON> getEstados() {
        return estados;
    }

    public List<String> getCidades() {
        return cidades;
    }
}
