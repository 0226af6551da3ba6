/*
 * Shows the scanned devices that match a whitelist, as fetched from Man, one row per device. The
 * constructor and dataSetChanged fill the adapter, and dataSetChanged rebuilds it only when the
 * set of devices has changed. getView binds each row through a cached Holder and keeps every
 * Holder it creates. drawUpdate can then refresh the rows of one device in place and flip its LED
 * indicator, whose last state per address is kept in ledMap. Row buttons change a device's
 * selected flag and then request a redraw on the main thread, and icon taps go to the Listener.
 */
package com.pelbenix.sensez.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbenix.sensez.R;
import com.pelbenix.sensez.device.Man;
import com.pelbenix.sensez.device.ScannedDevice;
import com.pelbenix.sensez.preferences.PreferenceKey;
import com.pelbenix.util.dialog.Alerts;
import com.pelbenix.util.util.SleepAndWake;
import com.pelbenix.util.util.StringUtil;
import com.pelbenix.util.util.TimeUtil;
import com.pelbenix.util.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DeviceListAdapter extends ArrayAdapter<ScannedDevice> {
    private final int resource;
    /**
     * Each Holder created in getView is appended here and never removed. Recycled row views reuse
     * their Holder, so the list grows only with newly inflated views, and drawUpdate scans all of
     * them.
     */
    private List<Holder> holders = new ArrayList<>();
    private final LayoutInflater inflater;
    private final Listener listener;
    private final String[] whiteList;
    private Collection<ScannedDevice> scannedDevices;

    /**
     * Maps a device address to whether its LED was left on by the last drawUpdate. A missing key
     * means no update yet, and getView then hides both LED images.
     */
    private Map<String, Boolean> ledMap = new HashMap<>();

    public interface Listener {
        void onIconClick(ScannedDevice device);
    }

    DeviceListAdapter(Context context, int resource, String[] whiteList, Listener listener) {
        super(context, resource);
        // The fetched collection is also kept, so that dataSetChanged can compare the next fetch
        // against it.
        this.addAll(scannedDevices = Man.getScannedDevices(whiteList, true));
        this.whiteList = whiteList;
        this.resource = resource;
        this.listener = listener;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The set comparison uses containsAll in both directions, so order and duplicates are ignored.
     * For example, a previous [A, B] and a new [B, A] count as equal and the list is left
     * untouched. Any real change clears the adapter and refills it.
     */
    void dataSetChanged() {
        Collection<ScannedDevice> newlyScanned = Man.getScannedDevices(whiteList, true);
        if (newlyScanned.containsAll(scannedDevices) && scannedDevices.containsAll(newlyScanned)) return;
        this.clear();
        scannedDevices = newlyScanned;
        this.addAll(newlyScanned);
    }

    /**
     * Refreshes only the detail text, the read time and the LED of rows already on screen, without
     * a full notifyDataSetChanged.
     */
    void drawUpdate(ScannedDevice device) {
        if (device == null) return;
        for (Holder holder : holders) {
            // Rows are matched by object identity, so a row is updated only if it was bound to
            // this exact ScannedDevice instance.
            if (holder.device == device) {
                Tuple<String, String> t = device.toNameValueString();
                if (t != null) {
                    holder.deviceDetailNames.setText(t.t1());
                    holder.deviceDetailValues.setText(t.t2());
                }
                holder.deviceTime.setText(TimeUtil.formatTime(device.getTimeRead(), "HH:mm:ss"));
                // Each call flips the LED. Right after getView has hidden both images, ledOff is
                // not visible, so the first update shows ledOff and stores false. The next update
                // switches to ledOn and stores true.
                if (holder.ledOff.getVisibility() == View.VISIBLE) {
                    holder.ledOff.setVisibility(View.GONE);
                    holder.ledOn.setVisibility(View.VISIBLE);
                    ledMap.put(device.getAddress(), true);
                } else {
                    holder.ledOn.setVisibility(View.GONE);
                    holder.ledOff.setVisibility(View.VISIBLE);
                    ledMap.put(device.getAddress(), false);
                }
            }
        }
    }


    @NonNull
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public View getView(final int position, View view, @NonNull ViewGroup parent) {
        final Holder holder;
        final ScannedDevice device = getItem(position);

        // A new view gets a Holder stored as its tag and recorded in holders. A recycled view
        // brings back the Holder it already carries.
        if (view == null) {
            view = inflater.inflate(resource, parent, false);
            holder = new Holder(view);
            view.setTag(holder);
            holders.add(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        if (device != null ) {

            final String name = StringUtil.proper(device.getName());

            holder.deviceName.setText(name);
            holder.deviceAddress.setText(device.getAddress());
            // The address line is hidden when the name equals the address, ignoring case, so the
            // same text is not shown twice.
            if (device.getAddress().equalsIgnoreCase(device.getName())) {
                holder.deviceAddress.setVisibility(View.GONE);
            } else {
                holder.deviceAddress.setVisibility(View.VISIBLE);
            }
            // The type label is hidden when the name equals or contains the type text,
            // case-insensitively. For example, a type text "X" with the name "x sensor" hides the
            // label.
            if (device.getDeviceType().toString().equalsIgnoreCase(device.getName()) ||
                    device.getName().toLowerCase().contains(device.getDeviceType().toString().toLowerCase())
                    ) {
                holder.deviceType.setVisibility(View.GONE);
            } else {
                holder.deviceType.setVisibility(View.VISIBLE);
            }
            holder.deviceType.setText(device.getDeviceType().toString());

            if (device.isSelected()) {
                view.setBackgroundColor(getContext().getResources().getColor(R.color.backgroundHighlight));
                // The maySwipe tag is 1 on whichever of the add or remove buttons is visible for
                // this selection state, and 0 on the other.
                holder.addDevice.setTag(R.id.maySwipe, 0);
                holder.removeDevice.setTag(R.id.maySwipe, 1);
            } else {
                view.setBackgroundColor(getContext().getResources().getColor(android.R.color.background_light));
                holder.addDevice.setTag(R.id.maySwipe, 1);
                holder.removeDevice.setTag(R.id.maySwipe, 0);
            }

            Tuple<String, String> t = device.toNameValueString();
            if (t != null) {
                holder.deviceDetailNames.setText(t.t1());
                holder.deviceDetailValues.setText(t.t2());
            }
            holder.deviceTime.setText(TimeUtil.formatTime(device.getTimeRead(), "HH:mm:ss"));


            // A recycled Holder must be rebound here, because its click listeners read the device
            // field when clicked and would otherwise act on the device shown earlier.
            holder.setDevice(device);
            // When ledMap already has an entry, the LED images are left as they are, and only
            // drawUpdate changes them.
            if (ledMap.get(device.getAddress()) == null) {
                holder.ledOn.setVisibility(View.GONE);
                holder.ledOff.setVisibility(View.GONE);
            }
            if (device.isExpanded())
                holder.deviceDetail.setVisibility(View.VISIBLE);
            else
                holder.deviceDetail.setVisibility(View.GONE);
            if (device.isSelected()) {
                holder.removeDevice.setVisibility(View.VISIBLE);
                holder.addDevice.setVisibility(View.GONE);
            } else {
                holder.addDevice.setVisibility(View.VISIBLE);
                holder.removeDevice.setVisibility(View.GONE);
            }
            holder.iconView.setImageResource(device.getIconId());
        }

        return view;
    }


    /**
     * Looks up each child view once per inflated row. The listeners are attached once, in the
     * constructor, and read the mutable device field at click time.
     */
    private class Holder {
        final ImageView iconView;
        final TextView deviceTime;
        final TextView deviceName;
        final TextView deviceAddress;
        final View deviceDetail;
        final TextView deviceDetailNames;
        final TextView deviceDetailValues;
        final TextView deviceType;
        final ImageView addDevice;
        final ImageView removeDevice;
        final ImageView ledOn;
        final ImageView ledOff;
        ScannedDevice device;

        Holder(View view) {
            deviceName = view.findViewById(R.id.deviceName);
            deviceAddress = view.findViewById(R.id.deviceAddress);
            deviceDetail = view.findViewById(R.id.deviceDetail);
            deviceDetailNames = view.findViewById(R.id.deviceDetailNames);
            deviceDetailValues = view.findViewById(R.id.deviceDetailValues);
            deviceTime = view.findViewById(R.id.deviceTime);
            deviceType = view.findViewById(R.id.deviceType);
            addDevice = view.findViewById(R.id.addDevice);
            removeDevice = view.findViewById(R.id.removeDevice);
            iconView = view.findViewById(R.id.deviceTypeIcon);
            ledOff = view.findViewById(R.id.led_off);
            ledOn = view.findViewById(R.id.led_on);

            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the device currently bound to this row.
                    listener.onIconClick(device);
                }
            });

            removeDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The buttons are swapped right away for feedback. The later
                    // notifyDataSetChanged re-runs getView, which sets the visibility and
                    // background again from isSelected.
                    addDevice.setVisibility(View.VISIBLE);
                    removeDevice.setVisibility(View.GONE);
                    if (device != null) {
                        device.setSelected(false);
                    }
                    SleepAndWake.runInMain(new Runnable() {
                        @Override
                        public void run() {
                            DeviceListAdapter.this.notifyDataSetChanged();
                        }
                    }, "DeviceListAdapter.removeDevice.onClick");
                }
            });

            addDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDevice.setVisibility(View.GONE);
                    removeDevice.setVisibility(View.VISIBLE);
                    if (device != null) {
                        device.setSelected(true);
                    }
                    // The parameter warning appears only while EXPLAIN_PARAMS is true. Only the NO
                    // result, on the button labelled showNoMore, switches it off, and every other
                    // result changes nothing.
                    if (PreferenceKey.EXPLAIN_PARAMS.isTrue()) {
                        Alerts.showYesNoDialog(getContext(), R.string.paramWarningTitle, R.string.paramWarningMsg, R.string.ok, R.string.showNoMore,
                                new Alerts.Listener() {
                                    @Override
                                    public void onClick(Alerts.ClickResult clickResult) {
                                        switch (clickResult) {
                                            case NO:
                                                PreferenceKey.EXPLAIN_PARAMS.set(false);
                                                break;
                                        }
                                    }
                                }, -1);
                    }

                    // The redraw is posted whether or not the dialog is shown.
                    SleepAndWake.runInMain(new Runnable() {
                        @Override
                        public void run() {
                            DeviceListAdapter.this.notifyDataSetChanged();
                        }
                    }, "DeviceListAdapter.addDevice.onClick");
                }
            });

        }

        void setDevice(ScannedDevice device) {
            this.device = device;
        }
    }

}
