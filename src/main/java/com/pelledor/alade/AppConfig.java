package com.pelledor.alade;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;

import com.pelledor.alade.model.Fm;
import com.pelledor.alade.model.Song;
import com.pelledor.alade.settings.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The app's static configuration and shared state. appContext, contentResolver, deviceSerial and
 * the server addresses are set by AladeApplication before any screen starts.
 */
public class AppConfig {
    public static Context appContext;
    public static ContentResolver contentResolver;
    public static String deviceSerial;
    public static String versionName;
    public static int versionCode;

    // 服务器地址，取自 assets/server.properties 的 server_base_url
    public static String serverBaseUrl;
    public static String mainApiUrl;
    public static String bluetoothActiveUrl;
    public static String bluetoothStatisticsUrl;

    // 音箱盒子的 BLE 服务、特征值与命令
    public static String serviceUuid = "0000ffd0-0000-1000-8000-00805f9b34fb";
    public static String bleCharacteristicUuid = "0000ffd1-0000-1000-8000-00805f9b34fb";
    public static byte[] sppCommandStart = {(byte) 0xA5, 0x01};
    public static byte[] sppCommandStop = {(byte) 0xA5, 0x02};
    public static byte[] sppCommandAck = {(byte) 0xA5, 0x03};
    public static List<UUID> subscribedUuids = new ArrayList<>();

    public static int themeResId = R.style.AppTheme;
    public static String appFolderName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Alade/";
    public static String logFileName = "log.txt";
    public static String offlineResourceDir = appFolderName + "tts/";
    public static String defaultSpeechMode = "MIX_MODE_DEFAULT";
    public static int historyLimit = 20;
    public static int panelHeight;
    public static int navigationBarHeight;

    // 保存在 "AppSettings" 中的设置，由 initConfigs 读回
    public static boolean firstInstall = true;
    public static boolean firstSim;
    public static boolean ttsEnabled;
    public static boolean contactsSynced;
    public static boolean needUploadApp;

    // 运行状态
    public static boolean isReadyForCommands;
    public static boolean isListening;
    public static boolean isSpeaking;
    public static boolean isRecording;
    public static boolean isMusicPlaying;
    public static boolean isNavigating;
    public static boolean isCarMode;
    public static boolean isOffline;
    public static boolean isBluetoothConnected;
    public static boolean isWakeSessionActive;
    public static boolean hasBluetoothHeadset;
    public static boolean shouldWakeUp;
    public static boolean stayInBackground;
    public static boolean wakeUpAllowed = true;
    public static boolean dialogEnded = true;
    public static boolean callNotCancelled;
    public static boolean suppressSpeech;
    public static boolean mobileNetworkWarned;
    public static boolean shouldUploadContact;

    // 定位结果：城市、区划代码和经纬度
    public static String locationCity;
    public static String suggestedCity;
    public static String adCode;
    public static double latitude;
    public static double longitude;

    // 最近一次的歌曲列表和电台列表
    public static JSONObject lastSongListJson;
    public static JSONObject lastFmJson;
    public static List<Song> songList;
    public static List<Fm> fmList;

    public static Map<String, Integer> weatherIconMap = new HashMap<>();
    public static LinkedHashMap<String, Integer> skillIconMap = new LinkedHashMap<>();

    static {
        weatherIconMap.put("晴", R.drawable.weather_sunny);
        weatherIconMap.put("多云", R.drawable.weather_cloudy);
        weatherIconMap.put("阴", R.drawable.weather_overcast);
        weatherIconMap.put("小雨", R.drawable.weather_rain);
        weatherIconMap.put("中雨", R.drawable.weather_rain);
        weatherIconMap.put("大雨", R.drawable.weather_rain);
        weatherIconMap.put("暴雨", R.drawable.weather_rain);
        weatherIconMap.put("阵雨", R.drawable.weather_rain);
        weatherIconMap.put("雷阵雨", R.drawable.weather_thunder);
        weatherIconMap.put("雨夹雪", R.drawable.weather_sleet);
        weatherIconMap.put("小雪", R.drawable.weather_snow);
        weatherIconMap.put("中雪", R.drawable.weather_snow);
        weatherIconMap.put("大雪", R.drawable.weather_snow);
        weatherIconMap.put("阵雪", R.drawable.weather_snow);
        weatherIconMap.put("雷阵雪", R.drawable.weather_snow);
        weatherIconMap.put("雾", R.drawable.weather_fog);
        weatherIconMap.put("霾", R.drawable.weather_fog);

        skillIconMap.put("国学养成", R.drawable.skill_guoxue);
        skillIconMap.put("故事宝盒", R.drawable.skill_story);
        skillIconMap.put("天天听歌", R.drawable.skill_music);
        skillIconMap.put("唐诗宋词", R.drawable.skill_poem);
        skillIconMap.put("英文互译", R.drawable.skill_translate);
        skillIconMap.put("计算神童", R.drawable.skill_calculator);
        skillIconMap.put("我的足迹", R.drawable.skill_footprint);
        skillIconMap.put("更多技能", R.drawable.skill_more);
    }

