/*
 * Sends each recognised user utterance to the chatbot backend as JSON and turns the reply into
 * chat messages, speech and device actions. onUserText first checks whether an SMS is waiting for
 * a yes/no answer, then handles a spoken navigation exit, and otherwise posts the text. The HTTP
 * callback pauses music and passes the body to handleServerResponse, which dispatches on the
 * reply's "type" and, for some types, on the data "operation". The branches cover playback, maps,
 * calls, SMS, contacts, alarms, calendar, app launch and system settings, and the nested
 * SystemActions class builds the Android intents and service calls they need. State passes between
 * turns through static fields here and in AppConfig, such as the pending SMS, the pending call
 * intent and the dialog-ended flag.
 */
package com.pelledor.alade.botbackend;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.traffic.RoadTrafficQuery;
import com.amap.api.services.traffic.TrafficSearch;
import com.amap.api.services.traffic.TrafficStatusResult;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.activity.FMListActivity;
import com.pelledor.alade.activity.MapLocationActivity;
import com.pelledor.alade.activity.MapNavigationActivity;
import com.pelledor.alade.activity.MusicListActivity;
import com.pelledor.alade.activity.TrafficActivity;
import com.pelledor.alade.activity.WebActivity;
import com.pelledor.alade.model2.OpenActivityEvent;
import com.pelledor.alade.model2.IntentHolder;
import com.pelledor.alade.model2.NaviCancelEvent;
import com.pelledor.alade.model2.MusicPlayEvent;
import com.pelledor.alade.model2.NaviRestartEvent;
import com.pelledor.alade.model2.UploadContactDialogEvent;
import com.pelledor.alade.model2.TextHolder;
import com.pelledor.alade.model2.ToastEvent;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.util.AppLog;
import com.pelledor.alade.util.ContactLookup;
import com.pelledor.alade.util.HttpClient;
import com.pelledor.alade.util.IntentUtils;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.util.NetworkUtils;
import com.pelledor.alade.util.Permissions;
import com.pelledor.alade.util.PoiLocator;
import com.pelledor.alade.util.StringUtil;
import com.pelledor.alade.util.TimeUtil;
import com.pelledor.alade.model.Candiate;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.MusicEntity;
import com.pelledor.alade.model.NearBy;
import com.pelledor.alade.model.Restaurant;
import com.pelledor.alade.speech.MySpeechRecognizer;
import com.pelledor.alade.speech.MySpeechSynthesizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, including the nested SystemActions class, so there is one shared set of
 * pending call and SMS state for the whole process rather than per conversation object.
 */
public class ResponseHandler {
    /**
     * Spoken reply text of the latest server response, taken from "text_read", or a fixed apology
     * when the key is absent. Several branches append to it, and speech callbacks read this static
     * field when they run rather than when they are created, so a newer response handled first
     * changes what an older callback shows.
     */
    private static String replyText;
    /**
     * Lead-in text for a call candidate list, taken from "text_read_1" with the same apology
     * default. The call branch appends one numbered "n,name：number。" entry per candidate before
     * the list message is built.
     */
    private static String candidateListText;
    /**
     * Set to true at the end of the call branch's "call" operation, but only when that path is not
     * left early through one of its break statements.
     */
    private static boolean callPending;
    /**
     * The recipient name, number and body of a pending SMS, stored by the SEND_SMS permission
     * callback. They are read on a later turn by onUserText, when the user answers the
     * confirmation question with a confirm word.
     */
    static String smsName;
    static String smsNumber;
    static String smsContent;
    /**
     * While true, onUserText treats the next utterance only as the answer to the SMS confirmation
     * question and never posts it to the server. It is set by the permission callback and cleared
     * on confirm, on cancel, or after the second unrecognised answer.
     */
    static boolean awaitingSmsConfirm;
    /**
     * Counts unrecognised answers to the SMS confirmation, starting at 1. The first bad answer
     * finds 1 >= 2 false, asks again and moves the count to 2. The second bad answer finds 2 >= 2
     * true, cancels the send and resets the count to 1, so the user gets exactly one re-prompt.
     */
    static int confirmRetryCount = 1;


