/*
 * Holds one chat message: an integer kind, the text to read or show, and, depending on the kind, a
 * parsed payload such as Weather, Stock or Url, or a list of Song, News, Candiate, Fm, Child,
 * Restaurant or NearBy items. The JSON constructor keeps the raw payload as a string and parses
 * only the part that its kind needs, so the other payload fields stay null. The nested converter
 * classes turn each payload field into one database string and back. List payloads join each
 * element's JSON, or for restaurants and nearby places their individual fields, with separator
 * characters; single-object payloads store one JSON string. Reading a stored value rebuilds
 * objects through the same JSON constructors that the message constructor uses.
 */
package com.pelledor.alade.model;

import com.pelledor.alade.util.AppLog;
import com.pelledor.alade.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Msg {
    /**
     * These values are stored in type and matched by the switch in the JSON constructor, so every
     * value used as a case label there must stay distinct or the class stops compiling. Only
     * WEATHER, MUSIC, NEWS, FINANCE, URL, CANDIDATES, FM, CHILD and STORY select a payload parser.
     * Any other kind passed to the JSON constructor keeps just the raw data string.
     */
    public static class Type {
        public static final int TEXT_SEND = -1;
        public static final int TEXT_REPLY = 1;
        public static final int TIME_TAG = -2;
        public static final int BORDER = -3;
        public static final int IMAGE_REPLY = 2;


        public static final int WEATHER = 11;
        public static final int MUSIC = 12;
        public static final int NEWS = 13;
        public static final int FINANCE = 14;
        public static final int RESTAURANT = 15;
        public static final int URL = 16;
        public static final int CALL_CANCEL = 20;
        public static final int CANDIDATES = 18;
        public static final int NEARBY = 22;
        public static final int FM = 19;
        public static final int CHILD = 23;
        public static final int STORY = 24;
        public static final int SpeechText = 21;
    }

    /**
     * Kind of message, one of the Type constants. It decides which payload field the JSON
     * constructor fills, and it stays as given unless the two-argument constructor recognises an
     * image URL.
     */
    private int type;

    /**
     * The list constructors compose this from the item names, and for an image reply it holds a
     * fixed caption rather than the URL.
     */
    private String textRead;

    /**
     * Raw payload as produced by JSONObject.toString in the three-argument constructor, kept
     * alongside the parsed fields; the other constructors leave it null.
     */
    private String data;

    /**
     * Set in milliseconds since the epoch when the object is built; setCreateTime can overwrite
     * it, for example with a stored value.
     */
    private long createTime = System.currentTimeMillis();

    /**
     * Set only by the two-argument constructor when its text is accepted as an image URL, or
     * through setImageUrl.
     */
    private String imageUrl;

    private Weather weather;

    /**
     * MUSIC and STORY messages both fill this field from their song_list array, and getMusicList
     * and getSongList return this same list.
     */
    private List<Song> songList;

    private List<News> newsList;

    private Stock stock;

    private List<Restaurant> restaurantList;

    private Url url;

    private List<Candiate> candiateList;

    private List<NearBy> nearByList;

    /**
     * The category string passed to the nearby-place constructor, which also appears inside the
     * composed text.
     */
    private String nearByName;

    /**
     * For FM messages this is never null after the JSON constructor: it holds either the parsed
     * tracks or one track built from the payload itself.
     */
    private List<Fm> fmList;

    /**
     * Filled for CHILD messages from the same song_list key that MUSIC and STORY read, but parsed
     * into Child objects.
     */
    private List<Child> childList;


    /**
     * Builds a time-tag message with no text or payload; createTime still records the moment of
     * construction.
     */
    public Msg() {
        this.type = Type.TIME_TAG;
    }

    /**
     * The text is checked first. When StringUtil.isImageUrl accepts it, the given type is ignored:
     * the message becomes IMAGE_REPLY, the text moves to imageUrl and a fixed caption replaces it.
     * Otherwise the type and text are stored unchanged.
     */
    public Msg(int type, String textRead) {
        if (StringUtil.isImageUrl(textRead)) {
            this.type = Type.IMAGE_REPLY;
            this.imageUrl = textRead;
            this.textRead = "为您找到图片";
        } else {
            this.type = type;
            this.textRead = textRead;
        }
    }

    /**
     * data must not be null, because its toString is called before any branch. Each list branch
     * reads one array with optJSONArray, so a missing or non-array key leaves the list null.
     * optJSONObject skips entries that are not objects, so the list can be shorter than the array.
     * Example: a MUSIC payload whose song_list is [{...}, 5, {...}] yields a songList of two Song
     * objects.
     */
    public Msg(int type, String textRead, JSONObject data) {
        this.type = type;
        this.textRead = textRead;
        this.data = data.toString();
        switch (type) {
            case Type.WEATHER:
                this.weather = new Weather(data);
                break;
            case Type.MUSIC:
                JSONArray songListArr = data.optJSONArray("song_list");
                if(songListArr != null){
                    this.songList = new ArrayList<>(songListArr.length());
                    for (int i = 0; i < songListArr.length(); i++) {
                        JSONObject songObj = songListArr.optJSONObject(i);
                        if (songObj != null) {
                            this.songList.add(new Song(songObj));
                        }
                    }
                }
                break;
            case Type.NEWS:
                JSONArray newsListArr = data.optJSONArray("news_list");
                if (newsListArr != null) {
                    this.newsList = new ArrayList<>(newsListArr.length());
                    for (int i = 0; i < newsListArr.length(); i++) {
                        JSONObject newsObj = newsListArr.optJSONObject(i);
                        if (newsObj != null) {
                            this.newsList.add(new News(newsObj));
                        }
                    }
                }
                break;
            case Type.FINANCE:
                this.stock = new Stock(data);
                break;
            case Type.URL:
                this.url = new Url(data);
                break;
            case Type.CANDIDATES:
                JSONArray candiatesArr = data.optJSONArray("candidates");
                if (candiatesArr != null) {
                    this.candiateList = new ArrayList<>(candiatesArr.length());
                    for (int i = 0; i < candiatesArr.length(); i++) {
                        JSONObject candiateObj = candiatesArr.optJSONObject(i);
                        if (candiateObj != null) {
                            this.candiateList.add(new Candiate(candiateObj));
                        }
                    }
                }
                break;
            case Type.FM:
                JSONArray trackArr = data.optJSONArray("tracks");
                if(trackArr != null){
                    this.fmList = new ArrayList<>(trackArr.length());
                    for (int i = 0; i < trackArr.length(); i++) {
                        JSONObject fmObj = trackArr.optJSONObject(i);
                        if (fmObj != null) {
                            this.fmList.add(new Fm(fmObj));
                        }
                    }
                }else{
                    // Without a tracks array, the payload itself is read as a single track, and
                    // missing keys fall back to the defaults shown. This branch therefore always
                    // produces a list with exactly one entry.
                    this.fmList = new ArrayList<>();
                    Fm fm = new Fm(data.optInt("duration"),
                            data.optString("album_title","unknown"),
                            data.optString("cover_url_large","unkown"),
                            data.optString("play_url_64",""),
                            data.optString("track_title","unknown"),
                            data.optInt("play_count",1),
                            data.optLong("created_at",1));
                    this.fmList.add(fm);
                }

                break;
            // Unlike MUSIC, the song_list entries here become Child objects in childList, and
            // songList stays null.
            case Type.CHILD:
                JSONArray childArr = data.optJSONArray("song_list");
                if(childArr!=null){
                    this.childList = new ArrayList<>(childArr.length());
                    for(int i = 0;i<childArr.length();i++){
                        JSONObject childObj = childArr.optJSONObject(i);
                        if(childObj!=null){
                            childList.add(new Child(childObj));
                        }
                    }
                }
                break;

            case Type.STORY:
                JSONArray storyArr = data.optJSONArray("song_list");
                if(storyArr!=null){
                    this.songList = new ArrayList<>(storyArr.length());
                    for(int i = 0;i<storyArr.length();i++){
                        JSONObject storyObj = storyArr.optJSONObject(i);
                        if(storyObj!=null){
                            songList.add(new Song(storyObj));
                        }
                    }
                }
                break;
        }

    }

    /**
     * The list must not be null, because its size is read. The text starts with a fixed prefix and
     * then adds, for each restaurant in order, a 1-based ordinal phrase, the name and a space.
     * With two restaurants named A and B, the text is the prefix followed by 第1个A 第2个B and a
     * trailing space. The list reference itself is stored.
     */
    public Msg(List<Restaurant> restaurantList) {
        this.type = Type.RESTAURANT;
        this.restaurantList = restaurantList;
        StringBuilder sb = new StringBuilder("为您找到以下餐馆：");
        for(int i = 0;i<restaurantList.size();i++){
            sb.append("第"+(i+1)+"个"+restaurantList.get(i).getName());
            sb.append(" ");
        }
        this.textRead = sb.toString();
    }

    /**
     * Builds the text the same way as the restaurant constructor. Here the string argument names
     * the category: it is appended to the prefix with no separator and kept in nearByName, while
     * the kind is always NEARBY.
     */
    public Msg(List<NearBy> nearByList, String type) {
        this.type = Type.NEARBY;
        this.nearByList = nearByList;
        StringBuilder sb = new StringBuilder("为您找到以下"+type);
        for(int i=0;i<nearByList.size();i++){
            sb.append("第"+(i+1)+"个"+nearByList.get(i).getName());
            sb.append(" ");
        }
        this.nearByName = type;
        this.textRead = sb.toString();
    }

    /**
     * Stores a news list as each item's JSON followed by the record separator ▍, and rebuilds the
     * list by splitting on that separator.
     */
    public static class NewsListConverter {
        /**
         * Null or empty input returns null. String.split drops the trailing empty piece after the
         * final separator, so "{a}▍{b}▍" gives exactly two items. An element that fails to parse
         * is logged and replaced by a News built from an empty JSONObject, which keeps the list
         * length and order equal to what was stored.
         */
        public List<News> convertToEntityProperty(String databaseValue){
            if(databaseValue == null||databaseValue.equals("")){
                return null;
            }
            String[] newsArr = databaseValue.split("▍");
            List<News> newsList = new ArrayList<>(newsArr.length);
            for(String newsStr : newsArr){
                try{
                    JSONObject newsObj = new JSONObject(newsStr);
                    newsList.add(new News(newsObj));
                }catch(JSONException e){
                    e.printStackTrace();
                    AppLog.logAndUpload("Error happens when loading news data from database, error=%s", e);
                    newsList.add(new News(new JSONObject()));
                }
            }
            return newsList;
        }

        /**
         * Untyped entry point that casts to String, so any other non-null argument throws
         * ClassCastException.
         */
        public Object convertToEntityProperty(Object databaseValue){
            return convertToEntityProperty((String) databaseValue);
        }

        /**
         * A null or empty list is stored as null, so an empty list reads back as null rather than
         * as an empty list. No item's getJson output may contain ▍, or reading would split it into
         * pieces that become placeholders.
         */
        public String convertToDatabaseValue(List<News> entityPropety){
            if(entityPropety == null||entityPropety.isEmpty()){
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for(News news : entityPropety){
                sb.append(news.getJson());
                sb.append("▍");
            }
            return sb.toString();
        }

        /**
         * The raw List cast is unchecked; only the per-item getJson call would fail on elements
         * that are not News.
         */
        public Object convertToDatabaseValue(Object entityPropety){
            return convertToDatabaseValue((List) entityPropety);
        }
    }

    /**
     * Uses the same ▍-joined JSON encoding and per-item fallback as the news converter, applied to
     * Song.
     */
    public static class SongConverter {
        public List<Song> convertToEntityProperty(String databaseValue){
            if(databaseValue == null||databaseValue.equals("")){
                return null;
            }
            String[] songArr = databaseValue.split("▍");
            List<Song> songList = new ArrayList<>(songArr.length);
            for(String songStr : songArr){
                try{
                    JSONObject songObj = new JSONObject(songStr);
                    songList.add(new Song(songObj));
                }catch(JSONException e){
                    e.printStackTrace();
                    AppLog.logAndUpload("Error happens when loading news data from database, error=%s", e);
                    songList.add(new Song(new JSONObject()));
                }
            }
            return songList;
        }

        public Object convertToEntityProperty(Object databaseValue){
            return convertToEntityProperty((String) databaseValue);
        }

        /**
         * Only null maps to null here, so an empty list is written as the empty string, and
         * reading that back also gives null.
         */
        public String convertToDatabaseValue(List<Song> entityPropety){
            if(entityPropety == null){
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for(Song song : entityPropety){
                sb.append(song.getJson());
                sb.append("▍");
            }
            return sb.toString();
        }

        public Object convertToDatabaseValue(Object entityPropety){
            return convertToDatabaseValue((List) entityPropety);
        }
    }

    /**
     * Uses the same ▍-joined JSON encoding as the song converter, applied to Child.
     */
    public static class ChildConverter{
        public List<Child> convertToEntityProperty(String databaseValue){
            if(databaseValue == null||databaseValue.equals("")){
                return null;
            }
            String[] childArr = databaseValue.split("▍");
            List<Child> childList = new ArrayList<>(childArr.length);
            for(String childStr : childArr){
                try{
                    JSONObject childObj = new JSONObject(childStr);
                    childList.add(new Child(childObj));
                }catch(JSONException e){
                    e.printStackTrace();
                    AppLog.logAndUpload("Error happens when loading news data from database, error=%s", e);
                    childList.add(new Child(new JSONObject()));
                }
            }
            return childList;
        }

        public Object convertToEntityProperty(Object databaseValue){
            return convertToEntityProperty((String) databaseValue);
        }

        /**
         * As with songs, an empty list is written as the empty string and reads back as null.
         */
        public String convertToDatabaseValue(List<Child> entityPropety){
            if(entityPropety == null){
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for(Child song : entityPropety){
                sb.append(song.getJson());
                sb.append("▍");
            }
            return sb.toString();
        }

        public Object convertToDatabaseValue(Object entityPropety){
            return convertToDatabaseValue((List) entityPropety);
        }
    }

    /**
     * Uses the same ▍-joined JSON encoding as the song converter, applied to Fm tracks.
     */
    public static class FMConverter {
        public List<Fm> convertToEntityProperty(String databaseValue){
            if(databaseValue == null||databaseValue.equals("")){
                return null;
            }
            String[] fmArr = databaseValue.split("▍");
            List<Fm> fmList = new ArrayList<>(fmArr.length);
            for(String fmStr : fmArr){
                try{
                    JSONObject fmObj = new JSONObject(fmStr);
                    fmList.add(new Fm(fmObj));
                }catch(JSONException e){
                    e.printStackTrace();
                    AppLog.logAndUpload("Error happens when loading news data from database, error=%s", e);
                    fmList.add(new Fm(new JSONObject()));
                }
            }
            return fmList;
        }

        public Object convertToEntityProperty(Object databaseValue){
            return convertToEntityProperty((String) databaseValue);
        }

        /**
         * An empty list is written as the empty string, which reading turns into null. The FM
         * branch of the JSON constructor, by contrast, never leaves fmList null.
         */
        public String convertToDatabaseValue(List<Fm> entityPropety){
            if(entityPropety == null){
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for(Fm fm : entityPropety){
                sb.append(fm.getJson());
                sb.append("▍");
            }
            return sb.toString();
        }

        public Object convertToDatabaseValue(Object entityPropety){
            return convertToDatabaseValue((List) entityPropety);
        }
    }

    /**
     * Uses the same ▍-joined JSON encoding as the news converter, applied to Candiate.
     */
    public static class CandiateListConverter {
        public List<Candiate> convertToEntityProperty(String databaseValue){
            if(databaseValue == null||databaseValue.equals("")){
                return null;
            }
            String[] candiateArr = databaseValue.split("▍");
            List<Candiate> candiateList = new ArrayList<>(candiateArr.length);
            for(String candiateStr : candiateArr){
                try{
                    JSONObject candiateObj = new JSONObject(candiateStr);
                    candiateList.add(new Candiate(candiateObj));
                }catch(JSONException e){
                    e.printStackTrace();
                    AppLog.logAndUpload("Error happens when loading news data from database, error=%s", e);
                    candiateList.add(new Candiate(new JSONObject()));
                }
            }
            return candiateList;
        }

        public Object convertToEntityProperty(Object databaseValue){
            return convertToEntityProperty((String) databaseValue);
        }

        /**
         * Like the news converter, both null and empty lists are stored as null.
         */
        public String convertToDatabaseValue(List<Candiate> entityPropety){
            if(entityPropety == null||entityPropety.isEmpty()){
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for(Candiate candiate : entityPropety){
                sb.append(candiate.getJson());
                sb.append("▍");
            }
            return sb.toString();
        }

        public Object convertToDatabaseValue(Object entityPropety){
            return convertToDatabaseValue((List) entityPropety);
        }
    }

    /**
     * Stores one Url as its getJson string, with no separators involved.
     */
    public static class UrlConverter {
        /**
         * Null or empty input gives null. Text that is not valid JSON is logged and gives a Url
         * built from an empty JSONObject, so the failure path returns an object rather than null.
         */
        public Url convertToEntityProperty(String databaseValue) {
            if (databaseValue == null || databaseValue.equals("")) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(databaseValue);
                return new Url(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                AppLog.logAndUpload("Error happens when loading url data from database, error=%s", e);
            }
            return new Url(new JSONObject());
        }

        public Object convertToEntityProperty(Object databaseValue) {
            return convertToEntityProperty((String) databaseValue);
        }

        public String convertToDatabaseValue(Url entityProperty) {
            if (entityProperty == null) {
                return null;
            }
            return entityProperty.getJson();
        }

        public Object convertToDatabaseValue(Object entityProperty) {
            // The cast means any non-null argument that is not a Url throws ClassCastException.
            return convertToDatabaseValue((Url) entityProperty);
        }
    }

    /**
     * Stores one Stock as its getJson string; reading follows the same null and failure rules as
     * the Url converter.
     */
    public static class StockConverter {
        public Stock convertToEntityProperty(String databaseValue) {
            if (databaseValue == null || databaseValue.equals("")) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(databaseValue);
                return new Stock(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                AppLog.logAndUpload("Error happens when loading stock data from database, error=%s", e);
            }
            return new Stock(new JSONObject());
        }

        public Object convertToEntityProperty(Object databaseValue) {
            return convertToEntityProperty((String) databaseValue);
        }

        public String convertToDatabaseValue(Stock entityProperty) {
            if (entityProperty == null) {
                return null;
            }
            return entityProperty.getJson();
        }

        public Object convertToDatabaseValue(Object entityProperty) {
            return convertToDatabaseValue((Stock) entityProperty);
        }
    }

    /**
     * Stores one Weather as its getJson string; reading follows the same null and failure rules as
     * the Url converter.
     */
    public static class WeatherConverter {
        public Weather convertToEntityProperty(String databaseValue) {
            if (databaseValue == null || databaseValue.equals("")) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(databaseValue);
                return new Weather(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                AppLog.logAndUpload("Error happens when loading weather data from database, error=%s", e);
            }
            return new Weather(new JSONObject());
        }

        public Object convertToEntityProperty(Object databaseValue) {
            return convertToEntityProperty((String) databaseValue);
        }

        public String convertToDatabaseValue(Weather entityProperty) {
            if (entityProperty == null) {
                return null;
            }
            return entityProperty.getJson();
        }

        public Object convertToDatabaseValue(Object entityProperty) {
            return convertToDatabaseValue((Weather) entityProperty);
        }
    }

    /**
     * Stores each restaurant as eight fields, each followed by the field separator ▃, then a
     * closing 。 and the record separator ▍.
     */
    public static class RestaurantConverter {
        public List<Restaurant> convertToEntityProperty(String databaseValue) {
            if (databaseValue == null || databaseValue.equals("")) {
                return null;
            }
            // Records are split on ▍ and fields on ▃. A well-formed record such as
            // "A▃p▃addr▃1.5▃2.5▃300▃N▃123▃。" yields nine parts, and the ninth, the closing mark,
            // is ignored.
            String restaurants[] = databaseValue.split("▍");
            List<Restaurant> restaurantList = new ArrayList<Restaurant>(restaurants.length);
            for (String restaurentStr : restaurants) {
                String data[] = restaurentStr.split("▃");
                // Any other part count, such as a field that itself contains ▃, yields a
                // placeholder with a fixed name, null strings and zero coordinates. The fourth and
                // fifth parts go through Double.valueOf, so non-numeric text there throws
                // NumberFormatException out of the method.
                if (data.length == 9) {
                    restaurantList.add(new Restaurant(data[0], data[1], data[2],
                            Double.valueOf(data[3]), Double.valueOf(data[4]),
                            data[5], data[6], data[7]));
                } else {
                    restaurantList.add(new Restaurant("加载失败", null, null,
                            0, 0, null, null, null));
                }
            }
            return restaurantList;
        }

        public Object convertToEntityProperty(Object databaseValue) {
            return convertToEntityProperty((String) databaseValue);
        }

        /**
         * The field order written here must match the order the reader passes to the Restaurant
         * constructor: name, photo, address, latitude, longitude, distance, direction, tel. Null
         * or empty lists are stored as null.
         */
        public String convertToDatabaseValue(List<Restaurant> entityPropety) {
            if (entityPropety == null || entityPropety.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (Restaurant restaurant : entityPropety) {
                sb.append(restaurant.getName());
                sb.append("▃");
                sb.append(restaurant.getPhoto());
                sb.append("▃");
                sb.append(restaurant.getAddress());
                sb.append("▃");
                sb.append(restaurant.getLatitude());
                sb.append("▃");
                sb.append(restaurant.getLongitude());
                sb.append("▃");
                sb.append(restaurant.getDistance());
                sb.append("▃");
                sb.append(restaurant.getDirection());
                sb.append("▃");
                sb.append(restaurant.getTel());
                sb.append("▃");
                // The closing mark after the last ▃ stops split from dropping an empty tel as a
                // trailing empty string. Without it, a record with an empty tel would split into
                // fewer than nine parts and read back as a placeholder.
                sb.append("。");
                sb.append("▍");
            }
            return sb.toString();
        }

        public Object convertToDatabaseValue(Object entityPropety) {
            return convertToDatabaseValue((List) entityPropety);
        }
    }

    /**
     * Uses the same record layout, nine-part check and placeholder as the restaurant converter,
     * applied to NearBy. Unlike the other converters, this class is package-private.
     */
    static class NearByConverter {
        public List<NearBy> convertToEntityProperty(String databaseValue) {
            if (databaseValue == null || databaseValue.equals("")) {
                return null;
            }
            String data[] = databaseValue.split("▍");
            List<NearBy> nearByList = new ArrayList<>(data.length);
            for (String nearByStr : data) {
                String dataArr[] = nearByStr.split("▃");
                if (dataArr.length == 9) {
                    nearByList.add(new NearBy(dataArr[0], dataArr[1], dataArr[2],
                            Double.valueOf(dataArr[3]), Double.valueOf(dataArr[4]),
                            dataArr[5], dataArr[6], dataArr[7]));
                } else {
                    nearByList.add(new NearBy("加载失败", null, null,
                            0, 0, null, null, null));
                }
            }
            return nearByList;
        }

        public Object convertToEntityProperty(Object databaseValue) {
            return convertToEntityProperty((String) databaseValue);
        }

        /**
         * The field order must match the reader's constructor arguments exactly, as in the
         * restaurant converter, and the closing mark protects an empty tel in the same way.
         */
        public String convertToDatabaseValue(List<NearBy> entityPropety) {
            if (entityPropety == null || entityPropety.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (NearBy nearBy : entityPropety) {
                sb.append(nearBy.getName());
                sb.append("▃");
                sb.append(nearBy.getPhoto());
                sb.append("▃");
                sb.append(nearBy.getAddress());
                sb.append("▃");
                sb.append(nearBy.getLatitude());
                sb.append("▃");
                sb.append(nearBy.getLongitude());
                sb.append("▃");
                sb.append(nearBy.getDistance());
                sb.append("▃");
                sb.append(nearBy.getDirection());
                sb.append("▃");
                sb.append(nearBy.getTel());
                sb.append("▃");
                sb.append("。");
                sb.append("▍");
            }
            return sb.toString();
        }

        public Object convertToDatabaseValue(Object entityPropety) {
            return convertToDatabaseValue((List) entityPropety);
        }

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Candiate> getCandiateList() {
        return candiateList;
    }

    public void setCandiateList(List<Candiate> candiateList) {
        this.candiateList = candiateList;
    }

    public List<Restaurant> getRestaurantList() {
        return restaurantList;
    }

    public void setRestaurantList(List<Restaurant> restaurantList) {
        this.restaurantList = restaurantList;
    }

    public String getTextRead() {
        return textRead;
    }

    public void setTextRead(String textRead) {
        this.textRead = textRead;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Weather getWeather() {
        return weather;
    }

    public void setWeather(Weather weather) {
        this.weather = weather;
    }

    public List<Song> getMusicList() {
        return songList;
    }

    /**
     * Replaces the shared song list, so getSongList returns the new value too.
     */
    public void setMusicList(List<Song> songList) {
        this.songList = songList;
    }

    public List<News> getNewsList() {
        return newsList;
    }

    public void setNewsList(List<News> newsList) {
        this.newsList = newsList;
    }

    public Stock getStock() {
        return stock;
    }

    public void setStock(Stock stock) {
        this.stock = stock;
    }

    public Url getUrl() {
        return url;
    }

    public void setUrl(Url url) {
        this.url = url;
    }

    public List<NearBy> getNearByList() {
        return nearByList;
    }

    public void setNearByList(List<NearBy> nearByList) {
        this.nearByList = nearByList;
    }

    public List<Fm> getFmList() {
        return fmList;
    }

    public void setFmList(List<Fm> fmList) {
        this.fmList = fmList;
    }

    public List<Song> getSongList() {
        return songList;
    }

    /**
     * Replaces the same field as setMusicList, so a STORY or MUSIC message has only one song list
     * at a time.
     */
    public void setSongList(List<Song> songList) {
        this.songList = songList;
    }

    public String getNearByName() {
        return nearByName;
    }

    public void setNearByName(String nearByName) {
        this.nearByName = nearByName;
    }

    public List<Child> getChildList() {
        return childList;
    }

    public void setChildList(List<Child> childList) {
        this.childList = childList;
    }
}
