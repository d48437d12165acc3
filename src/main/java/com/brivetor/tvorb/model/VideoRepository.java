/*
 * A process-wide singleton that hands an episode list from the screen that loads it to the player
 * it opens; the dashboard sets it just before starting the series player.
 */
package com.brivetor.tvorb.model;

import com.brivetor.tvorb.model.pojo.VideoItem;

import java.util.ArrayList;
import java.util.List;

/** Holds the episode list of the series being played. */
public class VideoRepository {
    private static final VideoRepository instance = new VideoRepository();
    private List<VideoItem> videos = new ArrayList<>();

    public static VideoRepository getInstance() {
        return instance;
    }

    public List<VideoItem> getVideos() {
        return videos;
    }

    public void setVideos(List<VideoItem> videos) {
        this.videos = videos;
    }
}
