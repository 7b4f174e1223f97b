/*
 * Drives one shared MediaPlayer for streamed or local tracks, plus a second player for short
 * prompt audio, and pauses or resumes them around phone calls and speech. playUrl or playUrlAt
 * loads a url asynchronously. The prepared callback calls play, which starts playback and a thread
 * that posts progress events every 300 ms. The per-track completion listener then calls playNext,
 * which walks AppConfig.fmList or AppConfig.songList. All state is static and shared with
 * AppConfig flags and MediaHistory, which records list position, play position and length for
 * currentUrl. pausedByOther marks playback halted by calls, prompts or speech, so that those paths
 * can resume it later.
 */
package com.pelledor.alade.util;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model2.TrackLoadingEvent;
import com.pelledor.alade.model2.MusicPlayEvent;
import com.pelledor.alade.model2.PlayProgressEvent;
import com.pelledor.alade.model2.ToastEvent;
import com.pelledor.alade.model.Fm;
import com.pelledor.alade.model.MusicEntity;
import com.pelledor.alade.model.Song;
import com.pelledor.alade.speech.BluetoothHeadsetUtil;
import com.pelledor.alade.speech.MySpeechRecognizer;
import com.pelledor.alade.speech.MySpeechSynthesizer;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayer {
    /**
     * Fetched once in the static block from AppConfig.appContext, so that context must be set
     * before this class is first used; registerCallListener relies on it.
     */
    static TelephonyManager telephonyManager;
    private static MediaPlayer ringtonePlayer;
    /**
     * Url of the loaded track, empty when nothing is loaded. playUrl and playUrlAt ignore a
     * request for this same url, and the list navigation methods find the current index by
     * comparing against it.
     */
    public static String currentUrl = "";
    /**
     * Set when a track finishes preparing and cleared by SongCompletionListener, which uses it to
     * tell a failure during playback from one before preparing.
     */
    public static Boolean prepared = false;
    /**
     * Written outside this class. While true, the call-end and prompt-end paths leave paused music
     * paused, and playAudioFile does not pause music first.
     */
    public static boolean suspended;
    private static MediaPlayer musicPlayer;
    private static Thread progressThread;
    /**
     * Set by pausePlayback and by a prepared callback that finds speech active; cleared by play.
     * Resume paths only restart music when it is true.
     */
    private static boolean pausedByOther = false;
    /**
     * Set in the error listeners and cleared by play; completion listeners read it to choose
     * between reloading and advancing.
     */
    private static boolean errorOccurred = false;
    /**
     * Length in milliseconds read in play just before start; durationOf returns it for currentUrl.
     */
    private static int duration = 0;

    static {
        telephonyManager = (TelephonyManager) AppConfig.appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Scans external audio newest first and returns only entries whose display name contains
     * titleKey. When artistKey is given, the artist must also contain it. Each candidate over
     * the size rule is prepared synchronously to read its real length, so this blocks and must
     * stay off the main thread. Any exception ends the scan and returns what was collected so far,
     * possibly an empty list.
     */
    public static List<MusicEntity> findMusic(Context context, String titleKey, String artistKey) {
        List<MusicEntity> songList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, //数据源
                    new String[]{//查询的字段
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.SIZE
                    },
                    null, //查询条件
                    null, //查询条件参数
                    MediaStore.Audio.Media.DATE_ADDED + " DESC");//排序方式


            if (cursor != null && cursor.getCount() > 0) {
                songList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    MusicEntity song = new MusicEntity();
                    song.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    song.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));  //标题没有，则为null
                    song.display_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));  //标题没有，则为null
                    song.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                    song.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    //过滤非音乐文件
                    if (artistKey == null) {
                        if (song.display_name.contains(titleKey)) {
                            // isPlayable(100000, …) passes its duration test for any size above
                            // zero, because 100000 ms is 1 min 40 s, so only files over 1 MiB go
                            // on to the slower decode step.
                            if (isPlayable(100000, song.size)) {
                                song.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                                song.path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                // The file is prepared synchronously only to read its true length,
                                // because the stored DURATION column is not used for filtering;
                                // the player is released right away.
                                MediaPlayer mediaPlayer = new MediaPlayer();
                                mediaPlayer.setDataSource(song.path);
                                mediaPlayer.prepare();
                                int realDuration = mediaPlayer.getDuration();
                                mediaPlayer.release();
                                // Tracks shorter than 30 s (30000 ms) are skipped even though they
                                // passed the size test.
                                if (realDuration < 30000) {
                                    continue;
                                }
                                songList.add(song);
                            }
                        }
                    } else {
                        // With an artist key, the artist column is read before matching, since
                        // both the display name and the artist must contain their keys.
                        song.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        if (song.display_name.contains(titleKey) && song.artist.contains(artistKey)) {
                            if (isPlayable(100000, song.size)) {
                                song.path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                MediaPlayer mediaPlayer = new MediaPlayer();
                                mediaPlayer.setDataSource(song.path);
                                mediaPlayer.prepare();
                                int realDuration = mediaPlayer.getDuration();
                                mediaPlayer.release();
                                if (realDuration < 30000) {
                                    continue;
                                }
                                songList.add(song);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            // Closing in finally releases the cursor even when a prepare failure ended the scan
            // early.
            if (null != cursor) {
                cursor.close();
            }
        }
        return songList;
    }

    public static void startCallListening() {
        registerCallListener();
    }

    /**
     * Needs a loaded player: musicPlayer must be non-null and prepared. startTime is a position in
     * milliseconds.
     */
    public static void seekAndPlay(int startTime) {
        musicPlayer.seekTo(startTime);
        musicPlayer.start();
    }

    //监听电话状态
    public static PhoneStateListener phoneStateListener = new PhoneStateListener() {
        //重写onCallStateChanged,当状态改变时会调用
        public void onCallStateChanged(int state, String phoneNumber) {
            // Ringing and off-hook both pause music through pausePlayback, which sets
            // pausedByOther so that the idle branch below can resume it after the call.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:  //电话挂断状态
                    break;
                case TelephonyManager.CALL_STATE_RINGING:   //电话响铃状态

                    // isSpeaking stays true until the call returns to idle, which keeps
                    // playAudioFile's completion handler from restarting music mid-call.
                    AppConfig.isSpeaking = true;
                    MusicPlayer.pausePlayback();
                    try {
                        // A known number is announced by contact name. A SecurityException from
                        // the lookup is swallowed and leaves the call unannounced. An empty-string
                        // number matches neither this test nor the null test below, so it is not
                        // announced.
                        if (phoneNumber != null && !phoneNumber.equals("")) {
                            String username = ContactLookup.getContactName(phoneNumber);
                            announceCall(username);
                        }
                    } catch (SecurityException s) {
                    }
                    //号码为空时按陌生来电播报
                    if (phoneNumber == null) {
                        announceCall(null);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:   //电话处于通话状态
                    AppConfig.isSpeaking = true;
                    MusicPlayer.pausePlayback();
                    // Clearing isMusicPlaying lets the idle check below pass once the call ends.
                    AppConfig.isMusicPlaying = false;
                    break;
            }
            // Handled outside the switch, after the IDLE case's break. Music resumes only if
            // another source paused it, it is not suspended, it is not already playing and no
            // recording is under way.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                Log.e("测试", "电话挂断");
                AppConfig.isSpeaking = false;
                if (!suspended && isPausedByOther() && !AppConfig.isMusicPlaying && !AppConfig.isRecording) {
                    //先取消tts，再延时播放
                    MySpeechSynthesizer.getInstance().stop();
                    AppConfig.isListening = true;
                    // play runs 1000 ms later through a Handler bound to the thread that delivered
                    // this callback.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    play();
                                }
                            },
                            1000);
                }
            }
        }
    };

    private static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Log.e("测试", "onCompletion");
            if (!MusicPlayer.errorOccurred) {
                MusicPlayer.stopProgressUpdates();
                MusicPlayer.playNext();
            } else {
                MusicPlayer.playUrl(MusicPlayer.currentUrl);
            }
        }
    };

    /**
     * Interrupts any speech output or recognition in progress, then queues the announcement
     * through speakDelayed, so it is spoken 2000 ms later. A null username gives the stranger-call
     * text; otherwise the name appears twice in the sentence.
     */
    public static void announceCall(String username) {
        if (MySpeechSynthesizer.getInstance().isSpeeching()) {
            MySpeechSynthesizer.getInstance().stop();
        }
        if (MySpeechRecognizer.getInstance().isListening()) {
            MySpeechRecognizer.getInstance().cancel();
        }
        String text = username != null ? (username + "给您来电话了," + username + "给您来电话了") : "陌生来电,陌生来电";
        speakDelayed(text);
    }

    /**
     * Returns false when either argument is zero or negative. minDuration is split into whole
     * minutes and seconds: 100000 ms gives 100 s, which is 1 min 40 s, and passes the test; 30000
     * ms gives 0 min 30 s and returns false. Past that, only a size above 1048576 bytes (1 MiB) is
     * accepted.
     */
    public static boolean isPlayable(int minDuration, long size) {
        if (minDuration > 0 && size > 0) {
            int duration = minDuration / 1000;
            int min = duration / 60;
            int sec = duration % 60;
            if ((min % 60) <= 0 && sec <= 30) {
                return false;
            }
            return size > 1024 * 1024;
        }
        return false;
    }

    /**
     * Like playUrl, but also seeks. Once prepared, play starts after a 300 ms delay and then seeks
     * to position in milliseconds. Returns true when loading begins, and also when url is empty or
     * already current, in which case nothing changes. Returns false only when setDataSource throws
     * IOException.
     */
    public static boolean playUrlAt(final String url, final int position) {
        //地址存在且不是当前这首
        if (!TextUtils.isEmpty(url) && !currentUrl.equals(url)) {
            currentUrl = url;
            if (musicPlayer != null) {
                // A reused player is stopped and reset to the idle state, which setDataSource
                // requires.
                musicPlayer.stop();
                musicPlayer.reset();
            } else {
                musicPlayer = new MediaPlayer();
            }
            try {
                AppConfig.isMusicPlaying = false;
                // A new error listener is installed for each load because it captures this url.
                musicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        errorOccurred = true;
                        Log.e("测试", "what:" + what + "extra: " + extra);
                        // A timeout stops and releases playback and returns true, which keeps
                        // MediaPlayer from calling the completion listener.
                        if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                            EventBus.getDefault().post(ToastEvent.obtain("播放出错，网络连接超时"));
                            stopPlayback();
                            return true;
                        }

                        // For network urls a separate request checks the file. A failed request or
                        // a non-200 status stops playback with a toast, while a 200 leaves
                        // recovery to the completion listener.
                        if (url.contains("http")) {
                            HttpClient.request(url, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    EventBus.getDefault().post(ToastEvent.obtain("播放出错，网络文件错误"));
                                    stopPlayback();
                                }

                                @Override
                                public void onResponse(Call call, Response response) {
                                    if (response.code() != 200) {
                                        EventBus.getDefault().post(ToastEvent.obtain("播放出错，网络文件错误"));
                                        stopPlayback();
                                    }
                                }
                            });
                        }
                        // Returning false lets MediaPlayer go on to the completion listener. That
                        // listener sees errorOccurred and, if the track had been prepared, loads
                        // the same url again instead of advancing.
                        return false;
                    }
                });
                musicPlayer.setDataSource(AppConfig.appContext, Uri.parse(url));
                // The voice-call stream is used while the Bluetooth headset microphone is on;
                // otherwise the music stream is used.
                if (BluetoothHeadsetUtil.isMicOn()) {
                    musicPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                } else {
                    musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }

                musicPlayer.prepareAsync();
                musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        MusicPlayer.prepared = true;
                        //正在播报或识别时暂不播放，标记为被打断
                        if (MySpeechSynthesizer.getInstance().isSpeeching() || MySpeechRecognizer.getInstance().isListening()) {
                            // While speech is active the track stays prepared but unstarted, and
                            // pausedByOther lets a later resume path start it.
                            pausedByOther = true;
                        } else {
                            // play runs first and seekTo follows, both 300 ms after preparing, on
                            // a Handler bound to the thread that delivered onPrepared.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    play();
                                    musicPlayer.seekTo(position);
                                }
                            }, 300);
                        }
                    }
                });
                // The listener holds this url so a track that fails can be reloaded by its own
                // url.
                musicPlayer.setOnCompletionListener(new SongCompletionListener(url));
                // Marks an active music session; playAudioFile reads it and release clears it.
                AppConfig.isListening = true;
                return true;
            } catch (IOException e) {
                AppLog.logAndUpload("Wrong music url! url: %s", url);
                return false;
            }
        }
        return true;
    }

    static public void registerCallListener() {
        // Subscribes only to call-state changes; phoneStateListener receives each transition.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public static void speakDelayed(final String text) {
        // Each call creates its own Timer, so the text is spoken on that timer's thread 2000 ms
        // later; overlapping calls are not cancelled.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                MySpeechSynthesizer.getInstance().speak(text, false);
            }
        }, 2000);
    }

    /**
     * Moves to the track before currentUrl in AppConfig.fmList when that list exists, otherwise in
     * AppConfig.songList; index 0 wraps to the last entry. For a 3-entry list with the current url
     * at 0, index 2 is played and TrackLoadingEvent carries "2". If currentUrl is not found
     * nothing is played or posted, and a non-null fmList means songList is never searched.
     */
    public static void playPrevious() {
        if (AppConfig.fmList != null) {
            MusicPlayEvent event = null;
            Fm fm;
            for (int i = 0; i < AppConfig.fmList.size(); i++) {
                if (AppConfig.fmList.get(i).getTrackUrl().equals(currentUrl)) {
                    if (i == 0) {
                        fm = AppConfig.fmList.get(AppConfig.fmList.size() - 1);
                        playUrl(fm.getTrackUrl());
                        EventBus.getDefault().post(new TrackLoadingEvent("FmLoading", String.valueOf(AppConfig.fmList.size() - 1)));
                        event = new MusicPlayEvent(fm.getTrackUrl(), "", "【" + fm.getAlbumName() + "】" + fm.getTrackTitle(), fm.getAlbumIcon());
                        break;
                    } else {
                        // --i both picks the previous entry and makes i the index posted just
                        // below; the break exits before the loop can increment it.
                        fm = AppConfig.fmList.get(--i);
                        playUrl(fm.getTrackUrl());
                        EventBus.getDefault().post(new TrackLoadingEvent("FmLoading", String.valueOf(i)));
                        event = new MusicPlayEvent(fm.getTrackUrl(), "", "【" + fm.getAlbumName() + "】" + fm.getTrackTitle(), fm.getAlbumIcon());
                        break;
                    }
                }
            }
            // The MusicPlayEvent is posted after the loop, so it follows the loading event sent
            // inside it.
            if (event != null) {
                EventBus.getDefault().post(event);
            }
        } else {
            MusicPlayEvent event = null;
            Song song;
            if (AppConfig.songList != null) {
                for (int i = 0; i < AppConfig.songList.size(); i++) {
                    if (AppConfig.songList.get(i).getUrl().equals(currentUrl)) {
                        if (i == 0) {
                            song = AppConfig.songList.get(AppConfig.songList.size() - 1);
                            playUrl(song.getUrl());
                            EventBus.getDefault().post(new TrackLoadingEvent("MusicLoading", String.valueOf(AppConfig.songList.size() - 1)));
                            event = new MusicPlayEvent(song.getUrl(), song.getArtist(), song.getName(), song.getAlbumIcon());
                            break;
                        } else {
                            song = AppConfig.songList.get(--i);
                            playUrl(song.getUrl());
                            EventBus.getDefault().post(new TrackLoadingEvent("MusicLoading", String.valueOf(i)));
                            event = new MusicPlayEvent(song.getUrl(), song.getArtist(), song.getName(), song.getAlbumIcon());
                            break;
                        }
                    }
                }
                if (event != null) {
                    EventBus.getDefault().post(event);
                }
            }
        }


    }

    /**
     * 启动本地音频文件
     */
    public static void playAudioFile(String path) {
        // Music is paused first unless suspended. pausePlayback sets pausedByOther, which the
        // completion handler below needs before it resumes music.
        if (AppConfig.isListening) {
            if (!MusicPlayer.suspended) {
                MusicPlayer.pausePlayback();
            }
        }
        // Only one prompt player exists at a time, so a prompt still playing is cut off by this
        // release.
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
        }
        ringtonePlayer = new MediaPlayer();
        // Unlike the music player, this player uses the voice-call stream only when the headset
        // microphone is on and a headset is present.
        if (BluetoothHeadsetUtil.isMicOn() && BluetoothHeadsetUtil.hasHeadset()) {
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        } else {
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        try {
            ringtonePlayer.setDataSource(path);
            ringtonePlayer.prepareAsync();
            ringtonePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Music can have started while this prompt was preparing, so it is paused
                    // again before the prompt starts.
                    if (isPlaying()) {
                        pausePlayback();
                    }
                    mediaPlayer.start();
                }
            });
            ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Music resumes only when a session is active, another source paused it, and
                    // none of suspension, speech or car mode holds.
                    ringtonePlayer.release();
                    if (AppConfig.isListening && MusicPlayer.isPausedByOther()) {
                        if (!MusicPlayer.suspended && !AppConfig.isSpeaking&&!AppConfig.isCarMode) {
                            MusicPlayer.play();
                        }
                    }
                }
            });

        } catch (IOException e) {
            // A prompt that cannot be loaded still resumes music under the same conditions as a
            // finished prompt.
            e.printStackTrace();
            if (AppConfig.isListening) {
                if (MusicPlayer.isPausedByOther() && !MusicPlayer.suspended && !AppConfig.isSpeaking&&!AppConfig.isCarMode) {
                    MusicPlayer.play();
                }
            }
        }
    }

    /**
     * Advances past currentUrl in AppConfig.fmList, then in AppConfig.songList if fmList is null
     * or does not contain it. A one-entry list replays the current track without looking it up.
     * The last index wraps to 0: in a 4-entry list with the current url at index 3, entry 0 is
     * played and TrackLoadingEvent carries "0". When neither list contains currentUrl, nothing
     * happens.
     */
    public static void playNext() {
        if (AppConfig.fmList != null) {
            if (AppConfig.fmList.size() == 1) {
                replay();
                return;
            }
            for (int i = 0; i < AppConfig.fmList.size(); i++) {
                if (AppConfig.fmList.get(i).getTrackUrl().equals(currentUrl)) {
                    MusicPlayEvent event;
                    if (i >= AppConfig.fmList.size() - 1) {
                        Fm fm = AppConfig.fmList.get(0);
                        // The list position is recorded before playUrl replaces currentUrl, so it
                        // is written for the outgoing track.
                        MediaHistory.updateListPosition(currentUrl);
                        playUrl(fm.getTrackUrl());
                        event = new MusicPlayEvent(fm.getTrackUrl(), "", "【" + fm.getAlbumName() + "】" + fm.getTrackTitle(), fm.getAlbumIcon());
                    } else {
                        Fm fm = AppConfig.fmList.get(i + 1);
                        MediaHistory.updateListPosition(currentUrl);
                        playUrl(fm.getTrackUrl());
                        event = new MusicPlayEvent(fm.getTrackUrl(), "", "【" + fm.getAlbumName() + "】" + fm.getTrackTitle(), fm.getAlbumIcon());
                    }
                    // The ternary repeats the wrap rule so that the posted index is the one
                    // actually loaded.
                    EventBus.getDefault().post(new TrackLoadingEvent("FmLoading", String.valueOf(i >= AppConfig.fmList.size() - 1 ? 0 : i + 1)));
                    EventBus.getDefault().post(event);
                    return;
                }
            }
        }

        if (AppConfig.songList != null) {
            if (AppConfig.songList.size() == 1) {
                replay();
                return;
            }
            for (int i = 0; i < AppConfig.songList.size(); i++) {
                if (AppConfig.songList.get(i).getUrl().equals(currentUrl)) {
                    Song song;
                    MusicPlayEvent event;
                    if (i >= AppConfig.songList.size() - 1) {
                        song = AppConfig.songList.get(0);
                        MediaHistory.updateListPosition(currentUrl);
                        playUrl(song.getUrl());
                        event = new MusicPlayEvent(song.getUrl(), song.getArtist(), song.getName(), song.getAlbumIcon());
                    } else {
                        song = AppConfig.songList.get(i + 1);
                        MediaHistory.updateListPosition(currentUrl);
                        playUrl(song.getUrl());
                        event = new MusicPlayEvent(song.getUrl(), song.getArtist(), song.getName(), song.getAlbumIcon());
                    }
                    EventBus.getDefault().post(new TrackLoadingEvent("MusicLoading", String.valueOf(i >= AppConfig.songList.size() - 1 ? 0 : i + 1)));
                    EventBus.getDefault().post(event);
                    return;
                }
            }

        }

    }


    /**
     * 播放指定url的歌曲
     */
    public static boolean playUrl(String url) {
        // Loads url asynchronously and starts it as soon as it is prepared, unless speech
        // synthesis or recognition is active. An empty url, or the url already in currentUrl,
        // returns true without touching the player. Returns false when setDataSource throws
        // IOException or the player rejects a call with IllegalStateException; in both cases
        // currentUrl has already been set to url.
        Log.e("url", MusicPlayer.currentUrl + "传递的：" + url);
        if (!TextUtils.isEmpty(url) && !currentUrl.equals(url)) {
            currentUrl = url;
            if (musicPlayer != null) {
                // Unlike playUrlAt, the reused player is reset without being stopped first; reset
                // returns it to the idle state that setDataSource needs.
                musicPlayer.reset();
            } else {
                musicPlayer = new MediaPlayer();
            }
            try {
                AppConfig.isMusicPlaying = false;
                musicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        errorOccurred = true;
                        Log.e("测试", "what:" + what + "extra: " + extra);
                        if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                            EventBus.getDefault().post(ToastEvent.obtain("播放出错，网络连接超时"));
                            stopPlayback();
                            return true;
                        }

                        if (url.contains("http")) {
                            HttpClient.request(url, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    EventBus.getDefault().post(ToastEvent.obtain("播放出错，网络文件错误"));
                                    stopPlayback();
                                }

                                @Override
                                public void onResponse(Call call, Response response) {
                                    if (response.code() != 200) {
                                        EventBus.getDefault().post(ToastEvent.obtain("播放出错，网络文件错误"));
                                        stopPlayback();
                                    }
                                }
                            });
                        }
                        return false;
                    }
                });
                musicPlayer.setDataSource(AppConfig.appContext, Uri.parse(url));
                if (BluetoothHeadsetUtil.isMicOn()) {
                    musicPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                } else {
                    musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                musicPlayer.prepareAsync();
                musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        MusicPlayer.prepared = true;
                        //正在播报或识别时暂不播放，标记为被打断
                        if (MySpeechSynthesizer.getInstance().isSpeeching() || MySpeechRecognizer.getInstance().isListening()) {
                            pausedByOther = true;
                        } else {
                            // Starts at once, without playUrlAt's 300 ms delay or seek.
                            play();
                        }
                    }
                });
                musicPlayer.setOnCompletionListener(new SongCompletionListener(url));
                AppConfig.isListening = true;
                return true;
            } catch (IOException e) {
                AppLog.logAndUpload("Wrong music url! url: %s", url);
                return false;
            } catch (java.lang.IllegalStateException e2) {
                e2.printStackTrace();
                return false;
            }


        }
        return true;
    }


    /**
     * Stops any speech output so that music takes over. duration is read before start, and
     * MediaHistory gets the length of currentUrl. Clearing pausedByOther and errorOccurred here
     * means every resume path that calls play resets both flags. The progress thread starts only
     * if start actually left the player playing.
     */
    public static void play() {
        Log.e("测试", "play");
        BluetoothHeadsetUtil.requestFocus();
        if (MySpeechSynthesizer.getInstance().isSpeeching()) {
            //结束当前说话，播放音乐
            MySpeechSynthesizer.getInstance().stop();
        }
        if (musicPlayer != null) {
            duration = musicPlayer.getDuration();
            musicPlayer.start();
            Log.d("=====>>", currentUrl + "----->" + duration);
            pausedByOther = false;
            errorOccurred = false;
            MediaHistory.updateLength(currentUrl, musicPlayer.getDuration());
        }
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            startProgressUpdates();
        }
    }

    /**
     * True only when url is the loaded track and the player is playing; a paused current track
     * gives false.
     */
    public static boolean isPlayingUrl(String url) {
        if (url.equals(currentUrl) && musicPlayer != null) {
            return musicPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Returns the length cached by the last play for the current url, or -1 for any other url;
     * before the first play the cached value is 0.
     */
    public static int durationOf(String url) {
        if (url.equals(currentUrl)) {
            return duration;
        } else {
            return -1;
        }
    }

    public static boolean isPlaying() {
        if (musicPlayer != null) {
            return musicPlayer.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Position in milliseconds of the current track, or 0 for any other url. It reads musicPlayer
     * directly, so the current url must have a live player.
     */
    public static int positionOf(String url) {
        if (url.equals(currentUrl) && musicPlayer.getCurrentPosition() >= 0) {
            return musicPlayer.getCurrentPosition();
        }
        return 0;
    }


    public static boolean isPausedByOther() {
        return pausedByOther;
    }

    /**
     * Does nothing unless a player exists and is playing, so a paused track is not stopped here.
     * Otherwise it saves the position, stops playback and hands over to release, which also clears
     * currentUrl.
     */
    public static void stopPlayback() {
        if (musicPlayer != null && isPlaying()) {
            MediaHistory.updatePlayPosition(currentUrl, musicPlayer.getCurrentPosition());
            musicPlayer.stop();
            stopProgressUpdates();
            release();
        }
    }

    /**
     * Records the list position and play position for currentUrl before pausing, and sets
     * pausedByOther so that resume paths will restart playback. Progress updates stop even when no
     * player exists.
     */
    public static void pausePlayback() {
        if (musicPlayer != null) {
            MediaHistory.updateListPosition(currentUrl);
            MediaHistory.updatePlayPosition(currentUrl, musicPlayer.getCurrentPosition());
            musicPlayer.pause();
            pausedByOther = true;
        }
        stopProgressUpdates();
    }

    /**
     * Restarts the loaded track from 0; playNext calls it when the list has one entry. Does
     * nothing without a player.
     */
    public static void replay() {
        if (musicPlayer != null) {
            musicPlayer.seekTo(0);
            musicPlayer.start();
            if (musicPlayer.isPlaying()) {
                startProgressUpdates();
            }
        }
    }

    /**
     * Saves the position, then stops, resets and releases the player and drops it. Emptying
     * currentUrl lets playUrl load the same url again afterwards. An IllegalStateException from
     * any step is swallowed, and the player and currentUrl then keep whatever values they had when
     * it was thrown.
     */
    public static void release() {
        try {
            stopProgressUpdates();
            if (musicPlayer != null) {
                MediaHistory.updatePlayPosition(currentUrl, musicPlayer.getCurrentPosition());
                musicPlayer.stop();
                musicPlayer.reset();
                musicPlayer.release();
                AppConfig.isListening = false;
                musicPlayer = null;
                currentUrl = "";
            }
        } catch (IllegalStateException e) {

        }
    }

    public static void startProgressUpdates() {
        // At most one progress thread is tracked; a call while one is running does nothing.
        if (progressThread == null) {
            progressThread = new ProgressThread();
            progressThread.start();
        }
    }

    public static void stopProgressUpdates() {
        // The interrupt ends the thread's loop. The field is nulled at once, so
        // startProgressUpdates can create a new thread without waiting for the old one to exit.
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
    }

    /**
     * 单曲播放结束后命令播放器播放下一首歌曲
     */
    private static class SongCompletionListener implements MediaPlayer.OnCompletionListener {

        /**
         * Fixed to the url this listener was created for, which can differ from currentUrl by the
         * time completion fires.
         */
        private String url;

        public SongCompletionListener(String url) {
            this.url = url;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Log.e("测试", "onCompletion");
            // Read before clearing, so the next track's onPrepared sets prepared afresh.
            boolean played = MusicPlayer.prepared;
            MusicPlayer.prepared = false;
            // A normal end resets the stored list position for this url, posts a final progress
            // event and advances with playNext. After an error before preparing, neither branch
            // runs and nothing further happens.
            if (!MusicPlayer.errorOccurred) {
                MediaHistory.resetListPosition(url);
                EventBus.getDefault().post(new PlayProgressEvent(MusicPlayer.currentUrl));
                MusicPlayer.stopProgressUpdates();
                MusicPlayer.playNext();
            } else if (played) {
                // A track that failed after it was prepared is loaded again. playUrl skips the url
                // it already holds, so that is cleared first.
                MusicPlayer.currentUrl = "";
                MusicPlayer.playUrl(url);
            }
        }
    }

    /**
     * Posts a PlayProgressEvent for currentUrl every 300 ms until interrupted, and posts one last
     * event on exit. An interrupt that lands during the post rather than the sleep still ends the
     * loop, because the next sleep throws at once while the interrupt flag is set.
     */
    private static class ProgressThread extends Thread {
        @Override
        public void run() {
            AppLog.logWarning("Song progress: starting updating");
            while (true) {
                EventBus.getDefault().post(new PlayProgressEvent(MusicPlayer.currentUrl));
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    EventBus.getDefault().post(new PlayProgressEvent(MusicPlayer.currentUrl));
                    AppLog.logWarning("Song progress: stop updating");
                    return;
                }
            }
        }
    }
}
