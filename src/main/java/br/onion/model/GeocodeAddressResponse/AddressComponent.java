package br.onion.model.GeocodeAddressResponse;

import java.util.List;

/**
 * One entry of "address_components" in a Google geocoding result, e.g.
 * {"long_name":"Avenida Paulista","short_name":"Av. Paulista","types":["route"]}.
 */
public class AddressComponent {
  String long_name;
  String short_name;
  List<String> types;

  public String getLong_name() {
    return long_name;
  }

  public String getShort_name() {
    return short_name;
  }

  public List<String> getTypes() {
    return types;
  }
}
