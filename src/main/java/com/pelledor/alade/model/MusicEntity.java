/*
 * Serializable record of one music track's metadata, with public fields read and written directly
 * and serialVersionUID fixed at 1.
 */
package com.pelledor.alade.model;

import java.io.Serializable;

public class MusicEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String display_name;
    public String albums;
    public String path;
    public int duration;
    public long size;
    public String artist;
    public String title;
    public String singer;
}
