/*
 * Keeps one process-wide record of the Bluetooth headset and the audio manager in static fields,
 * and routes microphone audio over a Bluetooth SCO link. init requests a HEADSET profile proxy,
 * and the proxy arrives later in mServiceListener, which stores the first connected device with
 * its name and address and posts EventBus events. startMic and stopMic both go through hasHeadset,
 * so they do nothing until that listener has stored a device, and destroy clears all of the state.
 * The volume helpers call mAudioManager without a null check, so init or isMicOn must have run
 * before them.
 */
package com.pelledor.alade.speech;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model2.BluetoothStateEvent;
import com.pelledor.alade.model2.TextHolder;
import com.pelledor.alade.util.MusicPlayer;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BluetoothHeadsetUtil {
    /**
     * Set by init. destroy needs it to be non-null whenever mBluetoothHeadset is non-null.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Written only by the service listener and destroy; it is non-null while the profile proxy is
     * connected.
     */
    public static BluetoothHeadset mBluetoothHeadset;
    /**
     * The first device in the proxy's connected list. hasHeadset looks at this field alone.
     */
    public static BluetoothDevice mBluetoothDevice;
	
    private static AudioManager mAudioManager;
    /**
     * Result codes returned by getRecordState.
     */
    private static int STATE_SUCCESS = 0;
    private static int STATE_NO_PERMISSION = 1;
    private static int STATE_RECORDING = 2;
	/**
	 * destroy resets these four strings together with the device fields.
	 */
	public static String activatedAddress;
	public static String headsetAddress;
	public static String activatedName;
	public static String headsetName;
	
	 /**
	  * Gets the AudioManager lazily, then closes any earlier proxy before asking for a new one, so
	  * calling init again does not leave two proxies open. The proxy is delivered asynchronously,
	  * so hasHeadset can still be false right after this returns. The method returns false on
	  * every path.
	  */
	 public static boolean init() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) AppConfig.appContext.getSystemService(Context.AUDIO_SERVICE);
        }
        BluetoothManager bluetoothManager = (BluetoothManager) AppConfig.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothAdapter.getProfileProxy(AppConfig.appContext, mServiceListener, BluetoothProfile.HEADSET);
		}
        return false;
    }
	
    /**
     * 销毁
     */
    public static void destroy() {
        // Only closes the proxy when one exists, and swallows exceptions so the fields below are
        // always cleared. The next init obtains the adapter again.
        if (mBluetoothHeadset != null) {
            try {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mBluetoothDevice = null;
        mBluetoothHeadset = null;
        mBluetoothAdapter = null;
		activatedAddress = null;
		headsetAddress = null;
		activatedName = null;
		headsetName = null;
    }
	
    /**
     * 增大音量
     */
    public static void upStreamVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
    }
	
    /**
     * 减小音量
     */
    public static void downStreamVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
    }
	/**
     * 最小音量
     */
    public static void setMinStreamVolume() {
		// Sets a quarter of the maximum using integer division, so a maximum of 15 gives 3.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/4,AudioManager.FLAG_SHOW_UI);
    }
    /**
     * 最大音量
     */
    public static void setMaxStreamVolume() {
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),AudioManager.FLAG_SHOW_UI);
    }
    /**
     * 是否已经连接耳机
     */
    public static boolean hasHeadset() {
        return mBluetoothDevice != null;
    }
	
    /**
     * 是否已经连接麦
     */
    public static boolean isMicOn() {
        // Without a stored device this reports false even if SCO is on for some other reason.
        if (!hasHeadset()) {
            return false;
        }
        // Lazy creation lets this run before init.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) AppConfig.appContext.getSystemService(Context.AUDIO_SERVICE);
        }
        // Reports the system-wide SCO flag, whether or not startMic turned it on.
        return mAudioManager.isBluetoothScoOn();
    }
	
    /**
     * 开麦
     */
    public static boolean startMic() {
        // Acts only when a headset is stored and SCO is not already on, and returns true only when
        // it issued the commands. The order is audio focus, communication mode, start SCO, SCO
        // routing, then speaker off.
        if (hasHeadset() && !isMicOn()) {
            Log.e("测试", "startMic");
            if (mAudioManager != null) {
                // Requests focus twice with the same listener, first as transient gain and then as
                // full gain.
                mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                            AudioManager.STREAM_VOICE_CALL,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT); // 请求焦点
				
					mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);  // 请求焦点
            } 
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			mAudioManager.startBluetoothSco();           //开始蓝牙通信
			mAudioManager.setBluetoothScoOn(true);//如果要打开蓝牙sco，这一句就写true，如果要关闭就写false
			//关闭扬声器
			mAudioManager.setSpeakerphoneOn(false);
			
            return true;
        }
        return false;
    }
    /**
     * 闭麦
     */
    public static boolean stopMic() {
        // Refuses to tear down SCO while AppConfig.isSpeaking is set and returns false in that
        // case. Otherwise it reverses startMic, clears isRecording and gives up the focus that
        // startMic requested.
        if (hasHeadset() && isMicOn() && !AppConfig.isSpeaking) {
            Log.e("测试", "stopMic");
            AppConfig.isRecording = false;
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            return true;
			}
        return false;
    }

	
    /**
     * Reacts to only two focus changes. On a permanent loss it pauses music that is playing and
     * sets MusicPlayer.suspended, which keeps the recognizer's error paths from resuming playback.
     * That branch also sets isMusicPlaying.
     */
    private static AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
				if(MusicPlayer.isPlaying()) {
                    MusicPlayer.pausePlayback();
                    AppConfig.isMusicPlaying = true;
                    MusicPlayer.suspended = true;
				}
					break;
                case AudioManager.AUDIOFOCUS_NONE:
				if(MusicPlayer.isPlaying()) {
                    MusicPlayer.pausePlayback(); 
                    MusicPlayer.suspended = true;
				}
					break;
                default:
                    break;
            }
        }
    };
    /**
     * 蓝牙耳机服务监听
     */
    private static BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
		    // When the connected list is empty, mBluetoothDevice keeps its previous value and no
		    // event is posted. The TextHolder dialog event is posted only for a non-null device,
		    // but BluetoothStateEvent(true) is posted whenever the list has entries.
		    if (profile == BluetoothProfile.HEADSET) {
			    Log.e("测试", "profile：" + profile);
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                if (mBluetoothHeadset != null) {
				    if(AppConfig.shouldWakeUp) {
					    AppConfig.isRecording = false;
						}
                    List<BluetoothDevice> mDevices = mBluetoothHeadset.getConnectedDevices();
                    // Only the first connected device is kept. Its address and name go into
                    // headsetAddress and headsetName, while activatedAddress and activatedName are
                    // left as they are.
                    if (!mDevices.isEmpty()) {
                        mBluetoothDevice = mDevices.get(0);
					if (mBluetoothDevice != null) {
						headsetAddress = mBluetoothDevice.getAddress();
						headsetName = mBluetoothDevice.getName();
						EventBus.getDefault().post(new TextHolder("BluetoothDialog"));
						Log.e("测试", "onServiceConnected:" + headsetName);
						Log.e("测试", "getConnectedDevices:" + mDevices.size());
					}
						EventBus.getDefault().post(BluetoothStateEvent.obtain(true));
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(int profile) {
            // Clears the proxy and the device but leaves the cached names and addresses in place.
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
                mBluetoothDevice = null;
            }
        }
    };


    /**
     * Probes the microphone by opening a 44100 Hz mono 16-bit recorder and reading one buffer from
     * it. If startRecording throws or the read returns 0 or less, the result is
     * STATE_NO_PERMISSION. If the recorder is not in the recording state afterward, the result is
     * STATE_RECORDING. Otherwise it is STATE_SUCCESS. Every path releases the recorder before
     * returning.
     */
    public static int getRecordState() {
        int minBuffer = AudioRecord.getMinBufferSize(44100,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, (44100),
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, (minBuffer * 100));
        // minBuffer is a byte count, but it is used here as a count of shorts, so the read asks
        // for twice that many bytes.
        short[] point = new short[minBuffer];
        int readSize = 0;
        try {
            audioRecord.startRecording();//检测是否可以进入初始状态
        } catch (Exception e) {
            audioRecord.release();//释放资源
            Log.d("CheckAudioPermission", "无法进入录音初始状态");
            return STATE_NO_PERMISSION;
        }

        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
            audioRecord.release();//释放资源
            Log.d("CheckAudioPermission", "录音机被占用");
            return STATE_RECORDING;
        }
        // 通过读取音频流再次判断是否有录音权限
        readSize = audioRecord.read(point, 0, point.length);
        if (readSize <= 0) {
            audioRecord.stop();
            audioRecord.release();//释放资源
            Log.d("CheckAudioPermission", "录音的结果为空");
            return STATE_NO_PERMISSION;
        } else {
            audioRecord.stop();
            audioRecord.release();
            return STATE_SUCCESS;
        }
    }
    /**
     * 请求焦点
     */
    public static void requestFocus() {
		if (mAudioManager != null) {
			mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,AudioManager.STREAM_VOICE_CALL,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT); // 请求焦点
			mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);  // 请求焦点
		} 
    }
}
