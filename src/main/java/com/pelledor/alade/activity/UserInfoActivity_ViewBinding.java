/*
 * Looks up UserInfoActivity's views under a layout root and stores them in the activity's fields.
 * It wires the three clickable rows rl_update_ivator, ll_change_name and ll_change_gender to the
 * activity's onViewClicked. Each lookup throws if the id is absent or the view has another type,
 * so a layout mismatch fails at bind time. unbind may be called only once, and it nulls the
 * activity's view fields.
 */
package com.pelledor.alade.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelledor.alade.R;
import com.pelledor.alade.view.customView.MyCircleImageView;
import com.pelledor.alade.view.customView.MyTitleBar;

public class UserInfoActivity_ViewBinding implements Unbinder {
  private UserInfoActivity target;
  private View updateIvatorView;
  private View changeNameView;
  private View changeGenderView;

  public UserInfoActivity_ViewBinding(final UserInfoActivity target, View source) {
    this.target = target;

    target.mIvUserImg = Utils.findRequiredViewAsType(source, R.id.iv_user_img, "field 'mIvUserImg'", MyCircleImageView.class);
    // One local is reused for each clickable view: it is cast into the matching field, remembered
    // in this binding, and given its listener.
    View view;
    view = Utils.findRequiredView(source, R.id.rl_update_ivator, "field 'mRlUpdateIvator' and method 'onViewClicked'");
    target.mRlUpdateIvator = Utils.castView(view, R.id.rl_update_ivator, "field 'mRlUpdateIvator'", RelativeLayout.class);
    updateIvatorView = view;
    // The debouncing listener drops repeated clicks that arrive before the first one is handled,
    // so a fast double tap runs one action. All three rows share onViewClicked, which must tell
    // them apart by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'mTvName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_change_name, "field 'mLlChangeName' and method 'onViewClicked'");
    target.mLlChangeName = Utils.castView(view, R.id.ll_change_name, "field 'mLlChangeName'", LinearLayout.class);
    changeNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTvGender = Utils.findRequiredViewAsType(source, R.id.tv_gender, "field 'mTvGender'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_change_gender, "field 'mLlChangeGender' and method 'onViewClicked'");
    target.mLlChangeGender = Utils.castView(view, R.id.ll_change_gender, "field 'mLlChangeGender'", LinearLayout.class);
    changeGenderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", LinearLayout.class);
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitleBar'", MyTitleBar.class);
  }

  @Override
  public void unbind() {
    UserInfoActivity target = this.target;
    // A second unbind throws instead of doing nothing, because target was already nulled by the
    // first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvUserImg = null;
    target.mRlUpdateIvator = null;
    target.mTvName = null;
    target.mLlChangeName = null;
    target.mTvGender = null;
    target.mLlChangeGender = null;
    target.mContainer = null;
    target.mTitleBar = null;

  }
}
