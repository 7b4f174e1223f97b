/*
 * Holds one song entry, built either from four given values or from a JSON object. Only the JSON
 * constructor sets musicUrl and json, so both stay null after the four-argument constructor.
 */
package com.pelledor.alade.model;

import org.json.JSONObject;

public class Child {

    private String url;
    private String name;
    private String artist;
    private String albumIcon;
    private String musicUrl;
    private String json;

    public Child(String url, String name, String artist, String albumIcon) {
        this.url = url;
        this.name = name;
        this.artist = artist;
        this.albumIcon = albumIcon;
    }

    public Child(JSONObject json) {
        this.json = json.toString();
        this.url = json.optString("url");
        // The name is read from the songName key. optString without a fallback gives an empty
        // string for any missing key.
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
