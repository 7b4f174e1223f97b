/*
 * Holds one translation message: its direction (TYPE_RECEIVE 0 or TYPE_SEND 1), its text, a path
 * and its creation time. The three-argument constructor stamps createTime with the current
 * milliseconds. The empty constructor plus setters is how TranslateDao.readEntity rebuilds a row,
 * and that DAO uses createTime as the row id.
 */
package com.pelledor.alade.model;

public class Translate {

    public final static int TYPE_RECEIVE = 0;
    public final static int TYPE_SEND = 1;

    private int type;

    private long createTime;

    private String content, path;

    public Translate(int type, String content, String path) {
        createTime = System.currentTimeMillis();
        this.type = type;
        this.content = content;
        this.path = path;
    }

    public Translate() {

    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(int type) {
        this.type = type;
    }
}
