/*
 * Models one selectable add-on with an id, name, extra price, image and detail text, plus
 * selection state kept in checked and quantity. The two setters keep these in step, so a positive
 * quantity always means checked and unchecking always zeroes the quantity. Identity is the id
 * alone, which lets lists of complements be searched with indexOf.
 */
package br.onion.model;

import java.io.Serializable;

public class Complement implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	private Double additional_value;

	private boolean checked = false;

	private int quantity = 0;
	
	/**
	 * Transient, so Java serialization skips max and min; a deserialized copy holds 0 in both, not
	 * these initial values.
	 */
	private transient int max = 1;
	private transient int min = 0; 
	private String img;
	private String detalhe;

	public Complement(Long id, String name, Double additional_value) {
		this.id = id;
		this.name = name;
		this.additional_value = additional_value;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getAdditionalValue() {
		return additional_value;
	}

	public void setAdditionalValue(Double additional_value) {
		this.additional_value = additional_value;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		// Checking an unselected complement starts it at quantity 1, while a quantity already set
		// is kept. Unchecking resets quantity to 0.
		if (checked && quantity == 0)
			quantity = 1;

		if (!checked)
			quantity = 0;

		this.checked = checked;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		// Any positive quantity marks the complement checked; 0 or a negative value unchecks it.
		if (quantity > 0)
			checked = true;
		else
			checked = false;
		this.quantity = quantity;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}
	
	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
	
	public String getDetalhe() {
		return detalhe;
	}

	public void setDetalhe(String detalhe) {
		this.detalhe = detalhe;
	}

	/**
	 * Copies fields directly, skipping the setters; max, min, img and detalhe are left as they
	 * were.
	 */
	public void transfer(Complement source) {
		this.id = source.id;
		this.name = source.name;
		this.additional_value = source.additional_value;
		this.quantity = source.quantity;
		this.checked = source.checked;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		hash += (id != null ? id.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Complement)) {
			return false;
		}
		Complement other = (Complement) object;
		if ((this.id == null && other.id != null)
				|| (this.id != null && !this.id.equals(other.id))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "br.onion.model.Complement[ id=" + id + " ]";
	}

}
