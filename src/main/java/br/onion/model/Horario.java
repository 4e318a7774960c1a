package br.onion.model;

import java.io.Serializable;

/**
 * An entry of a restaurant's "horarios" list. The app reads the opening hours from the
 * *_working_time_str texts instead, so no member of it is used.
 */
public class Horario implements Serializable {
    private static final long serialVersionUID = 1L;
}
