/*
 * Holds a named feature identified by a numeric id. Equality and hashing use only the id, so two
 * features with the same id match in sets, maps and indexOf even when their text differs, and two
 * with null ids are equal.
 */
package br.onion.model;

import java.io.Serializable;

public class Feature implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String feature;

	public Feature(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public Feature(Long id, String feature) {
		this.id = id;
		this.feature = feature;

	}

	@Override
	public int hashCode() {
		int hash = 0;
		hash += (id != null ? id.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Feature)) {
			return false;
		}
		Feature other = (Feature) object;
		if ((this.id == null && other.id != null)
				|| (this.id != null && !this.id.equals(other.id))) {
			return false;
		}
		return true;
	}
}
