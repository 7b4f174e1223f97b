/*
 * Checks the map answers: finding a place, telling the current location, turn-by-turn navigation
 * with its broadcast settings, and road traffic. Each test starts the main screen, types a
 * question, opens the screen the answer started and then waits with AppHost.waitFor for the texts
 * listed by SpeechSynthesizer.getSpokenTexts. Navigation reads and changes global state in
 * AppConfig (isNavigating, locationCity, adCode), so the steps within a test depend on their
 * order.
 */
package com.pelledor.alade.botbackend;

import static com.pelledor.alade.botbackend.TypedQuestions.ask;
import static com.pelledor.alade.botbackend.TypedQuestions.open;
import static com.pelledor.alade.botbackend.TypedQuestions.send;
import static com.pelledor.alade.botbackend.TypedQuestions.started;
import static com.pelledor.alade.botbackend.TypedQuestions.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.baidu.tts.client.SpeechSynthesizer;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.MainActivity;
import com.pelledor.alade.activity.MapLocationActivity;
import com.pelledor.alade.activity.MapNavigationActivity;
import com.pelledor.alade.activity.TrafficActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerMapTest {

    @Test
    public void positionShowsThePlaceFoundOrMyLocation() throws Exception {
        MainActivity main = TypedQuestions.start();
        assertEquals("为您找到天安门的位置", ask(main, "天安门在哪里").getTextRead());
        // The location screen the answer started; its title bar shows the place found.
        MapLocationActivity found = open(MapLocationActivity.class);
        assertEquals("天安门", title(found));
        // a place the search doesn't find: said, and the map closes
        ask(main, "长城在哪里");
        MapLocationActivity notFound = open(MapLocationActivity.class);
        assertTrue(AppHost.waitFor(() -> notFound.isFinishing() && SpeechSynthesizer.getSpokenTexts().contains("地点定位失败")));
        // The failed search closes only its own screen; the one opened for the earlier place stays
        // open.
        assertFalse(found.isFinishing());

        send(main, "我在哪里");
        MapLocationActivity here = open(MapLocationActivity.class);
        List<Msg> messages = MessageStore.getMessages();
        // The location answer is not checked at once: the test waits until the last message in the
        // store reads the current city.
        assertTrue(AppHost.waitFor(() -> messages.get(messages.size() - 1).getTextRead().equals("您现在正在：北京市")));
        assertEquals("北京市", title(here));
    }

    @Test
    public void navigationRoutesAndGuidesUntilTheUserExits() throws Exception {
        MainActivity main = TypedQuestions.start();
        assertEquals("好的，开始为您导航到协和医院", ask(main, "导航到协和医院").getTextRead());
        assertTrue(AppHost.spokenOnce("好的，开始为您导航到协和医院"));
        // Builds the navigation screen from the intent the answer started and runs it through
        // create, start and resume.
        ActivityController<MapNavigationActivity> screen = Robolectric.buildActivity(MapNavigationActivity.class, started(MapNavigationActivity.class.getName())).setup();
        MapNavigationActivity navigation = screen.get();
        // the route starts at the GPS fix (from 北京饭店 it would be 0.8 km)
        assertTrue(AppHost.waitFor(() -> SpeechSynthesizer.getSpokenTexts().contains("开始导航，全程1.2公里，大约需要2分钟")));
        // broadcast modes: 简洁 is 1, 详细 is 2, whose halfway prompts come on the route planned again
        setting(navigation, R.id.rb_mode_concise);
        assertTrue(AppHost.waitFor(() -> SpeechSynthesizer.getSpokenTexts().contains("设置成功,已切换到简洁模式")));
        // Each mode is spoken and stored under "Mode"; the default of -1 would show that nothing
        // was written.
        assertEquals(1, SettingsStore.getInt("Mode", -1));
        setting(navigation, R.id.rb_mode_detail);
        assertTrue(AppHost.waitFor(() -> SpeechSynthesizer.getSpokenTexts().contains("设置成功,已切换到详细模式")));
        assertEquals(2, SettingsStore.getInt("Mode", -1));
        // Counting the spoken texts first lets spokenSince look only at what the replanned route
        // says, not at the first route's announcement.
        int replanned = SpeechSynthesizer.getSpokenTexts().size();
        setting(navigation, R.id.bt_route);
        assertTrue(AppHost.waitFor(() -> spokenSince(replanned, "向东北方向行驶1.2公里")));
        assertTrue(AppHost.waitFor(() -> spokenSince(replanned, "距离目的地还有")));
        // The exit command is typed on the main screen, yet it finishes the navigation screen.
        send(main, "退出导航");
        assertTrue(AppHost.waitFor(navigation::isFinishing));
        // Drives the screen to destroyed before the navigating flag is checked as cleared.
        screen.pause().stop().destroy();
        assertFalse(AppConfig.isNavigating);

        AppConfig.locationCity = null; // no fix so far: the start given is looked up
        int before = SpeechSynthesizer.getSpokenTexts().size();
        // Starts navigation straight from two named places, with empty strings as the second and
        // fourth arguments, without a typed question.
        MapNavigationActivity.startWithAddresses(main, "天安门", "", "协和医院", "");
        Robolectric.buildActivity(MapNavigationActivity.class, started(MapNavigationActivity.class.getName())).setup();
        // Only the prefix is matched, since the distance and time depend on where the looked-up
        // start lies.
        assertTrue(AppHost.waitFor(() -> spokenSince(before, "开始导航")));
    }

    /** Opens the navigation settings and taps the view with this id. */
    private static void setting(MapNavigationActivity navigation, int id) {
        // The settings button opens a popup window, so the view to tap is found in the latest
        // popup's content rather than in the activity.
        navigation.findViewById(R.id.navi_settings).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /**
     * True when any text spoken at index from or later starts with the prefix. With from equal to
     * the list size the sublist is empty and the result is false, so earlier announcements never
     * count.
     */
    private static boolean spokenSince(int from, String start) {
        List<String> spoken = SpeechSynthesizer.getSpokenTexts();
        return spoken.subList(from, spoken.size()).stream().anyMatch(text -> text.startsWith(start));
    }

    @Test
    public void trafficIsSpokenAndShownOnTheMap() throws Exception {
        MainActivity main = TypedQuestions.start();
        String said = ask(main, "长安街路况怎么样").getTextRead();
        // Passing said as the message shows the actual reply if the prefix check fails.
        assertTrue(said, said.startsWith("长安街：公主坟到复兴门"));
        TrafficActivity traffic = open(TrafficActivity.class);
        // The traffic screen gets the road name and its latitude and longitude, all as strings, in
        // the "data" extra.
        assertArrayEquals(new String[]{"长安街", "39.9074", "116.3136"}, traffic.getIntent().getStringArrayExtra("data"));
        assertEquals("长安街", title(traffic));
        // A road without data gets the apology as its reply.
        assertEquals("抱歉，暂时查询不到该道路的路况的信息", ask(main, "延安路路况怎么样").getTextRead());
        // asked before any fix has given the region code: the fix is awaited, then the road looked up
        AppConfig.adCode = null;
        assertTrue(ask(main, "长安街路况怎么样").getTextRead().startsWith("长安街：公主坟到复兴门"));
    }
}
