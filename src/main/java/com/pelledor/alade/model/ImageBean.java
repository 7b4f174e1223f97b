package com.pelledor.alade.model;

/**
 * One picture from the media store, as ImagePickerActivity lists it.
 */
public class ImageBean {
    public String path;
    public String name;
    public long time;

    public ImageBean(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }
}
