/*
 * Binds a chat time separator row, showing the message's creation time formatted by
 * TimeUtil.formatChatTime.
 */
package com.pelledor.alade.view.adapter;

import android.view.View;
import android.widget.TextView;

import com.pelledor.alade.R;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.util.TimeUtil;

public class TimeTagViewHolder extends MessageHolder {

    private TextView timeTagView;

    public TimeTagViewHolder(View itemView) {
        super(itemView);

        timeTagView = itemView.findViewById(R.id.time_tag);
    }

    @Override
    public void bind(Msg msg) {
        timeTagView.setText(TimeUtil.formatChatTime(msg.getCreateTime()));
    }
}
