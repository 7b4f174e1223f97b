/*
 * Base of every chat row holder; adapters call bind with the row's message, or null for border
 * rows.
 */
package com.pelledor.alade.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelledor.alade.model.Msg;

abstract class MessageHolder extends RecyclerView.ViewHolder {
    public MessageHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(Msg msg);
}
