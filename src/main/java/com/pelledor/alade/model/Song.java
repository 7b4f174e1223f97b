/*
 * Song descriptor built either from four explicit strings or from a JSONObject. Only the JSON
 * constructor fills json and musicUrl; the four-string constructor leaves both null.
 */
package com.pelledor.alade.model;

import org.json.JSONObject;

public class Song {

    private String name;
    private String artist;
    private String albumIcon;
    private String url;
    private String json;
    private String musicUrl;

    public Song(String url, String name, String artist, String albumIcon) {
        this.url = url;
        this.name = name;
        this.artist = artist;
        this.albumIcon = albumIcon;
    }

    /**
     * The display name comes from the key songName; any missing key becomes an empty string
     * through optString, never null.
     */
    public Song(JSONObject json) {
        this.json = json.toString();
        this.url = json.optString("url");
        this.name = json.optString("songName");
        this.artist = json.optString("artist");
        this.albumIcon = json.optString("albumIcon");
        this.musicUrl = json.optString("musicUrl");
    }

    public String getAlbumIcon() {
        return albumIcon;
    }

    public String getArtist() {
        return artist;
    }

    public String getJson() {
        return json;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
