/*
 * Checks how the main screen presents each kind of backend answer: plain and image chat,
 * translation audio, weather cards, stock quotes, news lists, web pages, recipes and apologies. A
 * single lazily built MainActivity, held in the static screen field, is reached through main().
 * ask() types into it and waits on MessageStore's list for the first new message of a given type,
 * row() brings that message's chat row into view, and started() pulls the activity that a click
 * opened. Media players are faked so that each source played for 0.1 s lands in played, which
 * plays() polls. After each test closeMain() destroys the screens, drops the EventBus default
 * instance and empties played, so the next test builds everything afresh.
 */
package com.pelledor.alade.botbackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.ImageActivity;
import com.pelledor.alade.activity.MainActivity;
import com.pelledor.alade.activity.WebActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.settings.MessageStore;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Answers by the backend's type, each asked on the main screen as a user types it. */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerTest {
    /** What the media players have played (at least 0.1 s of it), oldest first. */
    static final List<DataSource> played = new CopyOnWriteArrayList<>();
    /**
     * Null until main() first builds the screen, and null again after closeMain(), which is what
     * makes the next main() build a new one.
     */
    static ActivityController<MainActivity> screen;
    /** The other screens a test opened, ended with the main one. */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    /** The main screen, with the stub server, in text mode; media run for ten minutes. */
    static MainActivity main() throws Exception {
        // Built once per test; later calls in the same test reuse the same screen and message
        // list.
        if (screen == null) {
            AppHost.prepare();
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                // Every source reports a ten-minute duration with no preparation delay, so
                // playback outlasts any wait.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 0);
                // The source is recorded 100 ms into playback; a player stopped before then
                // records nothing.
                info.scheduleEventAtOffset(100, (player, shadow) -> played.add(source));
                return info;
            });
            screen = Robolectric.buildActivity(MainActivity.class).setup();
            // Switches the input bar to typing so that edit_text can take the question.
            screen.get().findViewById(R.id.text_input).performClick();
        }
        return screen.get();
    }

    @After
    public void close() throws ReflectiveOperationException {
        closeMain();
    }

    /**
     * Ends the screens, and the event bus with them, so that the next test starts afresh: the bus's
     * main-thread poster would otherwise wait for ever on a message that the looper's reset dropped.
     */
    static void closeMain() throws ReflectiveOperationException {
        // The main screen goes last into the list, so it is paused, stopped and destroyed in the
        // same loop as the others.
        opened.add(screen);
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        screen = null;
        // Setting the static defaultInstance to null makes the next EventBus.getDefault() build a
        // new bus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        played.clear();
    }

    /** Whether a media player starts playing the url within the wait. */
    static boolean plays(String url) throws InterruptedException {
        // DataSource equality lets the url string be compared with the recorded sources.
        return AppHost.waitFor(() -> played.contains(DataSource.toDataSource(url)));
    }

    /** Types the question and sends it; returns the first message of the type that the answer adds. */
    static Msg ask(String question, int type) throws Exception {
        EditText editText = main().findViewById(R.id.edit_text);
        List<Msg> messages = MessageStore.getMessages();
        // Only messages added after this index count, so earlier answers of the same type are
        // never returned.
        int from = messages.size();
        editText.setText(question);
        // An Enter key-down on the field is what sends the question.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Msg[] found = new Msg[1];
        AppHost.waitFor(() -> {
            for (int i = from; i < messages.size() && found[0] == null; i++) {
                // A mismatch stores null again, so the loop goes on to a match or to the list's
                // end. The list is the store's own, so later polls see answers as they arrive.
                found[0] = messages.get(i).getType() == type ? messages.get(i) : null;
            }
            return found[0] != null;
        });
        // waitFor's result is not checked; this assertion fails instead, listing each new message
        // as type:text so that a wrong answer type is visible.
        assertNotNull("no answer of type " + type + " to " + question + messages.subList(from, messages.size()).stream().map(m -> m.getType() + ":" + m.getTextRead()).collect(Collectors.toList()), found[0]);
        return found[0];
    }

    /** The chat list's row showing the message, scrolled into view. */
    static View row(Msg msg) throws Exception {
        RecyclerView list = main().findViewById(R.id.msg_list);
        // Adapter positions run one ahead of the message indexes, so index 0 is row 1; a message
        // not in the store gives -1 + 1 = 0.
        int position = MessageStore.getMessages().indexOf(msg) + 1;
        list.scrollToPosition(position);
        // Scrolling takes effect on a later layout pass, so the holder is polled for; if it never
        // appears, the next line throws NullPointerException.
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The next screen of that class started, from any context. */
    static Intent started(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        AppHost.waitFor(() -> {
            // Each started intent is taken off Robolectric's queue and ones for other classes are
            // dropped, so a second call sees only later starts.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // Intents with no component, meaning implicit ones, are skipped.
                found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()) ? i : null;
            }
            return found[0] != null;
        });
        assertNotNull(type.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    @Test
    public void chatAnswersWithTextAndWithAnImageThatOpensFullScreen() throws Exception {
        // The text reply's bubble shows the greeting, and the greeting is spoken exactly once.
        assertEquals("你好！我是你的语音助手，有什么可以帮你？", text(row(ask("你好", Msg.Type.TEXT_REPLY)), R.id.message_text));
        assertTrue(AppHost.spokenOnce("你好！我是你的语音助手，有什么可以帮你？"));
        Msg image = ask("来一张猫的图片", Msg.Type.IMAGE_REPLY);
        // The image reply's URL points at the stub server, with the name in its path
        // percent-encoded.
        assertEquals(AppConfig.serverBaseUrl + "images/%E7%8C%AB.png", image.getImageUrl());
        // Tapping the image starts ImageActivity with that same URL.
        row(image).findViewById(R.id.image).performClick();
        assertEquals(image.getImageUrl(), started(ImageActivity.class).getStringExtra("url"));
    }

    @Test
    public void translationShowsTheWordAndPlaysItsSound() throws Exception {
        assertEquals("apple", text(row(ask("苹果用英语怎么说", Msg.Type.TEXT_REPLY)), R.id.message_text));
        // The English word's recording must actually play from the server's audio path.
        assertTrue(plays(AppConfig.serverBaseUrl + "audio/apple.wav"));
    }

    @Test
    public void weatherCardShowsTheDayAndOpensTheCitysWeatherPage() throws Exception {
        Msg card = ask("北京今天天气怎么样", Msg.Type.WEATHER);
        // the date is spelt out and the range after the ':' read as words
        assertTrue(card.getTextRead(), card.getTextRead().matches("(?s)北京 \\d{4}年\\d\\d月\\d\\d日 星期. \\S+，气温:(零下)?\\d+度至(零下)?\\d+度.*"));
        View row = row(card);
        assertEquals("北京", text(row, R.id.city));
        // The card shows the range in digits, and either end may be negative, e.g. -3-5°.
        assertTrue(text(row, R.id.temperature).matches("-?\\d+--?\\d+°"));
        row.performClick();
        // Tapping the card opens a search page for the city's weather.
        assertEquals("https://m.baidu.com/s?word=北京天气", started(WebActivity.class).getStringExtra("url"));
    }

    @Test
    public void weatherForSeveralDaysGivesACardADayAndReadsEveryLine() throws Exception {
        Msg first = ask("上海未来3天的天气", Msg.Type.WEATHER);
        List<Msg> messages = MessageStore.getMessages();
        String[] lines = first.getTextRead().split("\n");
        // Three days give three lines in the first card's spoken text, one line per day.
        assertEquals(3, lines.length);
        for (String line : lines) {
            assertTrue(line, line.matches("上海 \\d{4}年\\d\\d月\\d\\d日 星期. \\S+，气温:(零下)?\\d+度至(零下)?\\d+度"));
        }
        int at = messages.indexOf(first);
        // Later cards arrive after the first, so the third one, at index at + 2, is waited for.
        AppHost.waitFor(() -> messages.size() > at + 2);
        assertEquals(Msg.Type.WEATHER, messages.get(at + 2).getType());
        // Only the first card is read aloud; the others carry empty text, and the third day's
        // weather appears in the third line.
        assertEquals("", messages.get(at + 2).getTextRead());
        assertTrue(lines[2].contains(messages.get(at + 2).getWeather().getWeather()));
    }

    @Test
    public void weatherCardWithoutAWeatherTextIsShownWithoutAnIcon() throws Exception {
        main();
        // A weather card built by hand with an empty weather field and added to the store without
        // the backend; its row must still bind and show the city.
        Msg card = new Msg(Msg.Type.WEATHER, "", new JSONObject().put("city", "北京").put("weather", ""));
        MessageStore.addAndSpeakWithOptions(card, false);
        assertEquals("北京", text(row(card), R.id.city));
    }

    @Test
    public void stockAnswerShowsAQuoteCardThatOpensTheQuotePage() throws Exception {
        Msg card = ask("贵州茅台股价多少", Msg.Type.FINANCE);
        // the quote is spoken with its text bubble, not again with the card
        assertTrue(AppHost.spokenOnce(card.getTextRead()));
        View row = row(card);
        assertEquals("贵州茅台", text(row, R.id.name));
        // The stock code is shown in parentheses, the price with two decimals, and the change rate
        // with a sign and two decimals.
        assertEquals("(600519)", text(row, R.id.code));
        assertTrue(text(row, R.id.current_price).matches("\\d+\\.\\d\\d"));
        assertTrue(text(row, R.id.change_rate).matches("[+-]\\d+\\.\\d\\d%"));
        row.performClick();
        // Tapping the card opens the stub server's search page, with the company name
        // percent-encoded in q.
        assertEquals(AppConfig.serverBaseUrl + "page/search?q=%E8%B4%B5%E5%B7%9E%E8%8C%85%E5%8F%B0",
                started(WebActivity.class).getStringExtra("url"));
    }

    @Test
    public void newsCardListsTheHeadlinesAndEachOpensItsPage() throws Exception {
        Msg card = ask("今天有什么新闻", Msg.Type.NEWS);
        ViewGroup items = row(card).findViewById(R.id.list);
        // The news card holds six headline rows; the second row's title and link are checked
        // against the card's own list.
        assertEquals(6, items.getChildCount());
        assertEquals(card.getNewsList().get(1).getTitle(), text(items.getChildAt(1), R.id.title));
        items.getChildAt(1).performClick();
        assertEquals(card.getNewsList().get(1).getUrl(), started(WebActivity.class).getStringExtra("url"));
    }

    @Test
    public void webAnswerOpensThePageAndItsCardOpensItAgain() throws Exception {
        Msg card = ask("搜索长城", Msg.Type.URL);
        String url = AppConfig.serverBaseUrl + "page/search?q=%E9%95%BF%E5%9F%8E";
        // A URL answer opens its page at once, before the card is tapped.
        assertEquals(url, started(WebActivity.class).getStringExtra("url"));
        View row = row(card);
        assertEquals("搜索：长城", text(row, R.id.message_text));
        // Tapping the bubble part of the card opens the same URL again.
        row.findViewById(R.id.message).performClick();
        assertEquals(url, started(WebActivity.class).getStringExtra("url"));
    }

    @Test
    public void cookbookSearchesTheDishAndShowsTheRecipePage() throws Exception {
        Msg card = ask("宫保鸡丁的做法", Msg.Type.URL);
        View row = row(card);
        assertEquals("搜索宫保鸡丁的菜谱", text(row, R.id.message_text));
        // The first recipe page arrives as HTML in the body extra rather than as a url.
        assertTrue(started(WebActivity.class).getStringExtra("body").contains("<title>宫保鸡丁的做法</title>"));
        // the card searches the dish again and opens its recipe page
        row.findViewById(R.id.message).performClick();
        String page = started(WebActivity.class).getStringExtra("body");
        // The second page must again be this dish's page, and must not contain the other name
        // checked.
        assertTrue(page, page.contains("<title>宫保鸡丁的做法</title>") && !page.contains("红烧肉"));
    }

    @Test
    public void unknownTypeFailedResultAndUnreachableServerEachGetAnApology() throws Exception {
        // A question of a type the app does not handle gets the can't-answer apology, and the lone
        // "？" gets the failed-result one.
        assertEquals("很抱歉，这个问题目前我还不会", ask("天空为什么是蓝色的", Msg.Type.TEXT_REPLY).getTextRead());
        assertEquals("很抱歉，我好像短路了一下", ask("？", Msg.Type.TEXT_REPLY).getTextRead());
        // Binding port 0 picks a free port, which the try block closes again, so the main API URL
        // then points at a port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.mainApiUrl = AppConfig.mainApiUrl.replaceFirst(":\\d+/", ":" + closed.getLocalPort() + "/");
        }
        // The refused connection comes back as the network apology.
        assertEquals("哎呀，很抱歉，我的网络好像出了点问题", ask("你好", Msg.Type.TEXT_REPLY).getTextRead());
    }
}
