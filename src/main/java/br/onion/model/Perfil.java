package br.onion.model;

import java.io.Serializable;
import java.util.List;

/**
 * The restaurant's plan: the features (ordering, calling the waiter...) it has switched on.
 */
public class Perfil implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Feature> features;

    public List<Feature> getFeatures() {
        return features;
    }
}
