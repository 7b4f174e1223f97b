/*
 * Immutable stock quote parsed from a JSONObject, with the original JSON text kept in json. Every
 * value, prices and rates included, is stored as the string optString returns, so a missing key
 * yields an empty string rather than null and no number parsing happens here. Msg stores a Stock
 * as TEXT through its StockConverter.
 */
package com.pelledor.alade.model;

import org.json.JSONObject;

public class Stock {

    private String changeRate;
    private String code;
    private String currentPrice;
    private String changeAmount;
    private String name;
    private String tradingNum;
    private String todayOpeningPrice;
    private String time;
    private String yesterdayClosingPrice;
    private String todayMax;
    private String todayMin;
    private String url;
    private String json;

    /**
     * Each key read matches its field name; json.toString() runs first, so a null argument fails
     * with a NullPointerException before any field is set.
     */
    public Stock(JSONObject json) {
        this.json = json.toString();
        this.code = json.optString("code");
        this.changeRate = json.optString("changeRate");
        this.name = json.optString("name");
        this.tradingNum = json.optString("tradingNum");
        this.todayMax = json.optString("todayMax");
        this.changeAmount = json.optString("changeAmount");
        this.todayMin = json.optString("todayMin");
        this.currentPrice = json.optString("currentPrice");
        this.todayOpeningPrice = json.optString("todayOpeningPrice");
        this.time = json.optString("time");
        this.yesterdayClosingPrice = json.optString("yesterdayClosingPrice");
        this.url = json.optString("url");
    }

    public String getChangeAmount() {
        return changeAmount;
    }

    public String getChangeRate() {
        return changeRate;
    }

    public String getCode() {
        return code;
    }

    public String getCurrentPrice() {
        return currentPrice;
    }

    /**
     * Returns the text of the JSONObject the instance was built from.
     */
    public String getJson() {
        return json;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getTodayMax() {
        return todayMax;
    }

    public String getTodayMin() {
        return todayMin;
    }

    public String getTodayOpeningPrice() {
        return todayOpeningPrice;
    }

    public String getTradingNum() {
        return tradingNum;
    }

    public String getUrl() {
        return url;
    }

    public String getYesterdayClosingPrice() {
        return yesterdayClosingPrice;
    }
}
