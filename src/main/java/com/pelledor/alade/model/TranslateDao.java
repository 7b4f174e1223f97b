/*
 * Maps Translate objects to the "Translate" SQLite table through greenDAO, using createTime as the
 * long "_id" primary key, so a message's timestamp is its row id. The Properties ordinals,
 * createTable columns, bind indexes and readEntity offsets must stay aligned. After an insert,
 * updateKeyAfterInsert writes the row id back into createTime. hasKey throws on every call.
 */
package com.pelledor.alade.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

public class TranslateDao extends AbstractDao<Translate, Long> {

    public static final String TABLENAME = "Translate";

    public static class Properties {
        /**
         * createTime is a primitive long mapped to "_id", so it always has a value. An insert
         * therefore stores the millisecond timestamp as the row id instead of letting SQLite
         * choose one.
         */
        public final static Property CreateTime = new Property(0, long.class, "createTime", true, "_id");
        public final static Property Type = new Property(1, int.class, "type", false, "TYPE");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property Path = new Property(3, String.class, "path", false, "PATH");
    }


    public TranslateDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }

    public TranslateDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"Translate\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: createTime
                "\"TYPE\" INTEGER NOT NULL ," + // 1: type
                "\"CONTENT\" TEXT," + // 2: content
                "\"PATH\" TEXT);"); // 3: path
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Translate\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Translate entity) {
        stmt.clearBindings();
        // The key is bound on every call. Two messages created in the same millisecond get the
        // same id, and a plain insert of the second then fails on the primary key.
        stmt.bindLong(1, entity.getCreateTime());
        stmt.bindLong(2, entity.getType());
 
        String content = entity.getContent();
        // Null content or path is left unbound and stored as NULL, which these TEXT columns allow.
        if (content != null) {
            stmt.bindString(3, content);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Translate entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getCreateTime());
        stmt.bindLong(2, entity.getType());
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // No isNull check is needed because "_id" is declared NOT NULL.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Translate readEntity(Cursor cursor, int offset) {
        Translate entity = new Translate();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Translate entity, int offset) {
        entity.setCreateTime(cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Translate entity, long rowId) {
        // "_id" is an INTEGER PRIMARY KEY, which SQLite treats as the rowid. So rowId equals the
        // createTime just bound, and this set normally leaves the value unchanged.
        entity.setCreateTime(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Translate entity) {
        if (entity != null) {
            return entity.getCreateTime();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Translate entity) {
        // This throws whatever entity is passed, so code on this DAO must not call hasKey.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
