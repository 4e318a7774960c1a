package br.onion.model.GeocodeAddressResponse;

/**
 * The "geometry" object of a Google geocoding result; only its "location" {"lat":..,"lng":..} is
 * read.
 */
public class Geometry {
  LatLngLiteral location;

  public LatLngLiteral getLocation() {
    return location;
  }

  public static class LatLngLiteral {
    double lat;
    double lng;

    public double getLat() {
      return lat;
    }

    public double getLng() {
      return lng;
    }
  }
}
