/*
 * Message holder whose bind ignores the message and leaves the inflated view as it is.
 */
package com.pelledor.alade.view.adapter;

import android.view.View;

import com.pelledor.alade.model.Msg;

public class BlankViewHolder extends MessageHolder {

    public BlankViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(Msg msg) {}
}
