/*
 * Mutable playback record for one media item: url, singer, song name and album icon, plus
 * play-state values. Six constructors set different subsets, and anything not passed keeps its
 * Java default, so hasMore is false, type is 0 and playedDate is null unless given. Progress
 * values (length, mediaLength, lastPosition, lastPlayTime) are set only through setters, and
 * toString prints every field except mediaLength.
 */
package com.pelledor.alade.model;

public class TimeMedia {
    private String url;
    private String singer;
    private String songName;
    private String albumIcon;
    private boolean hasMore;
    /**
     * Boxed Long, so it stays null until setLastPlayTime runs, unlike the int counters that start
     * at 0; unboxing it before it is set throws a NullPointerException.
     */
    private Long lastPlayTime;
    private int length;
    private int mediaLength;
    /**
     * Starts at 0, the same value Java would give it anyway.
     */
    private int lastPosition = 0;
    /*播放日期*/
    private String playedDate;

    /**
     * Set only by the constructors that take a type argument or by setType; otherwise 0.
     */
    private int type;

    /**
     * Leaves every field at its default so the object can be filled through setters.
     */
    public TimeMedia() {
    }

    public TimeMedia(String url, String singer, String songName, String albumIcon) {
        this.url = url;
        this.singer = singer;
        this.songName = songName;
        this.albumIcon = albumIcon;
    }

    /**
     * The only constructor that sets playedDate without also taking hasMore.
     */
    public TimeMedia(String url, String singer, String songName, String albumIcon, String playedDate) {
        this.url = url;
        this.singer = singer;
        this.songName = songName;
        this.albumIcon = albumIcon;
        this.playedDate = playedDate;
    }

    public TimeMedia(String url, String singer, String songName, String albumIcon, boolean hasMore) {
        this.url = url;
        this.singer = singer;
        this.songName = songName;
        this.albumIcon = albumIcon;
        this.hasMore = hasMore;
    }

    /**
     * This and the seven-argument overload differ only by the trailing playedDate; the overload
     * taking (boolean, String) is the one without type.
     */
    public TimeMedia(String url, String singer, String songName, String albumIcon, boolean hasMore, int type) {
        this.url = url;
        this.singer = singer;
        this.songName = songName;
        this.albumIcon = albumIcon;
        this.hasMore = hasMore;
        this.type = type;
    }

    public TimeMedia(String url, String singer, String songName, String albumIcon, boolean hasMore, int type, String playedDate) {
        this.url = url;
        this.singer = singer;
        this.songName = songName;
        this.albumIcon = albumIcon;
        this.hasMore = hasMore;
        this.type = type;
        this.playedDate = playedDate;
    }

    public TimeMedia(String url, String singer, String songName, String albumIcon, boolean hasMore, String playedDate) {
        this.url = url;
        this.singer = singer;
        this.songName = songName;
        this.albumIcon = albumIcon;
        this.hasMore = hasMore;
        this.playedDate = playedDate;
    }

    public String getAlbumIcon() {
        return albumIcon;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    public Long getLastPlayTime() {
        return lastPlayTime;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public int getLength() {
        return length;
    }

    public int getMediaLength() {
        return mediaLength;
    }

    public String getPlayedDate() {
        return playedDate;
    }

    public String getSinger() {
        return singer;
    }

    public String getSongName() {
        return songName;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setAlbumIcon(String albumIcon) {
        this.albumIcon = albumIcon;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setLastPlayTime(Long lastPlayTime) {
        this.lastPlayTime = lastPlayTime;
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMediaLength(int mediaLength) {
        this.mediaLength = mediaLength;
    }

    public void setPlayedDate(String playedDate) {
        this.playedDate = playedDate;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Prints most fields on one line, with string values in single quotes; mediaLength is left
     * out.
     */
    @Override
    public String toString() {
        return "TimeMedia{" + "url='" + url + '\'' + ", singer='" + singer + '\'' + ", songName='" + songName + '\''
                + ", albumIcon='" + albumIcon + '\'' + ", hasMore=" + hasMore + ", lastPlayTime=" + lastPlayTime + ", length="
                + length + ", lastPosition=" + lastPosition + ", playedDate='" + playedDate + '\'' + ", type=" + type + '}';
    }
}
