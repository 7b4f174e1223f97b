/*
 * Runs the app's main chat screen. The screen has a message list with voice and text input, a
 * music bar, a side drawer and a quick-functions panel, and its EventBus subscribers run on the
 * main thread. It also drives a BLE voice device. After an activation or verification request
 * returns success, it scans, connects and subscribes to the device service's characteristics, then
 * turns start, stop and audio notifications into a recognition session fed by a pipe of decoded
 * PCM. The GATT callback, touch handlers and recognition events share a one-second countdown, the
 * voice dialog and the flags voiceTriggered, canRecord and voiceDialogHidden, and each ending path
 * resets them.
 */
package com.pelledor.alade.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.score.rahasak.utils.OpusDecoder;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.botbackend.BotBackendManager;
import com.pelledor.alade.botbackend.BotSession;
import com.pelledor.alade.botbackend.ResponseHandler;
import com.pelledor.alade.model2.BluetoothDeviceHolder;
import com.pelledor.alade.model2.BleConnectEvent;
import com.pelledor.alade.model2.SpeechRecognitionEvent;
import com.pelledor.alade.model2.OpenActivityEvent;
import com.pelledor.alade.model2.WakeUpSwitchEvent;
import com.pelledor.alade.model2.MsgListClearedEvent;
import com.pelledor.alade.model2.VolumeChangeEvent;
import com.pelledor.alade.model2.IntentHolder;
import com.pelledor.alade.model2.MsgHistoryEvent;
import com.pelledor.alade.model2.MusicPlayEvent;
import com.pelledor.alade.model2.MusicRemoveEvent;
import com.pelledor.alade.model2.PlayProgressEvent;
import com.pelledor.alade.model2.ScrollBottomEvent;
import com.pelledor.alade.model2.UploadContactDialogEvent;
import com.pelledor.alade.model2.SpeechRequest;
import com.pelledor.alade.model2.SpeechSynthesisEvent;
import com.pelledor.alade.model2.TextHolder;
import com.pelledor.alade.model2.ToastEvent;
import com.pelledor.alade.model2.BluetoothStateEvent;
import com.pelledor.alade.model2.CallCancelEvent;
import com.pelledor.alade.bluetooth.MusicIntentReceiver;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.util.AppLog;
import com.pelledor.alade.util.HttpClient;
import com.pelledor.alade.util.IntentUtils;
import com.pelledor.alade.util.MediaHistory;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.util.NetworkUtils;
import com.pelledor.alade.util.PoiLocator;
import com.pelledor.alade.util.Permissions;
import com.pelledor.alade.util.StringUtil;
import com.pelledor.alade.util.TimeUtil;
import com.pelledor.alade.util.ToastUtil;
import com.pelledor.alade.model.Fm;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.Song;
import com.pelledor.alade.speech.BluetoothHeadsetUtil;
import com.pelledor.alade.speech.InFileStream;
import com.pelledor.alade.speech.MySpeechRecognizer;
import com.pelledor.alade.speech.MySpeechSynthesizer;
import com.pelledor.alade.view.adapter.AvatarAdapter;
import com.pelledor.alade.view.adapter.MessageAdapter;
import com.pelledor.alade.view.customView.HintList;
import com.pelledor.alade.view.customView.MyTitleBar;
import com.pelledor.alade.view.customView.QuickFunctionsPanel;
import com.pelledor.alade.view.customView.VoiceDialog;
import com.pelledor.alade.view.fragment.QuickFunctionsFragment;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements QuickFunctionsFragment.OnFunctionClickListener {

    /**
     * Assigned to the running activity in onCreate; nothing in this class clears it again.
     */
    public static MainActivity instance = null;
    /**
     * Static copies of the play position and length of currentMusicUrl, rewritten by
     * updateProgress on every PlayProgressEvent so other code can read them without the activity.
     */
    public static int currentPosition;
    public static int duration;
    /**
     * Drawer avatar view, bound in initViews and repainted by updateAvatar from either the saved
     * file or the saved drawable name.
     */
    private static ImageView navIconView;
    private AlertDialog.Builder builder;
    /**
     * Set true just before typed text is handed to ResponseHandler. The next SpeechRequest in
     * onMsgAdded sees it, clears it and runs the request's finish callback instead of speaking, so
     * replies to typed text are not read aloud by that path.
     */
    private boolean sendingText = false;
    private boolean voiceDialogHidden = true; //表示VoiceDialog是否处于隐藏状态，默认开始为true

    /**
     * 蓝牙唤醒按钮部分
     */
    private ImageView closeBluetoothButton;
    /**
     * Views of the Bluetooth guide banner. The GATT callback and onBluetoothEvent toggle their
     * visibility and text as the connection and wake session change.
     */
    private ImageView arrowBluetoothView;
    private TextView bluetoothStateView;
    private RelativeLayout bluetoothGuideLayout;

    // 播放部分
    private RelativeLayout topMusicLayout;
    private ImageView albumIcon;
    private TextView songNameView;
    private TextView artistView;
    private ImageView playStateView;
    private SeekBar progressSeekBar;
    private TextView lengthView;
    private TextView playedView;
    private ImageView playStopButton;
    /**
     * Rotation loaded once in initViews; updateProgress starts it on the album icon while the
     * current URL plays and clears it otherwise.
     */
    private Animation rotateAnimation;
    /**
     * URL taken from the last MusicPlayEvent. The play/pause touch, updateProgress and the history
     * update all key on it, so it must match the URL MusicPlayer is playing for the bar to show
     * its state.
     */
    private String currentMusicUrl;

    private MyTitleBar titleBar;
    private QuickFunctionsPanel quickFunctionsPanel;

    private EditText editText;
    private ImageView voiceInputButton;
    private ImageView textInputButton;
    private Button speechButton;
    private RecyclerView msgList;
    private HintList hintList;
    private MessageAdapter msgListAdapter;
    private DrawerLayout drawerLayout;
    private TextView nameView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while the text field is shown (set by setInputMode(false)). showToast uses it to decide
     * whether a toast should also stop speech synthesis.
     */
    private boolean inputVisible;
    /**
     * Time of the last back press that showed the exit hint; a second press within 2000 ms of it
     * moves the task to the back.
     */
    private long lastBackPressTime;
    private InputMethodManager inputMethodManager;
    private ImageView fabVoiceView;

    private VoiceDialog voiceDialog;
    /**
     * Length of a recording in countdown ticks. With ticks at 7, 8 and 9 the remaining 3, 2, 1
     * picks timer_3, timer_2, timer_1; at 10 the recording is ended.
     */
    private final int timeoutSeconds = 10;
    /**
     * Display height in pixels read in onCreate; dialogs size themselves as a fraction of it, with
     * a smaller fraction when it is exactly 2154.
     */
    private int screenHeight = 0;
    /**
     * Guards BluetoothHeadsetUtil.requestFocus in onStart so it runs once per start cycle; onStop
     * sets it back only when a headset is present and wake-up is on.
     */
    private boolean firstStart = true;
    private AlertDialog alertDialog;
    /**
     * Holds the bytes of one notification only: it is cleared at the start of each audio
     * notification, so a packet is never assembled across two notifications.
     */
    private ArrayList<Byte> audioBuffer = new ArrayList<>(); //设备发送过来的字节数据
    /**
     * Cleared when the countdown reaches timeoutSeconds, which makes later audio packets be
     * ignored; the start and stop commands set it back to true.
     */
    private boolean canRecord = true; //是否可以录音
    /**
     * Adapter fetched in startBleScan; scan result handling and onDestroy use it to stop the scan,
     * so it stays null until a scan has been started.
     */
    BluetoothAdapter bluetoothAdapter;


    /**
     * Subscription of the running countdown; startCountdownTimer disposes the old one before
     * starting, and the stop command, finger release and recognition end dispose it.
     */
    private Disposable timerDisposable;
    // 蓝牙gatt
    private BluetoothGatt gatt;
    // 蓝牙服务
    private BluetoothGattService voiceService;
    // 蓝牙连接对话框
    ProgressDialog connectProgressDialog;
    // 标记用户手指按下时的位置
    int touchDownY, touchDownX;
    // 标记用户手指按下的时间
    long touchDownTime;
    // 标记用户手指移动时的时间
    private long lastTouchTime;

    //设备验证Dialog
    private android.support.v7.app.AlertDialog activeDialog;

    //头像对话框中标签的选中状态
    private int selectedTag;

    /**
     * Confirm image of the current avatar dialog; replaced each time the dialog is built and
     * re-imaged by updateConfirmButton.
     */
    private ImageView confirmButton;

    //设备是否已发出语音触发
    private boolean voiceTriggered = false;

    // 解码后的语音数据经管道交给语音识别
    private PipedInputStream pipeInput;
    /**
     * Both ends are null between sessions. The first decoded frame of a session creates and
     * connects them; the stop command or recognition end closes and nulls them so the next session
     * builds a new pipe and calls readFile again.
     */
    private PipedOutputStream pipeOutput;

    /**
     * requestLocation acts only while this is true and clears it before acting, so one request
     * yields one location message.
     */
    private boolean pendingLocation = false;

    /**
     * Re-initialised at 16000 and 1 on every GATT connection before any audio arrives.
     */
    private OpusDecoder opusDecoder = new OpusDecoder();
    // 连续静音帧的计数
    private int silentFrameCount = 0;

    /**
     * Delivers message 1 from the speech button's press, 300 ms after ACTION_DOWN; ACTION_UP
     * removes pending messages, so a tap shorter than that never starts recognition.
     */
    private Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.e("MainActivity", "handleMessage");
                Permissions.requestPermission(Manifest.permission.RECORD_AUDIO);
                // Passing true also restarts the countdown, so a held button gets the same
                // timeoutSeconds limit as a device trigger.
                startSpeechRecognition(true);
                // The dialog is shown only if the recognizer really started listening; a failed
                // start leaves the button text unchanged.
                if (MySpeechRecognizer.getInstance().isListening()) {
                    speechButton.setText("松开结束");
                    showVoiceDialogWithMic(true);
                }

            }

        }
    };
    /**
     * Grid adapter of the avatar dialog; updateConfirmButton reads its selected position, where 0
     * means nothing chosen.
     */
    private AvatarAdapter avatarAdapter;

    /**
     * GATT events arrive on a Bluetooth thread, so every view change below is posted with
     * runOnUiThread.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            try {
                // Before a successful activation or verification no command or audio is handled;
                // each notification only shows the inactive-device dialog, which refuses to stack.
                if (!AppConfig.isWakeSessionActive) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInactiveBluetoothDialog();
                        }
                    });
                    return;
                }
                byte[] value = characteristic.getValue();
                // Value comparisons are exact: a notification equal to sppCommandStart opens a
                // session, one equal to sppCommandStop closes it, and any other value is treated
                // as audio.
                if (Arrays.equals(AppConfig.sppCommandStart, value)) {
                    // A start command is dropped while the connection flag is false, leaving
                    // voiceTriggered unchanged.
                    if (!AppConfig.isBluetoothConnected) {
                        return;
                    }
                    if (!AppConfig.stayInBackground) {
                        // 点亮屏幕并把界面带到前台
                        PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                                .newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
                        // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on at that moment,
                        // so the lock can be released at once without keeping the screen lit.
                        wakeLock.acquire();
                        wakeLock.release();
                        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(getTaskId(), 0);
                        startActivity(new Intent(MainActivity.this, MainActivity.class));
                    }
                    Log.e("MainActivity", "开启讯飞语音识别");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showVoiceDialog(true, 2);
                        }
                    });
                    // From here audio notifications are accepted; the flag also makes
                    // onSpeechRecognitionEvent write the stop command back to the device once when
                    // recognition ends.
                    voiceTriggered = true;
                    Log.e("MainActivity", "收到语音触发代码");
                    // Acknowledges the start command to the device; the write result is only
                    // logged.
                    Log.e("MainActivity", "写入是否成功=" + IntentUtils.writeValue(gatt, AppConfig.sppCommandAck));
                    // Called on the Bluetooth thread; the interval emits on the main thread, so
                    // the timeout still runs there.
                    startCountdownTimer();
                    canRecord = true;
                } else if (Arrays.equals(AppConfig.sppCommandStop, value)) {
                    MySpeechRecognizer.getInstance().stopListening();
                    if (voiceDialog != null && voiceDialog.isShowing()) {
                        voiceDialog.dismiss();
                        voiceDialogHidden = true;
                    }
                    if (timerDisposable != null) {
                        timerDisposable.dispose();
                    }
                    // Resetting the tick count lets onVolumeChangeEvent switch back to volume
                    // images.
                    countdown = 0;
                    canRecord = true;
                    voiceTriggered = false;
                    Log.e("MainActivity", "收到语音触发结束代码");
                    Log.e("MainActivity", "收到数据的长度----> " + audioBuffer.size());
                    // Closing both ends and nulling them means the next audio packet opens a new
                    // pipe and asks the recognizer to read it from the start.
                    if (pipeOutput != null && pipeInput != null) {
                        pipeOutput.close();
                        pipeInput.close();
                        pipeOutput = null;
                        pipeInput = null;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MySpeechRecognizer.getInstance().stopListening();
                        }
                    });
                } else {
                    Log.e("Current Count", "" + countdown);
                    // Audio counts only after a start command and before the timeout; otherwise it
                    // is dropped without touching the buffer.
                    if (canRecord && voiceTriggered) {
                        Log.e("MainActivity", "长度=" + value.length);
                        // Packets are 123 bytes. A 150-byte notification decodes the first 123,
                        // and the remaining 27 are cleared by the next notification. A
                        // notification shorter than 123 bytes is dropped.
                        audioBuffer.clear();
                        for (byte dataByte : value) {
                            audioBuffer.add(dataByte);
                            if (audioBuffer.size() == 123) {
                                // 凑满一包后去掉包头，逐帧解码为 PCM 并写入识别的输入流
                                for (List frame : IntentUtils.splitList(audioBuffer.subList(3, 123), 3)) {
                                    // A new 640-byte buffer per frame, decoded with 320 as the
                                    // frame size, and the whole 640 bytes are written to the pipe.
                                    byte[] pcm = new byte[640];
                                    opusDecoder.decode(IntentUtils.toByteArray(frame), pcm, 320);
                                    Log.e("MainActivity", "opus解析结果------");
                                    // The first frame of a session creates the pipe, writes itself
                                    // and gives the input end to InFileStream before the
                                    // recognizer reads, so the first frame is not lost.
                                    if (pipeInput == null) {
                                        pipeOutput = new PipedOutputStream();
                                        pipeInput = new PipedInputStream();
                                        pipeInput.connect(pipeOutput);
                                        pipeOutput.write(pcm, 0, pcm.length);
                                        InFileStream.setInputStream(pipeInput);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MySpeechRecognizer.getInstance().readFile();
                                            }
                                        });
                                    } else {
                                        pipeOutput.write(pcm, 0, pcm.length);
                                    }
                                    // 连续静音帧过多时结束识别
                                    if ((float) IntentUtils.calculateVolume(pcm) <= 13.0F) {
                                        silentFrameCount++;
                                        if (silentFrameCount > 80) {
                                            MySpeechRecognizer.getInstance().stopListening();
                                            silentFrameCount = 0;
                                            Log.e("测试", "VAD结束语音识别");
                                        }
                                        // Skips the reset below so consecutive silent frames keep
                                        // adding up.
                                        continue;
                                    }
                                    silentFrameCount = 0;
                                }
                                Log.e("MainActivity", "每次讯飞写入=");
                                audioBuffer.clear();
                            }
                        }
                    }
                }
            } catch (Error e) {
                Log.e("测试", "Error：" + e);
                if (voiceDialog != null && voiceDialog.isShowing()) {
                    voiceDialog.dismiss();
                    voiceDialogHidden = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.e("测试", "onCharacteristicWrite");
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // On connect the flag and decoder are set up first, then listeners are told, and
            // service discovery waits 2000 ms on the main thread before it starts.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                AppConfig.isBluetoothConnected = true;
                opusDecoder.init(16000, 1);
                if (Build.VERSION.SDK_INT >= 21) {
                    // requestMtu exists from API 21, so older devices keep the default MTU.
                    Log.e("测试", "requestMtu:" + gatt.requestMtu(150));
                }
                // The TextHolder goes to onSimpleEvent, which has no case for this text and
                // ignores it.
                EventBus.getDefault().post(new TextHolder("BLE_FINISH"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(BluetoothStateEvent.obtain(true));
                        EventBus.getDefault().post(new BleConnectEvent(true));
                        bluetoothGuideLayout.setVisibility(View.GONE);
                        closeBluetoothButton.setVisibility(View.GONE);
                        ToastUtil.showToast(MainActivity.this, "BLE连接成功，您可以进行语音通话了");
                        if (connectProgressDialog != null && connectProgressDialog.isShowing()) {
                            connectProgressDialog.dismiss();
                        }
                    }
                });
                Observable.timer(2000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        gatt.discoverServices();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                EventBus.getDefault().post(new BleConnectEvent(false));
                EventBus.getDefault().post(BluetoothStateEvent.obtain(false));
                EventBus.getDefault().post(new TextHolder("BLE_DEFAULT"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothGuideLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.isWakeSessionActive) {
                            bluetoothStateView.setText(getString(R.string.faild_bluetooth_device));
                            closeBluetoothButton.setVisibility(View.VISIBLE);
                            arrowBluetoothView.setVisibility(View.GONE);
                        }
                        ToastUtil.showToast(MainActivity.this, "BLE连接失败");
                        if (connectProgressDialog != null && connectProgressDialog.isShowing()) {
                            connectProgressDialog.dismiss();
                        }
                    }
                });
                // After a disconnect the GATT object is closed and the subscribed UUID list
                // cleared, so the next connection's discovery subscribes every characteristic
                // again.
                gatt.disconnect();
                gatt.close();
                AppConfig.subscribedUuids.clear();
                AppConfig.isBluetoothConnected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e("测试", "onServicesDiscovered");
            super.onServicesDiscovered(gatt, status);
            List<BluetoothGattService> services = gatt.getServices();
            MainActivity.this.gatt = gatt;
            for (BluetoothGattService service : services) {
                if (!AppConfig.serviceUuid.equals(service.getUuid().toString())) {
                    continue;
                }
                voiceService = service;
                Log.e("测试", "服务的UUID=" + service.getUuid());
                // The label lets an already-subscribed UUID skip straight to the next
                // characteristic, so rediscovery on the same connection does not subscribe twice.
                characteristics:
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (gatt == null || characteristic == null) {
                        return;
                    }
                    for (int i = 0; i < AppConfig.subscribedUuids.size(); i++) {
                        if (characteristic.getUuid().equals(AppConfig.subscribedUuids.get(i))) {
                            continue characteristics;
                        }
                    }
                    // The UUID is recorded before subscribing, so a failed subscription is not
                    // retried by a later discovery.
                    AppConfig.subscribedUuids.add(characteristic.getUuid());
                    boolean subscribed = gatt.setCharacteristicNotification(characteristic, true);
                    Log.e("测试", "写入类型=" + characteristic.getWriteType()
                            + ",是否订阅成功=" + subscribed + ",uuid=" + characteristic.getUuid());
                    if (subscribed) {
                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                        if (descriptors != null && descriptors.size() > 0) {
                            for (BluetoothGattDescriptor descriptor : descriptors) {
                                // Every descriptor of a subscribed characteristic gets the
                                // notification-enable value, which the device needs before it
                                // sends notifications.
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles the reply to an activation code, whether typed or scanned; it runs on the HTTP
     * client's thread, so the scan is posted to the main thread.
     */
    private Callback httpCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String jsonData = response.body().string();
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // Missing fields fall back: result_code to -1, verfiycode to 10003 and message to
                // a generic network error text.
                int resultCode = jsonObject.optInt("result_code", -1);
                JSONObject data = jsonObject.optJSONObject("data");
                String message = data != null
                        ? data.optString("message", "网络数据异常，请稍后再试")
                        : "网络数据异常，请稍后再试";
                // Example: result_code 1 with verfiycode 20003 activates. result_code 1 with an
                // empty data object toasts the fallback text. result_code 0 toasts the data
                // message.
                if (resultCode == 1) {
                    if (data != null) {
                        int verifyCode = data.optInt("verfiycode", 10003);
                        if (verifyCode == 20003) {
                            // On success the headset name and address become the activated ones, the
                            // wake session is marked active, and a BLE scan starts on the main
                            // thread.
                            BluetoothHeadsetUtil.activatedName = BluetoothHeadsetUtil.headsetName;
                            BluetoothHeadsetUtil.activatedAddress = BluetoothHeadsetUtil.headsetAddress;
                            ToastUtil.showToast(MainActivity.this, message);
                            AppConfig.isWakeSessionActive = true;
                            EventBus.getDefault().post(BluetoothStateEvent.obtain(true));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startBleScan();
                                }
                            });
                        } else if (verifyCode != 20003) {
                            ToastUtil.showToast(MainActivity.this, message);
                        }
                    }
                    // Set for any result_code of 1, whether the verify code succeeded or not.
                    AppConfig.hasBluetoothHeadset = true;
                } else {
                    ToastUtil.showToast(MainActivity.this, message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            ToastUtil.showToast(MainActivity.this, "网络异常，请稍后再试");
            AppLog.logAndUpload("Posting Json message failed! Exception: %s", e.toString());
        }
    };

    /**
     * Connects to the first advertised device whose name contains the headset name; for example a
     * headset name "ABC" matches a device named "ABC-1".
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                if (result != null && result.getDevice() != null && !TextUtils.isEmpty(BluetoothHeadsetUtil.headsetName)
                        && !TextUtils.isEmpty(result.getDevice().getName())
                        && result.getDevice().getName().contains(BluetoothHeadsetUtil.headsetName)) {
                    // The scan is stopped before connecting, so only the first device whose name
                    // contains headsetName is connected to.
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(this);
                    }
                    // autoConnect is false, so this is a direct connection attempt whose outcome
                    // arrives in gattCallback.onConnectionStateChange.
                    result.getDevice().connectGatt(AppConfig.appContext, false, gattCallback);
                    // The progress dialog is dismissed by onConnectionStateChange on both connect
                    // and disconnect.
                    showConnectProgressDialog();
                }
            } catch (Exception e) {
                // 扫描结果处理失败时忽略
            }
        }
    };


    /**
     * Adds a location message to the store with its speak options, then opens the map screen for
     * the configured city.
     */
    void requestLocation() {
        if (!pendingLocation) {
            return;
        }
        pendingLocation = false;
        Msg msg = new Msg(-1, "我的位置");
        MessageStore.addAndSpeakWithOptions(msg, true, false, true);
        MapLocationActivity.startForLocation(this, null, AppConfig.locationCity);
    }

    /**
     * The four denial handlers only toast; first and repeated denials of a permission show the
     * same text.
     */
    void onLocationPermissionDenied() {
        ToastUtil.showToast(this, getString(R.string.no_location_permissions));
    }

    void onLocationPermissionDeniedAgain() {
        ToastUtil.showToast(this, getString(R.string.no_location_permissions));
    }

    void onPhonePermissionDenied() {
        ToastUtil.showToast(this, getString(R.string.no_phone_permissions));
    }

    void onPhonePermissionDeniedAgain() {
        ToastUtil.showToast(this, getString(R.string.no_phone_permissions));
    }

    /**
     * Runs only on API 23 and later and only when the app is not yet exempt; it opens the system
     * prompt for this package.
     */
    void requestIgnoreBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= 23
                && !((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }


    /**
     * Builds a non-cancelable dialog with four tag images that act as one toggle group (A=1, D=2,
     * B=3, C=4, 0 means none) and a 3-column grid of six avatars; confirm needs both a tag and an
     * avatar.
     */
    private void showAvatarSelectDialog() {
        final List<Integer> greyIds = new ArrayList<>();
        final List<Integer> highLightIds = new ArrayList<>();
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        View avatarView = getLayoutInflater().inflate(R.layout.dialog_select_id, null);
        RecyclerView recyclerView = avatarView.findViewById(R.id.rv_ids);
        final ImageView ivYoungA = avatarView.findViewById(R.id.rb_young_adult);
        final ImageView ivOldB = avatarView.findViewById(R.id.rb_middle_aged);
        final ImageView ivNewbornC = avatarView.findViewById(R.id.rb_newborn);
        final ImageView ivForeignerD = avatarView.findViewById(R.id.rb_foreigner);
        confirmButton = avatarView.findViewById(R.id.iv_enter);
        ivOldB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second click on the selected tag clears it back to 0; any other click selects
                // this tag and greys out the other three.
                if (selectedTag == 3) {
                    ivOldB.setBackgroundResource(R.drawable.personal_time_b_unchecked);
                    selectedTag = 0;
                } else {
                    ivOldB.setBackgroundResource(R.drawable.personal_time_b);
                    ivNewbornC.setBackgroundResource(R.drawable.personal_time_c_unchecked);
                    ivYoungA.setBackgroundResource(R.drawable.personal_time_a_unchecked);
                    ivForeignerD.setBackgroundResource(R.drawable.personal_time_d_unchecked);
                    selectedTag = 3;
                }
                updateConfirmButton();
            }
        });

        ivForeignerD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedTag == 2) {
                    ivForeignerD.setBackgroundResource(R.drawable.personal_time_d_unchecked);
                    selectedTag = 0;
                } else {
                    ivForeignerD.setBackgroundResource(R.drawable.personal_time_d);
                    ivOldB.setBackgroundResource(R.drawable.personal_time_b_unchecked);
                    ivNewbornC.setBackgroundResource(R.drawable.personal_time_c_unchecked);
                    ivYoungA.setBackgroundResource(R.drawable.personal_time_a_unchecked);
                    selectedTag = 2;
                }
                updateConfirmButton();
            }
        });

        ivYoungA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedTag == 1) {
                    ivYoungA.setBackgroundResource(R.drawable.personal_time_a_unchecked);
                    selectedTag = 0;
                } else {
                    ivYoungA.setBackgroundResource(R.drawable.personal_time_a);
                    ivForeignerD.setBackgroundResource(R.drawable.personal_time_d_unchecked);
                    ivOldB.setBackgroundResource(R.drawable.personal_time_b_unchecked);
                    ivNewbornC.setBackgroundResource(R.drawable.personal_time_c_unchecked);
                    selectedTag = 1;
                }
                updateConfirmButton();
            }
        });

        ivNewbornC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedTag == 4) {
                    ivNewbornC.setBackgroundResource(R.drawable.personal_time_c_unchecked);
                    selectedTag = 0;
                } else {
                    ivNewbornC.setBackgroundResource(R.drawable.personal_time_c);
                    ivYoungA.setBackgroundResource(R.drawable.personal_time_a_unchecked);
                    ivForeignerD.setBackgroundResource(R.drawable.personal_time_d_unchecked);
                    ivOldB.setBackgroundResource(R.drawable.personal_time_b_unchecked);
                    selectedTag = 4;
                }
                updateConfirmButton();
            }
        });
        // Resource ids are looked up by name person1..person6 with and without _unchecked; a
        // missing drawable gives id 0.
        for (int i = 1; i < 7; i++) {
            String avatarMinusSelected = "person" + i + "_unchecked";
            String avatarNormal = "person" + i;
            greyIds.add(getResources().getIdentifier(avatarMinusSelected, "drawable", getApplicationInfo().packageName));
            highLightIds.add(getResources().getIdentifier(avatarNormal, "drawable", getApplicationInfo().packageName));
        }

        // Six avatars in three columns make two rows.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        avatarAdapter = new AvatarAdapter(greyIds, highLightIds);
        avatarAdapter.setSelectable(true);
        recyclerView.setAdapter(avatarAdapter);

        dialog.setView(avatarView);
        // The dialog cannot be dismissed by back or outside touch, so confirm is the only way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        avatarAdapter.notifyDataSetChanged();

        // The dialog is shown only while the activity is alive; otherwise it is built but never
        // shown.
        dialog.setOwnerActivity(this);
        Activity ownerActivity = dialog.getOwnerActivity();
        if (ownerActivity != null && !ownerActivity.isDestroyed() && !ownerActivity.isFinishing()) {
            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adapter positions 1 to 6 map to a fixed name, sex and avatar drawable name; with
                // no tag or no avatar the branch below runs instead.
                if (avatarAdapter.getSelectedPosition() > 0 && selectedTag > 0) {
                    switch (avatarAdapter.getSelectedPosition()) {
                        case 1:
                            SettingsStore.setName("阿拉的小哥哥");
                            SettingsStore.setSex("男");
                            SettingsStore.saveAvatar("avator3");
                            break;
                        case 2:
                            SettingsStore.setName("阿拉的小姐姐");
                            SettingsStore.setSex("女");
                            SettingsStore.saveAvatar("avator4");
                            break;
                        case 3:
                            SettingsStore.setName("阿拉的大夥伴");
                            SettingsStore.setSex("男");
                            SettingsStore.saveAvatar("avator2");
                            break;
                        case 4:
                            SettingsStore.setName("阿拉的小男孩");
                            SettingsStore.setSex("男");
                            SettingsStore.saveAvatar("avator1");
                            break;
                        case 5:
                            SettingsStore.setName("阿拉的小萝莉");
                            SettingsStore.setSex("女");
                            SettingsStore.saveAvatar("avator5");
                            break;
                        case 6:
                            SettingsStore.setName("阿拉的小萌妹");
                            SettingsStore.setSex("女");
                            SettingsStore.saveAvatar("avator7");
                            break;
                    }
                    //确定选择后关闭dialog
                    dialog.dismiss();
                    // Repaints the drawer avatar and nickname from the values just saved.
                    updateAvatar();
                } else {
                    ToastUtil.showToast(MainActivity.this, getString(R.string.please_select_tag));
                    // After the hint the confirm button is disabled for 2000 ms on a background
                    // thread, then enabled again on the main thread.
                    confirmButton.setEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SystemClock.sleep(2000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    confirmButton.setEnabled(true);
                                }
                            });
                        }
                    }).start();
                }

            }
        });

    }

    /**
     * Restarts the recording countdown. countdown goes back to 0, any previous subscription is
     * disposed, and a 1 s interval starts whose onSubscribe stores the new disposable.
     */
    private void startCountdownTimer() {
        countdown = 0;
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        Observable.interval(1L, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        timerDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        countdown++;
                        // Ticks 7 to 10 post an image update; at tick 10 the remaining count is 0,
                        // no case matches, and the image is left alone.
                        if (countdown >= 7) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (voiceDialog != null && voiceDialog.isShowing()) {
                                        ImageView imageView = voiceDialog.findViewById(R.id.voice_volume);
                                        int left = timeoutSeconds - countdown;
                                        switch (left) {
                                            case 1:
                                                imageView.setImageResource(R.drawable.timer_1);
                                                break;
                                            case 2:
                                                imageView.setImageResource(R.drawable.timer_2);
                                                break;
                                            case 3:
                                                imageView.setImageResource(R.drawable.timer_3);
                                                break;
                                        }
                                    }
                                }
                            });
                        }

                        // At tick 10 recording stops. canRecord is cleared and the dialog and
                        // timer end. A running synthesis is stopped; if none is running, listening
                        // is stopped, which finishes recognition.
                        if (countdown == timeoutSeconds) {
                            Log.d("ManiActivity", "aleady go to 10");
                            countdown = 0;
                            canRecord = false;
                            if (voiceDialog != null && voiceDialog.isShowing()) {
                                voiceDialog.dismiss();
                            }
                            if (timerDisposable != null) {
                                timerDisposable.dispose();
                            }
                            if (MySpeechSynthesizer.getInstance().isSpeeching()) {
                                MySpeechSynthesizer.getInstance().stop();
                            } else if (MySpeechRecognizer.getInstance().isListening()) {
                                MySpeechRecognizer.getInstance().stopListening();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Scans only inside a wake session. Without location services it opens location settings with
     * request code 10, and onActivityResult retries the scan on return.
     */
    private void startBleScan() {
        if (!AppConfig.isWakeSessionActive) {
            return;
        }
        if (!IntentUtils.isLocationEnabled()) {
            ToastUtil.showToast(this, getString(R.string.scan_ble_tip));
            Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(locationIntent, 10);
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) AppConfig.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // The labels change even when the adapter is off, and in that case no scan is started.
        titleBar.getConnectionStatus().setText(R.string.ble_no_connect);
        bluetoothStateView.setText(getString(R.string.searching_bluetooth_device));
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        }

    }

    /**
     * Takes a View so it can serve as the guide banner's click listener through a method
     * reference.
     */
    private void openSpeakerBoxConnect(View view) {
        // 开始连接外声盒子
        Intent intent = new Intent(MainActivity.this, SpeakerBoxConnectActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a new non-cancelable progress dialog on every call and shows it only while the
     * activity is alive.
     */
    private void showConnectProgressDialog() {
        connectProgressDialog = new ProgressDialog(this);
        connectProgressDialog.setOwnerActivity(this);
        Activity ownerActivity = connectProgressDialog.getOwnerActivity();
        connectProgressDialog.setMessage(getString(R.string.progress_connect));
        connectProgressDialog.setCancelable(false);
        connectProgressDialog.getWindow().setBackgroundDrawableResource(R.drawable.main_music_bg);
        if (ownerActivity != null && !ownerActivity.isDestroyed() && !ownerActivity.isFinishing()) {
            connectProgressDialog.show();
        }
    }

    /**
     * Creates the voice dialog, pauses music and shows the microphone state. With volume control,
     * restartOrTap 2 hides the slide-to-cancel hint, as for a device trigger; any other value
     * shows it. Any exception is logged and no dialog is shown.
     */
    private void showVoiceDialog(boolean hasVolumeControl, int restartOrTap) {
        try {
            voiceDialog = VoiceDialog.create(MainActivity.this);
            ImageView imageView = voiceDialog.findViewById(R.id.voice_volume);
            imageView.setImageResource(R.drawable.voice_1);

            if (MusicPlayer.isPlaying()) {
                MusicPlayer.pausePlayback();
            }

            if (hasVolumeControl) {
                LinearLayout linearLayout = voiceDialog.findViewById(R.id.ll_micphone);
                LinearLayout linearLayoutCancel = voiceDialog.findViewById(R.id.ll_voice_back);
                linearLayout.setVisibility(View.VISIBLE);
                linearLayoutCancel.setVisibility(View.GONE);
                if (restartOrTap != 2) {
                    voiceDialog.findViewById(R.id.tv_scroll_cancel).setVisibility(View.VISIBLE);
                } else {
                    voiceDialog.findViewById(R.id.tv_scroll_cancel).setVisibility(View.GONE);
                }
            } else {
                LinearLayout linearLayout = voiceDialog.findViewById(R.id.ll_micphone);
                LinearLayout linearLayoutCancel = voiceDialog.findViewById(R.id.ll_voice_back);
                linearLayout.setVisibility(View.VISIBLE);
                linearLayoutCancel.setVisibility(View.GONE);
                voiceDialog.findViewById(R.id.tv_scroll_cancel).setVisibility(View.VISIBLE);
            }
            voiceDialog.setOwnerActivity(this);
            Activity ownerActivity = voiceDialog.getOwnerActivity();
            if (ownerActivity != null && !ownerActivity.isDestroyed() && !ownerActivity.isFinishing()) {
                voiceDialog.show();
                // voiceDialogHidden is cleared only when the dialog is really shown, so
                // finger-release logic can tell whether recognition has a visible dialog.
                voiceDialogHidden = false;
            }

        } catch (Exception e) {
            Log.e("MainActivity", "Exception:" + e);
        }
    }

    /**
     * Compares the point with the seek bar's getX/getY bounds; the event coordinates must be
     * relative to the seek bar's parent for this to hold. Edges count as outside.
     */
    private boolean isInsideSeekBar(float x, float y) {
        return (x > progressSeekBar.getX() && x < progressSeekBar.getX() +
                progressSeekBar.getWidth() && y > progressSeekBar.getY() &&
                y < progressSeekBar.getY() + progressSeekBar.getHeight());
    }

    /**
     * Takes a View so it can be the close button's listener; it hides the banner and the close
     * button and shows the arrow.
     */
    private void hideBluetoothGuide(View view) {
        bluetoothGuideLayout.setVisibility(View.GONE);
        closeBluetoothButton.setVisibility(View.GONE);
        arrowBluetoothView.setVisibility(View.VISIBLE);
    }

    /**
     * Stops any synthesis and any running recognition before starting a new one, so only one
     * listening session exists.
     */
    private void startSpeechRecognition(boolean hasCountdown) {
        Log.d("MainActivity", "speechOnClick");
        quickFunctionsPanel.isPanelVisible();
        if (MySpeechSynthesizer.getInstance().isSpeeching()) {
            MySpeechSynthesizer.getInstance().stop();
        }
        if (MySpeechRecognizer.getInstance().isListening()) {
            MySpeechRecognizer.getInstance().stopListening();
        }
        MySpeechRecognizer.getInstance().startListening();
        if (hasCountdown) {
            startCountdownTimer();
        }


    }

    /**
     * Same as showVoiceDialog except the slide-to-cancel hint is shown in both branches.
     */
    private void showVoiceDialogWithMic(boolean hasVolumeControl) {
        try {
            voiceDialog = VoiceDialog.create(MainActivity.this);
            ImageView imageView = voiceDialog.findViewById(R.id.voice_volume);
            imageView.setImageResource(R.drawable.voice_1);

            if (MusicPlayer.isPlaying()) {
                MusicPlayer.pausePlayback();
            }


            if (hasVolumeControl) {
                LinearLayout linearLayout = voiceDialog.findViewById(R.id.ll_micphone);
                LinearLayout linearLayoutCancel = voiceDialog.findViewById(R.id.ll_voice_back);
                linearLayout.setVisibility(View.VISIBLE);
                linearLayoutCancel.setVisibility(View.GONE);
                voiceDialog.findViewById(R.id.tv_scroll_cancel).setVisibility(View.VISIBLE);
            } else {
                LinearLayout linearLayout = voiceDialog.findViewById(R.id.ll_micphone);
                LinearLayout linearLayoutCancel = voiceDialog.findViewById(R.id.ll_voice_back);
                linearLayout.setVisibility(View.VISIBLE);
                linearLayoutCancel.setVisibility(View.GONE);
                voiceDialog.findViewById(R.id.tv_scroll_cancel).setVisibility(View.VISIBLE);
            }
            voiceDialog.setOwnerActivity(this);
            Activity ownerActivity = voiceDialog.getOwnerActivity();
            if (ownerActivity != null && !ownerActivity.isDestroyed() && !ownerActivity.isFinishing()) {
                voiceDialog.show();
                voiceDialogHidden = false;
            }

        } catch (Exception e) {
            Log.e("MainActivity", "Exception:" + e);
        }

    }

    private void showInactiveBluetoothDialog() {
        // Returns while the dialog is still showing, so repeated notifications from an inactive
        // device do not stack dialogs.
        if (alertDialog != null && alertDialog.isShowing()) return;
        if (builder == null) {
            builder = new AlertDialog.Builder(this);
        }
        builder.setMessage("蓝牙设备未激活，无法控制手机");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false).create();
        // The builder is reused, so its message and button are set again before each show.
        alertDialog = builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NewApi")
    public void BLEConnected(BluetoothDeviceHolder deviceHolder) {
        if (deviceHolder.getDevice() != null) {
            Log.e("测试", "BLEConnected");
            bluetoothStateView.setText(getString(R.string.connecting_bluetooth_device));
            deviceHolder.getDevice().connectGatt(AppConfig.appContext, false, gattCallback);
        }
    }

    @Override
    public void onFunctionClick(TextView view) {
        String query;
        switch (view.getText().toString()) {
            case "国学养成":
                query = "国学诗词";
                ResponseHandler.onUserText(query);
                break;
            case "故事宝盒":
                query = "故事";
                ResponseHandler.onUserText(query);
                break;
            case "天天听歌":
                // Clears the user-pause flag so the music that the query starts is not held back.
                MusicPlayer.suspended = false;
                query = "唱歌";
                ResponseHandler.onUserText(query);
                break;
            case "唐诗宋词":
                double value = Math.random();
                // Compares two fresh random numbers, so each of the two queries is picked about
                // half the time.
                query = (value > Math.random()) ? "来一首唐诗" : "放一首宋词";
                ResponseHandler.onUserText(query);
                break;
            case "英文互译":
                WebActivity.start(MainActivity.this, "http://fanyi.baidu.com/", true);
                break;
            case "计算神童":
                query = "打开计算器";
                ResponseHandler.onUserText(query);
                break;
            case "我的足迹":
                Intent timeMachineIntent = new Intent(MainActivity.this, TimeMachineActivity.class);
                MainActivity.this.startActivity(timeMachineIntent);
                break;
            case "更多技能":
                Intent i = new Intent(MainActivity.this, SkillActivity.class);
                MainActivity.this.startActivity(i);
                break;
        }
        quickFunctionsPanel.hidePanel();
    }


    /**
     * true switches to voice mode (hold-to-talk button, keyboard hidden); false switches to text
     * mode and opens the keyboard. Each branch runs only when the button visibility shows the
     * other mode, so repeated calls do nothing.
     */
    public void setInputMode(boolean enable) {
        if (enable && (speechButton.getVisibility() == View.GONE)) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            voiceInputButton.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            speechButton.setVisibility(View.VISIBLE);
            textInputButton.setVisibility(View.VISIBLE);
            inputVisible = false;
        } else if (!enable && (speechButton.getVisibility() == View.VISIBLE)) {
            speechButton.setVisibility(View.GONE);
            textInputButton.setVisibility(View.GONE);
            voiceInputButton.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);
            editText.requestFocus();
            inputMethodManager.showSoftInput(editText, 0);
            inputVisible = true;
        }
    }

    /**
     * The confirm image turns to the active one only when both an avatar (position above 0) and a
     * tag are chosen.
     */
    public void updateConfirmButton() {
        if (confirmButton != null && avatarAdapter != null) {
            if (avatarAdapter.getSelectedPosition() > 0 && selectedTag > 0)
                confirmButton.setImageResource(R.drawable.sure);
            else confirmButton.setImageResource(R.drawable.sure1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityEvent(OpenActivityEvent entry) {
        if (AppConfig.stayInBackground) {
            try {
                Class activityClass = entry.getActivityClass();
                if (activityClass == MusicListActivity.class) {
                    JSONArray array = AppConfig.lastSongListJson.optJSONArray("song_list");
                    // A missing array leaves the old list untouched; otherwise the list is cleared
                    // and refilled, with missing fields getting defaults such as "unknown".
                    if (array != null) {
                        AppConfig.songList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            Song song = new Song(array.getJSONObject(i).optString("musicUrl", ""),
                                    array.getJSONObject(i).optString("songName", "unknown"),
                                    array.getJSONObject(i).optString("artist", "unknown"),
                                    array.getJSONObject(i).optString("albumIcon", "unkown"));
                            AppConfig.songList.add(song);
                        }
                    }
                }
                if (entry.getActivityClass() == FMListActivity.class) {
                    JSONArray array = AppConfig.lastFmJson.optJSONArray("tracks");
                    if (array != null) {
                        AppConfig.fmList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            Fm fm = new Fm(array.getJSONObject(i).optInt("duration", 1),
                                    array.getJSONObject(i).optString("album_title", "unknown"),
                                    array.getJSONObject(i).optString("cover_url_large", ""),
                                    array.getJSONObject(i).optString("play_url_64", ""),
                                    array.getJSONObject(i).optString("track_title", "unkown"),
                                    array.getJSONObject(i).optInt("play_count", 1),
                                    array.getJSONObject(i).optLong("created_at", 1L));
                            AppConfig.fmList.add(fm);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(this, entry.getActivityClass());
            intent.putExtra("type", entry.getType());
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //获取扫描结果，data 会返回扫描后的结果
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String errorMessage;
            if (result.getContents() == null) {
                errorMessage = getString(R.string.no_content);
                ToastUtil.showToast(MainActivity.this, errorMessage);
            } else {
                String contentResult = result.getContents();
                if (StringUtil.hasNoSpace(contentResult)) {
                    HttpClient.activate(contentResult, httpCallback);
                } else {
                    errorMessage = getString(R.string.format_error) + contentResult;
                    ToastUtil.showToast(MainActivity.this, errorMessage);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 10 is the return from location settings opened by startBleScan, so the
            // scan is retried.
            if (requestCode == 10) {
                this.startBleScan();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!MusicPlayer.isPlaying()) {
            MusicPlayer.release();
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (quickFunctionsPanel.isPanelVisible()) {
            quickFunctionsPanel.hidePanel();
        } else if (MySpeechRecognizer.getInstance().isListening()) {
            MySpeechRecognizer.getInstance().cancel();
        } else if (MySpeechSynthesizer.getInstance().isSpeeching()) {
            MySpeechSynthesizer.getInstance().stop();
        } else {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastBackPressTime) < 2 * 1000) {
                moveTaskToBack(true);
            } else {
                lastBackPressTime = currentTime;
                Toast.makeText(this, R.string.exit_hint, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothStateEvent toggle) {
        if (toggle.isEnabled()) {
            MySpeechSynthesizer.switchParams(true);
            if (AppConfig.isBluetoothConnected && AppConfig.isWakeSessionActive) {
                titleBar.getConnectionStatus().setText(getString(R.string.connected));
                bluetoothGuideLayout.setVisibility(View.GONE);
                return;
            } else if (!AppConfig.isBluetoothConnected && AppConfig.isWakeSessionActive) {
                bluetoothStateView.setText(R.string.connect_bluetooth);
                closeBluetoothButton.setVisibility(View.GONE);
                titleBar.getConnectionStatus().setText(R.string.ble_no_connect);
            } else {
                // Not active: the title shows the Bluetooth text only when headsetName contains the
                // ble_bluetooh_name text.
                if (BluetoothHeadsetUtil.headsetName.contains(getString(R.string.ble_bluetooh_name))) {
                    titleBar.getConnectionStatus().setText(R.string.bluetooth_connection_status);
                } else {
                    titleBar.getConnectionStatus().setText(getString(R.string.no_connect));
                }
                bluetoothStateView.setText(R.string.connect_bluetooth);
                closeBluetoothButton.setVisibility(View.GONE);
            }
        } else {
            bluetoothStateView.setText(R.string.connect_bluetooth);
            closeBluetoothButton.setVisibility(View.GONE);
            // 断开蓝牙连接
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                AppConfig.isBluetoothConnected = false;
            }
            titleBar.getConnectionStatus().setText(getString(R.string.no_connect));
            MySpeechSynthesizer.switchParams(false);
        }

        bluetoothGuideLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        Intent i;
        switch (view.getId()) {
            // 点击打开QuickFunctionsPanel
            case R.id.quick_functions:
                // The panel layout adapts to whether the navigation bar is visible.
                boolean hasNavigationBar = IntentUtils.isNavBarVisible(this, getWindow());
                quickFunctionsPanel.updatePanelForNavBar(hasNavigationBar);
                break;
            case R.id.text_input:
                setInputMode(false);
                voiceInputButton.setVisibility(View.VISIBLE);
                break;
            case R.id.voice_input:
                setInputMode(true);
                break;
            case R.id.nav_icon:
                i = new Intent(MainActivity.this, UserInfoActivity.class);
                startActivity(i);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.nav_settings:
                i = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(i);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.nav_feedback:
                FeedbackActivity.start(this);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.nav_speaker_box_connect:
                i = new Intent(MainActivity.this, SpeakerBoxConnectActivity.class);
                startActivity(i);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.nav_help:
                i = new Intent(MainActivity.this, GuideActivity.class);
                startActivity(i);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            // Tries the following checks in order. With no_connect shown while connected, or with
            // a headset name lacking the BLE name, it asks to open Bluetooth settings. Inside an
            // active session it toasts or opens the box list. Otherwise, without a headset it asks
            // for settings, and with one it shows the activation dialog.
            case R.id.menu_button:
                if (titleBar.getConnectionStatus().getText().equals(getString(R.string.no_connect)) && AppConfig.isBluetoothConnected) {
                    showBluetoothSettingsDialog();
                } else if (!TextUtils.isEmpty(BluetoothHeadsetUtil.headsetName) && !BluetoothHeadsetUtil.headsetName.contains(getString(R.string.ble_bluetooh_name))) {
                    // 没有连接智能蓝牙设备，提示用户进行开启
                    showBluetoothSettingsDialog();
                } else {
                    if (AppConfig.isWakeSessionActive) {
                        if (AppConfig.isBluetoothConnected) {
                            ToastUtil.showToast(this, getString(R.string.actived));
                        } else {
                            i = new Intent(MainActivity.this, BoxListActivity.class);
                            MainActivity.this.startActivity(i);
                        }
                    } else {
                        if (BluetoothHeadsetUtil.headsetName == null || BluetoothHeadsetUtil.headsetAddress == null) {
                            showBluetoothSettingsDialog();
                        } else {
                            View textInputView = getLayoutInflater().inflate(R.layout.dialog_input_active, null);
                            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(textInputView).setCancelable(true).create();
                            ImageView active = textInputView.findViewById(R.id.bt_active);
                            ImageView close = textInputView.findViewById(R.id.iv_close);
                            TextView scan = textInputView.findViewById(R.id.ll_active);
                            final EditText editText = textInputView.findViewById(R.id.et_active);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setOwnerActivity(this);
                            Activity ownerActivity = dialog.getOwnerActivity();
                            if (ownerActivity != null && !ownerActivity.isDestroyed() && !ownerActivity.isFinishing()) {
                                dialog.show();
                                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            }

                            active.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A code containing no spaces is sent for activation and the
                                    // dialog closes; otherwise the dialog stays with an error
                                    // toast.
                                    String activeCode = editText.getText().toString();
                                    if (StringUtil.hasNoSpace(activeCode)) {

                                        HttpClient.activate(activeCode, httpCallback);
                                        dialog.dismiss();
                                    } else {
                                        ToastUtil.showToast(MainActivity.this, getString(R.string.active_code_error));
                                    }
                                }
                            });
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            scan.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens the portrait-locked QR scanner; its result returns
                                    // through onActivityResult to the same activation request.
                                    new IntentIntegrator(MainActivity.this).setOrientationLocked(true).setCaptureActivity(ScanActivity.class).initiateScan();
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
                break;
            case R.id.active_button:
                break;
            // Toggles TTS, stopping any current speech when turning off, and saves "on" or "off"
            // under tts_switch, which initData reads on the next create.
            case R.id.fab_voice:
                String result;
                if (AppConfig.ttsEnabled) {
                    fabVoiceView.setImageResource(R.drawable.mean_right_lx);
                    AppConfig.ttsEnabled = false;
                    if (MySpeechSynthesizer.getInstance().isSpeeching()) {
                        MySpeechSynthesizer.getInstance().stop();
                    }
                    ToastUtil.showToast(this, getString(R.string.tts_close));
                    result = "off";
                } else {
                    fabVoiceView.setImageResource(R.drawable.mean_right_l);
                    AppConfig.ttsEnabled = true;
                    ToastUtil.showToast(this, getString(R.string.tts_open));
                    result = "on";
                }
                SettingsStore.putString("tts_switch", result);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        instance = this;

        AppConfig.initConfigs();
        PoiLocator.locateWithCoarsePermission();
        BluetoothHeadsetUtil.init();
        MusicPlayer.startCallListening();
        // 获取版本相关信息
        loadVersionInfo();
        setContentView(R.layout.activity_main);
        // With no saved avatar the selection dialog opens and TTS is stored as "on", so a first
        // run starts with TTS enabled when initData reads it.
        if (SettingsStore.getAvatar() == null) {
            showAvatarSelectDialog();
            SettingsStore.putString("tts_switch", "on");
        }
        SettingsStore.setFirstInstallDone();
        initViews();
        initData();
        // Lets the screen show over a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        EventBus.getDefault().register(this);
        // When launched by a voice-command intent the screen is woken, voice mode is set and
        // listening starts right away with the dialog shown.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VOICE_COMMAND)) {
            // 点亮屏幕
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
            wl.acquire();
            wl.release();

            showVoiceDialogWithMic(true);
            setInputMode(true);
            MySpeechRecognizer.getInstance().startListening();
            AppLog.logInfo("MainActivity waked up");
        }
        resetBotBackend();

        // Reads the location once to derive AppConfig.adCode.
        PoiLocator.locate(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // The first four characters of the ad code are kept and "00" is appended. For
                // example, "440305" becomes "440300". A failed fix, which has no ad code, leaves it.
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0)
                    AppConfig.adCode = aMapLocation.getAdCode().substring(0, 4) + "00";
            }
        });

        showSimDialog();
        MainPermissions.requestIgnoreBatteryOptimization(this);

    }

    @Override
    protected void onDestroy() {
        AppConfig.isWakeSessionActive = false;
        AppConfig.isBluetoothConnected = false;

        super.onDestroy();
        if (hintList != null) {
            hintList.resetPageIndex();
        }
        EventBus.getDefault().unregister(this);
        BluetoothHeadsetUtil.destroy();
        // The box's link and a search still running end with the screen; the next link
        // subscribes again. close() ends the link without a callback to this screen.
        if (gatt != null) {
            gatt.close();
            AppConfig.subscribedUuids.clear();
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        MySpeechSynthesizer.getInstance().stop();
        MySpeechSynthesizer.getInstance().destroy();
        MySpeechRecognizer.getInstance().cancel();
        MySpeechRecognizer.getInstance().destroy();
        MusicPlayer.release();
        msgListAdapter.release();
        MessageStore.clearHints();
        if (voiceDialog != null) {
            voiceDialog.dismiss();
            voiceDialogHidden = true;
        }
        VoiceDialog.releaseInstance();
        voiceDialog = null;
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MusicIntentReceiver.class.getName()));

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIntentEvent(IntentHolder intentHolder) {
        // Intents from events are started through MainPermissions rather than
        // directly.
        MainPermissions.callWithPhonePermission(this, intentHolder.getIntent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgAdded(SpeechRequest event) {
        msgListAdapter.notifyDataSetChanged();
        if (event.isSilent()) {
            // Silent requests jump near the end, then scroll 70% of the list height; with 10 items
            // it jumps to position 7 first.
            msgList.scrollToPosition(msgListAdapter.getItemCount() - 3);
            msgList.smoothScrollBy(0, (int) (msgList.getHeight() * 0.7));
        }
        if (sendingText) {
            sendingText = false;
            if (event.getOnFinish() != null) {
                event.getOnFinish().onSpeechFinish();
                event.clearOnFinish();
            }
            // Music resumes after a typed request only if listening is flagged, another source
            // paused it, the user did not suspend it and nothing is being spoken.
            if (AppConfig.isListening && MusicPlayer.isPausedByOther() && !MusicPlayer.suspended && !AppConfig.isSpeaking) {
                MusicPlayer.play();
            }
        } else {
            // stop speaking before speaking the latest corpus
            if (event.isEnabled()) {
                MySpeechSynthesizer.getInstance().stop();
            }
            if (MusicPlayer.isPlaying()) {
                MusicPlayer.pausePlayback();
            }
            // Only queueable requests are spoken; one with a finish callback hands it to the
            // synthesizer and clears it so it runs once.
            if ((event.getOnFinish() != null) && event.isQueueable()) {
                MySpeechSynthesizer.getInstance().speak(event.getText(), event.getOnFinish());
                event.clearOnFinish();
            } else if (event.isQueueable()) {
                MySpeechSynthesizer.getInstance().speak(event.getText(), event.isRepeat());
            }
        }

        // Any new message hides the hint list.
        hintList.setVisibility(View.GONE);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are also forwarded to MainPermissions with the
        // request code and grant results.
        MainPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSimpleEvent(TextHolder textHolder) {
        switch (textHolder.getText()) {
            case "wakeup: stop speaking":
                MySpeechSynthesizer.getInstance().stop();
                if (MusicPlayer.isPlaying()) {
                    MusicPlayer.pausePlayback();
                }
                if (voiceDialog != null && voiceDialog.isShowing()) {
                    voiceDialog.dismiss();
                    voiceDialogHidden = true;
                }
                return;
            case "RefreshListIcon":
                msgListAdapter.notifyDataSetChanged();
                return;
            case "show hint list":
                hintList.setVisibility(View.VISIBLE);
                return;
            case "refresh tips":
                hintList.loadPage(0);
                return;
            case "remove top music":
                if (topMusicLayout.getVisibility() == View.VISIBLE) {
                    break;
                }
                return;
            case "MediaStop":
                MusicPlayer.release();
                break;
            case "CONNECT_BLE":
                startBleScan();
                return;
            case "BluetoothDialog":
                verifyBleDevice();
                return;
            // Switches to voice mode and starts listening, showing the dialog when speech begins
            // and cancelling on error.
            case "NavingWakeUp":
                setInputMode(true);
                MySpeechRecognizer.getInstance().startListening();
                MySpeechRecognizer.getInstance().setSpeechListener(new MySpeechRecognizer.onBeginOfSpeech() {
                    @Override
                    public void Begin2Speech() {
                        showVoiceDialogWithMic(true);
                    }

                    @Override
                    public void Error() {
                        if (voiceDialog != null && voiceDialog.isShowing()) {
                            voiceDialog.dismiss();
                            voiceDialogHidden = true;
                        }
                        MySpeechRecognizer.getInstance().cancel();

                    }
                });
                AppLog.logInfo("MainActivity waked up");
                return;
            default:
                return;
        }
        topMusicLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Ticks of the current recording. The timer raises it, and the stop command, finger release
     * and timeout reset it. The volume handler reads it to keep the timer images.
     */
    int countdown = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechRecognitionEvent(SpeechRecognitionEvent flag) {
        if (flag.isEnabled()) {
            if (MySpeechSynthesizer.getInstance().isSpeeching()) {
                MySpeechSynthesizer.getInstance().stop();
            }
            if (MusicPlayer.isPlaying()) {
                MusicPlayer.pausePlayback();
            }
        } else {

            if (voiceDialog != null && voiceDialog.isShowing()) {
                voiceDialog.dismiss();
                voiceDialogHidden = true;
            }
            if (timerDisposable != null) {
                timerDisposable.dispose();
            }

            // The stop command is written to characteristic AppConfig.bleCharacteristicUuid
            // only when this trigger came from the device. voiceTriggered is cleared so it is
            // written once.
            if (gatt != null && voiceService != null && voiceTriggered) {
                BluetoothGattCharacteristic rxCharacteristic = voiceService.getCharacteristic(UUID.fromString(AppConfig.bleCharacteristicUuid));
                rxCharacteristic.setValue(AppConfig.sppCommandStop);
                boolean sendResult = gatt.writeCharacteristic(rxCharacteristic);
                voiceTriggered = false;
                Log.e("测试", "语音结束写入结果" + sendResult);
            }
            try {
                if (pipeOutput != null && pipeInput != null) {
                    pipeOutput.close();
                    pipeInput.close();
                    pipeOutput = null;
                    pipeInput = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechSynthesizationEvent(SpeechSynthesisEvent event) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AppConfig.shouldWakeUp && !BluetoothHeadsetUtil.hasHeadset()) {
            WakeUpSwitchEvent wakeUpSwitch = new WakeUpSwitchEvent();
            wakeUpSwitch.setEnabled(true);
            EventBus.getDefault().post(wakeUpSwitch);
        }

        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.blank);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        // Without wake-up the recording flag is cleared on every start.
        if (!AppConfig.shouldWakeUp) {
            AppConfig.isRecording = false;
        }

        AppConfig.isMusicPlaying = false;

        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // unregister music listener first, in order to
        // avoid multiple instances
        mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MusicIntentReceiver.class.getName()));

        mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MusicIntentReceiver.class.getName()));

        // firstStart is set back to true in onStop, so requestFocus runs again on the next start
        // after a headset-connected stop.
        if (firstStart) {
            BluetoothHeadsetUtil.requestFocus();
            firstStart = false;
        }

    }

    @Override
    protected void onStop() {
        // Only when wake-up is on and a headset is present: wake-up is disabled, the dialog is
        // marked ended and listening or speaking is cancelled, and firstStart is re-armed.
        if (AppConfig.shouldWakeUp && BluetoothHeadsetUtil.hasHeadset()) {
            WakeUpSwitchEvent wakeUpSwitch = new WakeUpSwitchEvent();
            wakeUpSwitch.setEnabled(false);
            EventBus.getDefault().post(wakeUpSwitch);
            firstStart = true;
            AppConfig.dialogEnded = true;
            // stop listening or speaking
            if (MySpeechRecognizer.getInstance().isListening()) {
                MySpeechRecognizer.getInstance().cancel();
            }
            if (MySpeechSynthesizer.getInstance().isSpeeching()) {
                MySpeechSynthesizer.getInstance().cancel();
            }
        }
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVolumeChangeEvent(VolumeChangeEvent volume) {

        if (voiceDialog != null && voiceDialog.isShowing()) {
            voiceDialogHidden = false;
            //如果倒计时在7~10之间则停止改变图标
            if (countdown >= 7) return;
            ImageView imageView = voiceDialog.findViewById(R.id.voice_volume);
            imageView.setImageResource(((int) volume.getValue()) <= 10 ? R.drawable.voice_1 :
                    ((int) volume.getValue()) <= 13 ? R.drawable.voice_2 :
                            ((int) volume.getValue()) <= 16 ? R.drawable.voice_3 :
                                    ((int) volume.getValue()) <= 19 ? R.drawable.voice_4 :
                                            ((int) volume.getValue()) <= 22 ? R.drawable.voice_5 :
                                                    ((int) volume.getValue()) <= 25 ? R.drawable.voice_6 :
                                                            ((int) volume.getValue()) <= 28 ? R.drawable.voice_7 :
                                                                    ((int) volume.getValue()) <= 31 ? R.drawable.voice_8 : R.drawable.voice_9);
        }
    }

    public void updateNickname() {
        nameView.setText(SettingsStore.getName(0));
    }

    @Override
    protected void initData() {
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        String toggle = SettingsStore.getString("tts_switch", "off");
        AppConfig.ttsEnabled = toggle.equals("on");
        if (AppConfig.ttsEnabled) {
            fabVoiceView.setImageResource(R.drawable.mean_right_l);
        } else {
            fabVoiceView.setImageResource(R.drawable.mean_right_lx);
        }

    }

    @Override
    protected void initViews() {

        //头部
        closeBluetoothButton = findViewById(R.id.iv_close_bluetooth);
        arrowBluetoothView = findViewById(R.id.iv_arrow_bluetooth);
        bluetoothStateView = findViewById(R.id.tv_bluetooth_state);
        bluetoothGuideLayout = findViewById(R.id.bluetooth_guide);

        // Method references bind the close button and the banner to hideBluetoothGuide and
        // openSpeakerBoxConnect.
        closeBluetoothButton.setOnClickListener(this::hideBluetoothGuide);
        bluetoothGuideLayout.setOnClickListener(this::openSpeakerBoxConnect);

        topMusicLayout = findViewById(R.id.rl_top_music);
        albumIcon = findViewById(R.id.record_icon_top);
        songNameView = findViewById(R.id.song_name_top);
        //set ellipsize and auto scroll
        songNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        songNameView.setSingleLine(true);//不换行
        songNameView.setSelected(true);//让TextView可以获取焦点，不然无法滚动
        songNameView.setFocusable(true);
        songNameView.setFocusableInTouchMode(true);
        songNameView.setMarqueeRepeatLimit(-1);//-1就是不会停的意思

        artistView = findViewById(R.id.artist_top);
        playStateView = findViewById(R.id.play_state_top);
        progressSeekBar = findViewById(R.id.seek_bar_top);
        lengthView = findViewById(R.id.tv_length);
        playedView = findViewById(R.id.tv_played);
        playStopButton = findViewById(R.id.play_stop_top);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotation);

        titleBar = findViewById(R.id.title_bar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Consuming every touch on the drawer panel stops it from reaching the content beneath.
        findViewById(R.id.ll_drawer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        nameView = findViewById(R.id.tv_name);
        msgList = findViewById(R.id.msg_list);
        hintList = findViewById(R.id.hint_view);
        ImageView quickFunctionsButton = findViewById(R.id.quick_functions);
        textInputButton = findViewById(R.id.text_input);
        speechButton = findViewById(R.id.speech_button);
        // Hold-to-talk. Pressing schedules recognition after 300 ms. Moving compares the raw
        // finger point with the button's screen box to show the microphone or the cancel text.
        // Returning false lets the click listener run too.
        speechButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("MainActivity", "setOnTouchListener");
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: //按下时启用handler延迟发送一个message,提示语音框和显示语音按钮
                        touchDownY = (int) v.getY();
                        touchDownX = (int) v.getX();
                        touchDownTime = System.currentTimeMillis();
                        longPressHandler.sendEmptyMessageDelayed(1, 300);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lastTouchTime = System.currentTimeMillis();
                        int currentY = (int) event.getRawY();
                        int currentX = (int) event.getRawX();

                        int[] location = new int[2];
                        speechButton.getLocationOnScreen(location);

                        int buttonX = location[0];
                        int buttonY = location[1];
                        int buttonWidth = speechButton.getWidth();
                        int buttonHeight = speechButton.getHeight();
                        // These two branches act only while the dialog is showing but flagged
                        // hidden, at least 500 ms after the press.
                        if (voiceDialog != null && voiceDialogHidden && lastTouchTime -
                                touchDownTime >= 500 && voiceDialog.isShowing() && currentX >= buttonX && currentX <= buttonX + speechButton.getWidth() && currentY >= buttonY && currentY <= buttonY + speechButton.getHeight()) {

                            LinearLayout linearLayout = voiceDialog.findViewById(R.id.ll_micphone);
                            LinearLayout linearLayoutCancel = voiceDialog.findViewById(R.id.ll_voice_back);
                            TextView textViewScroll = voiceDialog.findViewById(R.id.tv_scroll);
                            linearLayout.setVisibility(View.VISIBLE); //按钮前小麦克风
                            linearLayoutCancel.setVisibility(View.GONE);
                            if (voiceDialogHidden && voiceDialog.isShowing()) {
                                textViewScroll.setVisibility(View.VISIBLE);
                            }
                        } else if (voiceDialog != null && voiceDialogHidden && lastTouchTime - touchDownTime >= 500 && voiceDialog.isShowing()) {
                            LinearLayout linearLayout = voiceDialog.findViewById(R.id.ll_micphone);
                            LinearLayout linearLayoutCancel = voiceDialog.findViewById(R.id.ll_voice_back);
                            TextView textViewScroll = voiceDialog.findViewById(R.id.tv_scroll);
                            linearLayout.setVisibility(View.GONE);
                            linearLayoutCancel.setVisibility(View.VISIBLE);
                            textViewScroll.setText("松开手指，取消发送");
                        }
                        //检查手指是否滑出了说话按钮
                        if (voiceDialog != null && voiceDialog.isShowing() && (currentX < buttonX || currentX > buttonX + speechButton.getWidth() || currentY < buttonY || currentY > buttonY + speechButton.getHeight())) {
                            LinearLayout linearLayout = voiceDialog.findViewById(R.id.ll_micphone);
                            LinearLayout linearLayoutCancel = voiceDialog.findViewById(R.id.ll_voice_back);
                            TextView textViewScroll = voiceDialog.findViewById(R.id.tv_scroll);
                            linearLayout.setVisibility(View.GONE);
                            linearLayoutCancel.setVisibility(View.VISIBLE);
                            textViewScroll.setText("松开手指，取消发送");
                        } else if (voiceDialog != null && voiceDialog.isShowing() && (currentX >= buttonX && currentX <= buttonX + speechButton.getWidth() && currentY >= buttonY && currentY <= buttonY + speechButton.getHeight())) {
                            LinearLayout linearLayout = voiceDialog.findViewById(R.id.ll_micphone);
                            LinearLayout linearLayoutCancel = voiceDialog.findViewById(R.id.ll_voice_back);
                            TextView textViewScroll = voiceDialog.findViewById(R.id.tv_scroll);
                            linearLayout.setVisibility(View.VISIBLE);
                            linearLayout.setVisibility(View.VISIBLE);
                            linearLayoutCancel.setVisibility(View.GONE);
                            if (voiceDialogHidden && voiceDialog.isShowing()) {
                                textViewScroll.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:   //抬起时根据按住的时间和位置结束或取消识别
                        longPressHandler.removeCallbacksAndMessages(null);
                        int[] upLocation = new int[2];
                        speechButton.getLocationOnScreen(upLocation);
                        int upButtonX = upLocation[0];
                        int upButtonY = upLocation[1];
                        int upButtonWidth = speechButton.getWidth();
                        speechButton.setText("按住说话");
                        int upButtonHeight = speechButton.getHeight();
                        long touchUpTime = System.currentTimeMillis();
                        int upY = (int) event.getRawY();
                        int upX = (int) event.getRawX();
                        // Released inside the button at least 500 ms after pressing, with the
                        // dialog shown, stops listening so the result is kept. For example a
                        // release at 600 ms keeps it, and one at 400 ms or outside the button
                        // cancels it.
                        if (!voiceDialogHidden && voiceDialog.isShowing() && touchUpTime - touchDownTime >= 500 && upX >= upButtonX && upX <= upButtonX + speechButton.getWidth() && upY >= upButtonY && upY <= upButtonY + speechButton.getHeight()) {
                            voiceDialog.dismiss();
                            voiceDialogHidden = true;
                            if (MySpeechSynthesizer.getInstance().isSpeeching()) {
                                MySpeechSynthesizer.getInstance().stop();
                            } else if (MySpeechRecognizer.getInstance().isListening()) {
                                MySpeechRecognizer.getInstance().stopListening();
                            }
                        } else {
                            if (voiceDialog != null && voiceDialog.isShowing()) {
                                voiceDialog.dismiss();
                                voiceDialogHidden = true;
                            }
                            if (!MySpeechSynthesizer.getInstance().isSpeeching()
                                    && MySpeechRecognizer.getInstance().isListening()) {
                                MySpeechRecognizer.getInstance().cancel();
                            }

                        }
                        // Every release ends the countdown so its ticks do not carry into the next
                        // press.
                        if (timerDisposable != null) {
                            timerDisposable.dispose();
                        }
                        countdown = 0;
                        break;
                }

                return false;

            }
        });
        voiceInputButton = findViewById(R.id.voice_input);
        editText = findViewById(R.id.edit_text);
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter sends the text even when empty, but pauses music only for non-empty text.
                // sendingText is set before sending so the resulting request is not spoken.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (MusicPlayer.isPlaying() && !TextUtils.isEmpty(editText.getText())) {
                        MusicPlayer.pausePlayback();
                    }
                    sendingText = true;
                    ResponseHandler.onUserText(editText.getText().toString());

                    editText.setText(null);
                    return true;
                }
                return false;
            }
        });
        fabVoiceView = findViewById(R.id.fab_voice);

        quickFunctionsPanel = findViewById(R.id.quick_functions_panel);
        navIconView = findViewById(R.id.nav_icon);
        updateAvatar();

        RelativeLayout mainContent = findViewById(R.id.content_main);
        setSupportActionBar(titleBar.getToolbar());
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setInputMode(true);
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        titleBar.setOnRightButtonClickListener(this);
        titleBar.setOnActiveButtonClickListener(this);
        titleBar.getConnectionStatus().setVisibility(View.VISIBLE);
        titleBar.getConnectionStatus().setText(getString(R.string.no_connect));

        quickFunctionsButton.setOnClickListener(this);
        textInputButton.setOnClickListener(this);
        voiceInputButton.setOnClickListener(this);
        navIconView.setOnClickListener(this);

        TextView textView = findViewById(R.id.tv_version);
        textView.setText("当前版本号：V" + AppConfig.versionName);

        findViewById(R.id.nav_speaker_box_connect).setOnClickListener(this);
        findViewById(R.id.nav_settings).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_help).setOnClickListener(this);
        fabVoiceView.setOnClickListener(this);

        // The panel locks the main content layout while it is used.
        quickFunctionsPanel.setLockLayout(mainContent);

        // The adapter wraps MessageStore's own list, so the notifyDataSetChanged calls in the
        // subscribers show store changes without copying.
        msgListAdapter = new MessageAdapter(MessageStore.getMessages());
        msgList.setLayoutManager(new LinearLayoutManager(this));
        msgList.setAdapter(msgListAdapter);
        msgList.scrollToPosition(msgListAdapter.getItemCount() - 1); // scroll to the last message
        // Touching the list hides the keyboard and panel; returning false keeps scrolling working.
        msgList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    if (quickFunctionsPanel.isPanelVisible()) {
                        quickFunctionsPanel.hidePanel();
                    }
                }
                return false;
            }
        });
        speechButton.setOnClickListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // Pulling down loads older history; refreshMsgList stops the spinner when the
        // MsgHistoryEvent arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MessageStore.loadMoreHistory();
            }
        });

        playStateView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Acts only if MusicPlayer accepts the current URL, then toggles pause and
                        // play and records a user pause in suspended so other paths do not resume
                        // it.
                        if (MusicPlayer.playUrl(currentMusicUrl)) {
                            if (MusicPlayer.isPlayingUrl(currentMusicUrl)) {
                                MusicPlayer.pausePlayback();
                                MusicPlayer.suspended = true;
                            } else {
                                MusicPlayer.play();
                                MusicPlayer.suspended = false;
                            }
                        }
                }
                return true;
            }

        });
        // Stopping releases the player and hides the bar on finger up; every touch is consumed.
        playStopButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MusicPlayer.release();
                    topMusicLayout.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });
        topMusicLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.getAction();
                // Touches inside the seek bar's bounds are left unconsumed and every other touch
                // on the bar is consumed.
                if (isInsideSeekBar(event.getX(), event.getY())) {
                    return false;
                } else {
                    return true;
                }
            }
        });

        String path = this.getFilesDir() + File.separator + "avator.png";
        File file = new File(path);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            navIconView.setImageBitmap(bitmap);
        }

    }

    public void verifyBleDevice() {
        // Runs only outside an active wake session. It closes any existing link first, then
        // verifies the headset with the server only when its name contains the BLE name. With a
        // name but no address it re-runs BluetoothHeadsetUtil.init.
        if (AppConfig.isWakeSessionActive) return;
        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        } catch (Exception e) {

        }
        // Only devices whose headsetName contains the ble_bluetooh_name text are verified. Without an
        // address, BluetoothHeadsetUtil.init runs instead.
        if (!(BluetoothHeadsetUtil.headsetName == null) && BluetoothHeadsetUtil.headsetName.contains(getString(R.string.ble_bluetooh_name))) {
            if (BluetoothHeadsetUtil.headsetAddress != null && BluetoothHeadsetUtil.headsetName != null) {
                if (activeDialog != null && activeDialog.isShowing()) {
                    activeDialog.dismiss();
                }

                View view = getLayoutInflater().inflate(R.layout.dialog_active, null);
                activeDialog = new android.support.v7.app.AlertDialog.Builder(this).setView(view).setCancelable(false).create();
                final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
                final TextView tvTips = view.findViewById(R.id.tv_tips);
                final Button button = view.findViewById(R.id.button);
                progressBar.setVisibility(View.VISIBLE);
                tvTips.setVisibility(View.VISIBLE);
                tvTips.setText("正在验证设备，请稍后");
                activeDialog.setOwnerActivity(this);
                Activity ownerActivity = activeDialog.getOwnerActivity();
                if (ownerActivity != null && !ownerActivity.isDestroyed() && !ownerActivity.isFinishing()) {
                    activeDialog.show();
                    Window window = activeDialog.getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    // Height is 22% of a 2154-pixel screen and 25% of any other, so a height of
                    // 1920 gives 480.
                    layoutParams.height = (int) ((screenHeight == 2154) ? (screenHeight * 0.22) : (screenHeight * 0.25));
                    window.setAttributes(layoutParams);
                    window.setBackgroundDrawableResource(R.drawable.white_background);

                }


                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("device_id", AppConfig.deviceSerial)
                            .put("address", BluetoothHeadsetUtil.headsetAddress)
                            .put("name", BluetoothHeadsetUtil.headsetName)
                            .put("ostype", "Android")
                            .put("phonemodel", Build.MODEL)
                            .put("company", "alade");

                    HttpClient.postJson(AppConfig.bluetoothStatisticsUrl, jsonObject.toString(), new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String jsonData = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(jsonData);
                                int resultCode = jsonObject.optInt("result_code", -1);
                                // Success needs result_code 1 and verfiycode 20003: the headset
                                // becomes the activated device, the scan starts and the session is
                                // marked active. A different code shows the failure text. Any
                                // other result_code offers a retry that calls this method again.
                                if (resultCode == 1) {
                                    JSONObject data = jsonObject.optJSONObject("data");
                                    if (data != null) {
                                        int verifyCode = data.optInt("verfiycode", 10003);
                                        data.optString("message", "网络数据异常，请稍后再试");
                                        if (verifyCode == 20003) {
                                            BluetoothHeadsetUtil.activatedName = BluetoothHeadsetUtil.headsetName;
                                            Log.d("MainActivity", BluetoothHeadsetUtil.activatedName + "=" + BluetoothHeadsetUtil.headsetName);
                                            BluetoothHeadsetUtil.activatedAddress = BluetoothHeadsetUtil.headsetAddress;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startBleScan();
                                                    activeDialog.dismiss();
                                                    ToastUtil.showToast(MainActivity.this, "设备验证成功");
                                                }
                                            });
                                            AppConfig.isWakeSessionActive = true;
                                        } else if (verifyCode != 20003) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                    tvTips.setVisibility(View.VISIBLE);
                                                    tvTips.setText("设备验证失败，请检查该设备是否已授权");
                                                    button.setText("确定");
                                                    button.setVisibility(View.VISIBLE);
                                                    button.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            activeDialog.dismiss();
                                                            tvTips.setVisibility(View.GONE);

                                                        }
                                                    });
                                                }
                                            });
                                            AppConfig.isWakeSessionActive = false;
                                            AppConfig.isBluetoothConnected = false;
                                        }
                                    }

                                    AppConfig.hasBluetoothHeadset = true;
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            tvTips.setVisibility(View.VISIBLE);
                                            tvTips.setText("服务器正在维护，请稍后再试");
                                            button.setText("重试");
                                            button.setVisibility(View.VISIBLE);
                                            button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    activeDialog.dismiss();
                                                    verifyBleDevice();

                                                }
                                            });
                                        }
                                    });
                                    AppConfig.isWakeSessionActive = false;
                                    AppConfig.isBluetoothConnected = false;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            AppLog.logAndUpload("Posting Json message failed! Exception: %s", e.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    tvTips.setVisibility(View.VISIBLE);
                                    tvTips.setText("设备验证超时，请检查网络");
                                    button.setText("重试");
                                    button.setVisibility(View.VISIBLE);
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activeDialog.dismiss();
                                            verifyBleDevice();

                                        }
                                    });
                                }
                            });
                        }
                    }, new boolean[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                BluetoothHeadsetUtil.init();
            }
        }
    }


    /**
     * Copies the package's versionCode and versionName into AppConfig before initViews shows the
     * name.
     */
    void loadVersionInfo() {
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppConfig.versionCode = pi.versionCode;
        AppConfig.versionName = pi.versionName;
    }

    @SuppressLint("LongLogTag")
    public void updateAvatar() {
        updateNickname();
        String path = this.getFilesDir() + File.separator + "avator.png";
        File file = new File(path);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            navIconView.setBackground(null);
            navIconView.setImageBitmap(bitmap);
            if (msgListAdapter != null) {
                Log.d("ManiActivity-updateAvator", "mMsgListAdapter is not null");
            }
        } else if (SettingsStore.getAvatar() != null) {
            navIconView.setBackground(null);
            navIconView.setImageBitmap(BitmapFactory.
                    decodeResource(getResources(), getResources().getIdentifier(SettingsStore.getAvatar(), "drawable", getPackageName())));
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshMsgList(MsgHistoryEvent event) {
        if (event.isLoaded()) {
            int firstItemHeight = msgList.getChildAt(0).getHeight();
            int targetPosition = event.getLoadedCount() + 1;
            msgListAdapter.notifyDataSetChanged();
            ((LinearLayoutManager) msgList.getLayoutManager()).scrollToPositionWithOffset(targetPosition, firstItemHeight);

            hintList.setVisibility(View.GONE);
        } else {
            ToastUtil.showToast(MainActivity.this, getString(R.string.no_more_msg));
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scrollToBottom(ScrollBottomEvent event) {
        if (event.isEnabled()) {
            int height = msgList.getHeight();
            msgList.smoothScrollBy(0, height);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    msgList.scrollToPosition(msgListAdapter.getItemCount() - 1);
                }
            }, 100);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showToast(ToastEvent event) {
        String message = event.getText();
        ToastUtil.showToast(this, message);
        if (!inputVisible) {
            if (!message.startsWith("语音合成出错：")
                    && !message.equals("您好像没有说话哦")) {
                if (MySpeechSynthesizer.getInstance().isSpeeching()) {
                    MySpeechSynthesizer.getInstance().stop();
                }
            }
        }
        if (message.contains("播放出错")) {
            MusicPlayer.release();
            topMusicLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addCallCancel(CallCancelEvent event) {
        msgListAdapter.notifyDataSetChanged();
        if (event.isEnabled()) {
            msgList.scrollToPosition(msgListAdapter.getItemCount() - 3);
            msgList.smoothScrollBy(0, (int) (msgList.getHeight() * 0.7));
        }
    }

    /**
     * Starts the intent in a new task only if an activity resolves it; otherwise a toast event
     * reports that no suitable app is installed.
     */
    void startActivityIfResolvable(Intent intent) {
        List resInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfo.isEmpty()) {
            EventBus.getDefault().post(ToastEvent.obtain("您没有安装相关应用"));
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void clearMsgList(MsgListClearedEvent event) {
        if (event.enabled) {
            msgListAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMusicMsg(MusicPlayEvent event) {
        topMusicLayout.setVisibility(View.VISIBLE);
        currentMusicUrl = event.getUrl();
        songNameView.setText(event.getSongName());
        artistView.setText(event.getSinger());
        if (StringUtil.isEmpty(event.getAlbumIcon())) {
            albumIcon.setImageResource(R.drawable.msg_music_album);
        } else {
            com.squareup.picasso.Picasso.with(this)
                    .load(event.getAlbumIcon())
                    .placeholder(R.drawable.msg_music_album)
                    .error(R.drawable.msg_music_album)
                    .centerCrop()
                    .fit()
                    .into(albumIcon);
        }

        event.setPlayedDate(TimeUtil.getWeekTimeText());
        MediaHistory.saveMedia(MediaHistory.toTimeMedia(event), this);
        if (!TextUtils.isEmpty(currentMusicUrl)) {
            EventBus.getDefault().post(new PlayProgressEvent(currentMusicUrl));
        }
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking only happens once the player is prepared; a drag before that is ignored.
                if (MusicPlayer.prepared) {
                    MusicPlayer.seekAndPlay(seekBar.getProgress());
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMusicStopMsg(MusicRemoveEvent event) {
        if (TextUtils.equals(event.getAction(), "remove top music")
                && TextUtils.equals(event.getSongName(), songNameView.getText().toString())) {
            topMusicLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateProgress(PlayProgressEvent event) {
        playStateView.setImageResource(MusicPlayer.isPlayingUrl(currentMusicUrl)
                ? R.drawable.music_pause : R.drawable.music_play);

        int duration = MusicPlayer.durationOf(currentMusicUrl);
        int currentPosition = MusicPlayer.positionOf(currentMusicUrl);
        if (MusicPlayer.currentUrl != "") {

            MediaHistory.updatePositionAndLog(currentMusicUrl, currentPosition, duration, this);

        }


        MainActivity.currentPosition = currentPosition;
        MainActivity.duration = duration;
        progressSeekBar.setMax(duration);
        progressSeekBar.setProgress(currentPosition);
        progressSeekBar.setEnabled(MusicPlayer.isPlayingUrl(currentMusicUrl));
        lengthView.setText(TimeUtil.formatDuration(duration));
        playedView.setText(TimeUtil.formatDuration(currentPosition));
        if (MusicPlayer.isPlayingUrl(currentMusicUrl) && albumIcon.getAnimation() == null) {
            albumIcon.startAnimation(rotateAnimation);
        } else if (!MusicPlayer.isPlayingUrl(currentMusicUrl)) {
            albumIcon.clearAnimation();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUploadContactDialog(UploadContactDialogEvent event) {
        View view;
        final android.support.v7.app.AlertDialog dialog;
        view = getLayoutInflater().inflate(R.layout.dialog_show_upload_contract, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this).setView(view).setCancelable(false).create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.white_background);
        view.findViewById(R.id.ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.to_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        dialog.setOwnerActivity(this);
        Activity ownerActivity = dialog.getOwnerActivity();
        if (ownerActivity != null && !ownerActivity.isDestroyed() && !ownerActivity.isFinishing()) {
            dialog.show();
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.height = (int)((screenHeight == 2154) ? screenHeight * 0.22 : screenHeight * 0.25);
        dialog.getWindow().setAttributes(params);

    }

    /**
     * Runs only on first install. A network type of 2 shows a warning dialog. The first-install
     * flag is then cleared and saved whether or not the dialog was shown, so this runs once.
     */
    private void showSimDialog() {
        if (AppConfig.firstInstall) {
            int netType = NetworkUtils.getNetworkType(this);
            if (netType == 2) {
                AppConfig.mobileNetworkWarned = true;
                View simView = getLayoutInflater().inflate(R.layout.dialog_sim, null);
                final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(simView).setCancelable(false).create();
                simView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                simView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));

                    }
                });
                dialog.setOwnerActivity(this);
                Activity ownerActivity = dialog.getOwnerActivity();
                if (ownerActivity != null && !ownerActivity.isDestroyed() && !ownerActivity.isFinishing()) {
                    dialog.show();
                    Window window = dialog.getWindow();
                    window.setBackgroundDrawableResource(R.drawable.white_background);
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Height is 32% of a 2154-pixel screen and 35% of any other.
                    params.height = (int) ((screenHeight == 2154) ? screenHeight * 0.32 : screenHeight * 0.35);
                    window.setAttributes(params);

                }
            }
            AppConfig.firstInstall = false;
            SettingsStore.putBoolean("FIRST_INSTALL", false);

        }
    }

    /**
     * Deactivates the bot backend, resets its session and marks the app not ready for commands at
     * every create.
     */
    private void resetBotBackend() {
        BotBackendManager.setActive(false);
        BotSession.reset();
        AppConfig.isReadyForCommands = false;
    }

    /**
     * Asks the user to turn on Bluetooth; the prompt text is set only when the dialog is shown,
     * and confirm opens system Bluetooth settings.
     */
    private void showBluetoothSettingsDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_bluetooth, null);
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(view).setCancelable(false).create();
        dialog.setOwnerActivity(this);
        Activity ownerActivity = dialog.getOwnerActivity();
        if (ownerActivity != null && !ownerActivity.isDestroyed() && !ownerActivity.isFinishing()) {
            dialog.show();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Height is 27% of a 2154-pixel screen and 30% of any other.
            params.height = (int) ((screenHeight == 2154) ? screenHeight * 0.27 : screenHeight * 0.3);
            window.setAttributes(params);
            window.setBackgroundDrawableResource(R.drawable.white_background);
            TextView content = view.findViewById(R.id.content);
            content.setText("请打开蓝牙，并连接上设备后进行激活");
        }
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });
    }

}
