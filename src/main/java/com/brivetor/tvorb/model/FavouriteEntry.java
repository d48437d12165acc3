package com.brivetor.tvorb.model;

/** A favourite: the stream and the category it was added from. */
public class FavouriteEntry {
    private String categoryId;
    private int streamId;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }
}
