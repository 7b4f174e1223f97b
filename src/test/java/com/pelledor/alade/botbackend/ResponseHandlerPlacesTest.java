/*
 * Covers the nearby-place answers: restaurants and other places found around the user, the pager
 * screens opened from their cards, and the error replies of the place search. Tapping a card's
 * header opens a pager whose locate, navigate and tel buttons start the map, navigation and a
 * call. Each pager is also rebuilt from its own intent and recreated to check that calling still
 * works. The pager finds its places through the stored message named by the msg_id extra and
 * closes with an error toast when that message holds none.
 */
package com.pelledor.alade.botbackend;

import static com.pelledor.alade.botbackend.TypedQuestions.ask;
import static com.pelledor.alade.botbackend.TypedQuestions.install;
import static com.pelledor.alade.botbackend.TypedQuestions.open;
import static com.pelledor.alade.botbackend.TypedQuestions.row;
import static com.pelledor.alade.botbackend.TypedQuestions.started;
import static com.pelledor.alade.botbackend.TypedQuestions.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.MainActivity;
import com.pelledor.alade.activity.MapLocationActivity;
import com.pelledor.alade.activity.MapNavigationActivity;
import com.pelledor.alade.activity.NearByActivity;
import com.pelledor.alade.activity.RestaurantActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.settings.MessageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerPlacesTest {

    @Test
    public void restaurantListOpensItsPagerWithMapNavigationAndCall() throws Exception {
        MainActivity main = TypedQuestions.start();
        // Makes tel: calls resolvable so the call started from the pager can be read back.
        install(Intent.ACTION_CALL, "tel");
        Msg card = ask(main, "附近有什么好吃的");
        // Each place is numbered in the spoken list, and the text ends with a space.
        assertEquals("为您找到以下餐馆：第1个海底捞火锅(王府井店) 第2个全聚德(前门店) ", card.getTextRead());
        assertEquals("海底捞火锅(王府井店)", ((TextView) row(main, card).findViewById(R.id.header_title)).getText().toString());
        row(main, card).findViewById(R.id.header_view).performClick();

        RestaurantActivity pager = open(RestaurantActivity.class);
        // The title gives the page shown, 1 of the 2 restaurants found.
        assertEquals("餐馆详情 1/2", title(pager));
        assertEquals("王府井大街88号", ((TextView) pager.findViewById(R.id.address)).getText().toString());
        pager.findViewById(R.id.locate).performClick();
        assertEquals("海底捞火锅(王府井店)", title(open(MapLocationActivity.class)));
        pager.findViewById(R.id.navigate).performClick();
        Intent navigation = started(MapNavigationActivity.class.getName());
        assertEquals("海底捞火锅(王府井店)", navigation.getStringExtra("to"));
        // Coordinates travel as double extras; 0 is the value when the extra is absent, and the
        // 1e-6 tolerance allows for floating-point error.
        assertEquals(39.9130, navigation.getDoubleExtra("toLatitude", 0), 1e-6);
        pager.findViewById(R.id.tel).performClick();
        assertEquals("tel:010-65288888", started(Intent.ACTION_CALL).getDataString());
        // the screen made again, as after a rotation, still calls
        Robolectric.buildActivity(RestaurantActivity.class, pager.getIntent()).setup().recreate().get().findViewById(R.id.tel).performClick();
        assertEquals("tel:010-65288888", started(Intent.ACTION_CALL).getDataString());

        RestaurantActivity gone = Robolectric.buildActivity(RestaurantActivity.class, new Intent().putExtra("msg_id", 1L)).setup().get(); // no such message
        assertTrue(gone.isFinishing());
        // The toast shows the string resource for the restaurant error.
        assertEquals(gone.getString(R.string.restaurant_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nearbyListOpensItsPagerWithMapNavigationAndCall() throws Exception {
        MainActivity main = TypedQuestions.start();
        install(Intent.ACTION_CALL, "tel");
        Msg card = ask(main, "附近有什么医院");
        // Only one hospital is found, so the pager below shows 1/1.
        assertEquals("为您找到以下医院第1个北京协和医院 ", card.getTextRead());
        row(main, card).findViewById(R.id.header_view).performClick();

        NearByActivity pager = open(NearByActivity.class);
        assertEquals("医院详情 1/1", title(pager));
        pager.findViewById(R.id.locate).performClick();
        assertEquals("北京协和医院", title(open(MapLocationActivity.class)));
        pager.findViewById(R.id.navigate).performClick();
        assertEquals("北京协和医院", started(MapNavigationActivity.class.getName()).getStringExtra("to"));
        pager.findViewById(R.id.tel).performClick();
        assertEquals("tel:010-69156114", started(Intent.ACTION_CALL).getDataString());
        Robolectric.buildActivity(NearByActivity.class, pager.getIntent()).setup().recreate().get().findViewById(R.id.tel).performClick();
        assertEquals("tel:010-69156114", started(Intent.ACTION_CALL).getDataString());
        // a stored message without places: the error toast, and the pager closes
        long asked = MessageStore.getMessages().get(MessageStore.getMessages().indexOf(card) - 1).getCreateTime();
        assertTrue(Robolectric.buildActivity(NearByActivity.class, new Intent().putExtra("msg_id", asked)).setup().get().isFinishing());
        assertEquals(pager.getString(R.string.nearby_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void poiLocatorErrorsAreAnswered() throws Exception {
        MainActivity main = TypedQuestions.start();
        // -3: the place is found, but nothing to eat near it
        assertEquals("很抱歉，当前城市无法查询到该地点", ask(main, "天安门附近的咖啡").getTextRead());
        // the place is only in another city (123123, that city kept): -1
        assertEquals("请打开定位功能后重试", ask(main, "东方明珠附近的餐厅").getTextRead());
        // The other city found is kept as a suggestion, even though the reply asks the user to
        // turn location on.
        assertEquals("上海市", AppConfig.suggestedCity);
        // -2: nothing of the kind nearby
        assertEquals("很抱歉，附近查询服务出错了", ask(main, "附近有什么电影院").getTextRead());
    }
}
