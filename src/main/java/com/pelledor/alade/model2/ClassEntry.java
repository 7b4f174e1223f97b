package com.pelledor.alade.model2;

/**
 * Pairs a class with a name, both fixed at construction.
 */
public class ClassEntry {
    private Class<?> targetClass;
    private String name;

    public ClassEntry(Class<?> targetClass, String name) {
        this.targetClass = targetClass;
        this.name = name;
    }

    public Class<?> getActivityClass() {
        return targetClass;
    }

    public String getType() {
        return name;
    }

}
