package com.pelledor.alade.model2;

/**
 * Pairs a class with a type, both fixed at construction.
 */
public class OpenActivityEvent {
    private Class<?> activityClass;
    private String type;

    public OpenActivityEvent(Class<?> activityClass, String type) {
        this.activityClass = activityClass;
        this.type = type;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public String getType() {
        return type;
    }

}
