package com.pelledor.alade.model2;

/**
 * Asks the mini-player to hide when the removed song is the one it shows.
 */
public class MusicRemoveEvent {
    private String songName;
    private String action;

    public MusicRemoveEvent(String songName, String action) {
        this.songName = songName;
        this.action = action;
    }

    public String getSongName() {
        return songName;
    }

    public String getAction() {
        return action;
    }
}
