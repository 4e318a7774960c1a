/*
 * Describes a discount coupon whose numeric fields arrive as text and are parsed on demand. A
 * caller checks isValid against the order value, then calls calculateDiscount, whose result is
 * stored and later read back through getDiscount.
 */
package br.onion.model;

public class Cupom {

	private String coupon_id;
	private String coupon_code;
	private String value;
	private String type;
	private String min_order;
	private String info;
	private String expires_at;
	private String given_by_name;
	private String coupon_type;

	private float calculatedDiscount;

	public String getCoupon_id() {
		return coupon_id;
	}

	public void setCoupon_id(String coupon_id) {
		this.coupon_id = coupon_id;
	}

	public String getCoupon_code() {
		return coupon_code;
	}

	public void setCoupon_code(String coupon_code) {
		this.coupon_code = coupon_code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMin_order() {
		return min_order;
	}

	public void setMin_order(String min_order) {
		this.min_order = min_order;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getExpires_at() {
		return expires_at;
	}

	public void setExpires_at(String expires_at) {
		this.expires_at = expires_at;
	}

	public String getGiven_by_name() {
		return given_by_name;
	}

	public void setGiven_by_name(String given_by_name) {
		this.given_by_name = given_by_name;
	}

	public String getCoupon_type() {
		return coupon_type;
	}

	public void setCoupon_type(String coupon_type) {
		this.coupon_type = coupon_type;
	}

	/**
	 * Text that is not a number counts as a minimum of 0, so any order value passes.
	 */
	public float getMinOrderFloat() {
		try {
			return Float.parseFloat(min_order);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public float getValueFloat() {
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isOrderValueEnough(float currentOrderValue) {
		return currentOrderValue >= getMinOrderFloat();
	}

	/**
	 * Valida as regras do cupom
	 */
	public boolean isValid(float currentOrderValue) {
		// Only the minimum order value is checked here.
		if (!isOrderValueEnough(currentOrderValue))
			return false;

		return true;
	}

	/**
	 * type must be set. "relative" in any case treats value as a fraction of the order, so value
	 * "0.1" on 50 gives 5. Any other type takes value as a fixed amount, so "5" gives 5 whatever
	 * the order.
	 */
	public float calculateDiscount(float currentOrderValue) {
		calculatedDiscount = 0;
		if (type.equalsIgnoreCase("relative")) {
			calculatedDiscount = currentOrderValue * getValueFloat();
		} else {
			// fixed
			calculatedDiscount = getValueFloat();
		}

		return calculatedDiscount;
	}

	/**
	 * Returns the last result of calculateDiscount, or 0 before it has run.
	 */
	public float getDiscount() {
		return calculatedDiscount;
	}

}
