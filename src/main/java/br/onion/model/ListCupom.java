/*
 * Wraps a list of coupons behind a getter and setter.
 */
package br.onion.model;

import java.util.ArrayList;

public class ListCupom {

	private ArrayList<Cupom> list;

	public ArrayList<Cupom> getList() {
		return list;
	}

	public void setList(ArrayList<Cupom> list) {
		this.list = list;
	}
}
