/*
 * Shows a web page full screen. start passes either a URL or an HTML body as an extra; onCreate
 * reads it in initData, then initViews configures the WebView and loads it. The WebView clients
 * keep the title bar in step with the page, show a progress bar while loading, ask the user before
 * sharing location, and hand downloads and non-http links to other apps. Back walks the page
 * history before closing, and onDestroy detaches and destroys the WebView.
 */
package com.pelledor.alade.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelledor.alade.R;
import com.pelledor.alade.util.AppLog;
import com.pelledor.alade.view.customView.MyTitleBar;

import java.nio.charset.StandardCharsets;

public class WebActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private MyTitleBar titleBar;
    private String url;
    private String body;
    private String title;

    /**
     * isUrl picks which extra, url or body, initData will read back; the other one stays null.
     * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-activity context.
     */
    public static void start(Context context, String data, boolean isUrl) {
        Intent starter = new Intent(context, WebActivity.class);
        if (isUrl)
            starter.putExtra("url", data);
        else
            starter.putExtra("body", data);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // The order matters: initViews uses the url, body and title that initData sets, and both
        // run after the layout is inflated.
        initData();
        initViews();
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        body = intent.getStringExtra("body");
        // A placeholder title shown until the page reports its own. It reads roughly "opening web
        // page".
        title = "打开网页中";
    }

    @SuppressLint("SetJavaScriptEnabled") @Override
    protected void initViews() {
        titleBar = findViewById(R.id.title_bar);
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);
        // The right button serves as a forward button. It stays hidden until a finished load finds
        // forward history.
        titleBar.getRightButton().setVisibility(View.GONE);
        titleBar.setTitle(title);
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setOnRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward())
                    webView.goForward();
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, compatibility mode lets an HTTPS page load some HTTP sub-resources
            // instead of blocking all of them.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLog.logDebug("Open url: %s", url);
                // Any scheme starting with "http", including https, loads inside this WebView, and
                // returning true stops the WebView from handling it again. Other schemes, for
                // example tel:, go to an app that handles ACTION_VIEW. If no such app exists,
                // returning false leaves the URL to the WebView.
                if (url.toLowerCase().startsWith("http")) {
                    view.loadUrl(url);
                    return true;
                }
                AppLog.logAndUpload("Unsupported url: %s\nJumping to system default browser", url);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Every path (OK, Cancel or dismissing the dialog) answers the callback. retain is
                // false, so the same origin is asked again next time.
                new AlertDialog.Builder(WebActivity.this)
                        .setMessage(origin + " 请求获取您的位置信息")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides, the final page title is shown, and the forward button
                // appears only if there is forward history. Any lower value, for example 40, shows
                // the bar set to that value.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    title = view.getTitle();
                    titleBar.setTitle(title);
                    titleBar.getRightButton().setVisibility(webView.canGoForward() ?
                            View.VISIBLE : View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String receivedTitle) {
                super.onReceivedTitle(view, receivedTitle);
                title = receivedTitle;
                titleBar.setTitle(title);
            }
        });
        // Downloads are not handled in-app. The download URL is passed to whichever app handles
        // ACTION_VIEW for it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        // A non-null body wins over url. It is given as base64 of its UTF-8 bytes, so '#', '%' and
        // non-ASCII text are not read as URL escapes.
        if (body == null)
            webView.loadUrl(url);
        else
            webView.loadData(Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void onBackPressed() {
        // Steps back through the page history first. The activity closes only when there is no
        // history left.
        if (webView.canGoBack()) {
            webView.goBack();
            titleBar.setTitle(webView.getTitle());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((ViewGroup) webView.getParent()).removeView(webView);
        // The WebView is destroyed after it has been removed from its parent, so it is no longer
        // part of the view hierarchy.
        webView.destroy();
    }

}
