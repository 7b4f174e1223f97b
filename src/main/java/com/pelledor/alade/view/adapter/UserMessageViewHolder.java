/*
 * Binds the user's own chat message and avatar. Sent-text rows prefer a saved avatar file in the
 * app's files folder, and otherwise use a drawable named by SettingsStore.getAvatar. In history
 * mode the constructor also loads that file once and makes the avatar open UserInfoActivity.
 */
package com.pelledor.alade.view.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledor.alade.R;
import com.pelledor.alade.activity.UserInfoActivity;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.util.IntentUtils;

import java.io.File;

public class UserMessageViewHolder extends MessageHolder {

    private TextView messageTextView;
    private ImageView avatarView;

    public UserMessageViewHolder(View itemView, final boolean isHistory) {
        super(itemView);

        avatarView = itemView.findViewById(R.id.avatar);
        messageTextView = itemView.findViewById(R.id.message_text);

        // Only history rows get the file avatar at construction and the tap to open user info.
        if (isHistory) {
            String path = itemView.getContext().getFilesDir() + File.separator + "avator.png";
            File avaFile = new File(path);
            if (avaFile.exists()) {
                Bitmap bt = BitmapFactory.decodeFile(path);
                // The background is cleared so only the decoded image shows.
                avatarView.setBackground(null);
                avatarView.setImageBitmap(bt);
            }

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.startActivitySafely(new Intent(v.getContext(), UserInfoActivity.class));
                }
            });
        }
    }

    @Override
    public void bind(Msg msg) {

        messageTextView.setText(msg.getTextRead());
        // Only TEXT_SEND rows set the avatar again, decoding the file on every bind. When there is
        // no file, the drawable is looked up by name through getIdentifier in this package.
        if (msg.getType() == Msg.Type.TEXT_SEND) {
            final String path = itemView.getContext().getFilesDir() + File.separator + "avator.png";
            File avaFile = new File(path);
            if (avaFile.exists()) {
                Bitmap bt = BitmapFactory.decodeFile(path);
                avatarView.setImageBitmap(bt);
            } else if (SettingsStore.getAvatar() != null) {
                avatarView.setBackground(null);
                avatarView.setImageBitmap(BitmapFactory.decodeResource(itemView.getContext().getResources(),
                        itemView.getContext().getResources().getIdentifier(SettingsStore.getAvatar(),
                        "drawable", itemView.getContext().getPackageName())));
            }
        }
    }
}
