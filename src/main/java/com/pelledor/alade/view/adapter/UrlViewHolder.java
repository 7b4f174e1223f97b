/*
 * Binds a link message showing its text and hint, and opens a page when the message is tapped.
 * Text that contains both recipe marker words has the markers stripped, and the rest is posted as
 * a query to the item's URL. A successful response body is opened as the page; an error, a network
 * failure or an empty name opens a fixed fallback page. Any other message opens its own URL if it
 * has one.
 */
package com.pelledor.alade.view.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import okhttp3.Response;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.WebActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.Url;
import com.pelledor.alade.util.HttpClient;

import java.io.IOException;

public class UrlViewHolder extends MessageHolder {

    private LinearLayout messageLayout;
    private TextView messageTextView;
    private TextView hintView;

    public UrlViewHolder(View itemView) {
        super(itemView);

        messageLayout = itemView.findViewById(R.id.message);
        messageTextView = itemView.findViewById(R.id.message_text);
        hintView = itemView.findViewById(R.id.hint);
    }

    @Override
    public void bind(Msg msg) {
        final Url urlItem = msg.getUrl();

        messageTextView.setText(urlItem.getText());
        hintView.setText(urlItem.getHint());

        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (urlItem.getText().contains("搜索") && urlItem.getText().contains("菜谱")) {
                    // "的菜谱" is removed before "菜谱" so its leading character goes too. Example:
                    // "搜索红烧肉的菜谱" leaves "红烧肉".
                    String name = urlItem.getText().replaceAll("搜索", "").replaceAll("的菜谱", "").replaceAll("菜谱", "");
                    if (!TextUtils.isEmpty(name)) {
                        HttpClient.postQuery(urlItem.getUrl(), name, new okhttp3.Callback() {

                            @Override
                            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    // The response body text is used directly as the page address
                                    // to open, started from the application context.
                                    WebActivity.start(AppConfig.appContext, response.body().string(), false);
                                } else {
                                    WebActivity.start(itemView.getContext(), "https://m.meishij.net/html5/", true);
                                }
                                // Closes the response after its body has been read.
                                response.close();
                            }

                            @Override
                            public void onFailure(okhttp3.Call call, IOException e) {
                                WebActivity.start(itemView.getContext(), "https://m.meishij.net/html5/", true);
                            }
                        });
                    } else {
                        WebActivity.start(itemView.getContext(), "https://m.meishij.net/html5/", true);
                    }
                } else if (urlItem.getUrl() != null && !urlItem.getUrl().equals("")) {
                    WebActivity.start(itemView.getContext(), urlItem.getUrl(), true);
                }
            }
        });
    }
}