    public static List<String> tipTexts = Arrays.asList(
            "北京天气怎么样", "上海明天会下雨吗", "广州今天多少度", "深圳后天天气怎么样", "杭州这周天气怎么样",
            "今天有什么新闻", "来点体育新闻", "看看科技新闻", "贵州茅台的股价", "腾讯控股股票怎么样",
            "放一首周杰伦的稻香", "唱首歌吧", "来一首儿歌", "来一首唐诗", "放一首宋词",
            "讲个故事", "播放儿童故事", "我想听相声", "来一段评书", "播放新闻电台",
            "暂停播放", "继续播放", "下一首", "上一首", "重新播放",
            "停止播放", "附近有什么好吃的", "附近的火锅店", "附近的加油站", "附近的银行",
            "附近的超市", "附近的医院", "我在哪里", "天安门在哪里", "导航去西湖",
            "从北京南站到天安门怎么走", "长安街堵不堵", "打电话给张三", "给李四发短信说我晚点到", "查一下王五的电话",
            "新建联系人赵六13800000000", "删除联系人张三", "明天早上七点叫我起床", "设置一个十分钟的倒计时", "查看闹钟",
            "取消明天早上七点的闹钟", "提醒我明天下午三点开会", "查看今天的日程", "打开计算器", "打开相机",
            "声音大一点", "调低音量", "屏幕亮一点", "打开无线网络", "打开蓝牙",
            "打开飞行模式", "红烧肉怎么做", "西红柿炒鸡蛋的做法", "你好用英语怎么说", "翻译我爱你",
            "打开百度网站", "给我讲个笑话", "你叫什么名字", "你今年几岁了", "今天星期几",
            "现在几点了", "一加一等于几", "中国的首都是哪里", "给我看一张猫的图片", "国学诗词");

    /**
     * Reads server_base_url from assets/server.properties; every server address hangs under it.
     */
    public static void loadServerSettings() {
        Properties properties = new Properties();
        try (InputStream in = appContext.getAssets().open("server.properties")) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        serverBaseUrl = properties.getProperty("server_base_url");
        mainApiUrl = serverBaseUrl + "bot";
        bluetoothActiveUrl = serverBaseUrl + "device/activate";
        bluetoothStatisticsUrl = serverBaseUrl + "device/verify";
    }

    /**
     * Loads what the "AppSettings" preferences hold back into the fields above.
     */
    public static void initConfigs() {
        firstInstall = SettingsStore.getBoolean("FIRST_INSTALL", true);
        firstSim = SettingsStore.getBoolean("FIRST_SIM", false);
        ttsEnabled = SettingsStore.getString("tts_switch", "off").equals("on");
        navigationBarHeight = SettingsStore.getInt("NAVIGATION_BAR_HEIGHT", 0);
        contactsSynced = SettingsStore.getLong("LAST_CONTACT_UPDATE_TIME", 0L) > 0;
        needUploadApp = SettingsStore.getBoolean("NEED_UPLOAD_APP", true);
        panelHeight = (int) (220 * appContext.getResources().getDisplayMetrics().density);
    }

    /**
     * The help list shown by SkillActivity, from assets/help.json; null when it cannot be read.
     */
    public static String loadHelpJson() {
        try (InputStream in = appContext.getAssets().open("help.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
