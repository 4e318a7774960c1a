/*
 * Collects an order being built: user and restaurant ids, table or delivery details, payment,
 * coupon and the list of order items. The item list is created on first access, so the item
 * methods never see null. getTotal sums item subtotals, and clear resets the per-order fields
 * while keeping the user and restaurant.
 */
package br.onion.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Order implements Serializable {

	private long userId;
	
	public long getRestaurantId() {
		return restaurantId;
	}

	public void setRestaurantId(long restaurantId) {
		this.restaurantId = restaurantId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	};

	private long restaurantId;

	private String table;

	private String service;

	private String country_code;
	
	private ArrayList<OrderItem> listOrderItem;

	private String obs;

	private String phone;

	private Address delivery_address;

	private String payment;

	private String exchange;

	private double taxaEntrega;

	private Cupom cupom;
	
	private String totalExchange;
	
	/**
	 * Sums each item's subtotal; an empty order gives 0. Delivery fee and coupon discount are not
	 * added here.
	 */
	public double getTotal(){
		double total = 0;
		ArrayList<OrderItem> listItens = this.getListOrderItem();
		for (int i = 0; i < listItens.size(); i++){
			total += listItens.get(i).getSubtotal(); 
		}
		return total; 
	}	

	public void setPhone(String phone) {
		// Keeps only digits, so "(12) 345-678" is stored as "12345678". A null phone throws.
		this.phone = phone.replaceAll("\\D+","");
	}

	public String getPhone() {
		return phone;
	}

	public String getObs() {
		return obs;
	}

	public void setObs(String obs) {
		this.obs = obs;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public int getCountOrderItem() {
		return getListOrderItem().size();
	}

	public ArrayList<OrderItem> getListOrderItem() {
		// Created lazily, so every caller sees a list, empty at first.
		if (listOrderItem == null)
			listOrderItem = new ArrayList<OrderItem>();
		return listOrderItem;
	}

	public void setListOrderItem(ArrayList<OrderItem> listOrderItem) {
		this.listOrderItem = listOrderItem;
	}

	public void addOrderItem(OrderItem orderItem) {
		getListOrderItem().add(orderItem);
	}

	/**
	 * Text fields become empty strings while address, coupon and totalExchange become null;
	 * userId, restaurantId, country_code and taxaEntrega are kept. The item list is cleared in
	 * place, so anyone holding it sees it empty.
	 */
	public void clear() {
		this.table = "";
		this.getListOrderItem().clear();
		this.service = "";
		this.phone = "";
		this.obs = "";
		this.delivery_address = null;
		this.payment = "";
		this.exchange = "";
		this.cupom = null;
		this.totalExchange = null;
	}

	public void editOrderItem(OrderItem orderItem, int selectedIndex) {

		// -1 means no item is selected and leaves the order unchanged; an index at or past the end
		// is ignored too.
		if (selectedIndex == -1)
			return;

		if (getListOrderItem() == null)
			return;

		// Replaces the item at that position instead of appending, so the count stays the same.
		if (getListOrderItem().size() > selectedIndex) {
			getListOrderItem().set(selectedIndex, orderItem);

		}

	}

	public void setService(String service) {
		this.service = service;
	}

	public String getService() {
		return service;
	}

	public Address getDeliveryAddress() {
		return delivery_address;
	}

	public void setDeliveryAddress(Address delivery_address) {
		this.delivery_address = delivery_address;
	}

	public String getPayment() {
		return payment;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public void setTaxaEntrega(double taxaEntrega) {
		this.taxaEntrega = taxaEntrega;
	}

	public double getTaxaEntrega() {
		return this.taxaEntrega;
	}

	public Cupom getCupom() {
		return cupom;
	}

	public void setCupom(Cupom cupom) {
		this.cupom = cupom;
	}

	public String getTotalExchange() {
		return totalExchange;
	}

	public void setTotalExchange(String totalExchange) {
		this.totalExchange = totalExchange;
	}

	public String getCountry_code() {
		return country_code;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

}
