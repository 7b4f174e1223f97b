/*
 * Holds one audio track's album, cover, stream URL, title, play count, duration and time. The
 * values are either parsed from a JSON object, with fallbacks for missing keys, or passed in
 * directly. Only the JSON constructor keeps the raw string in json; the other constructor leaves
 * it null.
 */
package com.pelledor.alade.model;

import org.json.JSONObject;

public class Fm {

    private String albumName;
    private String albumIcon;
    private String trackUrl;
    private String trackTitle;

    private int playCount;
    private int duration;

    private String json;
    private long updateTime;

    public Fm(JSONObject json) {
        this.json = json.toString();
        // Text fields fall back to the string unkonwn, and numbers fall back to 0, when a key is
        // missing or cannot be converted.
        this.albumName = json.optString("album_title", "unkonwn");
        this.albumIcon = json.optString("cover_url_large", "unkonwn");
        this.trackUrl = json.optString("play_url_64", "unkonwn");
        this.trackTitle = json.optString("track_title", "unkonwn");
        this.playCount = json.optInt("play_count", 0);
        // updateTime comes from created_at through optLong, so values beyond the int range are
        // kept whole.
        this.updateTime = json.optLong("created_at", 0);
        this.duration = json.optInt("duration", 0);
    }

    /**
     * The albumUrl argument is stored as albumIcon.
     */
    public Fm(int duration, String albumName, String albumUrl, String trackUrl, String trackTitle, int playCount, long updateTime) {
        this.duration = duration;
        this.albumName = albumName;
        this.albumIcon = albumUrl;
        this.trackUrl = trackUrl;
        this.trackTitle = trackTitle;
        this.playCount = playCount;
        this.updateTime = updateTime;
    }

    public String getAlbumIcon() {
        return albumIcon;
    }

    public String getAlbumName() {
        return albumName;
    }

    public int getDuration() {
        return duration;
    }

    public String getJson() {
        return json;
    }

    public int getPlayCount() {
        return playCount;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
