/*
 * Models a menu item with descriptions, prices, images, category, option groups, service kinds and
 * tags. Prices are stored raw and formatted for display by the getters, which pick between a fixed
 * price and a compose starting price. setCheckedComplements pushes a saved selection back onto the
 * item's option groups, matching complements by id through their equals.
 */
package br.onion.model;

import br.onion.R;
import br.onion.util.ApplicationUtil;
import br.onion.util.OnionUtil;

import java.io.Serializable;
import java.util.List;

public class Item implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	private String smalldescription;

	private String longdescription;

	/**
	 * Kept as text; a null or empty value means there is no pre-discount price to show.
	 */
	private String no_discount_price;

	private Double price;

	private String img;

	private List<String> images;

	private Category category;

	private List<Opcao> opcoes;

	private String price_type;
	private String price_compose;
	private List<ServiceKind> services_kind;
	private List<Tag> tags_user;

	public Item(Long id, String name, String smalldescription,
			String longdescription, String no_discount_price,
			Double price, String img, List<String> images, Category category,
			List<Opcao> opcoes, List<ServiceKind> services_kind, List<Tag> tags_user) {
		this.id = id;
		this.name = name;
		this.smalldescription = smalldescription;
		this.longdescription = longdescription;
		this.no_discount_price = no_discount_price;
		this.price = price;
		this.img = img;
		this.images = images;
		this.category = category;
		this.opcoes = opcoes;
		this.services_kind = services_kind;
		this.tags_user = tags_user;
	}

	public String getNo_discount_price() {
		return no_discount_price;
	}

	public void setNo_discount_price(String no_discount_price) {
		this.no_discount_price = no_discount_price;
	}


	/**
	 * Returns an empty string when there is no pre-discount price; otherwise parses the text,
	 * which must use a dot as decimal separator, and formats it.
	 */
	public String getFormattedNoDiscountPrice(String currency) {
		if (no_discount_price == null || no_discount_price.equalsIgnoreCase(""))
			return "";
		
		Double valor = Double.parseDouble(no_discount_price); 
		return OnionUtil.convertPriceToString(valor, currency);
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

	public String getSmallDescription() {
		return smalldescription;
	}

	public void setSmallDescription(String smalldescription) {
		this.smalldescription = smalldescription;
	}

	public String getLongDescription() {
		return longdescription;
	}

	public void setLongDescription(String longdescription) {
		this.longdescription = longdescription;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	/**
	 * A missing image is reported as "0" rather than null.
	 */
	public String getImg() {
		if (img == null)
			return "0";
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public void setOpcoes(List<Opcao> opcoes) {
		this.opcoes = opcoes;
	}

	public List<Opcao> getOpcoes() {
		return opcoes;
	}

	public String getPrice_type() {
		return price_type;
	}

	public void setPrice_type(String price_type) {
		this.price_type = price_type;
	}

	public String getPrice_compose() {
		return price_compose;
	}

	public void setPrice_compose(String price_compose) {
		this.price_compose = price_compose;
	}

	public List<ServiceKind> getServices_kind() {
		return services_kind;
	}

	public void setServices_kind(List<ServiceKind> services_kind) {
		this.services_kind = services_kind;
	}

	public List<Tag> getTags_user() {
		return tags_user;
	}

	public void setTags_user(List<Tag> tags_user) {
		this.tags_user = tags_user;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		hash += (id != null ? id.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Item)) {
			return false;
		}
		Item other = (Item) object;
		if ((this.id == null && other.id != null)
				|| (this.id != null && !this.id.equals(other.id))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "br.onion.model.Item[ id=" + id + " ]";
	}

	/**
	 * For price_type "compose" in any case, the text is the localized as_from string followed by
	 * price_compose, whose comma is swapped for a dot before parsing, so "12,50" becomes 12.5.
	 * Other or null types format the plain price.
	 */
	public String getPriceStr(String currency) {
		if (getPrice_type() != null) {
			if (getPrice_type().equalsIgnoreCase("compose"))
				return ApplicationUtil.getContext().getResources()
						.getString(R.string.as_from)
						+ " " + OnionUtil.convertPriceToString((Double.valueOf(getPrice_compose().replace(",", ".")) ), currency);
		}
		return OnionUtil.convertPriceToString(getPrice(), currency);
	}

	/**
	 * Does nothing if the item has no option groups or the list is null. Each group's complement
	 * list must be non-null.
	 */
	public void setCheckedComplements(List<Complement> list) {
		if (opcoes != null && list != null) {
			for (Opcao opcao : getOpcoes()) {
				for (Complement complement : opcao.getComplements()) {
					// indexOf uses Complement.equals, so the match is by id alone.
					int index = list.indexOf(complement);
					// A complement absent from the list is unchecked, which also zeroes its
					// quantity.
					if (index != -1) {
						Complement complementFind = list.get(index);
						// Quantity is copied after checking, so a saved quantity of 2 leaves the
						// complement checked with 2, while a saved 0 unchecks it again.
						complement.setChecked(true);
						complement.setQuantity(complementFind.getQuantity());
					} else
						complement.setChecked(false);
				}
			}
		}
	}

}
