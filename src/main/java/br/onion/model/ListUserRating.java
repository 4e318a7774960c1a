/*
 * Wraps a list of restaurant user ratings, given in the constructor and replaceable through the
 * setter.
 */
package br.onion.model;

import java.util.ArrayList;

public class ListUserRating {
	
	ArrayList<RestaurantUserRating> list;

	public ListUserRating(ArrayList<RestaurantUserRating> list) {
		super();
		this.list = list;
	}

	public ArrayList<RestaurantUserRating> getList() {
		return list;
	}

	public void setList(ArrayList<RestaurantUserRating> list) {
		this.list = list;
	}

}
