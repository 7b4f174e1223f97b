/*
 * Exercises the web viewer on Robolectric's shadow WebView and calls the chrome and view clients
 * by hand to simulate progress, titles and link clicks. start() uses the activity's own static
 * starter, so the activity is created from the intent that starter builds. One test follows a URL
 * through progress, title, a link opened in the view, back and forward. The other loads an HTML
 * body as base64 data and checks that a link with a non-web scheme leaves the app as a view
 * intent.
 */
package com.pelledor.alade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pelledor.alade.R;
import com.pelledor.alade.view.customView.MyTitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** The web viewer (Robolectric's WebView loads nothing: the test plays the engine's part). */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Takes the starter's intent from the application's queue and builds the activity from it, so
     * its extras are read as they would be on a real launch.
     */
    private static WebActivity start(String data, boolean isUrl) {
        Application app = RuntimeEnvironment.getApplication();
        WebActivity.start(app, data, isUrl);
        return Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void webPageShowsItsProgressAndTitleAndGoesBackAndForward() {
        String first = "https://m.example.com/news", second = "https://m.example.com/news/1";
        WebActivity web = start(first, true);
        WebView view = web.findViewById(R.id.web_view);
        ShadowWebView engine = shadowOf(view);
        WebChromeClient chrome = engine.getWebChromeClient();
        MyTitleBar bar = web.findViewById(R.id.title_bar);
        ProgressBar progress = web.findViewById(R.id.progress_bar);
        assertEquals(first, engine.getLastLoadedUrl());
        // Before any title arrives, the bar shows a loading placeholder.
        assertEquals("打开网页中", bar.getTitle().getText().toString());
        // The pushed entries form the back-forward list that the back key and the forward button
        // check later.
        engine.pushEntryToHistory(first);
        chrome.onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        chrome.onReceivedTitle(view, "新闻");
        assertEquals("新闻", bar.getTitle().getText().toString());

        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(view, second)); // a link opens in the view
        assertEquals(second, engine.getLastLoadedUrl());
        engine.pushEntryToHistory(second);
        chrome.onProgressChanged(view, 100);
        // At 100 the progress bar hides.
        assertEquals(View.GONE, progress.getVisibility());
        // The forward button stays hidden while there is no page ahead.
        assertEquals(View.GONE, bar.getRightButton().getVisibility());
        // Back returns to the previous page in the view instead of finishing the activity.
        web.onBackPressed();
        assertEquals(first, bar.getTitle().getText().toString()); // the shadow's title is the page's address
        assertFalse(web.isFinishing());
        // Only another progress report at 100 shows the forward button again now that a page lies
        // ahead, so the button is refreshed on progress rather than on back.
        chrome.onProgressChanged(view, 100);
        assertEquals(View.VISIBLE, bar.getRightButton().getVisibility());
        bar.getRightButton().performClick();
        assertEquals(1, engine.getGoForwardInvocations());
        // These presses use up the history and then finish the activity.
        web.onBackPressed();
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void webShowsAGivenBodyAndLeavesNonWebLinksToTheSystem() {
        String body = "<h1>红烧肉</h1><p>五花肉 100% #1</p>";
        WebActivity web = start(body, false);
        WebView view = web.findViewById(R.id.web_view);
        ShadowWebView engine = shadowOf(view);
        // A body rather than a URL is given, so nothing is loaded through loadUrl.
        assertNull(engine.getLastLoadedUrl());
        assertEquals("base64", engine.getLastLoadData().encoding); // else '#' and '%' are read as URL escapes
        assertEquals(body, new String(Base64.decode(engine.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("text/html; charset=UTF-8", engine.getLastLoadData().mimeType);
        // The link with a non-web scheme is handled by returning true and is passed on to the
        // system as a view intent.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }
}
