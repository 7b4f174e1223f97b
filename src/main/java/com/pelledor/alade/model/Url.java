/*
 * Wraps a JSON object describing a link. It keeps the raw JSON text and reads text, url and hint,
 * using a fixed fallback string whenever a key is missing.
 */
package com.pelledor.alade.model;

import org.json.JSONObject;

public class Url {

    private String json;

    private String text;

    private String url;

    private String hint;

    public Url(JSONObject obj) {

        json = obj.toString();
        text = obj.optString("text", "未知网址");
        url = obj.optString("url", "https://www.hao123.com/");
        hint = obj.optString("hint", "打开网址");
    }

    public String getHint() {
        return hint;
    }

    public String getJson() {
        return json;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
