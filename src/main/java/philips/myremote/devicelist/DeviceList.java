/*
 * Shows the devices the engine knows about in a list, reloading and re-sorting them whenever the
 * message pump reports a capability change, a device-selection change or a cleared list. Each
 * reload goes through updateDevicesListFromModel, which fetches devices, toggles the clear button
 * and searching spinner, then calls sortList to group, order and cap the rows before notifying the
 * adapter. Tapping a row makes that device the selected one, may offer a wake-up prompt for
 * offline devices, and records the selection time on a background task. A long press opens a menu
 * to rename the device locally or unpair it from the EPG server.
 */
package philips.myremote.devicelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import philips.myremote.MRApplication;
import philips.myremote.apphome.InformationActivity;
import philips.myremote.base.BaseFragment;
import philips.myremote.base.WakeUpDialogs;
import philips.myremote.epg.EPGUtils;
import philips.myremote.services.EPGService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class DeviceList extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        AdapterView.OnItemLongClickListener, WakeUpDialogs.WakeUpListener {
    private static final String LOG = DeviceList.class.getSimpleName();

    /**
     * The same array is passed to addAppMessageHandler in onResume and removeAppMessageHandler in
     * onPause, so both calls cover exactly the same IDs.
     */
    private static final MessagePumpEngine.MessageID[] m_myMessages = { MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_EPG,
            MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_JS, MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_LOCAL_DMS,
            MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_SSDP, MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_WOWLAN,
            MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_DMR, MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_TAD,
            MessagePumpEngine.MessageID.DM_CAPABILITY_LOST_EPG, MessagePumpEngine.MessageID.DM_CAPABILITY_LOST_JS,
            MessagePumpEngine.MessageID.DM_CAPABILITY_LOST_LOCAL_DMS, MessagePumpEngine.MessageID.DM_CAPABILITY_LOST_SSDP,
            MessagePumpEngine.MessageID.DM_CAPABILITY_LOST_WOWLAN, MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_DMS,
            MessagePumpEngine.MessageID.DM_DEVICE_LIST_CLEARED, MessagePumpEngine.MessageID.DEVICE_SELECTION_CHANGED };

    /**
     * Backing list for the adapter; it is replaced on every reload and then refilled in place by
     * sortList.
     */
    private List<MRADevice> m_devices_list;
    private DeviceAdapter m_devicesListAdapter;
    private ListView m_list;
    private Button m_clearList;
    private ProgressBar m_searchingIcon;
    static MRADevice m_selectedDevice;
    private Button m_jointSpaceNotice;
    // We have maximum 4 list item types
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEARCHING = 3;
    private static final int TYPE_MAX_COUNT = 4;
    /**
     * Rebuilt from scratch on each sortList call as the remote-capable, EPG-paired and wake-up
     * groups.
     */
    ArrayList<MRADevice> m_online_devices_list;
    ArrayList<MRADevice> m_epg_paired_devices_list;
    ArrayList<MRADevice> m_wake_up_supported_devices_list;
    SharedPreferences settings;

    /**
     * Starts with an empty list so getCount works before the first reload.
     */
    public DeviceList() {
        m_devices_list = new ArrayList<MRADevice>();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_list, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here, so handleMessage and onResume depend on onActivityCreated
        // having run first.
        m_list = (ListView) findViewById(R.id.devices_list);
        m_clearList = (Button) findViewById(R.id.clear_list_button);
        // Stays disabled until a reload finds at least one device.
        m_clearList.setEnabled(false);
        m_searchingIcon = (ProgressBar) findViewById(R.id.searching_icon);
        m_jointSpaceNotice = (Button) findViewById(R.id.jointspaceImage);

        m_devicesListAdapter = new DeviceAdapter(getActivity());
        m_list.setAdapter(m_devicesListAdapter);
        m_list.setClickable(true);
        m_list.setItemsCanFocus(true);

        settings = getSharedPreferences("lastUsed", Context.MODE_PRIVATE);
    }

    public void onStart() {
        super.onStart();

    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Orders devices newest first by timestamp, then splits them into three groups, sorts each
     * group by name, and concatenates them into at most 20 rows with at most 10 EPG rows.
     */
    private void sortList() {
        Collections.sort(m_devices_list, new Comparator<MRADevice>() {
            public int compare(MRADevice o1, MRADevice o2) {
                int compareResult = 0;

                // Descending order: timestamps 300 and 100 give -1, so the device with 300 comes
                // first; equal stamps give 0.
                if (o1.getTimeStamp() > o2.getTimeStamp()) {
                    compareResult = -1;
                } else if (o1.getTimeStamp() < o2.getTimeStamp()) {
                    compareResult = 1;
                }
                TLog.i(LOG, "time stamp 1: " + o1.getTimeStamp() + " time stamp 2: " + o2.getTimeStamp()
                        + " compare result: " + compareResult);
                return compareResult;
            }
        });

        // Caps for the rebuilt list: 20 rows overall, and no more than 10 of them from the EPG
        // group.
        int MAX_DEVICE_DISPLAY_COUNT = 20;
        int MAX_EPG_DEVICES_DISPLAY_COUNT = 10;
        int deviceCount = 0;
        int epgDeviceCount = 0;
        MRADevice dev;
        m_online_devices_list = new ArrayList<MRADevice>();
        m_epg_paired_devices_list = new ArrayList<MRADevice>();
        m_wake_up_supported_devices_list = new ArrayList<MRADevice>();

        int i = 0;
        // Each device goes into the first group it qualifies for, so an EPG-capable device with
        // the remote mask is counted only as online; devices matching none of the three checks are
        // dropped from the display.
        for (i = 0; i < m_devices_list.size(); i++) {
            dev = m_devices_list.get(i);
            if (dev.hasCapability(ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.WEB_REMOTE)) {
                m_online_devices_list.add(dev);
            } else if (dev.hasCapability(ServiceCapability.EPG_CONTROLLER)) {
                m_epg_paired_devices_list.add(dev);
            } else if (dev.getWakeUpDeviceId() != null) {
                m_wake_up_supported_devices_list.add(dev);
            }
        }
        // The devices are now split into three lists based on capabilities
        m_devices_list.clear();

        // Name sorting replaces the timestamp order inside a group; timestamp order survives only
        // where name and address both compare equal.
        if ((m_online_devices_list != null) && (m_online_devices_list.size() >= 2)) {
            reArrangeItems(m_online_devices_list);
        }
        if ((m_epg_paired_devices_list != null) && (m_epg_paired_devices_list.size() >= 2)) {
            reArrangeItems(m_epg_paired_devices_list);
        }

        if ((m_wake_up_supported_devices_list != null) && (m_wake_up_supported_devices_list.size() >= 2)) {
            reArrangeItems(m_wake_up_supported_devices_list);
        }

        for (i = 0; i < m_online_devices_list.size(); i++) {
            dev = m_online_devices_list.get(i);
            // adding online devices first
            if (++deviceCount <= MAX_DEVICE_DISPLAY_COUNT) {
                m_devices_list.add(dev);
            }
        }

        // With 25 online devices this test fails and no EPG or wake-up device is added; with
        // exactly 20 the loop runs but its inner test adds nothing.
        if (deviceCount <= MAX_DEVICE_DISPLAY_COUNT) {
            for (i = 0; i < m_epg_paired_devices_list.size(); i++) {
                dev = m_epg_paired_devices_list.get(i);

                // Example: 15 online and 12 EPG devices add only 5 EPG rows before the 20-row cap;
                // 5 online and 12 EPG add 10, stopping at the EPG cap.
                if ((epgDeviceCount < MAX_EPG_DEVICES_DISPLAY_COUNT) && (deviceCount < MAX_DEVICE_DISPLAY_COUNT)) {
                    m_devices_list.add(dev);
                    deviceCount++;
                    epgDeviceCount++;
                }
            }
        }

        // Continuing the 5-online, 10-EPG example, deviceCount is 15, so at most 5 wake-up devices
        // are appended.
        if (deviceCount <= MAX_DEVICE_DISPLAY_COUNT) {
            for (i = 0; i < m_wake_up_supported_devices_list.size(); i++) {
                dev = m_wake_up_supported_devices_list.get(i);
                if (deviceCount < MAX_DEVICE_DISPLAY_COUNT) {
                    m_devices_list.add(dev);
                    deviceCount++;
                }
            }
        }
    }

    /**
     * Every add, lost and selection message leads to a full reload; a cleared-list message only
     * disables the clear button, and unknown IDs go to the superclass.
     */
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        // Converts the raw what code back to the enum the switch matches on.
        MessagePumpEngine.MessageID id = MessagePumpEngine.MessageID.getID(msg.what);
        switch (id) {
        case DM_CAPABILITY_ADDED_DMR:
        case DM_CAPABILITY_ADDED_EPG:
        case DM_CAPABILITY_ADDED_DMS:
        case DM_CAPABILITY_ADDED_JS:
        case DM_CAPABILITY_ADDED_WOWLAN:
        case DM_CAPABILITY_ADDED_SSDP:
        case DM_CAPABILITY_ADDED_LOCAL_DMS:
        case DM_CAPABILITY_ADDED_TAD:
            handled = true;
            m_devicesListAdapter.updateDevicesListFromModel();
            break;
        case DM_CAPABILITY_LOST_EPG:
        case DM_CAPABILITY_LOST_JS:
        case DM_CAPABILITY_LOST_WOWLAN:
        case DM_CAPABILITY_LOST_SSDP:
        case DM_CAPABILITY_LOST_LOCAL_DMS:
            m_devicesListAdapter.updateDevicesListFromModel();
            handled = true;
            break;
        case DEVICE_SELECTION_CHANGED:
            handled = true;
            m_devicesListAdapter.updateDevicesListFromModel();
            break;

        // The list itself is not reloaded here; the button is re-enabled by the next reload that
        // finds devices.
        case DM_DEVICE_LIST_CLEARED:
            handled = true;
            m_clearList.setEnabled(false);
            break;
        default:
            // Lets BaseFragment decide whether messages outside this switch are handled.
            handled = super.handleMessage(msg);
            break;
        }
        return handled;
    }

    /**
     * Listeners are attached here and detached in onPause, so clicks and messages are only
     * processed while the fragment is resumed.
     */
    public void onResume() {
        super.onResume();
        m_list.setOnItemClickListener(this);
        m_list.setOnItemLongClickListener(this);
        m_jointSpaceNotice.setOnClickListener(this);
        MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
        // Reloads on every resume, since messages sent while paused were not received after the
        // handler was removed.
        m_devicesListAdapter.updateDevicesListFromModel();
    }

    public void onPause() {
        // Unregisters with the same message array used in onResume.
        MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
        m_list.setOnItemClickListener(null);
        m_list.setOnItemLongClickListener(null);
        m_jointSpaceNotice.setOnClickListener(null);
        super.onPause();
    }

    int buttonsPosition = -1;

    /**
     * Only the view is used: the row listener in getView calls this with a null parent and
     * position 0, and the device comes from the row tag set in setViewForDevices.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        enableListItemButtons();
        if (view != null) {
            TextView device_name = (TextView) view.findViewById(R.id.title);
            // Selection is skipped while the title field has focus.
            if (!device_name.isFocused()) {
                MRADevice dev = (MRADevice) view.getTag();
                // The engine is told about the new selection before any wake-up prompt is shown.
                MRApplication.getEngine().setSelectedDevice(dev);
                // The wake-up prompt appears only for a device lacking the remote mask that has
                // the wake-on-wireless-LAN capability and a non-empty wake-up ID, and only while
                // the activity is alive.
                if (!dev.hasCapability(ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.WEB_REMOTE)) {
                    if (dev.hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN)
                            && dev.getWakeUpDeviceId() != null && dev.getWakeUpDeviceId().length() > 0) {
                        TLog.d(LOG, "User click on wake up supported offline device send MAGIC PACKET");
                        Activity currentActivity = getActivity();
                        if ((currentActivity != null) && (!currentActivity.isFinishing())) {
                            WakeUpDialogs wakeUpDialog = new WakeUpDialogs(currentActivity);
                            wakeUpDialog.setListener(this);
                            wakeUpDialog.confirmWakeUpPopUp(dev);
                        }
                    }
                }
                // The selection time is recorded for every tapped device, whether or not the
                // prompt was shown.
                updateSelectedTimeToDb updateTask = new updateSelectedTimeToDb();
                MRADevice[] deviceArray = new MRADevice[1];
                deviceArray[0] = dev;
                updateTask.execute(deviceArray);
            }
        }
    }

    /**
     * Writes the selection time off the main thread, then refreshes the list on it.
     */
    class updateSelectedTimeToDb extends AsyncTask<MRADevice, Void, Void> {
        @Override
        protected Void doInBackground(MRADevice... params) {
            // Only the first argument is used; onItemClick always passes a one-element array.
            MRApplication.getEngine().getDataManagerService().updateSelectedTime(params[0]);
            return null;
        }

        /**
         * Runs on the main thread; it only redraws rows and does not re-run sortList, so any
         * change in order appears at the next reload.
         */
        protected void onPostExecute(Void result) {
            m_devicesListAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    /**
     * Exposes m_devices_list to the ListView and performs the reload that feeds it.
     */
    private class DeviceAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        DeviceAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A position equal to the list size maps to TYPE_SEARCHING; every position inside the list
         * is TYPE_ITEM.
         */
        @Override
        public int getItemViewType(int position) {
            if (m_devices_list.size() == position) {
                return TYPE_SEARCHING;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        public int getCount() {

            return m_devices_list.size();
        }

        public MRADevice getItem(int position) {
            return m_devices_list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given and fills the device row, including check mark, capability
         * icons, name and address.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            MRADevice dev = getItem(position);
            View row = convertView;
            int type = getItemViewType(position);

            // New rows are inflated without a parent, so layout parameters come from the ListView
            // when the row is attached.
            if (row == null) {
                row = mInflater.inflate(R.layout.device_custom_row, null);
            }
            if (type == TYPE_ITEM) {
                ImageView checkMark = (ImageView) row.findViewById(R.id.checkMark);
                if (dev.isSelectedDevice()) {
                    checkMark.setVisibility(View.VISIBLE);
                } else {
                    checkMark.setVisibility(View.INVISIBLE);
                }
                TextView name = (TextView) row.findViewById(R.id.title);
                // The title carries the row position, while the row itself carries the device via
                // setViewForDevices.
                name.setTag(position);

                ImageView icon = (ImageView) row.findViewById(R.id.icon);

                TextView ipAddress = (TextView) row.findViewById(R.id.ip_address);

                row.setVisibility(View.VISIBLE);

                // Taps on the row are routed straight to onItemClick with the row as the view.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClick(null, view, 0, 0);
                    }
                });

                // Returns false, so the row does not report the long press as consumed.
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return false;
                    }
                });

                ImageView wifi = (ImageView) row.findViewById(R.id.wifi_icon);
                ImageView wakeUp = (ImageView) row.findViewById(R.id.wakeup);
                if (dev.hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN)) {
                    wakeUp.setVisibility(View.VISIBLE);
                } else {
                    wakeUp.setVisibility(View.GONE);
                }
                ImageView epg = (ImageView) row.findViewById(R.id.epg_pair);
                if (dev.hasCapability(ServiceCapability.EPG_CONTROLLER)) {
                    epg.setVisibility(View.VISIBLE);
                } else {
                    epg.setVisibility(View.GONE);
                }

                // Only a null display name falls back to the friendly name; a renamed device with
                // an empty name shows blank text.
                if (dev.getDisplayName() == null) {
                    name.setText(dev.getFriendlyName());
                } else {
                    name.setText(dev.getDisplayName());
                }
                // Address and wifi icon are shown only for devices matching the remote mask; other
                // rows get empty text so recycled views don't keep an old address.
                if (dev.hasCapability(ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.WEB_REMOTE)) {
                    ipAddress.setText(getItem(position).getIpAddress());
                    wifi.setVisibility(View.VISIBLE);
                } else {
                    ipAddress.setText("");
                    wifi.setVisibility(View.GONE);
                }

                setViewForDevices(name, row, position, icon);
            }

            return row;
        }

        /**
         * Sets the row background and icon, and stores the device as the row tag that onItemClick
         * and onItemLongClick read.
         */
        private void setViewForDevices(TextView name, View row, int position, ImageView icon) {
            row.setBackgroundResource(R.drawable.tv_device_selection);

            MRADevice device = getItem(position);
            row.setTag(device);

            String dmrId = device.getDMRId();
            // Uses the device's own bitmap for its DMR ID when one exists, otherwise the default
            // TV drawable.
            Bitmap deviceIcon = device.getIcon(dmrId);

            if (deviceIcon != null) {
                icon.setImageDrawable(new BitmapDrawable(getResources(), deviceIcon));
            } else {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.tv_icon));
            }
            name.setTextColor(Color.rgb(140, 140, 140));
        }

        /**
         * Fetches devices with any of the four capability bits, updates the clear button and
         * spinner, sorts and caps the list, then notifies the adapter.
         */
        public void updateDevicesListFromModel() {
            try {
                // The mask covers every capability sortList groups on.
                int capabilities = ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.EPG_CONTROLLER
                        | ServiceCapability.WAKEUP_ON_WIRELESS_LAN | ServiceCapability.WEB_REMOTE;
                m_devices_list = MRApplication.getEngine().getDevices(capabilities);
                // The clear button follows the count fetched from the engine, before sortList
                // filters and caps it.
                if (m_devices_list.size() > 0) {
                    if (!m_clearList.isEnabled()) {
                        m_clearList.setEnabled(true);
                    }
                } else {
                    if (m_clearList.isEnabled()) {
                        m_clearList.setEnabled(false);
                    }
                }
                // The spinner shows only while the engine returns no devices.
                if (m_devices_list.size() > 0) {
                    m_searchingIcon.setVisibility(View.GONE);
                } else {
                    m_searchingIcon.setVisibility(View.VISIBLE);
                }
                // Must run before notifyDataSetChanged so the adapter never draws the unsorted,
                // uncapped list.
                sortList();
                m_devicesListAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                TLog.w(LOG, "Exception:" + e.getMessage());
            }
        }
    }

    public void enableListItemButtons() {
    }

    @Override
    public void onClick(View v) {
        // Only the joint-space button is handled; it opens the information screen with the notice
        // fragment name as an extra.
        if (v == m_jointSpaceNotice) {
            // Go to information activity
            Intent intent = new Intent(getActivity(), InformationActivity.class);
            intent.putExtra("FRAGMENT_NAME", "JointSpaceNotice");
            startActivity(intent);
        }
    }

    /**
     * Reads the device from the row tag and returns true so the long press is consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MRADevice dev = (MRADevice) view.getTag();
        showDeviceMenu(dev);
        return true;
    }

    /**
     * Builds a title-less dialog with rename and unpair actions for the pressed device.
     */
    private void showDeviceMenu(final MRADevice dev) {
        final Activity currentActivity = getActivity();
        // No dialog is built once the activity is gone or finishing.
        if ((currentActivity == null) || (currentActivity.isFinishing())) {
            return;
        }
        final Dialog menuDialog = new Dialog(currentActivity);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.device_menu);

        Button deviceRename = (Button) menuDialog.findViewById(R.id.rename_device);
        Button deviceUnpair = (Button) menuDialog.findViewById(R.id.unpair_device);
        // Unpairing is offered only for devices with the EPG capability.
        if (!dev.hasCapability(ServiceCapability.EPG_CONTROLLER)) {
            deviceUnpair.setEnabled(false);
        }
        // Renaming closes the menu first and then opens a separate text-entry dialog.
        deviceRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                // Rechecks the activity, since it may have started finishing while the menu was
                // open.
                if ((currentActivity == null) || (currentActivity.isFinishing())) {
                    return;
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(currentActivity);
                final EditText input = new EditText(currentActivity);
                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                input.setSingleLine(true);
                alert.setView(input);
                // The new name is set on the in-memory device object and the rows redraw to show
                // it.
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newName = input.getEditableText().toString();
                        // An empty entry is stored as-is and shows as a blank title.
                        dev.setDisplayName(newName);
                        m_devicesListAdapter.notifyDataSetChanged();
                        menuDialog.dismiss();
                    }
                });
                final AlertDialog alertDialog = alert.create();
                // Pressing Done on the keyboard renames without the OK button.
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            // Hides the soft keyboard and clears focus before applying the name
                            // and closing the dialog.
                            inputMethodManager.toggleSoftInputFromWindow(v.getApplicationWindowToken(),
                                    InputMethodManager.SHOW_FORCED, 0);
                            v.clearFocus();
                            String newName = input.getEditableText().toString();
                            dev.setDisplayName(newName);
                            m_devicesListAdapter.notifyDataSetChanged();
                            alertDialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                alertDialog.show();
            }
        });

        // Unpairing sends the unlink request for the device's EPG ID, then asks the engine to
        // rescan.
        deviceUnpair.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                // With no EPG service on the device nothing is sent.
                final EPGService service = (EPGService) dev.getService(ServiceCapability.EPG_CONTROLLER);
                if (service != null) {
                    String epgId = service.getEpgId();
                    final String url = EPGUtils.createUnlinkDeviceUrl(epgId);
                    // The network call runs on its own thread named after the log tag, keeping it
                    // off the main thread.
                    new Thread(LOG) {
                        public void run() {
                            try {
                                InputStream is = EPGUtils.getStreamForUrl(url);
                                String epgUnpairResponse;
                                // The finally block closes the stream even if reading the response
                                // fails.
                                try {
                                    epgUnpairResponse = EPGUtils.getDataFromInputStream(is);
                                } finally {
                                    if (is != null) {
                                        is.close();
                                    }
                                }
                                TLog.d(LOG, "Response for epg unpair:" + epgUnpairResponse);
                                // A rescan follows only after a response was read; any exception
                                // skips it and is logged.
                                MRApplication.getEngine().forceRescan();
                            } catch (Exception e) {
                                TLog.w(LOG, "unable to connect to EPG server to unpair device.");
                            }
                        };
                    }.start();
                }
            }
        });

        menuDialog.show();
    }

    /**
     * Receives the result from the wake-up dialog opened in onItemClick; the result is not acted
     * on.
     */
    @Override
    public void onWakeUpResult(WakeUpDialogs.WakeUpResult result) {
    }

    /**
     * Sorts a group by friendly name, case-insensitive, using the IP address as the tie-breaker.
     */
    private void reArrangeItems(ArrayList<MRADevice> list) {
        Collections.sort(list, new Comparator<MRADevice>() {
            public int compare(MRADevice o1, MRADevice o2) {
                // If the first comparison throws, this initial -1 is returned.
                int compareResult = -1;

                try {
                    compareResult = o1.getFriendlyName().compareToIgnoreCase(o2.getFriendlyName());
                    TLog.i(LOG, "friendly name1: " + o1.getFriendlyName() + " friendly2: " + o2.getFriendlyName()
                            + " compare result: " + compareResult);
                    // Equal names such as "TV" and "tv" fall through to comparing addresses.
                    if (compareResult == 0) {
                        compareResult = o1.getIpAddress().compareToIgnoreCase(o2.getIpAddress());
                    }
                } catch (Exception e) {
                    // If the address comparison throws, the name result (0) is returned.
                    TLog.w(LOG, "Error while comparing " + e.getMessage());
                }
                return compareResult;
            }
        });
    }
}
