package com.pelledor.alade.settings;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model.DaoMaster;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.MsgDao;
import com.pelledor.alade.model2.MsgListClearedEvent;
import com.pelledor.alade.model2.MsgHistoryEvent;
import com.pelledor.alade.model2.ScrollBottomEvent;
import com.pelledor.alade.model2.SpeechRequest;
import com.pelledor.alade.model2.CallCancelEvent;
import com.pelledor.alade.speech.MySpeechSynthesizer;
import com.pelledor.alade.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The chat history: the live list the chat screen shows, kept in "MsgRecords.db". Every change
 * runs on the main thread, in the order it was asked for, so the list never changes under the
 * chat list's feet.
 */
public class MessageStore {
    private static final int PAGE_SIZE = 20;
    // 与上一条消息相隔超过五分钟时先加一条时间标签
    private static final long TIME_TAG_INTERVAL = 5 * 60 * 1000L;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static MsgDao dao;
    private static List<Msg> messages;
    // createTime is the primary key: each new message gets a later one than the last
    private static long lastCreateTime;
    // shown but not saved, such as the cancel-call card
    private static List<Msg> hints = new ArrayList<>();

    public static List<Msg> getMessages() {
        if (messages == null) {
            dao = new DaoMaster(new DaoMaster.DevOpenHelper(AppConfig.appContext, "MsgRecords.db").getWritableDatabase())
                    .newSession().getMsgDao();
            messages = dao.queryBuilder().orderDesc(MsgDao.Properties.CreateTime).limit(PAGE_SIZE).list();
            Collections.reverse(messages);
            if (!messages.isEmpty()) {
                lastCreateTime = messages.get(messages.size() - 1).getCreateTime();
            }
            TimeUtil.refreshCurrentDate();
        }
        return messages;
    }

    /**
     * flags are, in order, queueable, silent, repeat and enabled; missing ones take the defaults
     * of SpeechRequest's short form. A message that is not enabled is shown but not spoken: its
     * caller speaks it itself, or nothing of it is to be read.
     */
    public static void addAndSpeakWithOptions(final Msg msg, boolean... flags) {
        final boolean[] options = {true, true, false, true};
        System.arraycopy(flags, 0, options, 0, Math.min(flags.length, options.length));
        runOnMain(new Runnable() {
            @Override
            public void run() {
                add(msg);
                post(new SpeechRequest(msg.getTextRead(), options[0] && options[3] && AppConfig.ttsEnabled, options[1], options[2], options[3], null));
            }
        });
    }

    /**
     * onFinish runs when the text has been spoken, or at once when speech is off.
     */
    public static void addAndSpeak(final Msg msg, final MySpeechSynthesizer.OnSpeechFinish onFinish) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                add(msg);
                if (AppConfig.ttsEnabled) {
                    post(new SpeechRequest(msg.getTextRead(), onFinish));
                } else {
                    post(new SpeechRequest(msg.getTextRead(), false, true, false, true, null));
                    onFinish.onSpeechFinish();
                }
            }
        });
    }

    /**
     * Shows a message without saving it; "CallCancel" is the cancel-call card.
     */
    public static void addMessage(final Msg msg, final String tag) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                getMessages().add(stamp(msg));
                hints.add(msg);
                if (tag.equals("CallCancel")) {
                    EventBus.getDefault().post(new CallCancelEvent());
                }
            }
        });
    }

    /**
     * Puts newText in place of oldText in the user's last message, as the backend understood it.
     */
    public static void replaceLastText(final String newText, final String oldText) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(newText) || TextUtils.isEmpty(oldText)) {
                    return;
                }
                for (int i = getMessages().size() - 1; i >= 0; i--) {
                    Msg msg = messages.get(i);
                    if (msg.getType() == Msg.Type.TEXT_SEND) {
                        msg.setTextRead(msg.getTextRead().replace(oldText, newText));
                        dao.update(msg);
                        return;
                    }
                }
            }
        });
    }

    /**
     * null when no message has that createTime.
     */
    public static Msg findByCreateTime(long createTime) {
        for (Msg msg : getMessages()) {
            if (msg.getCreateTime() == createTime) {
                return msg;
            }
        }
        return dao.load(createTime);
    }

    /**
     * Puts the page of messages before the oldest shown at the top of the list.
     */
    public static void loadMoreHistory() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                long oldest = getMessages().isEmpty() ? Long.MAX_VALUE : messages.get(0).getCreateTime();
                List<Msg> older = dao.queryBuilder().where(MsgDao.Properties.CreateTime.lt(oldest))
                        .orderDesc(MsgDao.Properties.CreateTime).limit(PAGE_SIZE).list();
                Collections.reverse(older);
                messages.addAll(0, older);
                EventBus.getDefault().post(new MsgHistoryEvent(!older.isEmpty(), older.size()));
            }
        });
    }

    public static void clearHints() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                getMessages().removeAll(hints);
                hints.clear();
            }
        });
    }

    public static void clearAll() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                getMessages().clear();
                hints.clear();
                dao.deleteAll();
                EventBus.getDefault().post(new MsgListClearedEvent(true));
            }
        });
    }

    public static long countMessages() {
        getMessages();
        return dao.count();
    }

    private static void add(Msg msg) {
        if (msg.getCreateTime() - lastCreateTime > TIME_TAG_INTERVAL) {
            TimeUtil.refreshCurrentDate();
            Msg timeTag = new Msg();
            timeTag.setCreateTime(msg.getCreateTime());
            save(timeTag);
        }
        save(msg);
    }

    private static void save(Msg msg) {
        getMessages().add(stamp(msg));
        dao.insert(msg);
    }

    private static Msg stamp(Msg msg) {
        if (msg.getCreateTime() <= lastCreateTime) {
            msg.setCreateTime(lastCreateTime + 1);
        }
        lastCreateTime = msg.getCreateTime();
        return msg;
    }

    private static void post(SpeechRequest request) {
        EventBus.getDefault().post(request);
        EventBus.getDefault().post(new ScrollBottomEvent(!request.isSilent()));
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
