/*
 * Maps Msg entities to the SQLite table "Msg" through greenDAO's AbstractDao, using the createTime
 * value as the long primary key stored in the _id column. Writes go through bindValues, which
 * clears the reused statement and binds each field to a 1-based parameter in the same order
 * createTable declares the columns. Reads go through readEntity, which takes each column at the
 * cursor offset plus the field's 0-based Property ordinal. Structured fields are turned into TEXT
 * and back by converter instances declared on Msg, and a null field becomes SQL NULL in both
 * directions.
 */
package com.pelledor.alade.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

public class MsgDao extends AbstractDao<Msg, Long> {

    /**
     * Must match the quoted table name that createTable and dropTable put into their SQL.
     */
    public static final String TABLENAME = "Msg";
    /**
     * Properties of entity Msg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes (ordinal, Java type, field name, primary-key flag, column name); the
         * ordinal is the column readEntity reads at offset + ordinal and is one less than the bind
         * index used in bindValues, so Data at ordinal 0 binds at index 1.
         */
        public final static Property Data = new Property(0, String.class, "data", false, "DATA");
        /**
         * The only property flagged as primary key, mapped to SQLite's _id, so two messages with
         * the same createTime share one row identity.
         */
        public final static Property CreateTime = new Property(1, long.class, "createTime", true, "_id");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property TextRead = new Property(3, String.class, "textRead", false, "TEXT_READ");
        public final static Property ImageUrl = new Property(4, String.class, "imageUrl", false, "IMAGE_URL");
        public final static Property NearByName = new Property(5, String.class, "nearByName", false, "NEAR_BY_NAME");
        public final static Property Url = new Property(6, String.class, "url", false, "URL");
        public final static Property Weather = new Property(7, String.class, "weather", false, "WEATHER");
        public final static Property SongList = new Property(8, String.class, "songList", false, "SONG_LIST");
        public final static Property Stock = new Property(9, String.class, "stock", false, "STOCK");
        public final static Property NewsList = new Property(10, String.class, "newsList", false, "NEWS_LIST");
        public final static Property RestaurantList = new Property(11, String.class, "restaurantList", false, "RESTAURANT_LIST");
        public final static Property NearByList = new Property(12, String.class, "nearByList", false, "NEAR_BY_LIST");
        public final static Property CandiateList = new Property(13, String.class, "candiateList", false, "CANDIATE_LIST");
        public final static Property FmList = new Property(14, String.class, "fmList", false, "FM_LIST");
        public final static Property ChildList = new Property(15, String.class, "childList", false, "CHILD_LIST");
    };

    /**
     * One converter per structured column, reused for every row; the string a converter writes in
     * bindValues is the same string readEntity later hands back to it, so both directions must
     * stay compatible for stored rows to load.
     */
    private final Msg.UrlConverter urlConverter = new Msg.UrlConverter();
    private final Msg.WeatherConverter weatherConverter = new Msg.WeatherConverter();
    private final Msg.SongConverter songListConverter = new Msg.SongConverter();
    private final Msg.StockConverter stockConverter = new Msg.StockConverter();
    private final Msg.NewsListConverter newsListConverter = new Msg.NewsListConverter();
    private final Msg.RestaurantConverter restaurantListConverter = new Msg.RestaurantConverter();
    private final Msg.NearByConverter nearByListConverter = new Msg.NearByConverter();
    private final Msg.CandiateListConverter candiateListConverter = new Msg.CandiateListConverter();
    private final Msg.FMConverter fmListConverter = new Msg.FMConverter();
    private final Msg.ChildConverter childListConverter = new Msg.ChildConverter();

    public MsgDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public MsgDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // Adds IF NOT EXISTS when asked, so calling this on a database that already has the table
        // does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns appear in Property ordinal order; only _id and TYPE are NOT NULL because they
        // back primitive fields, while every TEXT column accepts NULL, which is how unset strings
        // and unset converted values are stored.
        db.execSQL("CREATE TABLE " + constraint + "\"Msg\" (" + //
                "\"DATA\" TEXT," + // 0: data
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 1: createTime
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"TEXT_READ\" TEXT," + // 3: textRead
                "\"IMAGE_URL\" TEXT," + // 4: imageUrl
                "\"NEAR_BY_NAME\" TEXT," + // 5: nearByName
                "\"URL\" TEXT," + // 6: url
                "\"WEATHER\" TEXT," + // 7: weather
                "\"SONG_LIST\" TEXT," + // 8: songList
                "\"STOCK\" TEXT," + // 9: stock
                "\"NEWS_LIST\" TEXT," + // 10: newsList
                "\"RESTAURANT_LIST\" TEXT," + // 11: restaurantList
                "\"NEAR_BY_LIST\" TEXT," + // 12: nearByList
                "\"CANDIATE_LIST\" TEXT," + // 13: candiateList
                "\"FM_LIST\" TEXT," + // 14: fmList
                "\"CHILD_LIST\" TEXT);"); // 15: childList
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist fails in execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"Msg\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Msg entity) {
        // The statement is reused across entities and null fields are skipped rather than bound,
        // so without clearing, a null field would inherit the previous entity's value instead of
        // being stored as NULL.
        stmt.clearBindings();
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(1, data);
        }
        // createTime and type are primitives, so they are bound every time with no null check;
        // createTime lands in parameter 2, the _id column.
        stmt.bindLong(2, entity.getCreateTime());
        stmt.bindLong(3, entity.getType());
 
        String textRead = entity.getTextRead();
        if (textRead != null) {
            stmt.bindString(4, textRead);
        }
 
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(5, imageUrl);
        }
 
        String nearByName = entity.getNearByName();
        if (nearByName != null) {
            stmt.bindString(6, nearByName);
        }
 
        // Each structured value is turned into a string by its converter before binding; a null
        // value is skipped and the column stays NULL.
        Url url = entity.getUrl();
        if (url != null) {
            stmt.bindString(7, urlConverter.convertToDatabaseValue(url));
        }
 
        Weather weather = entity.getWeather();
        if (weather != null) {
            stmt.bindString(8, weatherConverter.convertToDatabaseValue(weather));
        }
 
        // An empty list is not null, so it still goes through the converter and is stored as
        // whatever string the converter produces for it.
        List<Song> songList = entity.getSongList();
        if (songList != null) {
            stmt.bindString(9, songListConverter.convertToDatabaseValue(songList));
        }
 
        Stock stock = entity.getStock();
        if (stock != null) {
            stmt.bindString(10, stockConverter.convertToDatabaseValue(stock));
        }
 
        List<News> newsList = entity.getNewsList();
        if (newsList != null) {
            stmt.bindString(11, newsListConverter.convertToDatabaseValue(newsList));
        }
 
        List<Restaurant> restaurantList = entity.getRestaurantList();
        if (restaurantList != null) {
            stmt.bindString(12, restaurantListConverter.convertToDatabaseValue(restaurantList));
        }
 
        List<NearBy> nearByList = entity.getNearByList();
        if (nearByList != null) {
            stmt.bindString(13, nearByListConverter.convertToDatabaseValue(nearByList));
        }
 
        List<Candiate> candiateList = entity.getCandiateList();
        if (candiateList != null) {
            stmt.bindString(14, candiateListConverter.convertToDatabaseValue(candiateList));
        }
 
        List<Fm> fmList = entity.getFmList();
        if (fmList != null) {
            stmt.bindString(15, fmListConverter.convertToDatabaseValue(fmList));
        }
 
        List<Child> childList = entity.getChildList();
        if (childList != null) {
            stmt.bindString(16, childListConverter.convertToDatabaseValue(childList));
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Msg entity) {
        // Same binding for greenDAO's DatabaseStatement wrapper; the parameter indexes here and in
        // the SQLiteStatement overload must change together.
        stmt.clearBindings();
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(1, data);
        }
        stmt.bindLong(2, entity.getCreateTime());
        stmt.bindLong(3, entity.getType());
 
        String textRead = entity.getTextRead();
        if (textRead != null) {
            stmt.bindString(4, textRead);
        }
 
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(5, imageUrl);
        }
 
        String nearByName = entity.getNearByName();
        if (nearByName != null) {
            stmt.bindString(6, nearByName);
        }
 
        Url url = entity.getUrl();
        if (url != null) {
            stmt.bindString(7, urlConverter.convertToDatabaseValue(url));
        }
 
        Weather weather = entity.getWeather();
        if (weather != null) {
            stmt.bindString(8, weatherConverter.convertToDatabaseValue(weather));
        }
 
        List<Song> songList = entity.getSongList();
        if (songList != null) {
            stmt.bindString(9, songListConverter.convertToDatabaseValue(songList));
        }
 
        Stock stock = entity.getStock();
        if (stock != null) {
            stmt.bindString(10, stockConverter.convertToDatabaseValue(stock));
        }
 
        List<News> newsList = entity.getNewsList();
        if (newsList != null) {
            stmt.bindString(11, newsListConverter.convertToDatabaseValue(newsList));
        }
 
        List<Restaurant> restaurantList = entity.getRestaurantList();
        if (restaurantList != null) {
            stmt.bindString(12, restaurantListConverter.convertToDatabaseValue(restaurantList));
        }
 
        List<NearBy> nearByList = entity.getNearByList();
        if (nearByList != null) {
            stmt.bindString(13, nearByListConverter.convertToDatabaseValue(nearByList));
        }
 
        List<Candiate> candiateList = entity.getCandiateList();
        if (candiateList != null) {
            stmt.bindString(14, candiateListConverter.convertToDatabaseValue(candiateList));
        }
 
        List<Fm> fmList = entity.getFmList();
        if (fmList != null) {
            stmt.bindString(15, fmListConverter.convertToDatabaseValue(fmList));
        }
 
        List<Child> childList = entity.getChildList();
        if (childList != null) {
            stmt.bindString(16, childListConverter.convertToDatabaseValue(childList));
        }
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Msg entity) {
        // Returns the boxed createTime, or null when no entity is passed.
        if(entity != null) {
            return entity.getCreateTime();
        } else {
            return null;
        }
    }

    /** @inheritdoc */    
    @Override
    public boolean hasKey(Msg entity) {
        // Always throws; because the key is a primitive long, the entity has no way to signal that
        // it lacks a key.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao modify the entity after an insert, which is what makes
        // it call updateKeyAfterInsert.
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public Msg readEntity(Cursor cursor, int offset) {
        // Builds an empty Msg and fills it through the overload below, so both read paths share
        // one column mapping.
        Msg entity = new Msg();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Msg entity, int offset) {
        // offset lets this entity's columns begin partway through a wider row; with offset 3, data
        // comes from cursor column 3 and createTime from column 4.
        entity.setData(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        // createTime and type are read without isNull checks because their columns are NOT NULL.
        entity.setCreateTime(cursor.getLong(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setTextRead(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImageUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNearByName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // A NULL column yields null without calling the converter; otherwise the stored TEXT is
        // parsed back into the structured value.
        entity.setUrl(cursor.isNull(offset + 6) ? null : urlConverter.convertToEntityProperty(cursor.getString(offset + 6)));
        entity.setWeather(cursor.isNull(offset + 7) ? null : weatherConverter.convertToEntityProperty(cursor.getString(offset + 7)));
        entity.setSongList(cursor.isNull(offset + 8) ? null : songListConverter.convertToEntityProperty(cursor.getString(offset + 8)));
        entity.setStock(cursor.isNull(offset + 9) ? null : stockConverter.convertToEntityProperty(cursor.getString(offset + 9)));
        entity.setNewsList(cursor.isNull(offset + 10) ? null : newsListConverter.convertToEntityProperty(cursor.getString(offset + 10)));
        entity.setRestaurantList(cursor.isNull(offset + 11) ? null : restaurantListConverter.convertToEntityProperty(cursor.getString(offset + 11)));
        entity.setNearByList(cursor.isNull(offset + 12) ? null : nearByListConverter.convertToEntityProperty(cursor.getString(offset + 12)));
        entity.setCandiateList(cursor.isNull(offset + 13) ? null : candiateListConverter.convertToEntityProperty(cursor.getString(offset + 13)));
        entity.setFmList(cursor.isNull(offset + 14) ? null : fmListConverter.convertToEntityProperty(cursor.getString(offset + 14)));
        entity.setChildList(cursor.isNull(offset + 15) ? null : childListConverter.convertToEntityProperty(cursor.getString(offset + 15)));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Msg entity, long rowId) {
        // Because _id is an INTEGER PRIMARY KEY, SQLite's rowid is that column, so the returned
        // rowId is the stored key; an entity inserted with createTime 1000 gets 1000 written back
        // unchanged.
        entity.setCreateTime(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from offset + 1, the position of the _id column given by CreateTime's
        // ordinal.
        return cursor.getLong(offset + 1);
    }
}
