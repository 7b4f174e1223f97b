/*
 * Drives a first launch end to end. It prepares the host and follows the splash to the guide, then
 * the guide to the main screen, through the intents each one starts. If asked, it sends one typed
 * question and prints the chat. Finally it renders the main window to a PNG. Native graphics mode
 * makes the drawn bitmap hold real pixels.
 */
package com.pelledor.alade;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.pelledor.alade.activity.GuideActivity;
import com.pelledor.alade.activity.MainActivity;
import com.pelledor.alade.activity.SplashActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.settings.MessageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (README): the stub server, then the app from its launcher under
 * Robolectric, through the guide on a first run, to the main screen, saved as a PNG.
 * -Dask=... types a question into the main screen and prints the chat's bubbles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Throws if the splash starts anything other than the guide.
        GuideActivity guide = AppHost.next(splash, GuideActivity.class);
        ((ViewPager) guide.findViewById(R.id.guide_ViewPager)).setCurrentItem(3);
        guide.findViewById(R.id.btn_goto_main).performClick();
        MainActivity main = AppHost.next(guide, MainActivity.class);

        String ask = System.getProperty("ask");
        if (ask != null && !ask.isEmpty()) {
            main.findViewById(R.id.text_input).performClick();
            EditText editText = main.findViewById(R.id.edit_text);
            editText.setText(ask);
            // The question is submitted by an Enter key-down sent to the field.
            editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            // Waits until the newest message is neither the sent text nor a time tag, meaning a
            // reply has arrived. If ten seconds pass first, the loop below prints whatever is
            // there.
            AppHost.waitFor(() -> {
                java.util.List<Msg> msgs = MessageStore.getMessages();
                return !msgs.isEmpty() && msgs.get(msgs.size() - 1).getType() != Msg.Type.TEXT_SEND
                        && msgs.get(msgs.size() - 1).getType() != Msg.Type.TIME_TAG;
            });
            for (Msg msg : MessageStore.getMessages()) {
                if (msg.getTextRead() != null) {
                    System.out.println("bubble " + msg.getType() + ": " + msg.getTextRead());
                }
            }
        }

        View root = main.getWindow().getDecorView();
        // setup() has already laid out the decor view, so its size is the screen's.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must exist or
        // the stream fails to open.
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen: " + png);
    }
}
