/*
 * Maps TimeMedia objects to the "TimeMedia" SQLite table through greenDAO's AbstractDao, with the
 * url string as the primary key. Four things must stay in step: the Properties ordinals, the
 * column order in createTable, the bind indexes (ordinal plus one) and the cursor offsets in
 * readEntity. If one column is added or moved, all four must change. Writes go through bindValues
 * and reads through readKey and readEntity. The key is the entity's own URL, so an insert never
 * assigns a key from the row id.
 */
package com.pelledor.alade.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

public class TimeMediaDao extends AbstractDao<TimeMedia, String> {

    public static final String TABLENAME = "TimeMedia";

    public static class Properties {
        /**
         * The true flag marks url as the primary key. Ordinal 0 is also cursor offset 0 in
         * readEntity and bind index 1 in bindValues.
         */
        public final static Property Url = new Property(0, String.class, "url", true, "URL");
        public final static Property Singer = new Property(1, String.class, "singer", false, "SINGER");
        public final static Property SongName = new Property(2, String.class, "songName", false, "SONG_NAME");
        public final static Property AlbumIcon = new Property(3, String.class, "albumIcon", false, "ALBUM_ICON");
        /**
         * The primitive boolean is stored as a NOT NULL INTEGER holding 0 or 1.
         */
        public final static Property HasMore = new Property(4, boolean.class, "hasMore", false, "HAS_MORE");
        /**
         * The boxed Long lets lastPlayTime be null, and its column is the only nullable INTEGER in
         * this table.
         */
        public final static Property LastPlayTime = new Property(5, Long.class, "lastPlayTime", false, "LAST_PLAY_TIME");
        public final static Property Length = new Property(6, int.class, "length", false, "LENGTH");
        public final static Property MediaLength = new Property(7, int.class, "mediaLength", false, "MEDIA_LENGTH");
        public final static Property LastPosition = new Property(8, int.class, "lastPosition", false, "LAST_POSITION");
        public final static Property PlayedDate = new Property(9, String.class, "playedDate", false, "PLAYED_DATE");
        public final static Property Type = new Property(10, int.class, "type", false, "TYPE");
    }


    public TimeMediaDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }

    public TimeMediaDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // Passing true adds "IF NOT EXISTS ", so running this on a database that already has the
        // table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TimeMedia\" (" +
                "\"URL\" TEXT PRIMARY KEY NOT NULL ," + // 0: url
                "\"SINGER\" TEXT," + // 1: singer
                "\"SONG_NAME\" TEXT," + // 2: songName
                "\"ALBUM_ICON\" TEXT," + // 3: albumIcon
                "\"HAS_MORE\" INTEGER NOT NULL ," + // 4: hasMore
                "\"LAST_PLAY_TIME\" INTEGER," + // 5: lastPlayTime
                "\"LENGTH\" INTEGER NOT NULL ," + // 6: length
                "\"MEDIA_LENGTH\" INTEGER NOT NULL ," + // 7: mediaLength
                "\"LAST_POSITION\" INTEGER NOT NULL ," + // 8: lastPosition
                "\"PLAYED_DATE\" TEXT," + // 9: playedDate
                "\"TYPE\" INTEGER NOT NULL );"); // 10: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Passing true adds "IF EXISTS ", so dropping a table that is absent does not fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TimeMedia\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TimeMedia entity) {
        // The statement is reused across entities, and null fields below are skipped rather than
        // bound. Without this reset, a null field would carry over the previous entity's value
        // instead of becoming NULL.
        stmt.clearBindings();
 
        // A null url leaves index 1 unbound, which is NULL, and the NOT NULL primary key then
        // rejects the row.
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(1, url);
        }
 
        String singer = entity.getSinger();
        if (singer != null) {
            stmt.bindString(2, singer);
        }
 
        String songName = entity.getSongName();
        if (songName != null) {
            stmt.bindString(3, songName);
        }
 
        String albumIcon = entity.getAlbumIcon();
        if (albumIcon != null) {
            stmt.bindString(4, albumIcon);
        }
        // True binds as 1 and false as 0, and readEntity treats any non-zero value as true.
        stmt.bindLong(5, entity.getHasMore() ? 1L: 0L);
 
        Long lastPlayTime = entity.getLastPlayTime();
        if (lastPlayTime != null) {
            stmt.bindLong(6, lastPlayTime);
        }
        // The primitive int getters are always bound, matching the NOT NULL columns LENGTH,
        // MEDIA_LENGTH and LAST_POSITION.
        stmt.bindLong(7, entity.getLength());
        stmt.bindLong(8, entity.getMediaLength());
        stmt.bindLong(9, entity.getLastPosition());
 
        String playedDate = entity.getPlayedDate();
        if (playedDate != null) {
            stmt.bindString(10, playedDate);
        }
        stmt.bindLong(11, entity.getType());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, TimeMedia entity) {
        // This does the same binding as the SQLiteStatement overload, but for greenDAO's
        // DatabaseStatement, so both overloads must be edited together.
        stmt.clearBindings();
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(1, url);
        }
 
        String singer = entity.getSinger();
        if (singer != null) {
            stmt.bindString(2, singer);
        }
 
        String songName = entity.getSongName();
        if (songName != null) {
            stmt.bindString(3, songName);
        }
 
        String albumIcon = entity.getAlbumIcon();
        if (albumIcon != null) {
            stmt.bindString(4, albumIcon);
        }
        stmt.bindLong(5, entity.getHasMore() ? 1L: 0L);
 
        Long lastPlayTime = entity.getLastPlayTime();
        if (lastPlayTime != null) {
            stmt.bindLong(6, lastPlayTime);
        }
        stmt.bindLong(7, entity.getLength());
        stmt.bindLong(8, entity.getMediaLength());
        stmt.bindLong(9, entity.getLastPosition());
 
        String playedDate = entity.getPlayedDate();
        if (playedDate != null) {
            stmt.bindString(10, playedDate);
        }
        stmt.bindLong(11, entity.getType());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns start in the row. For example, with offset 3
        // the URL is read from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public TimeMedia readEntity(Cursor cursor, int offset) {
        TimeMedia entity = new TimeMedia();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeMedia entity, int offset) {
        // Each text column is checked with isNull first, so a stored NULL comes back as a null
        // field.
        entity.setUrl(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setSinger(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSongName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAlbumIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // The value is read as a short and compared with zero, so the stored 1 returns as true.
        entity.setHasMore(cursor.getShort(offset + 4) != 0);
        // The isNull check keeps a NULL lastPlayTime as null, so it is not read as a number.
        entity.setLastPlayTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setLength(cursor.getInt(offset + 6));
        entity.setMediaLength(cursor.getInt(offset + 7));
        entity.setLastPosition(cursor.getInt(offset + 8));
        entity.setPlayedDate(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setType(cursor.getInt(offset + 10));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(TimeMedia entity, long rowId) {
        // The key already lives on the entity, so rowId is ignored and the entity is left
        // unchanged.
        return entity.getUrl();
    }

    /** @inheritdoc */
    @Override
    public String getKey(TimeMedia entity) {
        // A null entity yields a null key rather than throwing.
        if (entity != null) {
            return entity.getUrl();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(TimeMedia entity) {
        // The entity must be non-null here, and an entity whose url is null counts as having no
        // key.
        return entity.getUrl() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
