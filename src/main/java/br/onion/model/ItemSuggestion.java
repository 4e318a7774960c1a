package br.onion.model;

/**
 * One suggested item for an ordered item: its id, its category and how often they were ordered
 * together. Equality uses the item id only, so suggestions for the same item are merged.
 */
public class ItemSuggestion {
    private Long itemId;
    private Long categoryId;
    private Integer freq;

    public Long getItemId() {
        return itemId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public Integer getFreq() {
        return freq;
    }

    public void setFreq(Integer freq) {
        this.freq = freq;
    }

    @Override
    public int hashCode() {
        return itemId != null ? itemId.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ItemSuggestion)) {
            return false;
        }
        ItemSuggestion other = (ItemSuggestion) object;
        return itemId == null ? other.itemId == null : itemId.equals(other.itemId);
    }
}
