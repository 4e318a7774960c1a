/*
 * Represents a featured entry for a restaurant, pairing an item with its featured image. It
 * carries both the numeric ids of the restaurant, item and image and the resolved Item and
 * DestaqueImagem objects. The constructor stores all of them side by side as given, so keeping ids
 * and objects consistent falls to whoever builds it.
 */
package br.onion.model;

import java.io.Serializable;

public class Destaque implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Integer restaurant_id;

	private Integer item_id;

	private Integer featured_img_id;

	/**
	 * Serialized along with the Destaque, as Item implements Serializable.
	 */
	private Item item;

	private DestaqueImagem featured_image;

	public Destaque(Long id, Integer restaurant_id, Integer item_id, Integer featured_img_id, Item item, DestaqueImagem featured_image) {
		this.id = id;
		this.restaurant_id = restaurant_id;
		this.item_id = item_id;
		this.featured_img_id = featured_img_id;
		this.item = item;
		this.featured_image = featured_image;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getRestaurant_id() {
		return restaurant_id;
	}

	public void setRestaurant_id(Integer restaurant_id) {
		this.restaurant_id = restaurant_id;
	}

	public Integer getItem_id() {
		return item_id;
	}

	public void setItem_id(Integer item_id) {
		this.item_id = item_id;
	}

	public Integer getFeatured_img_id() {
		return featured_img_id;
	}

	public void setFeatured_img_id(Integer featured_img_id) {
		this.featured_img_id = featured_img_id;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public DestaqueImagem getFeatured_image() {
		return featured_image;
	}

	public void setFeatured_image(DestaqueImagem featured_image) {
		this.featured_image = featured_image;
	}

}