    /**
     * @param txt 所有经过机器人后台处理的用户输入文本
     */
    static public void onUserText(String txt) {
        // The confirmation gate runs before the navigation-exit check and the empty-text check.
        // While an SMS is pending, every utterance, even "退出导航", is handled as an answer to the
        // confirmation question.
        if (awaitingSmsConfirm) {
            // The answer is echoed into the chat as a sent message, and an active recognition
            // session is stopped before any reply is spoken.
            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_SEND, txt));
            if (MySpeechRecognizer.getInstance().isListening()){
                MySpeechRecognizer.getInstance().stopListening();
            }
            // Only these exact strings confirm, because matching uses equals. An answer with
            // punctuation or extra words, such as "是的。", falls through to the retry branch below.
            if (txt.equals("是的") || txt.equals("是") || txt.equals("确定") || txt.equals("发送") || txt.equals("确认")) {
                awaitingSmsConfirm = false;
                // The send uses the name, number and content stored by the permission callback.
                // The spoken confirmation is added only after the send has been started.
                ResponseHandler.SystemActions.sendSms(smsName, smsNumber, smsContent);
                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "发送短信 " + smsName + " " + smsNumber + "内容为:" + smsContent + "。"), true,true,true);
            } else if (txt.equals("否") || txt.equals("不") || txt.equals("取消") ||txt.equals("不发送") || txt.equals("不发")){
                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "取消发送"));
                awaitingSmsConfirm = false;
            }else {
                // Second unrecognised answer: the send is dropped, the counter is reset and
                // AppConfig.dialogEnded is set so that the conversation closes.
                if (confirmRetryCount >=2 ){
                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "选择错误,取消发送"));
                    confirmRetryCount = 1;
                    awaitingSmsConfirm = false;
                    AppConfig.dialogEnded = true;
                    return;
                }
                // The first unrecognised answer keeps the dialog open (dialogEnded false), so that
                // the user can answer once more.
                AppConfig.dialogEnded = false;
                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "选择错误,请选择确认或者取消"));
                confirmRetryCount++;
            }
            // This return guarantees that confirm, cancel and unrecognised answers are never
            // forwarded to the backend as normal queries.
            return;
        }


        // Exit phrases end navigation only while AppConfig.isNavigating is set. In that case a
        // NaviCancelEvent is posted and the text is neither shown nor sent; outside navigation,
        // words such as "退出" go to the server like any other text.
        if (AppConfig.isNavigating && (txt.equals("退出导航")||txt.equals("结束导航")||txt.equals("退出")||txt.equals("取消导航")|| txt.equals("结束")|| txt.equals("离开"))) {
            EventBus.getDefault().post(new NaviCancelEvent());
            return;
        }
        // Null or empty input stops here, before it is added to the chat or posted.
        if (txt == null || txt.equals("")) return;
        // The user's text is shown as a sent message before the request leaves, so it appears even
        // when the network call later fails.
        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_SEND, txt));

        // Value sent in the request body under "app_key" on every request.
        String appKey = "YOUR_APP_KEY";
        // The request body carries the device serial, the utterance, the current city from
        // AppConfig.locationCity, the key, a fixed special_tag of 2 and page_size as the string
        // "20".
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", AppConfig.deviceSerial)
                    .put("message", txt)
                    .put("location", AppConfig.locationCity)
                    .put("app_key", appKey)
                    .put("special_tag", 2)
                    .put("page_size", "20");
        } catch (JSONException e) {
            // If a put throws, the fields added before it are still serialised below and posted,
            // so the server can receive a partial body.
            AppLog.logAndUpload("Exceptions happens when creating JsonObject! Exception: %s", e.toString());
        }
        // Serialised once here, so the same string is both posted and logged after the call is
        // queued.
        String postContent = json.toString();

        // The post is asynchronous. This method returns right after queueing it, and the callback,
        // not this method, drives the rest of the turn.
        HttpClient.postJson(AppConfig.mainApiUrl, postContent, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure produces a spoken apology and an uploaded log entry. No
                // retry is attempted.
                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "哎呀，很抱歉，我的网络好像出了点问题"));
                AppLog.logAndUpload("Posting Json message failed! Exception: %s", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // body().string() consumes the whole body once and it cannot be read again,
                    // which is why the string is kept in a local variable and both handled and
                    // logged.
                    String responseString = response.body().string();
                    // Music that is still playing is paused before the reply is processed, so that
                    // spoken answers and new playback start from a paused player.
                    if (MusicPlayer.isPlaying()){
                        MusicPlayer.pausePlayback();
                    }
                    // All reply handling, including UI-facing messages, runs from inside this HTTP
                    // callback.
                    handleServerResponse(responseString);
                    AppLog.logInfo(responseString);

                } else {
                    // A non-success HTTP status gets the same apology as a transport failure, and
                    // the status code is logged.
                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "哎呀，很抱歉，我的网络好像出了点问题"));
                    AppLog.logAndUpload("Posting Json message got unsuccessful response! statusCode=", response.code());
                }

            }
        });
        // This logs the request body right after the post is queued, usually before any response
        // has arrived.
        AppLog.logInfo(postContent);
    }


    /**
     * 处理服务器返回的回复消息。（显示回复消息，语音播放回复消息，执行相关系统动作等）
     *
     * @param json 服务器返回的回复消息
     */
    static public void handleServerResponse(String json) {

        // Speech still playing from an earlier turn is cut off before the new reply is processed,
        // so that two answers do not overlap.
        if (MySpeechSynthesizer.getInstance().isSpeeching()) {
            MySpeechSynthesizer.getInstance().stop();
        }

        try {
            // Malformed JSON throws JSONException here. It is caught by the generic handler at the
            // bottom, which speaks "很抱歉，我好像短路了一下".
            JSONObject jsonObject = new JSONObject(json);
            // The opt defaults decide the fallbacks: result_code -1 is handled as an error, type
            // "error" reaches the default case of the switch, and both text fields fall back to
            // the apology string.
            int result_code = jsonObject.optInt("result_code", -1);
            String type = jsonObject.optString("type", "error");
            String service = jsonObject.optString("service", "error");
            replyText = jsonObject.optString("text_read", "很抱歉，我好像短路了一下");
            candidateListText = jsonObject.optString("text_read_1", "很抱歉，我好像短路了一下");
            JSONObject data = jsonObject.optJSONObject("data");
            // dialogEnded defaults to true when "is_dialog_end" is missing. Several branches below
            // (alarm, schedule, SMS, call) overwrite it afterwards.
            AppConfig.dialogEnded = jsonObject.optBoolean("is_dialog_end", true);
            // operation stays "unknown" when data is absent, which sends the nested map, call,
            // contact, alarm, schedule and dialogue switches to their default cases.
            String operation = "unknown";
            if (data != null) {
                operation = data.optString("operation", "unknown");
            }

            // Only result_code 1 is handled as success. Any other value, including the -1 default,
            // ends the dialog and speaks the apology.
            if (result_code == 1) {

                // Most cases read from data without a null check. When "data" is missing, the
                // NullPointerException raised there is handled by the generic catch at the bottom
                // and answered with the apology.
                switch (type) {
                    case "chat":
                        // Translation replies are "chat" replies whose service is TRANSLATION.
                        // They show the translated text and play the server's audio; plain chat
                        // only shows and speaks replyText.
                        if (service.equals("TRANSLATION")) {
                            // Spaces in the audio URL are replaced with %20 before playback. Other
                            // characters are passed on unchanged.
                            String url = data.optString("audioUrl").replaceAll(" ", "%20");
                            String text_read = data.optString("translate", "");
                            Log.e("测试", "url:" + url);
                            // The translated text is added with all four option flags set to
                            // false, and then the audio at the server URL is played through
                            // MusicPlayer.
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, text_read), false, false, false,false);
                            MusicPlayer.playAudioFile(url);
                            break;
                        }
                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText));
                        break;

                    case "weather":
                        // Weather needs at least one entry in weather_list; an absent or empty
                        // list gives a spoken service error and a log upload.
                        JSONArray weather_list = data.optJSONArray("weather_list");
                        if (weather_list == null || weather_list.length() == 0) {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，天气查询服务出错了"));
                            AppLog.logAndUpload("Service error: \"weather\"");
                            break;
                        }
                        // Each line of the reply text goes through
                        // StringUtil.formatTemperatureRange and is substituted back. replace swaps
                        // every occurrence, so two identical lines are both changed in the first
                        // pass.
                        String[] temp = replyText.split("\n");

                        for (int i = 0; i < temp.length; i++) {
                            String temp_number = StringUtil.formatTemperatureRange(temp[i]);
                            replyText = replyText.replace(temp[i], temp_number);
                        }
                        // Each entry's "date" is split on '-' and written back with 年, 月 and 日.
                        // For example, "a-b-c" becomes "a年b月c日" everywhere in replyText. A
                        // non-empty date with fewer than three parts throws
                        // ArrayIndexOutOfBoundsException, which the generic catch answers.
                        for (int i = 0; i < weather_list.length(); i++) {
                            String date = weather_list.getJSONObject(i).optString("date", "");
                            if (TextUtils.isEmpty(date)) {
                                continue;
                            }
                            String[] cn_date = date.split("-");
                            String _cn_date = cn_date[0] + "年" + cn_date[1] + "月" + cn_date[2] + "日";
                            replyText = replyText.replace(date, _cn_date);
                        }

                        // A single-day forecast is one WEATHER card that holds the full text and
                        // the day's JSON, added with default options.
                        if (weather_list.length() == 1) {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.WEATHER, replyText, weather_list.getJSONObject(0)));
                            break;
                        }
                        // For several days, the first card carries the whole text and each later
                        // card carries empty text and only its day's JSON, each with different
                        // option flags.
                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.WEATHER, replyText, weather_list.getJSONObject(0)), true, true, true);
                        for (int i = 1; i < weather_list.length(); i++) {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.WEATHER, "", weather_list.getJSONObject(i)), false, true, false,false);
                        }

                        break;

                    case "finance":
                        // JSONObject.length() counts keys, so a finance data object with no fields
                        // is reported as a service error.
                        if (data.length() <= 0) {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，金融服务出错了"));
                            AppLog.logAndUpload("Service error: \"finance\"");
                            break;
                        }
                        // The plain text bubble is skipped when text_read is an empty string. The
                        // FINANCE card with the full data object is added in every non-error case.
                        if (replyText != null && !replyText.equals("")){
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true);
                        }
                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.FINANCE, replyText, data), true, true, false,false);

                        break;

                    case "news":
                        // Only the presence of news_list is checked. The whole data object, not
                        // just the list, goes into the NEWS message.
                        JSONArray news_list = data.optJSONArray("news_list");
                        if (news_list == null || news_list.length() == 0) {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，新闻服务出错了"));
                            AppLog.logAndUpload("Service error: \"news\"");
                            break;
                        }
                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.NEWS, replyText, data), true, true, true);
                        break;
                    case "restaurant":
                        // An optString with a null default returns null for absent keys, so
                        // keyword, poi and city can each reach PoiLocator.searchRestaurants as
                        // null.
                        String keyword = data.optString("keyword", null);
                        String near = data.optString("poi", null);
                        String city = data.optString("city", null);
                        AppLog.logInfo(keyword);
                        AppLog.logInfo(near);
                        AppLog.logInfo(city);
                        // The search is asynchronous. The case ends right away, and the callback
                        // later adds either a restaurant list message or an error text.
                        PoiLocator.searchRestaurants(keyword, near, city, new PoiLocator.RestaurantCallback() {
                            @Override
                            public void onRestaurantsFound(List<Restaurant> restaurantList) {
                                MessageStore.addAndSpeakWithOptions(new Msg(restaurantList));
                            }

                            @Override
                            public void onError(int errorCode) {
                                Msg msg;
                                // Error code -3 gets the "current city cannot find this place"
                                // text. Every other code is answered by asking the user to turn on
                                // location.
                                if (errorCode == -3) {
                                    msg = new Msg(Msg.Type.TEXT_REPLY, "很抱歉，当前城市无法查询到该地点");
                                } else {
                                    msg = new Msg(Msg.Type.TEXT_REPLY, "请打开定位功能后重试");
                                }
                                MessageStore.addAndSpeakWithOptions(msg);
                                AppLog.logAndUpload("餐馆查询服务出错，errorCode=%s", errorCode);
                            }
                        });
                        break;
                    case "nearBy":
                        // poi is final because the callback passes it into the result Msg along
                        // with the list.
                        final String poi = data.optString("poi", null);
                        // The nearby search uses the city stored in AppConfig.locationCity, not a
                        // city taken from the reply.
                        PoiLocator.searchNearby(poi, AppConfig.locationCity, new PoiLocator.NearByCallback() {
                            @Override
                            public void onNearbyFound(List<NearBy> nearByList) {
                                MessageStore.addAndSpeakWithOptions(new Msg(nearByList, poi));
                            }

                            @Override
                            public void onError(int errorCode) {
                                Msg msg;
                                // As in the restaurant search, -3 gets the city-specific text, and
                                // any other code gets a generic nearby-search error.
                                if (errorCode == -3) {
                                    msg = new Msg(Msg.Type.TEXT_REPLY, "很抱歉，当前城市无法查询到该地点");
                                } else {
                                    msg = new Msg(Msg.Type.TEXT_REPLY, "很抱歉，附近查询服务出错了");
                                }
                                MessageStore.addAndSpeakWithOptions(msg);
                                AppLog.logAndUpload("附近查询服务出错，errorCode=%s", errorCode);
                            }
                        });
                        break;
                    case "child":
                        // "slots" is required here: getJSONObject throws JSONException when it is
                        // missing, and the generic catch answers the user.
                        JSONObject slotsObj = jsonObject.getJSONObject("slots");
                        if (data != null) {
                            // Only the first song is announced and played. The whole list is
                            // rewritten into a new song_list object, which is stored in
                            // AppConfig.lastSongListJson and attached to the CHILD message.
                            JSONArray dataArray = data.getJSONArray("song_list");
                            String path = dataArray.getJSONObject(0).optString("musicUrl");
                            String artist = dataArray.getJSONObject(0).optString("artist");
                            String title = dataArray.getJSONObject(0).optString("songName");
                            String cover_url = dataArray.getJSONObject(0).optString("albumIcon");
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject songJson = new JSONObject();

                                // The artist is blanked when it is empty or contains "unknown".
                                // For example, an entry whose artist is "unknown artist" is stored
                                // with "".
                                songJson.put("artist", (!dataArray.getJSONObject(i).optString("artist").equals("")&&dataArray.getJSONObject(i).optString("artist") != null && !dataArray.getJSONObject(i).optString("artist").contains("unknown")) ? dataArray.getJSONObject(i).optString("artist") : "");
                                songJson.put("musicUrl", dataArray.getJSONObject(i).optString("musicUrl"));
                                songJson.put("songName", dataArray.getJSONObject(i).optString("songName"));
                                songJson.put("albumIcon", dataArray.getJSONObject(i).optString("albumIcon"));
                                jsonArray.put(songJson);
                            }
                            JSONObject songListJson = new JSONObject();
                            songListJson.put("song_list", jsonArray);
                            AppConfig.lastSongListJson = songListJson;
                            // Playback waits for the announcement. The message, the
                            // MusicPlayEvent, playback and the list activity all run in
                            // onSpeechFinish, and the spoken text is "即将为您播放" + the album slot +
                            // "。" + the first title.
                            MySpeechSynthesizer.getInstance().speak("即将为您播放" + slotsObj.optString("album") + "。" + title, new MySpeechSynthesizer.OnSpeechFinish() {
                                @Override
                                public void onSpeechFinish() {
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.CHILD, "即将为您播放" + slotsObj.optString("album") + "。" + title,AppConfig.lastSongListJson), true, true, false,false);

                                    EventBus.getDefault().post(new MusicPlayEvent(path, artist, title, cover_url, false));
                                    // When MusicPlayer reports it was paused by another source,
                                    // the player is released before playUrl starts the new track.
                                    if (MusicPlayer.isPausedByOther()){
                                        MusicPlayer.release();
                                    }
                                    MusicPlayer.playUrl(path);
                                    EventBus.getDefault().post(new OpenActivityEvent(MusicListActivity.class, "child"));

                                }

                            });

                        } else {
                            // Without data, only the reply text is shown and nothing is played.
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText));
                        }
                        break;


                    case "music":
                        // "slots" is required for music too. Its "song" slot decides whether a
                        // story list or the local library is tried before the server's song list.
                        final JSONObject slotsMusic = jsonObject.getJSONObject("slots");
                        // A non-empty song slot goes first through the story check or the device's
                        // local library. An empty song slot skips both and goes straight to the
                        // server-list block further down.
                        if (!slotsMusic.optString("song", "").equals("")) {
                            List<MusicEntity> musicEntities;
                            // A story is recognised by a top-level "operation" of STORY (not the
                            // data operation) or by the album slot 儿童故事.
                            if (jsonObject.optString("operation", "").equals("STORY") || slotsMusic.optString("album", "").equals("儿童故事")) {
                                final JSONArray jsonArray = data.optJSONArray("song_list");
                                if (jsonArray != null && jsonArray.length() >= 1) {

                                    try {
                                        // For stories, the server's data object is stored as the
                                        // last song list as it is, unlike the local-library path,
                                        // which builds its own song_list.
                                        AppConfig.lastSongListJson = data;
                                        final JSONObject userObject = jsonArray.getJSONObject(0);
                                        final String path = userObject.optString("musicUrl", "");
                                        // Only the first story's URL is checked. When it is empty,
                                        // "not found" is spoken and later items are not tried.
                                        if (!path.equals("")) {
                                            MySpeechSynthesizer.getInstance().speak(replyText, new MySpeechSynthesizer.OnSpeechFinish() {
                                                @Override
                                                public void onSpeechFinish() {
                                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.STORY, replyText, data), true, true, false,false);
                                                    EventBus.getDefault().post(new MusicPlayEvent(path, userObject.optString("artist", "unknown"), userObject.optString("songName", "unknown"), userObject.optString("albumIcon", "unkown"), true, 1, TimeUtil.getWeekTimeText()));

                                                    MusicPlayer.playUrl(path);
                                                    EventBus.getDefault().post(new OpenActivityEvent(MusicListActivity.class, "story"));

                                                }
                                            });
                                        } else {
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉,暂时找不到这首歌曲，换一个试试吧"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉,暂时找不到这首歌曲，换一个试试吧"));
                                }
                                // The story branch always breaks, so a story request never reaches
                                // the server fallback below, even when nothing could be played.
                                break;
                            } else {
                                // The first element of the "artist" slot array narrows the local
                                // search. Without it, MusicPlayer.findMusic matches by title only.
                                if (slotsMusic.optJSONArray("artist") != null && slotsMusic.optJSONArray("artist").length() >= 1) {
                                    String artist = slotsMusic.optJSONArray("artist").get(0).toString();
                                    musicEntities = MusicPlayer.findMusic(AppConfig.appContext, slotsMusic.optString("song", ""), artist);
                                } else {
                                    musicEntities = MusicPlayer.findMusic(AppConfig.appContext, slotsMusic.optString("song", ""), null);
                                }
                                // Local matches are turned into the same song_list shape the
                                // server uses: artist, musicUrl, songName and an empty albumIcon.
                                final JSONArray jsonArray = new JSONArray();
                                // When nothing matches locally, the block is left without a break
                                // and control falls through to the server-list handling after it.
                                if (musicEntities.size() >= 1) {
                                    for (int i = 0; i < musicEntities.size(); i++) {
                                        JSONObject songJson = new JSONObject();
                                        songJson.put("artist", (!musicEntities.get(i).artist.equals("")&&musicEntities.get(i).artist != null && !musicEntities.get(i).artist.contains("unknown")) ? musicEntities.get(i).artist : "");
                                        songJson.put("musicUrl", musicEntities.get(i).path);
                                        songJson.put("songName", musicEntities.get(i).title);
                                        songJson.put("albumIcon", "");
                                        jsonArray.put(songJson);
                                    }
                                    JSONObject songListJson = new JSONObject();
                                    songListJson.put("song_list", jsonArray);
                                    AppConfig.lastSongListJson = songListJson;
                                    // The first local match is the one announced and played; the
                                    // others stay in the stored list.
                                    final JSONObject userObject = jsonArray.getJSONObject(0);
                                    final String path = userObject.optString("musicUrl", "");
                                    final String artist = userObject.optString("artist", "");
                                    final String title = userObject.optString("songName", "");
                                    // text_read is put into songListJson after it has been stored
                                    // in AppConfig.lastSongListJson. Because the same object is
                                    // stored, the saved list contains it too.
                                    songListJson.put("text_read", "即将为您播放" + artist + "的" + title);
                                    MySpeechSynthesizer.getInstance().speak("即将为您播放" + artist + "的" + title, new MySpeechSynthesizer.OnSpeechFinish() {
                                        @Override
                                        public void onSpeechFinish() {
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.MUSIC, "即将为您播放" + artist + "的" + title, AppConfig.lastSongListJson), true, true, false,false);
                                            // The fifth constructor argument is true when more
                                            // than one local track matched, and false for exactly
                                            // one.
                                            EventBus.getDefault().post(new MusicPlayEvent(path, artist, title, userObject.optString("albumIcon", ""), musicEntities.size() != 1, 0, TimeUtil.getWeekTimeText()));

                                            if (MusicPlayer.isPausedByOther()) {
                                                MusicPlayer.release();
                                            }
                                            MusicPlayer.playUrl(path);
                                            // A path ending in "m4a" opens the list activity with
                                            // the "child" tag, and any other path opens it with an
                                            // empty tag.
                                            if (path.endsWith("m4a")) {
                                                EventBus.getDefault().post(new OpenActivityEvent(MusicListActivity.class, "child"));
                                            }else {
                                                EventBus.getDefault().post(new OpenActivityEvent(MusicListActivity.class, ""));
                                            }

                                        }
                                    });
                                    // This break skips the server fallback once a local track has
                                    // been queued for playback.
                                    break;
                                }


                            }
                        }
                        // No local match for the requested song: fall back to the server's song list
                        if (data != null) {
                            // Reached when the song slot was empty or no local track matched. Here
                            // the server's own song_list is used.
                            JSONArray jsonArray = data.optJSONArray("song_list");
                            // Only the top-level STORY operation picks the STORY card and the
                            // "story" list tag. Everything else is played as music from the same
                            // list.
                            if (jsonObject.optString("operation", "").equals("STORY")) {
                                if (jsonArray != null  && jsonArray.length() >= 1) {
                                    try {
                                        // As in the story branch above, the raw data object
                                        // becomes the last song list, and playback waits for
                                        // replyText to be spoken.
                                        AppConfig.lastSongListJson = data;
                                        final JSONObject tempObject = jsonArray.getJSONObject(0);
                                        final String path = tempObject.optString("musicUrl", "");
                                        if (!path.equals("")) {
                                            MySpeechSynthesizer.getInstance().speak(replyText, new MySpeechSynthesizer.OnSpeechFinish() {
                                                @Override
                                                public void onSpeechFinish() {
                                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.STORY, replyText, data), true, true, false,false);
                                                    EventBus.getDefault().post(new MusicPlayEvent(path, tempObject.optString("artist", "unknown"), tempObject.optString("songName", "unknown"), tempObject.optString("albumIcon", "unkown"), true, 1, TimeUtil.getWeekTimeText()));

                                                    MusicPlayer.playUrl(path);
                                                    EventBus.getDefault().post(new OpenActivityEvent(MusicListActivity.class, "story"));

                                                }
                                            });


                                        } else {
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉,暂时找不到这首歌曲，换一个试试吧"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉,暂时找不到这首歌曲，换一个试试吧"));
                                }
                            } else {
                                // The music fallback differs from the story path only in the MUSIC
                                // card, 0 as the sixth event argument, and the list tag chosen by
                                // the "m4a" suffix.
                                if (jsonArray != null && jsonArray.length() >= 1) {
                                    try {
                                        AppConfig.lastSongListJson = data;
                                        final JSONObject tempObject = jsonArray.getJSONObject(0);
                                        final String path = tempObject.optString("musicUrl", "");
                                        if (!path.equals("")) {
                                            MySpeechSynthesizer.getInstance().speak(replyText, new MySpeechSynthesizer.OnSpeechFinish() {
                                                @Override
                                                public void onSpeechFinish() {
                                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.MUSIC, replyText, data), true, true, false,false);
                                                    EventBus.getDefault().post(new MusicPlayEvent(path, tempObject.optString("artist", "unknown"), tempObject.optString("songName", "unknown"), tempObject.optString("albumIcon", "unkown"), true, 0, TimeUtil.getWeekTimeText()));
                                                    MusicPlayer.playUrl(path);
                                                    if (path.endsWith("m4a")) {
                                                        EventBus.getDefault().post(new OpenActivityEvent(MusicListActivity.class, "child"));
                                                    }else {
                                                        EventBus.getDefault().post(new OpenActivityEvent(MusicListActivity.class, ""));
                                                    }
                                                }
                                            });


                                        } else {
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉,暂时找不到这首歌曲，换一个试试吧"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉,暂时找不到这首歌曲，换一个试试吧"));
                                }
                            }
                        } else {
                            // With no data at all, the user is told the song was not found.
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉,暂时找不到这首歌曲，换一个试试吧"));
                            break;
                        }
                        break;

                    case "FM":
                        // FM needs a "tracks" key in data that holds an array. optJSONArray
                        // returns null both when the key is missing and when its value is not an
                        // array.
                        if (data != null && data.optJSONArray("tracks") != null) {
                            // The whole FM data object is kept in AppConfig.lastFmJson before
                            // anything is played.
                            AppConfig.lastFmJson = data;
                            // An empty text_read means there is nothing to speak first, so the
                            // first track starts at once. Otherwise playback waits for the spoken
                            // reply in the callback further down. Because replyText falls back to
                            // the apology when the key is absent, only an explicit empty string
                            // takes this branch.
                            if (replyText.equals("")) {
                                JSONArray jsonArray = data.optJSONArray("tracks");
                                if (jsonArray != null && jsonArray.length() >= 1) {
                                    try {
                                        JSONObject firstTrack = jsonArray.getJSONObject(0);
                                        final String play_path_64 = firstTrack.optString("play_url_64", "");
                                        if (!play_path_64.equals("")) {
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.FM, replyText, data), true, true, false,false);

                                            // The title shown is "【album】track"; for example,
                                            // album A and track T give "【A】T". Only the
                                            // play_url_64 address is played.
                                            EventBus.getDefault().post(new MusicPlayEvent(firstTrack.optString("play_url_64", ""), "", "【" + firstTrack.optString("album_title", "unknown") + "】" + firstTrack.optString("track_title", "unknown"), firstTrack.optString("cover_url_large", "unkown"), true, TimeUtil.getWeekTimeText()));
                                            MusicPlayer.playUrl(firstTrack.optString("play_url_64", ""));
                                            EventBus.getDefault().post(new OpenActivityEvent(FMListActivity.class, ""));

                                        } else {
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉,暂时找不到这个节目，换一个试试吧"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // With an empty tracks array, data itself is read as one track
                                    // with play_url_64 at the top level. This path does not open
                                    // FMListActivity.
                                    if (!data.optString("play_url_64", "").equals("")) {
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.FM, replyText, data), true, true, false,false);
                                        EventBus.getDefault().post(new MusicPlayEvent(data.optString("play_url_64", ""), "", "【" + data.optString("album_title", "unknown") + "】" + data.optString("track_title", "unknown"), data.optString("cover_url_large", "unkown"), TimeUtil.getWeekTimeText()));
                                        MusicPlayer.playUrl(data.optString("play_url_64", ""));
                                    } else {
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉,暂时找不到这个节目，换一个试试吧"));
                                    }
                                }
                            } else {

                                // addAndSpeak runs the callback after the reply has been spoken.
                                // The same track selection as in the empty-text branch then
                                // happens there.
                                MessageStore.addAndSpeak(new Msg(Msg.Type.FM, replyText, data), new MySpeechSynthesizer.OnSpeechFinish() {
                                    @Override
                                    public void onSpeechFinish() {
                                        JSONArray jsonArray = data.optJSONArray("tracks");
                                        if (jsonArray != null && jsonArray.length() >= 1) {
                                            try {
                                                String play_path_64 = jsonArray.getJSONObject(0).optString("play_url_64", "");
                                                EventBus.getDefault().post(new MusicPlayEvent(jsonArray.getJSONObject(0).optString("play_url_64", ""), "", "【" + jsonArray.getJSONObject(0).optString("album_title", "unknown") + "】" + jsonArray.getJSONObject(0).optString("track_title", "unknown"), jsonArray.getJSONObject(0).optString("cover_url_large", "unkown"), true, TimeUtil.getWeekTimeText()));
                                                MusicPlayer.playUrl(jsonArray.getJSONObject(0).optString("play_url_64", ""));
                                                EventBus.getDefault().post(new OpenActivityEvent(FMListActivity.class, ""));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            if (!data.optString("play_url_64", "").equals("")) {
                                                EventBus.getDefault().post(new MusicPlayEvent(data.optString("play_url_64", ""), "", "【" + data.optString("album_title", "unknown") + "】" + data.optString("track_title", "unknown"), data.optString("cover_url_large", "unkown"), TimeUtil.getWeekTimeText()));
                                                MusicPlayer.playUrl(data.optString("play_url_64", ""));
                                            } else {
                                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉,暂时找不到这个节目，换一个试试吧"));
                                            }
                                        }

                                    }
                                });
                            }
                        } else {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉,暂时找不到这个节目，换一个试试吧"));
                        }

                        break;


                    case "web":
                        // The URL card is always added. The web page opens only when "url" is
                        // present and non-empty.
                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.URL, replyText, data), true, true, true);
                        if (data.optString("url")!=null && ! data.optString("url").equals("")){
                            WebActivity.start(AppConfig.appContext, data.optString("url", "https://www.hao123.com/"), true);
                        }
                        break;
                    case "cookbook":

                        // With no keyword, the page from "url" or the default page opens directly.
                        // With a keyword, a query is posted and its response body is handed to
                        // WebActivity.
                        String searchText = data.optString("keyword", null);
                        if (StringUtil.isEmpty(searchText)) {
                            String cookbookUrl = data.optString("url", "https://m.meishij.net/html5/");

                            JSONObject urlCard = new JSONObject();
                            urlCard.put("url", cookbookUrl).put("text", replyText).put("hint", "查看详情");
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.URL, replyText, urlCard), true, true, true);

                            WebActivity.start(AppConfig.appContext, cookbookUrl, true);
                            break;
                        }
                        // mUrl is final so that the callback can put the same address into the URL
                        // card.
                        final String mUrl = data.optString("url", "https://m.meishij.net/html5/search.php");

                        // The query is asynchronous; the break below runs before any result
                        // arrives.
                        HttpClient.postQuery(mUrl, searchText, new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    try {

                                        JSONObject urlCard = new JSONObject();
                                        urlCard.put("url", mUrl).put("text", replyText).put("hint", "查看详情");
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.URL, replyText, urlCard), true, true, true);

                                        // The response body string, not a URL, is passed here with
                                        // false as the last argument. The no-keyword path instead
                                        // passes a URL with true.
                                        WebActivity.start(AppConfig.appContext, response.body().string(), false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，打开网页出错了"));
                                    }
                                } else {
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，打开网页出错了"));
                                    AppLog.logAndUpload("Service error: \"cookbook\"（network failure） statusCode=", response.code());
                                }
                                // The response is closed after a successful body read or after a
                                // failed status. The JSONException path also reaches this line.
                                response.close();
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，打开网页出错了"));
                                AppLog.logAndUpload("Service error: \"cookbook\"（network failure）");
                            }
                        });
                        break;

                    case "map":
                        // Map replies branch on data "operation": position lookup, road traffic,
                        // or navigation. Any other value gets a map service error.
                        switch (operation) {
                            case "position":
                                String position = data.optString("poi");
                                String positionCity = data.optString("city");
                                // An empty poi becomes null before it reaches MapLocationActivity,
                                // and in that case no reply text is added.
                                if (StringUtil.isEmpty(position)) {

                                    position = null;
                                } else {
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true);
                                }
                                // Outside navigation, the location activity opens. During
                                // navigation, the current address is spoken instead, without
                                // starting that activity.
                                if (!AppConfig.isNavigating) {
                                    MapLocationActivity.startForLocation(AppConfig.appContext, position, positionCity);
                                    break;
                                }
                                // locate reports back asynchronously. An error code of 0 is
                                // success, and the address is then added as a reply.
                                PoiLocator.locate(new AMapLocationListener() {
                                    @Override
                                    public void onLocationChanged(AMapLocation aMapLocation) {
                                        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "您现在正在：" + aMapLocation.getAddress()), true, false);
                                            Log.e("ass", aMapLocation.getAddress());
                                        } else {
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "定位失败"), true, false);
                                        }
                                    }
                                });
                                break;
                            case "TRAFFIC_CONDITION":
                                final String road = data.optString("road", "");
                                // The traffic search needs a region code. Without one, the device
                                // is located first and the reply is handled again.
                                if (AppConfig.adCode != null) {
                                    TrafficSearch mTrafficSearch = new TrafficSearch(AppConfig.appContext);
                                    TrafficSearch.OnTrafficSearchListener mTrafficSearchListener = new TrafficSearch.OnTrafficSearchListener(){
                                        @Override
                                        public void onRoadTrafficSearched(TrafficStatusResult trafficStatusResult, int errorCode) {
                                            // 1000: search succeeded
                                            if (errorCode == AMapException.CODE_AMAP_SUCCESS){
                                                // On success the road description is spoken. Outside
                                                // navigation, TrafficActivity also opens with the
                                                // string array [road, latitude, longitude], taken
                                                // from the first coordinate of the first road
                                                // returned.
                                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, trafficStatusResult.getDescription()));
                                                if (AppConfig.isNavigating) {
                                                    return;
                                                }
                                                final Intent intent = new Intent(AppConfig.appContext, TrafficActivity.class);
                                                intent.putExtra("data", new String[]{road, String.valueOf(trafficStatusResult.getRoads().get(0).getCoordinates().get(0).getLatitude()),String.valueOf(trafficStatusResult.getRoads().get(0).getCoordinates().get(0).getLongitude())});
                                                IntentUtils.startActivitySafely(intent);
                                            }else {
                                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "抱歉，暂时查询不到该道路的路况的信息"));
                                            }
                                        }
                                    };
                                    mTrafficSearch.setTrafficSearchListener(mTrafficSearchListener);
                                    // The query takes the road name from the reply, the stored
                                    // AppConfig.adCode and the fixed value 5.
                                    RoadTrafficQuery query = new RoadTrafficQuery(road, AppConfig.adCode, 5);
                                    mTrafficSearch.loadTrafficByRoadAsyn(query);
                                    break;
                                }
                                PoiLocator.locate(new AMapLocationListener() {
                                    @Override
                                    public void onLocationChanged(AMapLocation aMapLocation) {
                                        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                                            // The located adcode keeps its first four characters
                                            // and gets "00" appended; for example, "654321"
                                            // becomes "654300". An adcode shorter than four
                                            // characters throws in substring.
                                            AppConfig.adCode = aMapLocation.getAdCode().substring(0, 4) + "00";
                                            // with the region code now known, the road is looked up
                                            handleServerResponse(json);
                                        } else {
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "定位失败"));
                                        }
                                    }
                                });

                                break;
                            case "navigation":
                                // Music is paused only when AppConfig.isListening is set and the
                                // player is actually playing.
                                if (AppConfig.isListening && MusicPlayer.isPlaying()){
                                    MusicPlayer.pausePlayback();
                                }
                                String fromCity = data.optString("from_city");
                                String toCity = data.optString("to_city");
                                // from uses a null default so that an absent origin counts as
                                // empty in StringUtil.isEmpty; to uses the empty-string default.
                                final String from = data.optString("from", null);
                                final String to = data.optString("to");
                                // City-to-city request: there is no destination point, but both
                                // the origin and destination cities are known.
                                if (StringUtil.isEmpty(to) && !StringUtil.isEmpty(toCity) && !StringUtil.isEmpty(fromCity)) {
                                    // Without an origin point, the city names stand in as both
                                    // address and city: startWithAddresses(fromCity, fromCity,
                                    // toCity, toCity).
                                    if (StringUtil.isEmpty(from)) {

                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true,false);
                                        // isCarMode is set before speaking, and navigation starts
                                        // only in onSpeechFinish.
                                        AppConfig.isCarMode = true;
                                        MySpeechSynthesizer.getInstance().speak(replyText, new MySpeechSynthesizer.OnSpeechFinish() {
                                            @Override
                                            public void onSpeechFinish() {
                                                // Every navigation path makes the same choice. A
                                                // running navigation gets a NaviRestartEvent with
                                                // the new endpoints; otherwise isNavigating is set
                                                // to true before the navigation activity starts.
                                                if (AppConfig.isNavigating) {
                                                    Log.e("navi1", from + "---form---" + fromCity + ":" + to + "---to---" + toCity);
                                                    EventBus.getDefault().post(new NaviRestartEvent(from, fromCity, to, toCity));
                                                } else {

                                                    AppConfig.isNavigating = true;
                                                    MapNavigationActivity.startWithAddresses(AppConfig.appContext, fromCity, fromCity, toCity, toCity);
                                                }

                                            }
                                        });
                                        break;
                                    }

                                    // With an origin point, the origin is from plus fromCity, and
                                    // the destination city is used as both destination address and
                                    // city.
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true,false);
                                    AppConfig.isCarMode = true;
                                    MySpeechSynthesizer.getInstance().speak(replyText, new MySpeechSynthesizer.OnSpeechFinish() {
                                        @Override
                                        public void onSpeechFinish() {
                                            if (AppConfig.isNavigating) {
                                                Log.e("navi2", from + "---form---" + fromCity + ":" + to + "---to---" + toCity);
                                                EventBus.getDefault().post(new NaviRestartEvent(from, fromCity, to, toCity));
                                            } else {
                                                AppConfig.isNavigating = true;
                                                MapNavigationActivity.startWithAddresses(AppConfig.appContext, from, fromCity, toCity, toCity);
                                            }

                                        }
                                    });
                                    break;

                                }
                                // With neither a destination point nor a destination city there is
                                // nothing to navigate to, so a service error is spoken and logged.
                                if (StringUtil.isEmpty(to) && StringUtil.isEmpty(toCity)) {
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，导航服务出错了"));
                                    AppLog.logAndUpload("Service error: \"map\"(lack destination)");
                                    break;
                                }
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true,false);
                                AppConfig.isCarMode = true;
                                // No destination city: the destination point is first looked up
                                // with PoiLocator.findPoiLatLng. On success, navigation starts
                                // with the names from the reply.
                                if (toCity.equals("")) {
                                    Log.d("_toCity.equals", "喵喵");
                                    // data.optString("to_city") here is the same empty value as
                                    // toCity.
                                    PoiLocator.findPoiLatLng(to, data.optString("to_city"), new PoiLocator.LocationCallback() {
                                        @Override
                                        public void onLocated(double latitude, double longitude) {
                                            MySpeechSynthesizer.getInstance().speak(replyText, new MySpeechSynthesizer.OnSpeechFinish() {
                                                @Override
                                                public void onSpeechFinish() {
                                                    if (AppConfig.isNavigating) {
                                                        Log.e("navi3", from + "---form---" + fromCity + ":" + to + "---to---" + toCity);
                                                        EventBus.getDefault().post(new NaviRestartEvent(from, fromCity, to, toCity));
                                                    } else {
                                                        AppConfig.isNavigating = true;
                                                        MapNavigationActivity.startWithAddresses(AppConfig.appContext, from, fromCity, to, toCity);
                                                    }

                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(int errorCode) {
                                            // Two specific error codes still start navigation:
                                            // 123456 uses AppConfig.locationCity as the
                                            // destination city, and 123123 uses
                                            // AppConfig.suggestedCity. Any other code is answered
                                            // with "找不到目的地".
                                            if (errorCode == 123456) {

                                                MySpeechSynthesizer.getInstance().speak(replyText, new MySpeechSynthesizer.OnSpeechFinish() {
                                                    @Override
                                                    public void onSpeechFinish() {
                                                        if (AppConfig.isNavigating) {
                                                            EventBus.getDefault().post(new NaviRestartEvent(from, fromCity, to, AppConfig.locationCity));
                                                        } else {
                                                            AppConfig.isNavigating = true;
                                                            MapNavigationActivity.startWithAddresses(AppConfig.appContext, from, fromCity, to, AppConfig.locationCity);
                                                        }

                                                    }
                                                });
                                                return;
                                            }
                                            if (errorCode == 123123) {

                                                MySpeechSynthesizer.getInstance().speak(replyText, new MySpeechSynthesizer.OnSpeechFinish() {
                                                    @Override
                                                    public void onSpeechFinish() {
                                                        if (AppConfig.isNavigating) {
                                                            EventBus.getDefault().post(new NaviRestartEvent(from, fromCity, to, AppConfig.suggestedCity));
                                                        } else {
                                                            AppConfig.isNavigating = true;
                                                            MapNavigationActivity.startWithAddresses(AppConfig.appContext, from, fromCity, to, AppConfig.suggestedCity);
                                                        }
                                                    }
                                                });
                                                return;
                                            }
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，找不到目的地"));
                                            Log.e("测试", "errorCode:" + errorCode);
                                        }
                                    });
                                    break;
                                }
                                // When the destination city is known, the reply is spoken and
                                // navigation starts without a lookup.
                                MySpeechSynthesizer.getInstance().speak(replyText, new MySpeechSynthesizer.OnSpeechFinish() {
                                    @Override
                                    public void onSpeechFinish() {
                                        if (AppConfig.isNavigating) {
                                            EventBus.getDefault().post(new NaviRestartEvent(from, fromCity, to, toCity));
                                        } else {
                                            AppConfig.isNavigating = true;
                                            MapNavigationActivity.startWithAddresses(AppConfig.appContext, from, fromCity, to, toCity);
                                        }

                                    }
                                });
                                break;
                            default:
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，地图服务出错了"));
                                AppLog.logAndUpload("Service error: \"map\"");
                        }
                        break;

                    case "call":
                        // 0: no SIM card, -1: missing phone permission
                        if (NetworkUtils.getSimCount(AppConfig.appContext) == 0) {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "无可用Sim卡，请先插入Sim卡"));
                            break;
                        }
                        if (NetworkUtils.getSimCount(AppConfig.appContext) == -1) {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "缺少电话权限，请允许权限后重试"));
                            break;
                        }
                        // The last user text in the chat is rewritten using "name" and
                        // "originalName" from the reply before the operation is chosen. The SIM
                        // checks above come first, so this does not happen when no SIM or
                        // permission is available.
                        MessageStore.replaceLastText(data.optString("name"), data.optString("originalName"));
                        switch (operation) {
                            // "history" shows the system call log and places no call.
                            case "history":
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText));
                                SystemActions.openCallLog();
                                break;

                            case "call":

                                // A number is looked for in this order: "tel" from the reply;
                                // otherwise, when no candidates array is present, a local contact
                                // lookup by name.
                                JSONArray candidates = data.optJSONArray("candidates");
                                String name = data.optString("name");
                                String number = data.optString("tel");

                                if (StringUtil.isEmpty(number) && (candidates == null || candidates.equals(""))) {
                                    if (!StringUtil.isEmpty(name)) {
                                        // A SecurityException from the contact lookup is answered
                                        // here with a contacts-permission message and ends the
                                        // case.
                                        try {
                                            number = ContactLookup.findNumberByName(name);
                                        } catch (SecurityException ex) {
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "缺少读取联系人权限，无法查询联系人"));
                                            break;
                                        }
                                    } else {
                                        name = "";
                                    }
                                }

                                // Still no number: the code asks whom to call, reports an unknown
                                // contact, or works through the candidate list.
                                if (StringUtil.isEmpty(number)) {
                                    // callNotCancelled is set in every outcome of this path;
                                    // announceCall checks it before handing over the call intent.
                                    AppConfig.callNotCancelled = true;
                                    if (name.equals("") && (candidates == null || candidates.equals(""))) {
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "请问你想拨打给谁？"));
                                        break;
                                    } else if (candidates == null || candidates.equals("")) {
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，未查询到联系人" + name));
                                        break;
                                    } else {
                                        JSONArray candidate = data.optJSONArray("candidates");
                                        String tempId = null;
                                        String userName = null;
                                        // true only when every candidate shares the first candidate's contact id
                                        boolean sameContact = false;
                                        // Trace of sameContact: ids [A,A,A] set it true at i=1 and
                                        // keep it true; [A,B,A] set it false at i=1, and i=2
                                        // cannot restore it because i==1 no longer holds; a single
                                        // candidate leaves it false. It is therefore true only for
                                        // two or more entries.
                                        int length = candidate.length();
                                        ArrayList<Candiate> candidateBeans = new ArrayList<>(length);
                                        for (int i = 0; i < candidate.length(); i++) {
                                            JSONObject o = candidate.optJSONObject(i);
                                            if (i == 0) {
                                                userName = o.optString("name");
                                                tempId = o.optString("id");
                                            }
                                            // tempId comes from the first entry's "id"; a later
                                            // entry counts as the same contact only when its "id"
                                            // string is equal.
                                            if (i > 0 && tempId.equals(o.optString("id")) ) {
                                                tempId = o.optString("id");
                                                sameContact = i == 1 || sameContact;
                                            } else if (i>0){
                                                sameContact = false;
                                            }
                                            // Each non-null candidate adds an entry to the spoken
                                            // list; for example, a first entry with name N and
                                            // number P appends "1,N：P。".
                                            if (o != null) {
                                                candidateBeans.add(new Candiate(o));
                                                candidateListText += (i + 1) + "," + o.optString("name", "") + "：" + o.optString("num", "") + "。";
                                            }
                                        }
                                        // When the candidates are different contacts, the numbered
                                        // list is shown so that the user can choose, and no call
                                        // is placed.
                                        if (!sameContact){
                                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.CANDIDATES, candidateListText, data), true, true, false);
                                            break;
                                        }
                                        // When every candidate is the same contact, the dialog
                                        // ends and a call starts at once, with a CALL_CANCEL
                                        // message added under the tag "CallCancel".
                                        AppConfig.dialogEnded = true;
                                        String selectText = "拨打电话:" + userName + " 。";
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.CANDIDATES, selectText, data), true, false, true);
                                        MessageStore.addMessage(new Msg(Msg.Type.CALL_CANCEL, ""),"CallCancel");
                                        // index stays 0 unless a candidate's "num" fails
                                        // StringUtil.isPhoneLengthValid; in that case the first
                                        // such candidate is the one passed to callNumber.
                                        int index = 0;
                                        for (int i = 0; i < candidate.length(); i++) {
                                            if (!StringUtil.isPhoneLengthValid(candidate.optJSONObject(i).optString("num"))) {
                                                index = i;
                                                break;
                                            }
                                        }

                                        SystemActions.callNumber(candidate.optJSONObject(index).optString("num"), candidate.optJSONObject(index).optString("name"));
                                    }
                                } else {
                                    // With a known number, a one-entry candidates object is built
                                    // so that the same CANDIDATES card shows the target. Then the
                                    // call starts.
                                    AppConfig.callNotCancelled = true;
                                    JSONObject candidatesData = new JSONObject();

                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject candidateJson = new JSONObject();

                                    try {
                                        candidateJson.put("num", number);
                                        candidateJson.put("name", name);
                                        jsonArray.put(candidateJson);
                                        candidatesData.put("candidates", jsonArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    String selectText = "拨打电话:" + name + " 。";
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.CANDIDATES, selectText, candidatesData), true, false, true);
                                    MessageStore.addMessage(new Msg(Msg.Type.CALL_CANCEL, ""),"CallCancel");
                                    SystemActions.callNumber(number, name);
                                }
                                // Both call-placing paths reach this line; the early breaks above
                                // leave callPending unchanged.
                                callPending = true;
                                break;

                            default:
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，电话服务出错了"));
                                AppLog.logAndUpload("Service error: \"call\"");
                        }
                        break;

                    case "message":

                        JSONArray dataCandidatesList = data.optJSONArray("candidates");
                        String dataName = data.optString("name");
                        String dataNumber = data.optString("tel");
                        String dataContent = data.optString("content", "");
                        // More than one candidate: each candidate object gets "content", "type"
                        // set to "sms", and its "index" when there is no content. opt returns the
                        // stored objects, so these keys also end up inside data, which is passed
                        // to the message below.
                        if (dataCandidatesList != null && !dataCandidatesList.equals("") && dataCandidatesList.length() > 1) {
                            JSONArray dataCandidatesNewList = new JSONArray();
                            for (int i = 0; i < dataCandidatesList.length(); i++) {
                                // The cast assumes every array element is a JSONObject; any other
                                // element throws ClassCastException, which the generic catch
                                // handles.
                                JSONObject dataCandidatesObj = (JSONObject) dataCandidatesList.opt(i);
                                dataCandidatesObj.put("content", dataContent);
                                dataCandidatesObj.put("type", "sms");
                                if (dataContent.equals("")) {
                                    dataCandidatesObj.put("index", i);
                                }
                                dataCandidatesNewList.put(i, dataCandidatesObj);
                            }
                            JSONArray candidate = data.optJSONArray("candidates");

                            int length = candidate.length();
                            ArrayList<Candiate> candidateBeans = new ArrayList<>(length);
                            Msg msg;
                            // The candidate list is shown only while the server keeps the dialog
                            // open. If it ended the dialog, a "no contact matched" text is shown
                            // instead.
                            if (!AppConfig.dialogEnded) {
                                for (int i = 0; i < candidate.length(); i++) {
                                    JSONObject o = candidate.optJSONObject(i);

                                    if (o != null) {
                                        candidateBeans.add(new Candiate(o));
                                        // Entries use an ASCII colon here, for example "1,N:P。",
                                        // and are appended to replyText, not to candidateListText.
                                        replyText += (i + 1) + "," + o.optString("name", "") + ":" + o.optString("num", "") + "。";
                                    }
                                }
                                msg = new Msg(Msg.Type.CANDIDATES, replyText, data);
                            } else {
                                msg = new Msg(Msg.Type.TEXT_REPLY, "未匹配到联系人， 退出短信操作");
                            }

                            MessageStore.addAndSpeakWithOptions(msg, true, true, false);
                            break;
                        }


                        // The lookup order is the same as for calls: "tel" first, then a local
                        // lookup by name when there is no candidates array. A SecurityException
                        // here reaches the outer catch, which speaks the permission message.
                        if (StringUtil.isEmpty(dataNumber) && (dataCandidatesList == null || dataCandidatesList.equals(""))) {
                            if (!StringUtil.isEmpty(dataName)) {
                                dataNumber = ContactLookup.findNumberByName(dataName);
                            } else {
                                dataName = "";
                            }
                        }
                        // When both number and content are known, confirmation is asked only after
                        // SEND_SMS is granted. The message is sent later, when onUserText receives
                        // a confirm word.
                        if (!StringUtil.isEmpty(dataNumber) && !StringUtil.isEmpty(dataContent)) {
                            final String finalName = dataName;
                            final String finalNumber = dataNumber;
                            Permissions.checkPermission(android.Manifest.permission.SEND_SMS,
                                    new Permissions.PermissionCallback() {
                                @Override
                                public void onFailed(int resultCode) {
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "缺少发送短信的权限，请允许权限"));
                                }
                                @Override
                                public void onSuccess() {
                                    // The SMS fields are stored before awaitingSmsConfirm is set,
                                    // so the next utterance always finds complete data.
                                    smsContent = dataContent;
                                    smsName = finalName;
                                    smsNumber = finalNumber;
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "发送短信 " + finalName + ":" + finalNumber + "内容为:" + dataContent + "。是否确认发送？"), true, true, true);
                                    // From here on, onUserText sends the next utterance to the
                                    // confirmation gate instead of the server.
                                    awaitingSmsConfirm = true;
                                    confirmRetryCount = 1;
                                    // The dialog is kept open so that the user's answer is taken
                                    // as the next turn.
                                    AppConfig.dialogEnded = false;

                                }

                            });

                            break;
                        }

                        // Prompts for whatever is missing: it names an unknown contact, asks for
                        // the recipient, asks for both recipient and content, or asks only for the
                        // content.
                        if (StringUtil.isEmpty(dataNumber)) {
                            if (!StringUtil.isEmpty(dataName)) {
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，未查询到联系人" + dataName));
                            } else if (!StringUtil.isEmpty(dataContent) || (dataCandidatesList != null && !dataCandidatesList.equals(""))) {
                                if (dataCandidatesList == null || dataCandidatesList.equals("")) {
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "请问您想发送短信给谁？"));
                                }
                            } else {
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "请问您想发送短信给谁，发送什么内容？"));
                            }
                        } else {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "请问您想发送什么内容？"));
                        }




                        break;

                    case "contact":
                        String contactName = data.optString("name");
                        String contactNumber = data.optString("tel");
                        Msg msg;
                        boolean[] flags;
                        switch (operation) {
                            // "find_field" looks up the number for a given name or the name for a
                            // given number, and replies with what was found.
                            case "find_field":
                                if (StringUtil.isEmpty(contactName) && StringUtil.isEmpty(contactNumber)) {
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "未查找到联系人"));
                                    break;
                                }
                                // Looking up by name: when a number is found, the reply includes
                                // it. Otherwise "找到联系人 " plus the name is trimmed and spoken
                                // without a number.
                                if (StringUtil.isEmpty(contactNumber)) {
                                    contactNumber = ContactLookup.findNumberByName(contactName);
                                    if (StringUtil.isEmpty(contactNumber)) {
                                        contactNumber = ("找到联系人 " + contactName).trim();
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, contactNumber));
                                    } else {
                                        contactNumber = ("找到联系人 " + contactName + " " + contactNumber).trim();
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, contactNumber));
                                    }
                                } else {
                                    // Looking up by number: an empty name result means "未查找到联系人";
                                    // otherwise the reply holds both name and number.
                                    contactName = ContactLookup.getContactName(contactNumber);
                                    if (StringUtil.isEmpty(contactName)) {
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "未查找到联系人"));
                                    } else {
                                        contactName = ("找到联系人 " + contactName + " " + contactNumber).trim();
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, contactName));
                                    }
                                }
                                break;
                            case "add":
                                // "add" opens the edit screen with the new number when a contact
                                // with this name already exists. Otherwise it opens a new-contact
                                // insert screen, and the spoken text says which of the two
                                // happened.
                                if (!StringUtil.isEmpty(contactName)) {
                                    String id = ContactLookup.findContactId(contactName, true);
                                    if (!StringUtil.isEmpty(id)) {
                                        SystemActions.editContact(id, contactNumber);
                                        contactNumber = "编辑联系人 " + contactName;
                                        msg = new Msg(Msg.Type.TEXT_REPLY, contactNumber);
                                        flags = new boolean[]{true, true, true};
                                        MessageStore.addAndSpeakWithOptions(msg, flags);
                                        break;
                                    }
                                }
                                // Also reached when the name is empty, so an insert screen with an
                                // empty name and the given number opens.
                                SystemActions.addContact(contactName, contactNumber);
                                contactNumber = "新建联系人 " + contactName;
                                msg = new Msg(Msg.Type.TEXT_REPLY, contactNumber);
                                flags = new boolean[]{true, true, true};
                                MessageStore.addAndSpeakWithOptions(msg, flags);
                                break;
                            // "delete" removes nothing itself. It opens the matching contact, or
                            // the phone-number picker when nothing matches.
                            case "delete":
                                if (StringUtil.isEmpty(contactName) && StringUtil.isEmpty(contactNumber)) {
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "未查找到联系人"));
                                    break;
                                }
                                String s = null;
                                // The search is by name when the number is empty, and by number
                                // otherwise; the second argument is false for the number search.
                                if (StringUtil.isEmpty(contactNumber)) {
                                    s = ContactLookup.findContactId(contactName, true);
                                } else {
                                    s = ContactLookup.findContactId(contactNumber, false);
                                }
                                // An empty id means no match, so the picker opens with a null
                                // argument.
                                if (StringUtil.isEmpty(s)) {
                                    SystemActions.pickContact(null);
                                } else {
                                    SystemActions.viewContact(s);
                                }
                                // For example, name N with an empty number gives "删除联系人 N" after
                                // trimming.
                                contactNumber = ("删除联系人 " + contactName + " " + contactNumber).trim();
                                msg = new Msg(Msg.Type.TEXT_REPLY, contactNumber);
                                flags = new boolean[]{true, true, true};
                                MessageStore.addAndSpeakWithOptions(msg, flags);
                                break;
                            default:
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，暂不支持该联系人服务"));
                                AppLog.logAndUpload("Service error: \"contact\"");
                        }
                        break;

                    case "alarm":
                        // Alarm replies always end the dialog, including unknown operations.
                        AppConfig.dialogEnded = true;
                        switch (operation) {
                            case "set":
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true);
                                // The -1 defaults fall outside the ranges that setAlarm checks, so
                                // a missing hour or minute is simply left out of the intent.
                                SystemActions.setAlarm(data.optInt("hour", -1),
                                        data.optInt("minute", -1),
                                        data.optString("repeat_days"));
                                break;
                            case "show":
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true);
                                SystemActions.showAlarms();
                                break;
                            case "cancel":
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true);
                                // Cancelling dismisses by time through the clock app; the hour and
                                // minute receive the same range checks.
                                SystemActions.dismissAlarm(data.optInt("hour", -1), data.optInt("minute", -1));
                                break;
                            case "timer":
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true);
                                // The timer length defaults to 300 seconds;
                                // AlarmClock.EXTRA_LENGTH is given in seconds.
                                SystemActions.setTimer(data.optInt("length", 300));
                                break;
                            default:
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，闹钟服务出错了"));
                                AppLog.logAndUpload("Service error: \"alarm\"");
                        }
                        break;

                    case "schedule":
                        AppConfig.dialogEnded = true;
                        switch (operation) {
                            case "set":
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true);
                                // Times are millisecond timestamps. A -1 start makes
                                // addCalendarEvent create an all-day event, and a -1 end is left
                                // out.
                                SystemActions.addCalendarEvent(data.optString("content"),
                                        data.optLong("time_start", -1),
                                        data.optLong("time_end", -1));
                                break;
                            case "show":
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true);
                                // A -1 start makes openCalendarAt use the current time instead.
                                SystemActions.openCalendarAt(data.optLong("time_start", -1));
                                break;
                            case "cancel":
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true);
                                // "cancel" opens the event found in this time range, or the
                                // calendar at the start time. It deletes nothing.
                                SystemActions.showCalendarRange(data.optLong("time_start", -1),
                                        data.optLong("time_end", -1));
                                break;
                            default:
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，日程服务出错了"));
                                AppLog.logAndUpload("Service error: \"schedule\"");
                        }
                        break;


                    case "launch":
                        String appName = data.optString("keyword");
                        // A calculator request on API 23+ devices whose Build.BRAND matches this
                        // value first tries a dedicated intent. When IntentUtils returns null, the
                        // normal package lookup below is used.
                        if (appName.equals("计算器") && Build.VERSION.SDK_INT >= 23 && Build.BRAND.equals("OPPO")) {
                            Intent intent = IntentUtils.getCalculatorIntent();
                            if (intent != null) {
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true);
                                AppConfig.appContext.startActivity(intent);
                                break;
                            }
                        }

                        // An empty keyword is reported as an app-launch error and uploaded to the
                        // log.
                        if (StringUtil.isEmpty(appName)) {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，打开应用服务出错了"));
                            AppLog.logAndUpload("Service error: \"application\"");
                            break;
                        }

                        // The spoken app name is mapped to a package by
                        // IntentUtils.findPackageName; an empty result gives "no such app".
                        String packageName = IntentUtils.findPackageName(appName);
                        if (StringUtil.isEmpty(packageName)) {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，没有找到应用 " + appName));
                            AppLog.logAndUpload("Service error: \"application\"(no matching application)");
                            break;
                        }

                        // The boolean from launchApp decides between speaking the server reply and
                        // the "app not found" text.
                        if (IntentUtils.launchApp(packageName)) {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText), true, true, true);
                        } else {
                            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，没有找到应用 " + appName));
                            AppLog.logAndUpload("Service error: \"application\"launching failed)");
                        }
                        break;

                    case "settings":
                        String options = data.optString("option");
                        String value = data.optString("value");
                        // Settings replies branch on data "option". Each handled option either
                        // acts and falls through to speaking replyText, or speaks its own message
                        // and returns.
                        switch (options) {
                            case "volume":
                                // Turning the ringer on or off on Android N+ needs notification
                                // policy access. Without it, the access settings screen opens and
                                // the method returns, so neither adjustVolume nor the final reply
                                // runs.
                                if (value.equals("on") || value.equals("off")){
                                    NotificationManager notificationManager = (NotificationManager) AppConfig.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
                                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                        AppConfig.appContext.startActivity(intent);
                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "缺少相关权限,请允许后重试。"));
                                        return;
                                    }
                                }
                                SystemActions.adjustVolume(value);
                                break;

                            // Brightness first goes through the WRITE_SETTINGS check in
                            // applyBrightnessSetting.
                            case "brightness":
                                applyBrightnessSetting(value);
                                break;
                            // Bluetooth values only open the Bluetooth settings screen, as shown
                            // in SystemActions.setBluetooth.
                            case "bluetooth":
                                SystemActions.setBluetooth(value);
                                break;
                            case "wifi":
                                SystemActions.setWifi(value);
                                break;
                            case "network":

                                // Mobile data is never switched for "on" or "off": the user is
                                // told to change it by hand, and the method returns. Other values,
                                // such as "check", reach setMobileData.
                                if (value.equals("on") || value.equals("off")) {
                                    final String enable;
                                    if (value.equals("on")) {
                                        enable = "开启";
                                    } else {
                                        enable = "关闭";
                                    }


                                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "由于android系统安全机制，" + "无法自动" + enable + "移动网络，请手动"+enable));
                                        return;



                                }
                                SystemActions.setMobileData(value);
                                break;
                            // Airplane mode always returns after the message. Any value other than
                            // "on" is worded as 关闭.
                            case "airplane_mode":
                                final String enable2;
                                if (value.equals("on")) {
                                    enable2 = "开启";
                                } else {
                                    enable2 = "关闭";
                                }


                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "由于android系统安全机制，" + "无法自动" + enable2 + "飞行模式，请手动"+enable2));

                                return;


                            // An unknown option returns without speaking replyText.
                            default:
                                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，系统设置服务出错了"));
                                AppLog.logAndUpload("Service error: \"application\" system settings failed)");
                                return;
                        }
                        // Reached only after the volume, brightness, bluetooth or wifi options, or
                        // a network value other than on/off; the server's reply is then spoken.
                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, replyText));
                        break;

                    case "dialogue":
                        Msg text;
                        boolean[] bools;
                        // Playback controls mostly pick a message and an option array that are
                        // added once after the switch. "continue" and "repeat" return early with
                        // their own message.
                        switch (operation) {
                            // "pause" acts only while AppConfig.isListening is set; otherwise it
                            // just replies that playback is already paused.
                            case "pause":
                                AppConfig.isOffline = false;
                                if (AppConfig.isListening) {
                                    // MusicPlayer.suspended is set before pausing; the "continue"
                                    // branch clears it.
                                    MusicPlayer.suspended = true;
                                    MusicPlayer.pausePlayback();
                                    text = new Msg(Msg.Type.TEXT_REPLY, "暂停播放");
                                    bools = new boolean[0];
                                } else {
                                    text = new Msg(Msg.Type.TEXT_REPLY, "已经暂停了");
                                    bools = new boolean[0];
                                }
                                break;
                            case "continue":
                                if (AppConfig.isListening) {
                                    // "continue" speaks its reply and clears suspended, then
                                    // returns without reaching the shared message at the end.
                                    MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "继续播放"));
                                    MusicPlayer.suspended = false;
                                    return;
                                }
                                text = new Msg(Msg.Type.TEXT_REPLY, "当前没有正在播放的音频");
                                bools = new boolean[0];
                                break;
                            case "stop":
                                if (AppConfig.isListening) {
                                    // Stopping goes out as a TextHolder("MediaStop") event on
                                    // EventBus, not through a direct MusicPlayer call.
                                    EventBus.getDefault().post(new TextHolder("MediaStop"));
                                    text = new Msg(Msg.Type.TEXT_REPLY, "停止播放");
                                    bools = new boolean[]{};
                                } else {
                                    text = new Msg(Msg.Type.TEXT_REPLY, "已经停止了");
                                    bools = new boolean[]{};
                                }
                                break;
                            case "next":
                                if (AppConfig.isListening) {
                                    // Skipping needs AppConfig.isListening; without it the reply
                                    // says that nothing is playing.
                                    MusicPlayer.playNext();
                                    text = new Msg(Msg.Type.TEXT_REPLY, "播放下一首");
                                    bools = new boolean[0];
                                } else {
                                    text = new Msg(Msg.Type.TEXT_REPLY, "当前没有正在播放的音频");
                                    bools = new boolean[0];
                                }
                                break;
                            case "pre":

                                if (AppConfig.isListening) {
                                    MusicPlayer.playPrevious();
                                    text = new Msg(Msg.Type.TEXT_REPLY, "播放上一首");
                                    bools = new boolean[0];
                                } else {
                                    text = new Msg(Msg.Type.TEXT_REPLY, "当前没有正在播放的音频");
                                    bools = new boolean[0];
                                }
                                break;
                            case "repeat":
                                if (AppConfig.isListening) {
                                    // The replay starts only after "重新播放" has been spoken, through
                                    // the completion callback.
                                    MessageStore.addAndSpeak(new Msg(Msg.Type.TEXT_REPLY, "重新播放"), new MySpeechSynthesizer.OnSpeechFinish() {
                                        @Override
                                        public void onSpeechFinish() {
                                            MusicPlayer.replay();
                                        }
                                    });

                                    return;
                                }
                                text = new Msg(Msg.Type.TEXT_REPLY, "当前没有正在播放的音频");
                                bools = new boolean[0];
                                break;
                            default:
                                text = new Msg(Msg.Type.TEXT_REPLY, "很抱歉，这个问题目前我还不会");
                                bools = new boolean[0];


                        }
                        // An empty boolean array is passed as the options, the same as calling
                        // with no option flags.
                        MessageStore.addAndSpeakWithOptions(text, bools);
                        break;


                    // Unsupported reply types are apologised for and logged together with the type
                    // string.
                    default:
                        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，这个问题目前我还不会"));
                        AppLog.logAndUpload("Unsupported SERVICE: \"%s\"", type);
                }
            } else {
                // An error result ends the dialog. The server's text_read is logged but not shown.
                AppConfig.dialogEnded = true;
                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，我好像短路了一下"));
                AppLog.logAndUpload("ReturnCode is ERROR! message: %s", jsonObject.optString("text_read"));
            }
        }
        catch (
                SecurityException securityException) {
            // A SecurityException thrown while this method runs, from any branch, gets a generic
            // permission message instead of the "短路" apology.
            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "缺少相关权限,请允许后重试"));
            AppLog.logAndUpload("Exceptions happens when handling response! Exception: %s", securityException.toString());
        } catch (Exception e) {
            // Any other exception thrown synchronously here is reported as the "短路" apology, and
            // its text is uploaded to the log.
            MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "很抱歉，我好像短路了一下"));
            AppLog.logAndUpload("Exceptions happens when handling response! Exception: %s", e.toString());
        }


    }


    /**
     * On API 23+, writing system settings needs the user-granted WRITE_SETTINGS permission.
     * Without it, the app's manage-write-settings page opens, and brightness is left as it is.
     */
    private static void applyBrightnessSetting(String value) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(AppConfig.appContext)) {
                MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "请允许修改系统设置权限"));
                // The "package:" URI points the settings screen at this application's own entry.
                Uri uri = Uri.parse("package:" + AppConfig.appContext.getPackageName());
                IntentUtils.startActivitySafely(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri));
                return;
            }
        }
        SystemActions.adjustBrightness(value);
    }

    /**
     * Helpers that turn assistant commands into Android intents or system-service calls. When no
     * app can handle an intent, most of them post a ToastEvent on EventBus instead of throwing.
     */
    public static class SystemActions {
        /**
         * Set by callNumber and read by announceCall, which may run later, so the intent waits
         * here until the announcement finishes.
         */
        static Intent pendingCallIntent;
        /**
         * The name spoken in the announcement; it is the number itself when no name was given.
         */
        static String pendingCallName;

        /**
         * Opens the system call log through ACTION_VIEW on the CallLog content URI; whether it
         * started is not checked.
         */
        public static void openCallLog() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(CallLog.Calls.CONTENT_URI);
            IntentUtils.startActivitySafely(intent);
        }


        /**
         * On KitKat and later this sends ACTION_SET_TIMER with the length in seconds. Earlier
         * versions only open the alarm app.
         */
        public static void setTimer(int seconds) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(AlarmClock.ACTION_SET_TIMER);
                intent.putExtra(AlarmClock.EXTRA_LENGTH, seconds);
                boolean success = IntentUtils.startActivitySafely(intent);
                if (!success) {
                    EventBus.getDefault().post(ToastEvent.obtain("您没有安装闹钟应用"));
                }
            } else {
                openAlarmApp();
            }
        }


        /**
         * Dismissing by time needs API 23; older versions fall back to showing the alarm list.
         */
        public static void dismissAlarm(int hour, int minute) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(AlarmClock.ACTION_DISMISS_ALARM);
                intent.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_TIME);
                // The range checks leave out the -1 defaults, so the clock app receives only the
                // hour or minute values that are valid.
                if (hour >= 0 && hour < 24) {
                    intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
                }
                if (minute >= 0 && minute < 60) {
                    intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
                }
                if (!IntentUtils.startActivitySafely(intent)) {
                    EventBus.getDefault().post(ToastEvent.obtain("您没有安装闹钟应用"));
                }
            } else {
                showAlarms();
            }
        }


        /**
         * Builds one ACTION_SET_ALARM intent with time, vibration and repeat days, and asks the
         * clock app to set it.
         */
        public static void setAlarm(int hour, int minute, String days) {
            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
            // EXTRA_SKIP_UI asks the clock app to set the alarm without showing its own screen.
            intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.putExtra(AlarmClock.EXTRA_VIBRATE, true);
            }
            // Values outside 0..23 or 0..59 (such as the -1 defaults) are not added to the intent.
            if (hour >= 0 && hour < 24) {
                intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
            }
            if (minute >= 0 && minute < 60) {
                intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // days takes the forms "every day", "every weekend" or "every <weekday>". Any
                // other form adds no repeat days.
                switch (days) {
                    case "every day":
                        // EXTRA_DAYS expects java.util.Calendar weekday constants, which run from
                        // SUNDAY = 1 to SATURDAY = 7.
                        ArrayList<Integer> dayList1 = new ArrayList<Integer>() {{
                            add(Calendar.SUNDAY);
                            add(Calendar.MONDAY);
                            add(Calendar.TUESDAY);
                            add(Calendar.WEDNESDAY);
                            add(Calendar.THURSDAY);
                            add(Calendar.FRIDAY);
                            add(Calendar.SATURDAY);
                        }};
                        intent.putExtra(AlarmClock.EXTRA_DAYS, dayList1);
                        break;

                    case "every weekend":
                        // "every weekend" repeats on Sunday and Saturday only.
                        ArrayList<Integer> dayList2 = new ArrayList<Integer>() {{
                            add(Calendar.SUNDAY);
                            add(Calendar.SATURDAY);
                        }};
                        intent.putExtra(AlarmClock.EXTRA_DAYS, dayList2);
                        break;

                    default:
                        // Only values starting with "every" are parsed here; anything else leaves
                        // the alarm without repeat days.
                        if (days.startsWith("every")){
                            // substring(6) drops "every" plus the space; for example, "every
                            // monday" gives "monday". A value that is exactly "every" throws
                            // StringIndexOutOfBoundsException.
                            String dayStr = days.substring(6);
                            final int dayInt = TimeUtil.weekdayToNumber(dayStr);
                            // A result of 0 from TimeUtil.weekdayToNumber leaves EXTRA_DAYS unset,
                            // so no repeat days are requested.
                            if (dayInt != 0){
                                ArrayList<Integer> dayList3 = new ArrayList<Integer>() {{
                                    add(dayInt);
                                }};
                                intent.putExtra(AlarmClock.EXTRA_DAYS, dayList3);
                            }
                            break;
                        }

                }
            }
            boolean success = IntentUtils.startActivitySafely(intent);
            if (!success) {
                EventBus.getDefault().post(ToastEvent.obtain("您没有安装闹钟应用"));
            }
        }


        /**
         * Opens the calendar app at a moment in time through a calendar time URI with the
         * milliseconds appended.
         */
        public static void openCalendarAt(long millis) {
            // A negative value, including the -1 default from the reply, is replaced with the
            // current time.
            if (millis < 0) {
                millis = System.currentTimeMillis();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // For example, millis = 5000 is appended as ".../time/5000".
            intent.setData(Uri.parse("content://com.android.calendar/time/" + millis));
            boolean success = IntentUtils.startActivitySafely(intent);
            if (!success) {
                EventBus.getDefault().post(ToastEvent.obtain("您没有安装日历应用"));
            }
        }

        /**
         * Looks for an event in the range with ContactLookup.findEventId. A found event opens in
         * the calendar; otherwise the calendar opens at the start time.
         */
        public static void showCalendarRange(long startMillis, long endMillis) {
            String mEvent = ContactLookup.findEventId(startMillis, endMillis);
            if (StringUtil.isEmpty(mEvent)) {
                openCalendarAt(startMillis);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The event id is appended to CalendarContract.Events.CONTENT_URI to address that
                // single event.
                intent.setData(Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, mEvent));
                boolean success = IntentUtils.startActivitySafely(intent);
                if (!success) {
                    EventBus.getDefault().post(ToastEvent.obtain("您没有安装日历应用"));
                }
            }
        }

        /**
         * Opens one contact by appending its id to the Contacts content URI.
         */
        public static void viewContact(String id) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
            boolean success = IntentUtils.startActivitySafely(intent);
            if (!success) {
                EventBus.getDefault().post(ToastEvent.obtain("您没有安装联系人应用"));
            }
        }

        /**
         * Opens the calendar's insert screen, pre-filled with whatever the reply provided; the
         * event is created only if the user saves it there.
         */
        public static void addCalendarEvent(String title, long startMillis, long endMillis) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            // An empty title is left out, so the calendar app shows its own blank title.
            if (!StringUtil.isEmpty(title)) {
                intent.putExtra(CalendarContract.Events.TITLE, title);
            }
            long now = System.currentTimeMillis();
            // A start in the past, or the -1 default, marks the event all-day instead of setting a
            // begin time. For example, start -1 and end -1 give an all-day event that has only the
            // title.
            if (startMillis > now) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
            } else {
                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
            }
            // The end time is added only when it lies in the future.
            if (endMillis > now) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
            }
            if (!IntentUtils.startActivitySafely(intent)) {
                EventBus.getDefault().post(ToastEvent.obtain("您没有安装日历应用"));
            }
        }

        /**
         * Prepares a direct call and its announcement. The call intent is not started here;
         * announceCall posts it after speaking.
         */
        public static void callNumber(String number, String name) {
            try {
                // ACTION_CALL places the call without the dialer's confirmation and needs the
                // CALL_PHONE permission. A SecurityException ends the method in the empty catch
                // below with no message.
                pendingCallIntent = new Intent(Intent.ACTION_CALL);
                pendingCallIntent.setData(Uri.parse("tel:" + number));
                // With two or more SIMs on Android M+, the call is pinned to phone account 0 when
                // AppConfig.firstSim is set, or to account 1 otherwise.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && NetworkUtils.getSimCount(AppConfig.appContext) >= 2) {
                    TelecomManager telecomManager = (TelecomManager) AppConfig.appContext.getSystemService(Context.TELECOM_SERVICE);
                    List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
                    if (NetworkUtils.getSimCount(AppConfig.appContext) >= 2) {
                        if (AppConfig.firstSim) {
                            pendingCallIntent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleList.get(0));
                        } else {
                            pendingCallIntent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleList.get(1));
                        }
                    }
                }
                // Playback, or playback paused by another source, is paused before the call
                // announcement.
                if (MusicPlayer.isPausedByOther() || MusicPlayer.isPlaying()) {
                    MusicPlayer.pausePlayback();
                }
                // These flags are set before the announcement: the dialog ends, and speech-related
                // state is marked as busy until announceCall clears isSpeaking.
                AppConfig.dialogEnded = true;
                AppConfig.suppressSpeech = true;
                AppConfig.isSpeaking = true;
                // With an empty name, the announcement reads out the number instead.
                if (name.equals("")){
                    pendingCallName = number;
                }else {
                    pendingCallName = name;
                }

                // The call is announced at once if contacts have been uploaded before (a stored
                // time above 0) or AppConfig.contactsSynced is set. Otherwise only an
                // UploadContactDialogEvent is posted, and the intent stays in pendingCallIntent.
                long storedUpdateTime = SettingsStore.getLong("LAST_CONTACT_UPDATE_TIME", 0L);
                if (storedUpdateTime > 0 || AppConfig.contactsSynced) {
                    announceCall();
                } else {
                    EventBus.getDefault().post(new UploadContactDialogEvent());
                }
            } catch (SecurityException ex) {
            }
        }

        /**
         * Sends content to number as one or more SMS parts and reports the result of the send
         * through a toast.
         */
        public static void sendSms(String name, String number, String content) {
            // "SENT_SMS_ACTION" is both the action of the status intent and the receiver's filter,
            // which ties the send result to the receiver below.
            Intent sentIntent = new Intent("SENT_SMS_ACTION");
            // With two or more SIMs on Android M+, the chosen phone account handle is added as an
            // extra to the status intent.
            if (NetworkUtils.getSimCount(AppConfig.appContext) >= 2) {
                if (AppConfig.firstSim) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sentIntent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, NetworkUtils.getPhoneAccounts().get(0));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sentIntent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, NetworkUtils.getPhoneAccounts().get(1));
                    }
                }
            }


            // One broadcast PendingIntent, with request code 0 and flags 0, is reused as the
            // sent-status intent for every part.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(AppConfig.appContext, 0, sentIntent, 0);
            // The receiver unregisters itself on the first result it gets, so each call to sendSms
            // leaves no registration behind after that broadcast.
            AppConfig.appContext.registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    AppConfig.appContext.unregisterReceiver(this);
                    int resultCode = getResultCode();
                    // RESULT_OK shows a success toast, and the three listed SmsManager errors show
                    // a failure toast. Any other result code shows nothing.
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            EventBus.getDefault().post(ToastEvent.obtain("短信发送成功"));
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            EventBus.getDefault().post(ToastEvent.obtain("短信发送失败"));
                            break;
                    }
                }
            }, new IntentFilter("SENT_SMS_ACTION"));

            // The default SmsManager is used unless a dual-SIM device on API 22+ has an active
            // subscription in the chosen slot.
            SmsManager smsManager = SmsManager.getDefault();
            // the SIM chosen in the settings sends it, not only the status broadcast names it
            if (NetworkUtils.getSimCount(AppConfig.appContext) >= 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionInfo sim = SubscriptionManager.from(AppConfig.appContext).getActiveSubscriptionInfoForSimSlotIndex(AppConfig.firstSim ? 0 : 1);
                if (sim != null) {
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(sim.getSubscriptionId());
                }
            }
            // divideMessage splits text that is too long for one SMS into parts. Each part is sent
            // with the same status intent and no delivery intent.
            ArrayList<String> contents = smsManager.divideMessage(content);
            for (String text : contents) {
                smsManager.sendTextMessage(number, null, text, pendingIntent, null);
            }
        }

        /**
         * Each call creates a new Timer. Its background thread sets AppConfig.isOffline to false
         * 3000 ms later.
         */
        public static void scheduleCallFlagReset() {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    AppConfig.isOffline = false;
                }
            }, 3000);
        }

        /**
         * Opens the system picker over phone-number entries; when no app handles it, a toast is
         * shown.
         */
        public static void pickContact(String id) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            boolean success = IntentUtils.startActivitySafely(intent);
            if (!success) {
                EventBus.getDefault().post(ToastEvent.obtain("您没有安装联系人应用"));
            }
        }

        /**
         * Opens the new-contact screen with name and number filled in; the contact is saved only
         * if the user confirms there.
         */
        public static void addContact(String name, String number) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            if (!IntentUtils.startActivitySafely(intent)) {
                EventBus.getDefault().post(ToastEvent.obtain("您没有安装联系人应用"));
            }
        }

        /**
         * Speaks the call announcement and, once speaking ends, hands the stored call intent on,
         * but only if the call has not been cancelled meanwhile.
         */
        public static void announceCall() {
            // The text is "拨打电话:" plus the name plus a space, trimmed; for example, name N gives
            // "拨打电话:N".
            MessageStore.addAndSpeak(new Msg(Msg.Type.SpeechText, ("拨打电话:" + pendingCallName + " ").trim()), new MySpeechSynthesizer.OnSpeechFinish() {
                @Override
                public void onSpeechFinish() {
                    // When AppConfig.callNotCancelled was cleared during the announcement, nothing
                    // is dialled and isSpeaking stays true. Otherwise the intent is posted as an
                    // IntentHolder and the offline flag is reset after a delay.
                    if (AppConfig.callNotCancelled) {
                        AppConfig.isSpeaking = false;
                        EventBus.getDefault().post(new IntentHolder(pendingCallIntent));
                        scheduleCallFlagReset();
                    }
                }
            });
        }

        /**
         * Maps a spoken volume value to a change of the music stream or the ringer mode. "check"
         * opens the sound settings, and unknown values are toasted and logged.
         */
        public static void adjustVolume(String value) {
            NotificationManager notificationManager = (NotificationManager) AppConfig.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            final Intent intent1;
            switch (value) {
                // "up" and "down" move the music stream by one step and show the system volume UI.
                case "up":
                    ((AudioManager) AppConfig.appContext.getSystemService(Context.AUDIO_SERVICE))
                            .adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_RAISE,
                                    AudioManager.FLAG_SHOW_UI);
                    break;
                case "down":
                    ((AudioManager) AppConfig.appContext.getSystemService(Context.AUDIO_SERVICE))
                            .adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_LOWER,
                                    AudioManager.FLAG_SHOW_UI);
                    break;
                // "max" sets the music stream to the maximum that AudioManager reports for it.
                case "max":
                    AudioManager mAudioManager = (AudioManager) AppConfig.appContext.getSystemService(Context.AUDIO_SERVICE);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                            AudioManager.FLAG_SHOW_UI);
                    break;
                // "min" sets the music stream to 0, which mutes media but leaves the ringer as it
                // is.
                case "min":
                    ((AudioManager) AppConfig.appContext.getSystemService(Context.AUDIO_SERVICE))
                            .setStreamVolume(AudioManager.STREAM_MUSIC,
                                    0,
                                    AudioManager.FLAG_SHOW_UI);
                    break;
                // "check" only opens the sound settings screen.
                case "check":
                    intent1 = new Intent(Settings.ACTION_SOUND_SETTINGS);
                    IntentUtils.startActivitySafely(intent1);
                    break;
                // "off" switches the ringer to vibrate. On Android N+ without notification policy
                // access, the access screen opens instead.
                case "off":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
                        intent1 = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        AppConfig.appContext.startActivity(intent1);
                    } else
                        ((AudioManager) AppConfig.appContext.getSystemService(Context.AUDIO_SERVICE))
                                .setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    break;
                // "on" restores the normal ringer mode, with the same access requirement on
                // Android N+.
                case "on":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
                        intent1 = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        AppConfig.appContext.startActivity(intent1);
                    } else {
                        ((AudioManager) AppConfig.appContext.getSystemService(Context.AUDIO_SERVICE))
                                .setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                    break;
                // Unknown values are shown as a toast and uploaded to the log.
                default:
                    EventBus.getDefault().post(ToastEvent.obtain("不支持的系统设置！value=" + value));
                    AppLog.logAndUpload("不支持的系统设置！value=%s", value);
            }
        }

        /**
         * Opens the edit screen of an existing contact, with the new number pre-filled for the
         * user to save.
         */
        public static void editContact(String id, String number) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
            // The insert PHONE extra is how ACTION_EDIT receives the number to add.
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            if (!IntentUtils.startActivitySafely(intent)) {
                EventBus.getDefault().post(ToastEvent.obtain("您没有安装联系人应用"));
            }
        }

        /**
         * On KitKat and later this opens the alarm list. Earlier versions open the set-alarm
         * screen instead.
         */
        public static void showAlarms() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                boolean success = IntentUtils.startActivitySafely(intent);
                if (!success) {
                    EventBus.getDefault().post(ToastEvent.obtain("您没有安装闹钟应用"));
                }
            } else {
                openAlarmApp();
            }
        }


        /**
         * Steps the screen brightness by 35 within the 0..255 range, or opens the display settings
         * for "check".
         */
        public static void adjustBrightness(String value) {
            // Reads the current brightness, with 100 as the fallback when the setting cannot be
            // read.
            int brightnessValue = Settings.System.getInt(AppConfig.appContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS , 100);

            switch (value) {
                case "up":
                    // Brightness mode is switched to manual first, so that the written value is
                    // not replaced by automatic brightness.
                    Settings.System.putInt(AppConfig.appContext.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // For example, 240 + 35 = 275 is clamped to 255 and a "maximum brightness"
                    // toast is shown.
                    brightnessValue = brightnessValue + 35;
                    if (brightnessValue > 255){
                        brightnessValue = 255;
                        EventBus.getDefault().post(ToastEvent.obtain("已达到最大亮度"));
                    }
                    break;
                case "down":
                    Settings.System.putInt(AppConfig.appContext.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // For example, 20 - 35 = -15 is clamped to 0 and a "minimum brightness" toast
                    // is shown.
                    brightnessValue = brightnessValue - 35;
                    if (brightnessValue < 0){
                        brightnessValue = 0;
                        EventBus.getDefault().post(ToastEvent.obtain("已达到最低亮度"));
                    }
                    break;
                // "check" returns after opening the settings, so no brightness value is written.
                case "check":
                    Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                    IntentUtils.startActivitySafely(intent);
                    return;
                default:
                    EventBus.getDefault().post(ToastEvent.obtain("不支持的系统设置！value=" + value));
                    AppLog.logAndUpload("不支持的系统设置！value=%s", value);
                    return;
            }
            // Writes the clamped value; only the "up" and "down" branches reach this line.
            Settings.System.putInt(AppConfig.appContext.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS , brightnessValue );
        }

        /**
         * Fallback for older Android versions: it just opens the set-alarm screen with no extras.
         */
        private static void openAlarmApp() {
            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
            boolean success = IntentUtils.startActivitySafely(intent);
            if (!success) {
                EventBus.getDefault().post(ToastEvent.obtain("您没有安装闹钟应用"));
            }
        }

        /**
         * Every accepted value only opens the Bluetooth settings screen; the Bluetooth state is
         * not changed here.
         */
        public static void setBluetooth(String value) {
            Intent intent = null;
            switch (value) {
                case "on":
                    intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    break;
                case "off":
                    intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    break;
                case "check":
                    intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    break;
                default:
                    EventBus.getDefault().post(ToastEvent.obtain("不支持的系统设置！value=" + value));
                    AppLog.logAndUpload("不支持的系统设置！value=%s", value);
                    return;
            }
            IntentUtils.startActivitySafely(intent);
        }

        /**
         * "on" and "off" call WifiManager.setWifiEnabled directly. "check" opens the Wi-Fi
         * settings.
         */
        public static void setWifi(String value) {
            switch (value) {
                case "on":
                    WifiManager mWifiManager = (WifiManager) AppConfig.appContext.getSystemService(Context.WIFI_SERVICE);
                    // A null WifiManager is reported as the device having no Wi-Fi support.
                    if (mWifiManager != null) {
                        mWifiManager.setWifiEnabled(true);
                        break;
                    }
                    EventBus.getDefault().post(ToastEvent.obtain("您的手机不支持Wifi功能！"));
                    break;
                case "off":
                    WifiManager mWifiManager_ = (WifiManager) AppConfig.appContext.getSystemService(Context.WIFI_SERVICE);
                    if (mWifiManager_ != null) {
                        mWifiManager_.setWifiEnabled(false);
                        break;
                    }
                    EventBus.getDefault().post(ToastEvent.obtain("您的手机不支持Wifi功能！"));
                    break;
                case "check":
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    IntentUtils.startActivitySafely(intent);
                    break;
                default:
                    EventBus.getDefault().post(ToastEvent.obtain("不支持的系统设置！value=" + value));
                    AppLog.logAndUpload("不支持的系统设置！value=%s", value);
            }
        }

        /**
         * Only "check" is handled: it opens the wireless settings. handleServerResponse answers
         * "on" and "off" itself before this method is reached.
         */
        public static void setMobileData(String value) {
            switch (value) {
                case "check":
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    IntentUtils.startActivitySafely(intent);
                    break;
                default:
                    EventBus.getDefault().post(ToastEvent.obtain("不支持的系统设置！value=" + value));
                    AppLog.logAndUpload("不支持的系统设置！value=%s", value);
            }
        }
    }
}
