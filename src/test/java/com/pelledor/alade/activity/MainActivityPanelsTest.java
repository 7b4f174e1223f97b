/*
 * Robolectric tests cover the main screen's panels: the speech toggle button, the quick-functions
 * grid, the paged hint list and the skills screen reached from the grid. The private start()
 * prepares AppHost and builds a fresh MainActivity into the controller field, which the @After
 * method pauses, stops and destroys. openPanel() clicks the quick-functions button, idles the main
 * looper and returns the pager's first page as a GridView, and tap() clicks one of its cells by
 * label. Results are read from MessageStore, SettingsStore, the synthesizer's spoken-text log, the
 * stub server's bot requests and the intents the activity starts.
 */
package com.pelledor.alade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.tts.client.SpeechSynthesizer;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.botbackend.ResponseHandler;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.speech.MySpeechSynthesizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The speech switch, the quick-functions panel, the hint list and the skills list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPanelsTest {
    /**
     * Holds the screen the latest start() built; a test that restarts the screen calls stop() on
     * it first.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        // Runs the full pause, stop and destroy sequence so the next start() begins on a torn-down
        // activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void voiceButtonTurnsSpeakingOffAndOnAndTheChoiceIsKept() throws Exception {
        ImageView fab = start().findViewById(R.id.fab_voice);
        // The mean_right_l drawable marks speaking as on at the first start.
        assertEquals(R.drawable.mean_right_l, shadowOf(fab.getDrawable()).getCreatedFromResId());
        // Questions go out only after the app reports it is ready for commands.
        assertTrue(AppHost.waitFor(() -> AppConfig.isReadyForCommands));
        ResponseHandler.onUserText("北京天气怎么样");
        // Waits for a weather card while the synthesizer is still speaking, so the click below
        // interrupts speech in progress.
        assertTrue(AppHost.waitFor(() -> lastType() == Msg.Type.WEATHER && MySpeechSynthesizer.getInstance().isSpeeching()));
        String answer = MessageStore.getMessages().get(MessageStore.getMessages().size() - 1).getTextRead();
        // The card's read text is exactly what was handed to the synthesizer.
        assertTrue(SpeechSynthesizer.getSpokenTexts().contains(answer));

        // Turning speech off stops it at once, shows the off toast, stores off under tts_switch
        // and switches to the mean_right_lx drawable.
        fab.performClick();
        assertFalse(MySpeechSynthesizer.getInstance().isSpeeching());
        assertEquals("语音播报已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals("off", SettingsStore.getString("tts_switch", null));
        assertEquals(R.drawable.mean_right_lx, shadowOf(fab.getDrawable()).getCreatedFromResId());
        // The spoken count is taken before the second question, so an unchanged count proves that
        // nothing new was spoken.
        int spoken = SpeechSynthesizer.getSpokenTexts().size();
        ResponseHandler.onUserText("上海明天天气怎么样");
        // A read text starting with the second city tells the new card apart from the earlier
        // weather card.
        assertTrue(AppHost.waitFor(() -> lastType() == Msg.Type.WEATHER && MessageStore.getMessages()
                .get(MessageStore.getMessages().size() - 1).getTextRead().startsWith("上海")));
        assertEquals(spoken, SpeechSynthesizer.getSpokenTexts().size());

        // once a persona is picked, the next start keeps the choice instead of the first run's "on"
        SettingsStore.saveAvatar("avator3");
        // stop() is called directly so that the @After call later tears down the second controller
        // instead.
        stop();
        fab = start().findViewById(R.id.fab_voice);
        // The restart reads the stored off choice, so ttsEnabled stays false.
        assertFalse(AppConfig.ttsEnabled);
        assertEquals(R.drawable.mean_right_lx, shadowOf(fab.getDrawable()).getCreatedFromResId());
        // A second click turns speaking back on, stores on and restores the mean_right_l drawable.
        fab.performClick();
        assertEquals("语音播报已开启", ShadowToast.getTextOfLatestToast());
        assertEquals("on", SettingsStore.getString("tts_switch", null));
        assertEquals(R.drawable.mean_right_l, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void quickFunctionsPanelShowsItsEightSkillsAndEachDoesItsPart() throws Exception {
        MainActivity main = start();
        GridView grid = openPanel(main);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        // The cells, read in order, must equal skillIconMap's keys in the map's iteration order,
        // so that order sets the panel's order.
        assertEquals(new ArrayList<>(AppConfig.skillIconMap.keySet()), labels);

        // This cell sends a fixed command: the panel is hidden, the bot request carries the
        // command text, and a sent-text message holds it.
        tap(grid, "计算神童");
        assertEquals(View.GONE, main.findViewById(R.id._quick_function_panel).getVisibility());
        assertTrue(AppHost.waitFor(() -> StubServer.received("bot").stream().anyMatch(body -> body.contains("打开计算器"))));
        assertTrue(MessageStore.getMessages().stream().anyMatch(m -> m.getType() == Msg.Type.TEXT_SEND && m.getTextRead().equals("打开计算器")));

        // Each tap reopens the panel because the previous tap hid it. The translation cell starts
        // WebActivity with the page in the url extra.
        tap(openPanel(main), "英文互译");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://fanyi.baidu.com/", web.getStringExtra("url"));
        // This cell starts TimeMachineActivity instead of sending anything to the bot.
        tap(openPanel(main), "我的足迹");
        assertEquals(TimeMachineActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hintListPagesThroughTheTipsAndAsksATappedOne() throws Exception {
        MainActivity main = start();
        View hints = main.findViewById(R.id.hint_view);
        ViewGroup rows = hints.findViewById(R.id.hint_list);
        // A page shows five rows, and each row's text is its tip wrapped in double quotes.
        assertEquals(5, rows.getChildCount());
        assertEquals("\"" + AppConfig.tipTexts.get(0) + "\"", ((TextView) rows.getChildAt(0)).getText().toString());
        View refresh = hints.findViewById(R.id.refresh);
        // Page n starts at tip n*5. Thirteen clicks reach the page that starts at tip 65, and the
        // next click wraps back to tip 0.
        for (int page = 1; page <= 13; page++) {
            refresh.performClick();
            assertEquals("\"" + AppConfig.tipTexts.get(page * 5) + "\"", ((TextView) rows.getChildAt(0)).getText().toString());
        }
        refresh.performClick();
        assertEquals("\"" + AppConfig.tipTexts.get(0) + "\"", ((TextView) rows.getChildAt(0)).getText().toString());

        // Tapping the third row sends tipTexts.get(2) to the bot as a sent message and hides the
        // hint view.
        rows.getChildAt(2).performClick();
        String tip = AppConfig.tipTexts.get(2);
        assertTrue(AppHost.waitFor(() -> StubServer.received("bot").stream().anyMatch(body -> body.contains(tip))));
        assertEquals(Msg.Type.TEXT_SEND, MessageStore.getMessages().stream().filter(m -> tip.equals(m.getTextRead())).findFirst().get().getType());
        assertEquals(View.GONE, hints.getVisibility());
    }

    @Test
    public void hintListWithFewerTipsEndsItsLastPageAtTheLastTip() throws Exception {
        List<String> tips = AppConfig.tipTexts;
        // With seven tips the pages hold five rows and then two, and the next refresh wraps to the
        // first tip.
        AppConfig.tipTexts = tips.subList(0, 7);
        try {
            View hints = start().findViewById(R.id.hint_view);
            ViewGroup rows = hints.findViewById(R.id.hint_list);
            hints.findViewById(R.id.refresh).performClick();
            assertEquals(2, rows.getChildCount());
            hints.findViewById(R.id.refresh).performClick();
            assertEquals("\"" + tips.get(0) + "\"", ((TextView) rows.getChildAt(0)).getText().toString());
        } finally {
            // AppConfig.tipTexts is static and shared by later tests, so the full list is put back
            // in finally.
            AppConfig.tipTexts = tips;
        }
    }

    @Test
    public void moreSkillsListsTheHelpAndTappingAnExampleAsksIt() throws Exception {
        MainActivity main = start();
        tap(openPanel(main), "更多技能");
        // AppHost.next returns the SkillActivity that the tap started.
        SkillActivity skills = AppHost.next(main, SkillActivity.class);
        RecyclerView list = skills.findViewById(R.id.rv_skill);
        // Counts the collapsed groups before any is expanded.
        int groups = list.getAdapter().getItemCount();
        View weather = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("天气查询", ((TextView) weather.findViewById(R.id.group_title)).getText().toString());

        weather.performClick();
        // Idling the main looper lets the expansion apply, adding the weather group's three
        // example rows after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(groups + 3, list.getAdapter().getItemCount());
        // Position 1 is the group's first example, so position 2 is its second.
        View example = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("上海明天会下雨吗", ((TextView) example.findViewById(R.id.child_title)).getText().toString());
        example.performClick();
        // Tapping an example finishes the skills screen and sends the example's text to the bot.
        assertTrue(skills.isFinishing());
        assertTrue(AppHost.waitFor(() -> StubServer.received("bot").stream().anyMatch(body -> body.contains("上海明天会下雨吗"))));
        assertTrue(MessageStore.getMessages().stream().anyMatch(m -> m.getType() == Msg.Type.TEXT_SEND && m.getTextRead().equals("上海明天会下雨吗")));
    }

    private MainActivity start() throws Exception {
        AppHost.prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static int lastType() {
        List<Msg> messages = MessageStore.getMessages();
        // Returns 0 when the store is empty; the waits compare the result with a Msg.Type
        // constant.
        return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).getType();
    }

    private static GridView openPanel(MainActivity main) {
        main.findViewById(R.id.quick_functions).performClick();
        // The looper is idled so the pager has laid out its first page before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) ((ViewGroup) main.findViewById(R.id.panel_viewpager)).getChildAt(0);
    }

    /**
     * Finds a cell by label and clicks it with its index as both position and id. A label that is
     * not in the grid fails the test.
     */
    private static void tap(GridView grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (label.equals(((TextView) grid.getChildAt(i)).getText().toString())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        fail(label + " not in the panel");
    }
}
