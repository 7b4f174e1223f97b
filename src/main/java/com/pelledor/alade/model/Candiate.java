/*
 * Parses one JSON object into read-only fields and keeps the object's string form in json. Any
 * missing key falls back to a default, so no getter returns null after construction.
 */
package com.pelledor.alade.model;

import org.json.JSONObject;

public class Candiate {
    private String content;
    private String name;
    private String phone;
    private String type;
    private int index;
    private String json;

    public Candiate(JSONObject json) {
        this.json = json.toString();
        name = json.optString("name", "无");
        phone = json.optString("num", "无");
        content = json.optString("content", "");
        type = json.optString("type", "call");
        // index is -1 when the key is absent or cannot be read as a number.
        index = json.optInt("index", -1);
    }

    public String getContent() {
        return content;
    }

    public int getIndex() {
        return index;
    }

    public String getJson() {
        return json;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getType() {
        return type;
    }
}
