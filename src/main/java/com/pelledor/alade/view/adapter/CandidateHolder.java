/*
 * Builds the list of contact choices shown inside one chat message. bind clears the container and
 * inflates one row per candidate, or a single row from an empty candidate when the list is null or
 * empty. Each row gets an SMS or phone icon and a click action chosen from its type and content.
 * The actions hand off to SystemActions, or post a ToastEvent on EventBus when data or permission
 * is missing. The last row's divider is hidden after all rows are added.
 */
package com.pelledor.alade.view.adapter;

import android.Manifest;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledor.alade.R;
import com.pelledor.alade.botbackend.ResponseHandler.SystemActions;
import com.pelledor.alade.model2.ToastEvent;
import com.pelledor.alade.model.Candiate;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.util.Permissions;
import com.pelledor.alade.util.StringUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class CandidateHolder extends MessageHolder {

    private LinearLayout candidateList;
    private TextView nameView;
    private TextView phoneView;

    public CandidateHolder(View itemView) {
        super(itemView);

        candidateList = itemView.findViewById(R.id.list_candiate);
        nameView = itemView.findViewById(R.id.tv_name);
        phoneView = itemView.findViewById(R.id.tv_phone);
    }

    /**
     * Chooses the row kind from three cases. Type "sms" with non-empty content sends that text on
     * click. Type "sms" with empty content asks for the SEND_SMS permission and then sends an
     * empty text. Anything else, including "sms" with null content, becomes a call row.
     */
    private View createCandidateView(final Candiate candiate, LayoutInflater inflater) {
        String candiateName = candiate.getName();
        final String candiatePhone = candiate.getPhone();
        final String candiateContent = candiate.getContent();

        // The container is passed as parent only for layout params; bind attaches the returned
        // view itself with addView.
        View item = inflater.inflate(R.layout.item_candidates, candidateList, false);
        TextView nameView = item.findViewById(R.id.tv_name);
        nameView.setText(candiate.getName());

        TextView phoneView = item.findViewById(R.id.tv_phone);
        phoneView.setText(candiate.getPhone());

        if(candiateContent != null && !candiateContent.equals("") && candiate.getType().equals("sms")) {
            ((ImageView) item.findViewById(R.id.iv_icon)).setImageResource(R.drawable.candidate_sms);
            bindSmsAction(item, candiatePhone, candiateName, candiateContent);
        } else if(candiateContent != null && candiateContent.equals("") && candiate.getType().equals("sms")) {
            ((ImageView) item.findViewById(R.id.iv_icon)).setImageResource(R.drawable.candidate_sms);
            bindSmsCandidate(item, candiate);
        } else {
            ((ImageView) item.findViewById(R.id.iv_icon)).setImageResource(R.drawable.candidate_phone);
            bindCallAction(item, candiatePhone, candiateName);
        }
        return item;
    }

    private void bindSmsCandidate(View itemView, final Candiate candiate) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission result arrives through the callback, so the send happens only on
                // success; a refusal shows the please_sms_permission toast instead.
                Permissions.checkPermission(Manifest.permission.SEND_SMS, new Permissions.PermissionCallback() {
                    /**
                     * 权限通过时回调
                     */
                    @Override
                    public void onSuccess() {
                        SystemActions.sendSms(
                                candiate.getName(), candiate.getPhone(), "");
                    }

                    /**
                     * 权限拒绝时回调
                     */
                    @Override
                    public void onFailed(int code) {
                        EventBus.getDefault().post(ToastEvent.obtain(
                                itemView.getContext().getString(R.string.please_sms_permission)));
                    }
                });
            }
        });
    }

    /**
     * An empty phone still gets a click listener, one that only posts the can_not_call toast, so
     * every call row reacts to a tap.
     */
    private void bindCallAction(View itemView, final String phone, final String name) {
        if (!StringUtil.isEmpty(phone)) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SystemActions.callNumber(phone, name);
                }
            });
        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(ToastEvent.obtain(
                            itemView.getContext().getString(R.string.can_not_call)));
                }
            });
        }
    }

    /**
     * Sending needs both a phone and a body; if either is empty, the row only shows the
     * can_not_sms toast.
     */
    private void bindSmsAction(View itemView, final String phone, final String name, final String content) {
        if (!StringUtil.isEmpty(phone) && !StringUtil.isEmpty(content)) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SystemActions.sendSms(name, phone, content);
                }
            });
        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(ToastEvent.obtain(
                            itemView.getContext().getString(R.string.can_not_sms)));
                }
            });
        }
    }

    @Override
    public void bind(Msg msg) {
        List<Candiate> candidates = msg.getCandiateList();
        // Rows from an earlier bind are dropped first, since the same holder can be bound to
        // another message.
        candidateList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());

        if (candidates == null || candidates.isEmpty()) {
            // Makes sure at least one row exists, so the divider lookup below always finds a
            // child.
            View item = createCandidateView(new Candiate(new JSONObject()), inflater);
            candidateList.addView(item);
        } else {
            for(int i = 0; i < candidates.size(); i++) {
                View item = createCandidateView(candidates.get(i), inflater);
                candidateList.addView(item);
            }
        }

        // Hides the separator under the last row only; the rows above keep theirs.
        View divider = candidateList.getChildAt(candidateList.getChildCount() - 1).findViewById(R.id.divider);
        divider.setVisibility(View.GONE);
    }

}
