/*
 * Carries a base URL string together with a list of restaurants; both are set in the constructor
 * and exposed unchanged through getters and setters.
 */
package br.onion.model;

import java.util.ArrayList;

public class ListRestaurantResponse {
	
	String urlbase;
	ArrayList<Restaurant> list;
	
	
	public ListRestaurantResponse(String urlbase, ArrayList<Restaurant> list) {
		this.urlbase = urlbase;
		this.list = list;
	}
	
	public String getUrlbase() {
		return urlbase;
	}
	public void setUrlbase(String urlbase) {
		this.urlbase = urlbase;
	}
	public ArrayList<Restaurant> getList() {
		return list;
	}
	public void setList(ArrayList<Restaurant> list) {
		this.list = list;
	}
	
	
	

}
