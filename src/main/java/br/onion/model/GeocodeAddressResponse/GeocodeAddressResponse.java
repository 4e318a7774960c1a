/*
 * Data holder for a geocoded address: the formatted address text, its address components and a
 * geometry.
 */
package br.onion.model.GeocodeAddressResponse;

import java.util.List;

public class GeocodeAddressResponse {
  String formated_address;
  List<AddressComponent> address_components;
  Geometry geometry;

  /**
   * Takes only the address text and components; geometry stays null because nothing here assigns
   * it.
   */
  public GeocodeAddressResponse(String formated_address, List<AddressComponent> address_components){
    this.formated_address = formated_address;
    this.address_components = address_components;
  }

  public String getFormated_address() {
    return formated_address;
  }

  public void setFormated_address(String formated_address) {
    this.formated_address = formated_address;
  }

  public List<AddressComponent> getAddress_components() {
    return address_components;
  }

  public void setAddress_components(List<AddressComponent> address_components) {
    this.address_components = address_components;
  }
}
