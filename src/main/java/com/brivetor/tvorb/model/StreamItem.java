/*
 * An immutable row of the streams table joined with its category name, built by ChannelDatabase in
 * the column order of its STREAM_COLUMNS select. Every field is text, num and streamId included,
 * so callers such as the dashboard parse them with Integer.parseInt. categoryName is null when the
 * stream's category is missing from the categories table, because the join is a left join.
 */
package com.brivetor.tvorb.model;

/** A live channel or a movie of the panel's catalogue, as ChannelDatabase stores it. */
public class StreamItem {
    private final String num;
    private final String name;
    private final String streamId;
    private final String streamIcon;
    private final String epgChannelId;
    private final String categoryId;
    private final String categoryName;
    private final String url;

    /** url is the container extension of a movie (null for a channel). */
    public StreamItem(String num, String name, String streamId, String streamIcon, String epgChannelId,
                      String categoryId, String categoryName, String url) {
        this.num = num;
        this.name = name;
        this.streamId = streamId;
        this.streamIcon = streamIcon;
        this.epgChannelId = epgChannelId;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.url = url;
    }

    public String getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getUrl() {
        return url;
    }
}
