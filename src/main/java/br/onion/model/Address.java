package br.onion.model;

import android.content.Context;
import android.location.Location;

import java.io.Serializable;

/**
 * A user's delivery address. Field names are the JSON keys of the address API (and of the CEP
 * lookup, which uses the same Portuguese names), so Gson fills and writes them directly.
 */
public class Address implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String cep;
    private String estado;
    private String cidade;
    private String bairro;
    private String logradouro;
    private String numero;
    private String complemento;
    private String referencia;
    private String full_address;
    private boolean is_default;
    private double latitude;
    private double longitude;

    public Address() {
    }

    public String getId() {
        return id;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public String getFull_address() {
        return full_address;
    }

    public void setFull_address(String full_address) {
        this.full_address = full_address;
    }

    public boolean isDefault() {
        return is_default;
    }

    public void setIsDefault(boolean isDefault) {
        this.is_default = isDefault;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * An address without street or number cannot take a delivery, e.g. one known only by its CEP.
     */
    public boolean isNotComplete() {
        return logradouro == null || logradouro.length() == 0 || numero == null || numero.length() == 0;
    }

    /**
     * One line for the address header: the full address when there is one, otherwise
     * "street, number".
     */
    public String getDescription() {
        if (full_address != null && full_address.length() > 0) {
            return full_address;
        }
        return logradouro + ", " + numero;
    }

    /**
     * The stored coordinates as a Location, or null when none were saved (both 0.0, the same
     * "unset" value the registration screen leaves out of the request).
     */
    public Location getLocation(Context context) {
        if (latitude == 0.0 && longitude == 0.0) {
            return null;
        }
        Location location = new Location("address");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
