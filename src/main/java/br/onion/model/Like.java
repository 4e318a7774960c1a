/*
 * Pairs an item id with a like id as two plain long values, set in the constructor and changeable
 * through setters.
 */
package br.onion.model;

public class Like {

	private long itemid;
	private long fblikeid;

	public Like(long itemid, long fblikeid) {
		this.itemid = itemid;
		this.fblikeid = fblikeid;
	}

	public long getItemid() {
		return itemid;
	}

	public void setItemid(long itemid) {
		this.itemid = itemid;
	}

	public long getFblikeid() {
		return fblikeid;
	}

	public void setFblikeid(long fblikeid) {
		this.fblikeid = fblikeid;
	}

}
