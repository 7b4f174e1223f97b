/*
 * Shows one restaurant, picked by position from a list, in the same card layout the nearby view
 * uses: photo, name, distance, address and phone. It adds buttons to place the restaurant on a
 * map, navigate to it, and call it once CALL_PHONE is granted. A fragment made through the empty
 * constructor gets its list again from the message MessageStore.findByCreateTime returns for the
 * saved locationId. Exceptions during binding are printed, and the partly filled view is still
 * returned.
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
import com.pelledor.alade.model.Restaurant;
import com.pelledor.alade.model2.ToastEvent;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.util.IntentUtils;
import com.pelledor.alade.util.Permissions;
import com.pelledor.alade.util.StringUtil;
import com.pelledor.alade.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Lint is silenced because of the constructor with arguments. locationId and position are also
 * kept as arguments, so that a fragment the system re-creates through the empty constructor reads
 * the list again from the stored message.
 */
@SuppressLint("ValidFragment")
public class RestaurantFragment extends BaseFragment {

    private int position;
    private long locationId;
    /**
     * Set by the argument constructor; it stays null on system re-creation, which triggers the
     * reload in onCreateView.
     */
    private List<Restaurant> restaurants;

    public RestaurantFragment(long locationId, List<Restaurant> restaurants, int position) {
        this.locationId = locationId;
        this.restaurants = restaurants;
        this.position = position;
        // The arguments carry only the id and the index; the list itself is not saved and must be
        // found again in MessageStore.
        Bundle args = new Bundle();
        args.putLong("location_id", locationId);
        args.putInt("position", position);
        setArguments(args);
    }

    /**
     * This is the path the system takes when it re-creates the fragment; all fields start at their
     * defaults.
     */
    public RestaurantFragment() {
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
            if (restaurants == null) {
                locationId = getArguments().getLong("location_id");
                position = getArguments().getInt("position");
                restaurants = MessageStore.findByCreateTime(locationId).getRestaurantList();
            }
            // A missing message or a bad index throws and falls to the catch, so only views set
            // before the failure show data.
            final Restaurant restaurant = restaurants.get(position);
            titleText.setText(restaurant.getName());
            // An empty photo URL skips loading. Otherwise Picasso fits and centre-crops the image
            // into the header, with one default drawable as both placeholder and error image.
            if (!StringUtil.isEmpty(restaurant.getPhoto())) {
                Picasso.with(root.getContext())
                        .load(restaurant.getPhoto())
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.ic_default_large)
                        .error(R.drawable.ic_default_large)
                        .into(headerImage);
            }
            // For example, a distance of 80 yields "80米 " and then the direction text.
            distance.setText(restaurant.getDistance() + "米 " + restaurant.getDirection());
            address.setText(restaurant.getAddress());
            // An empty or missing phone shows "暂无".
            telText.setText(StringUtil.isEmpty(restaurant.getTel()) ? "暂无" : restaurant.getTel());
            locate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trailing 1 differs from the 2 that NearbyFragment sends.
                    MapLocationActivity.startForMsg(getActivity(), locationId, position, 1);
                }
            });
            navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapNavigationActivity.startWithCoordinates(getActivity(), restaurant.getName(),
                            restaurant.getLatitude(), restaurant.getLongitude());
                }
            });
            tel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Permissions.checkPermission(Manifest.permission.CALL_PHONE, new Permissions.PermissionCallback() {
                        @Override
                        public void onSuccess() {
                            // Checking the displayed text catches the placeholder case, so no call
                            // is attempted when no phone number was given.
                            String no = telText.getText().toString();
                            if (no.equals("暂无")) return;
                            Intent dialIntent = new Intent(Intent.ACTION_CALL);
                            // Several numbers split by ";" are cut to the first: "555;777" dials
                            // "tel:555". ACTION_CALL calls without a dialer step, hence the
                            // CALL_PHONE check around it.
                            dialIntent.setData(Uri.parse("tel:" + restaurant.getTel().split(";")[0]));
                            boolean canPhone = IntentUtils.startActivitySafely(dialIntent);
                            // A false result means no app handled the call intent; the toast
                            // request is then posted as a ToastEvent on the default EventBus.
                            if (!canPhone) {
                                EventBus.getDefault().post(ToastEvent.obtain("您没有安装打电话的应用"));
                            }
                        }

                        @Override
                        public void onFailed(int code) {
                            // A refused permission ends with a toast and no call.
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
