/*
 * Turns a JSON weather object into display strings and keeps the raw JSON text. Each missing key
 * is replaced by fixed placeholder text.
 */
package com.pelledor.alade.model;

import org.json.JSONObject;

public class Weather {

    private String json;

    private String city;

    private String date;

    private String temperature;

    private String weather;

    private String url;

    public Weather(JSONObject obj) {

        json = obj.toString();

        city = obj.optString("city", "未知城市");

        // The date and the week are joined with two spaces.
        date = obj.optString("date", "未知日期") + "  " + obj.optString("week", "未知");

        // The night temperature comes first, then the day temperature. For example, nightTemp 12
        // and dayTemp 20 give "12-20°".
        temperature = obj.optString("nightTemp", "未知温度") + "-" + obj.optString("dayTemp", "未知温度") + "°";

        weather = obj.optString("weather", "未知天气");

        // The city fallback here is empty, not the placeholder, so a missing city searches for
        // only the fixed suffix.
        url = "https://m.baidu.com/s?word=" + obj.optString("city", "") + "天气";
    }

    public String getCity() {
        return city;
    }

    public String getDate() {
        return date;
    }

    public String getJson() {
        return json;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getUrl() {
        return url;
    }

    public String getWeather() {
        return weather;
    }
}
