package com.pelledor.alade.model2;

/**
 * A new route asked for while navigation runs.
 */
public class NaviRestartEvent {
    private String from;
    private String fromCity;
    private String to;
    private String toCity;

    public NaviRestartEvent(String from, String fromCity, String to, String toCity) {
        this.from = from;
        this.fromCity = fromCity;
        this.to = to;
        this.toCity = toCity;
    }

    public String getFrom() {
        return from;
    }

    public String getFromCity() {
        return fromCity;
    }

    public String getTo() {
        return to;
    }

    public String getToCity() {
        return toCity;
    }
}
