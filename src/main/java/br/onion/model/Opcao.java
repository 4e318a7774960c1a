/*
 * Models an option group on an item: its complements plus limits on how many can be chosen. The
 * chosen count is a separate counter moved by add and remove calls rather than derived from the
 * complements, and validation, the rule text and the min 1 max 1 case all read min, max and that
 * counter. Pricing and composition type default when blank, and transfer copies another group's
 * state into this one.
 */
package br.onion.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Opcao implements Serializable {

	private Long id;

	private String title;

	private String description;

	/**
	 * Bounds on the total number of complements chosen in the group; min 0 makes the group
	 * optional.
	 */
	private int max;

	private int min;

	private int max_individual;

	private int min_individual;

	/**
	 * Running count kept by addChosenQuantity and removeChosenQuantity, not recomputed from
	 * checked complements.
	 */
	private int chosenQuantity = 0;
	
	private String composition_type;

	private String pricing;

	private List<Complement> complements;

	public Opcao(Long id, String title, String description, int max, int min, int max_individual, int min_individual, List<Complement> complements, String pricing,
			String composition_type) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.max = max;
		this.min = min;
		this.max_individual = max_individual;
		this.min_individual = min_individual;
		this.complements = complements;
		this.pricing = pricing;
		this.composition_type = composition_type;
	}

	public String getCompositionType() {
		// A blank value is replaced by "inteiro" and stored, so later reads and transfer see the
		// default too.
		if (composition_type == null || composition_type.isEmpty()) {
			composition_type = "inteiro";
		}
		return composition_type;
	}

	public void setCompositionType(String composition_type) {
		this.composition_type = composition_type;
	}

	public String getPricing() {
		// Same pattern as getCompositionType, with "fixo" as the stored default.
		if (pricing == null || pricing.isEmpty()) {
			pricing = "fixo";
		}
		return pricing;
	}

	public void setPricing(String pricing) {
		this.pricing = pricing;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public int getMaxIndividual() {
		return max_individual;
	}

	public void setMaxIndividual(int max_individual) {
		this.max_individual = max_individual;
	}

	public int getMinIndividual() {
		return min_individual;
	}

	public void setMinIndividual(int min_individual) {
		this.min_individual = min_individual;
	}

	public List<Complement> getComplements() {
		return complements;
	}

	public void setComplements(List<Complement> complements) {
		this.complements = complements;
	}

	public List<Complement> getCheckedComplements() {
		List<Complement> list = new ArrayList<Complement>();
		// complements must be non-null; the result is a new list in group order.
		for (Complement complement : complements) {
			if (complement.isChecked())
				list.add(complement);
		}
		return list;
	}

	public boolean isComplementChecked(Complement complement) {
		// Looks the complement up by id, then reports the checked flag of the group's own copy,
		// not of the argument.
		int index = complements.indexOf(complement);
		if (index != -1 && complements.get(index).isChecked())
			return true;
		else
			return false;
	}

	public boolean isAllComplementsChecked() {

		// An optional group always passes. Otherwise the count must lie within min and max: with
		// min 2 and max 3, a count of 1 fails while 2 or 3 passes.
		if (getMin() == 0)
			return true;

		int chosenQty = getChosenQuantity(); 
		if (complements != null && chosenQty >= getMin() && getChosenQuantity() <= getMax()) {
			return true;
		} else
			return false;
	}

	public boolean isMandatory() {
		if (getMin() >= 1)
			return true;
		else
			return false;
	}

	public boolean isOneFilledByDefault() {
		if (getMin() == 1 && getMax() == 1)
			return true;
		else
			return false;
	}

	/**
	 * Builds the instruction shown to the user from min and max: min 0, max 3 gives "Escolha até 3
	 * itens." and min 2, max 4 gives "Escolhe entre 2 e 4 itens.".
	 */
	public String getRuleText() {
		if (isOneFilledByDefault())
			return "Escolha um dos itens.";

		if (getMin() == 0) {
			if (getMax() == 1)
				return "Escolhe até 1 item.";
			else
				return "Escolha até " + getMax() + " itens.";
		} else {
			if (getMin() == getMax())
				return "Escolha " + getMax() + " itens.";
			else
				return "Escolhe entre " + getMin() + " e " + getMax() + " itens.";
		}

	}

	public int getChosenQuantity() {
		// When min and max are both 1 the counter is overwritten with 1 and stays so, whatever
		// earlier add or remove calls did.
		if (isOneFilledByDefault())
			chosenQuantity = 1;
		return chosenQuantity;
	}

	public void setChosenQuantity(int chosenQuantity) {
		this.chosenQuantity = chosenQuantity;
	}

	public void addChosenQuantity() {
		this.chosenQuantity++;
	}

	public void removeChosenQuantity() {
		this.chosenQuantity--;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		hash += (id != null ? id.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Opcao)) {
			return false;
		}
		Opcao other = (Opcao) object;
		if ((this.id == null && other.id != null)
				|| (this.id != null && !this.id.equals(other.id))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "br.onion.model.Opcao[ id=" + id + " ]";
	}

	public void transfer(Opcao grupo) {
		this.id = grupo.id;
		this.title = grupo.title;
		this.description = grupo.description;
		this.max = grupo.max;
		this.min = grupo.min;
		this.max_individual = grupo.max_individual;
		this.min_individual = grupo.min_individual;
		this.chosenQuantity = grupo.chosenQuantity;
		this.pricing = grupo.pricing;
		this.composition_type = grupo.composition_type;
		// Shares the source's complement list rather than copying it, so both groups then hold the
		// same list.
		this.complements = grupo.complements;

		if (this.complements != null) {
			for (int i = 0; i < complements.size(); i++) {
				complements.get(i).transfer(grupo.complements.get(i));
			}
		}
	}
	
}
