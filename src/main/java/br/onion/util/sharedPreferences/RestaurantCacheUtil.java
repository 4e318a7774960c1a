/*
 * Declares an empty class in the shared-preferences utility package.
 */
package br.onion.util.sharedPreferences;

public class RestaurantCacheUtil {
}
