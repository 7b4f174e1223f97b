/*
 * Chat row that lists news items. Each inflated row shows a title and an optional picture, and a
 * tap opens its link in WebActivity. A rebind clears all rows and adds one row per item. If the
 * list is null or empty, it adds one blank placeholder item instead, so the layout always has a
 * last child whose divider is hidden.
 */
package com.pelledor.alade.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.WebActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.News;
import com.pelledor.alade.model2.ToastEvent;
import com.pelledor.alade.util.StringUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class NewsListHolder extends MessageHolder {

    private LinearLayout listLayout;

    public NewsListHolder(View itemView) {
        super(itemView);
        listLayout = itemView.findViewById(R.id.list);
    }

    private View createItemView(News news, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.item_list_news_item,
                listLayout, false);
        ((TextView) view.findViewById(R.id.title)).setText(news.getTitle());

        ImageView photoView = view.findViewById(R.id.picture);
        // A picture URL is loaded center-cropped, with the large default as placeholder and error
        // image.
        if (!StringUtil.isEmpty(news.getPicture())) {
            Picasso.with(view.getContext())
                    .load(news.getPicture())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_large)
                    .error(R.drawable.ic_default_large)
                    .into(photoView);
        } else {
            // Resource id 0 leaves the picture empty instead of showing a default image.
            photoView.setImageResource(0);
        }

        setLinkClick(view, news.getUrl());
        return view;
    }

    private void setLinkClick(final View itemView,final String link) {
        // An item with no link posts a ToastEvent with the no-link message instead of opening a
        // page.
        if (!StringUtil.isEmpty(link)) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebActivity.start(itemView.getContext(), link, true);
                }
            });
        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(ToastEvent.obtain(
                            itemView.getContext().getString(R.string.no_news_link)));
                }
            });
        }
    }

    @Override
    public void bind(Msg msg) {
        List<News> newsList = msg.getNewsList();
        // Every row is rebuilt on each bind, because this layout has no fixed header child to
        // keep.
        listLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());

        if (newsList == null || newsList.isEmpty()) {
            // The placeholder keeps the list non-empty, which the last-divider step below depends
            // on.
            listLayout.addView(createItemView(new News(new JSONObject()), inflater));
        } else {
            for (int i = 0; i < newsList.size(); i++) {
                listLayout.addView(createItemView(newsList.get(i), inflater));
            }
        }

        // 隐藏最后一个分隔线
        View lastChild = listLayout.getChildAt(listLayout.getChildCount() - 1);
        lastChild.findViewById(R.id.divider).setVisibility(View.GONE);
    }
}
