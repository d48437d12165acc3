/*
 * A read-only pair returned by ChannelDatabase.getRestrictedCategories, one per category_locks
 * row, with both values as stored text.
 */
package com.brivetor.tvorb.model.database;

/** A category's parental lock row: locked is "1" or "0". */
public class CategoryItem {
    private final String categoryId;
    private final String locked;

    public CategoryItem(String categoryId, String locked) {
        this.categoryId = categoryId;
        this.locked = locked;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getLocked() {
        return locked;
    }
}
