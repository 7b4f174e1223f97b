/*
 * Shows one nearby place, picked by position from a list, in a card with photo, name, distance,
 * address and phone. It also wires three buttons: show the place on a map, navigate to its
 * coordinates, and call its first phone number once the CALL_PHONE permission is granted. The list
 * comes from the constructor or, when the fragment is created empty, from the stored message found
 * through the locationId kept in the arguments. Any exception while binding is printed, and the
 * view is returned as far as it was filled.
 */
package com.pelledor.alade.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.MapLocationActivity;
import com.pelledor.alade.activity.MapNavigationActivity;
import com.pelledor.alade.model.NearBy;
import com.pelledor.alade.model2.ToastEvent;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.util.IntentUtils;
import com.pelledor.alade.util.Permissions;
import com.pelledor.alade.util.StringUtil;
import com.pelledor.alade.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Lint is silenced because the fragment is built through a constructor with arguments. It also
 * keeps locationId and position as arguments, so that a fragment the system re-creates through
 * the empty constructor reads the list again from the stored message.
 */
@SuppressLint("ValidFragment")
public class NearbyFragment extends BaseFragment {

    /**
     * Index into nearbyList of the place this card shows; it is also handed to the map screen.
     */
    private int position;
    private long locationId;
    /**
     * Null after the system re-creates the fragment, which is the signal for onCreateView to
     * reload it.
     */
    private List<NearBy> nearbyList;

    public NearbyFragment(long locationId, List<NearBy> nearbyList, int position) {
        this.locationId = locationId;
        this.nearbyList = nearbyList;
        this.position = position;
        // Only the id and the index are saved, not the list, so re-creation depends on
        // MessageStore still holding the message.
        Bundle args = new Bundle();
        args.putLong("location_id", locationId);
        args.putInt("position", position);
        setArguments(args);
    }

    /**
     * Used by the system on re-creation; the fields stay at their defaults until onCreateView
     * reads the arguments.
     */
    public NearbyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_restaurant, container, false);
        ImageView headerImage = root.findViewById(R.id.header_image);
        TextView titleText = root.findViewById(R.id.title);
        TextView distance = root.findViewById(R.id.distance);
        TextView address = root.findViewById(R.id.address);
        final TextView telText = root.findViewById(R.id.tel_text);
        TextView locate = root.findViewById(R.id.locate);
        TextView navigate = root.findViewById(R.id.navigate);
        TextView tel = root.findViewById(R.id.tel);
        try {
            if (nearbyList == null) {
                locationId = getArguments().getLong("location_id");
                position = getArguments().getInt("position");
                nearbyList = MessageStore.findByCreateTime(locationId).getNearByList();
            }
            // An index out of range, or a null message from the store, throws here and lands in
            // the catch. The card is then left blank except for its layout defaults.
            final NearBy nearBy = nearbyList.get(position);
            titleText.setText(nearBy.getName());
            // Without a photo URL the header keeps whatever the layout sets. Otherwise Picasso
            // scales the image to fill the view, cropping the edges, and shows the same drawable
            // while loading and on error.
            if (!StringUtil.isEmpty(nearBy.getPhoto())) {
                Picasso.with(root.getContext())
                        .load(nearBy.getPhoto())
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.ic_default_large)
                        .error(R.drawable.ic_default_large)
                        .into(headerImage);
            }
            // A distance of 350 gives "350米 " followed by the direction.
            distance.setText(nearBy.getDistance() + "米 " + nearBy.getDirection());
            address.setText(nearBy.getAddress());
            // An empty or missing phone shows the "暂无" placeholder.
            telText.setText(StringUtil.isEmpty(nearBy.getTel()) ? "暂无" : nearBy.getTel());
            locate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes 2 where RestaurantFragment passes 1 for the same layout.
                    MapLocationActivity.startForMsg(getActivity(), locationId, position, 2);
                }
            });
            navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapNavigationActivity.startWithCoordinates(getActivity(), nearBy.getName(),
                            nearBy.getLatitude(), nearBy.getLongitude());
                }
            });
            tel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Permissions.checkPermission(Manifest.permission.CALL_PHONE, new Permissions.PermissionCallback() {
                        @Override
                        public void onSuccess() {
                            // Reads the shown text rather than the model, so the placeholder case
                            // is skipped without dialing.
                            String no = telText.getText().toString();
                            if (no.equals("暂无")) return;
                            Intent dialIntent = new Intent(Intent.ACTION_CALL);
                            // Only the first of several numbers is called: "123;456" becomes
                            // "tel:123". ACTION_CALL places the call directly, which is why the
                            // permission check wraps it.
                            dialIntent.setData(Uri.parse("tel:" + nearBy.getTel().split(";")[0]));
                            boolean canPhone = IntentUtils.startActivitySafely(dialIntent);
                            // When no activity can take the intent, a ToastEvent is posted on the
                            // default EventBus instead of a toast being shown here.
                            if (!canPhone) {
                                EventBus.getDefault().post(ToastEvent.obtain("您没有安装打电话的应用"));
                            }
                        }

                        @Override
                        public void onFailed(int code) {
                            ToastUtil.showToast(getActivity(), getString(R.string.no_phone_permissions));
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }
}
