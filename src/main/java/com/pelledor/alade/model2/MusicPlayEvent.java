package com.pelledor.alade.model2;

/**
 * Posted when a track starts; mirrors model.TimeMedia, which MediaHistory builds from it. The
 * last play time is the moment the event is made.
 */
public class MusicPlayEvent {
    private String url;
    private String singer;
    private String songName;
    private String albumIcon;
    private boolean hasMore;
    private long lastPlayTime = System.currentTimeMillis();
    private int length;
    private int lastPosition;
    private String playedDate;
    private int type;

    public MusicPlayEvent(String url, String singer, String songName, String albumIcon) {
        this.url = url;
        this.singer = singer;
        this.songName = songName;
        this.albumIcon = albumIcon;
    }

    public MusicPlayEvent(String url, String singer, String songName, String albumIcon, boolean hasMore) {
        this(url, singer, songName, albumIcon);
        this.hasMore = hasMore;
    }

    public MusicPlayEvent(String url, String singer, String songName, String albumIcon, String playedDate) {
        this(url, singer, songName, albumIcon);
        this.playedDate = playedDate;
    }

    public MusicPlayEvent(String url, String singer, String songName, String albumIcon, boolean hasMore, String playedDate) {
        this(url, singer, songName, albumIcon, hasMore);
        this.playedDate = playedDate;
    }

    public MusicPlayEvent(String url, String singer, String songName, String albumIcon, boolean hasMore, int type, String playedDate) {
        this(url, singer, songName, albumIcon, hasMore, playedDate);
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getSinger() {
        return singer;
    }

    public String getSongName() {
        return songName;
    }

    public String getAlbumIcon() {
        return albumIcon;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    public long getLastPlayTime() {
        return lastPlayTime;
    }

    public int getLength() {
        return length;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public String getPlayedDate() {
        return playedDate;
    }

    public void setPlayedDate(String playedDate) {
        this.playedDate = playedDate;
    }

    public int getType() {
        return type;
    }
}
