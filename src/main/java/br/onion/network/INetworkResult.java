/*
 * Callback through which HttpServer returns a reply body as a string, or the Volley error.
 */
package br.onion.network;

import com.android.volley.VolleyError;

public interface INetworkResult {
  void notifySuccess(String requestResult);
  void notifyError(VolleyError error);
}
