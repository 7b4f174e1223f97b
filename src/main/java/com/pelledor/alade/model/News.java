/*
 * Immutable news item built from a JSONObject, keeping the full JSON text plus the title, picture
 * and url values read with optString.
 */
package com.pelledor.alade.model;

import org.json.JSONObject;

public class News {

    private String title;
    private String picture;
    private String url;
    private String json;

    public News(JSONObject json) {
        this.json = json.toString();
        // A missing title falls back to the fixed text given here, while a missing picture or url
        // becomes an empty string.
        this.title = json.optString("title","加载失败");
        this.picture = json.optString("picture");
        this.url = json.optString("url");
    }

    public String getJson() {
        return json;
    }

    public String getPicture() {
        return picture;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
