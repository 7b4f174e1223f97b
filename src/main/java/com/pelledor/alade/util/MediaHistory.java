/*
 * Keeps a play history of media items in a local greenDAO database keyed by URL, alongside a
 * shared in-memory list of TimeMedia. Every database method opens the DAO lazily on first use, so
 * callers need no setup step. Playback code records progress through updatePlayPosition or
 * updatePositionAndLog. The list helpers copy a stored position into the first entry of mediaList.
 */
package com.pelledor.alade.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model.DaoMaster;
import com.pelledor.alade.model.TimeMedia;
import com.pelledor.alade.model.TimeMediaDao;
import com.pelledor.alade.model2.MusicPlayEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MediaHistory {

    /**
     * Shared in-memory list whose entries the list helpers edit; this class never fills it, so
     * whoever loads it decides its order.
     */
    public static List<TimeMedia> mediaList = new ArrayList<>();

    /**
     * Orders MusicPlayEvents newest first: with last play times 200 and 100, the 200 event sorts
     * ahead. The comparator is declared raw, so it must only be given lists of MusicPlayEvent.
     */
    public static Comparator comparator = (Comparator<MusicPlayEvent>) (o1, o2) -> compareByLastPlayTime(o1, o2);

    private static int compareByLastPlayTime(MusicPlayEvent o1, MusicPlayEvent o2) {
        return Long.compare(o2.getLastPlayTime(), o1.getLastPlayTime());
    }

    /**
     * Copies the event field by field; setMediaLength is not called here.
     */
    public static TimeMedia toTimeMedia(MusicPlayEvent event) {
        TimeMedia timeMedia = new TimeMedia();
        timeMedia.setLength(event.getLength());
        timeMedia.setLastPosition(event.getLastPosition());
        timeMedia.setLastPlayTime(event.getLastPlayTime());
        timeMedia.setAlbumIcon(event.getAlbumIcon());
        timeMedia.setHasMore(event.getHasMore());
        timeMedia.setPlayedDate(event.getPlayedDate());
        timeMedia.setSinger(event.getSinger());
        timeMedia.setSongName(event.getSongName());
        timeMedia.setType(event.getType());
        timeMedia.setUrl(event.getUrl());

        return timeMedia;
    }

    private static TimeMediaDao dao;

    /**
     * Returns every stored entry, most recently played first.
     */
    public static List<TimeMedia> loadRecent(Context context) {
        if (dao == null) {
            initDao();
        }
        return dao.queryBuilder().orderDesc(TimeMediaDao.Properties.LastPlayTime).list();
    }

    /**
     * Opens TimeMedia.db with AppConfig.appContext; each DAO method calls this first while dao is
     * still null.
     */
    private static void initDao() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(AppConfig.appContext, "TimeMedia.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        dao = daoMaster.newSession().getTimeMediaDao();
    }

    public static void saveMedia(TimeMedia timeMedia, Context context) {
        if (dao == null) {
            initDao();
        }
        // If the URL is already stored, nothing is written, so saving an item again keeps its
        // saved position.
        List<TimeMedia> allData = dao.loadAll();
        for (TimeMedia media: allData) {
            if (media.getUrl().equals(timeMedia.getUrl())) {
                return;
            }
        }
        // At or above AppConfig.historyLimit, the first row that loadAll returned is deleted to
        // make room. For example, with a limit of 50 and 50 rows, one row goes and the insert
        // brings the count back to 50.
        if (allData.size() >= AppConfig.historyLimit) {
            dao.delete(allData.get(0));
        }
        dao.insert(timeMedia);
    }

    public static void updateListPosition(String url) {
        // only the first entry of the list is checked
        for (TimeMedia media: mediaList) {
            // A null or empty URL never matches; the position comes from the database through
            // getLastPosition.
            if (url!= null && !url.equals("") && media.getUrl().equals(url)) {
                media.setLastPosition(getLastPosition(url));
            }
            break;
        }
    }

    public static void updatePlayPosition(String url, int time) {
        if (dao == null) {
            initDao();
        }
        TimeMedia media = dao.load(url);
        // The play time is refreshed on every call, even when time is 0 or less and the position
        // is left unchanged.
        media.setLastPlayTime(System.currentTimeMillis());
        Log.d("=====>>", time+ "----->");
        if (time > 0) {
            // The position is clamped to the stored length: time 500 with length 300 stores 300.
            media.setLastPosition(time > media.getLength() ? media.getLength() : time);
        }
        dao.update(media);
    }

    /**
     * Does the same update as updatePlayPosition; positionLog only appears in the debug log.
     */
    public static void updatePositionAndLog(String url, int time, int positionLog, Context context) {
        if (dao == null) {
            initDao();
        }
        TimeMedia media = dao.load(url);
        media.setLastPlayTime(System.currentTimeMillis());
        if (time > 0) {
            media.setLastPosition(time > media.getLength() ? media.getLength() : time);
        }
        Log.d("=====>>", time+ "----->" + positionLog);
        dao.update(media);
    }

    public static void resetListPosition(String url) {
        // only the first entry of the list is checked
        for (TimeMedia media: mediaList) {
            if (url!= null && !url.equals("") && media.getUrl().equals(url)) {
                // Moves the entry's position to the end of the item.
                media.setLastPosition(media.getLength());
            }
            break;
        }
    }

    public static void updateLength(String url, int length) {
        if (dao == null) {
            initDao();
        }
        TimeMedia media = dao.load(url);
        Log.d("===updateLength==>>", length+ "----->");
        // A URL not in the database is ignored; otherwise both length fields get the same value.
        if (media != null) {
            if (media.getLength() == 0) {

            }
            media.setLength(length);
            media.setMediaLength(length);
            dao.update(media);
        }
    }

    /**
     * Reads the saved position from the database, not from mediaList.
     */
    public static int getLastPosition(String url) {
        if (dao == null) {
            initDao();
        }
        TimeMedia media = dao.load(url);
        return media.getLastPosition();
    }

    public static void deleteByUrl(String url) {
        if (dao == null) {
            initDao();
        }
        // Deletes by primary key, which is the URL.
        dao.deleteByKey(url);
    }

}
