package com.brivetor.tvorb.model.pojo;

/** An episode: its stream id, title and container extension (getUrl). */
public class VideoItem {
    private final String id;
    private final String title;
    private final String url;

    public VideoItem(String id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
