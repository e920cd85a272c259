/*
 * Shows whether a newer app version exists, the firmware status of the selected transmitter, and
 * the serial number and version of a receiver reached over Bluetooth, while keeping the screen
 * awake. onActivityCreated reads the receiver name, binds the views, subscribes to the
 * InfoViewModel LiveData and starts a BluetoothInfoChecker, in that order, because each step uses
 * what the one before prepared. The updates lookup starts when storage permission is granted, when
 * the refresh button is pressed or when the API token changes, and its payload drives
 * checkAppVersion and checkTransmitterVersion. When the checker reports state 3, a timed request
 * asks the receiver for its info. The reply flows through the view model into the labels and into
 * the bootloader flag that enables the transmitter buttons, and the whole connection is retried
 * while no reply arrives. onDestroy clears the screen flag, cancels pending timers, stops
 * Bluetooth and unregisters the preference listeners.
 */
package com.galsavel.myflight.Views.Info;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galsavel.myflight.Bluetooth.BluetoothInfoChecker;
import com.galsavel.myflight.Components.Adapters.Models.RTSVersionItem;
import com.galsavel.myflight.Components.Adapters.RTSVersionAdapter;
import com.galsavel.myflight.Components.LoadingView;
import com.galsavel.myflight.Models.Preferences.Preference_MyFlight;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.Networking.Payloads.UpdatesPayload;
import com.galsavel.myflight.Utils.Constants;
import com.galsavel.myflight.Utils.Utils;
import com.galsavel.myflight.Views.Info.AppUpdateDialog.AppUpdateBottomSheetDialog;
import com.galsavel.myflight.Views.Info.FrimwareUpdateDialog.FirmwareUpdateBottomSheetDialog;
import com.galsavel.myflight.Views.Info.SetupChannelDialog.SetupChannelBottomSheetDialog;
import com.galsavel.myflight.Views.MainActivity;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;

/**
 * Implements three BluetoothInfoChecker listener interfaces and registers itself for all of them
 * in initBluetooth, so every new checker instance reports back to this fragment.
 */
public class InfoFragment extends Fragment implements BluetoothInfoChecker.BluetoothStateListener, BluetoothInfoChecker.AutoConnectionListener, BluetoothInfoChecker.OnInfoReceivedListener {

    private final String TAG = "InfoFragment";
    private InfoViewModel viewModel;

    private ScrollView sv_info;

    private LoadingView lv_myflight_checking;
    private LinearLayout ly_myflight_outdated;
    private TextView tv_myflight_version;
    private TextView tv_myflight_updated;
    private TextView tv_myflight_new_version_description;
    private Button btn_myflight_install;

    private LoadingView lv_transmitter_checking;
    private LinearLayout ly_transmitter_outdated;
    private TextView tv_transmitter_outdated; // text depends on whether a newer firmware is available
    private RecyclerView rv_transmitters;
    /**
     * Item clicks only reach viewModel.selectTransmitter; the selected ID and version LiveData
     * then drive the setup button and the firmware panel.
     */
    private RTSVersionAdapter rv_transmitters_adapter;
    private TextView tv_transmitter_updated;
    private TextView tv_transmitter_new_version_description;
    private TextView tv_transmitter_unsupported;
    private Button btn_transmitter_setup_channel;
    private Button btn_transmitter_install;

    /**
     * Receiver name used both in labels and as the target of autoConnect; the preference listener
     * updates it before any reconnect.
     */
    private String device_name;
    private TextView tv_turn_on_receiver;
    private TextView tv_receiver_name;
    private TextView tv_rx_serialnumber;
    private TextView tv_rx_version;
    private TextView tv_receiver_supported;
    private TextView tv_receiver_unsupported;
    private LoadingView lv_receiver_checking;

    private FloatingActionButton fab_updates;

    /**
     * Null whenever no checker exists, because stopBluetooth resets it; the initial bluetooth icon
     * click builds a new checker only in that case.
     */
    private BluetoothInfoChecker bluetooth;
    private ImageView img_bluetooth;
    /**
     * Created on the thread that builds the fragment and used for every delayed step of the info
     * check; onDestroy drops all its pending callbacks.
     */
    private final Handler handler = new Handler();

    private Preference_MyFlight.ReceivernameOnChangedListener receivernameListener;
    private Preference_MyFlight.ApitokenOnChangedListener apitokenListener;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_fragment, container, false);
    }

    /**
     * Runs once the host activity exists, since the steps below use getActivity() and getView().
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Avoid the screen to go to sleep
        try {
            // getActivity() can be null here; any exception is ignored so the rest of setup still
            // runs.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }

        // loadPreferences comes first because initComponents writes device_name into labels;
        // initViewModel needs the bound views, and the callbacks from initBluetooth use both the
        // views and the view model.
        loadPreferences();
        initComponents();
        initViewModel();
        initBluetooth();

    }

    /**
     * onResume and onPause only delegate to the superclass, so Bluetooth and the timers keep
     * running while the fragment is paused.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // let the screen to go to sleep if needed
        try {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
        // Drops every pending delayed step of the info check, so none runs after destruction and
        // touches views or builds a new checker.
        handler.removeCallbacksAndMessages(null);
        // Runs after the timers are cleared, so a pending restartInfoCheck cannot rebuild the
        // checker afterwards.
        stopBluetooth();
        // The listeners live on the application-wide preferences object and would keep updating
        // this fragment's views if they were not removed.
        MyFlight.preferences.removeReceivernameOnChangedListener(receivernameListener);
        MyFlight.preferences.removeApitokenOnChangedListener(apitokenListener);
    }

    /**
     * The receiver name listener refreshes every label that contains the name, clears the stored
     * serial number and version, and reconnects by the new name. It catches exceptions from these
     * steps. Both listeners are kept in fields so that onDestroy removes them.
     */
    private void loadPreferences() {
        // Read before the views are bound, so initComponents can show the name.
        device_name = MyFlight.preferences.getReceivername();
        receivernameListener = new Preference_MyFlight.ReceivernameOnChangedListener() {
            @Override
            public void onChanged(String value) {
                try {
                    device_name = value;
                    tv_receiver_name.setText(device_name);
                    tv_turn_on_receiver.setText(String.format(getString(R.string.a_rec_ver_6), device_name));
                    lv_receiver_checking.setLoadingMessage(String.format(getString(R.string.a_rec_ver_0), device_name));
                    // Clearing both values fires the view model observers: the serial label
                    // empties and the bootloader flag becomes null, which hides both support
                    // labels and disables the transmitter buttons until the new receiver answers.
                    viewModel.setReceiverSerialNumber(null);
                    viewModel.setReceiverVersion(null);
                    // Acts only if a checker with an available service exists; otherwise the
                    // updated device_name is used at the next initBluetooth.
                    restartBluetooth();
                } catch (Exception e) {
                    Log.v(TAG, e.getLocalizedMessage());
                }
            }
        };
        MyFlight.preferences.addReceivernameOnChangedListener(receivernameListener);
        apitokenListener = new Preference_MyFlight.ApitokenOnChangedListener() {
            @Override
            public void onChanged(String value) {

                // Each token change restarts the whole updates lookup, which also resets both
                // loading views and disables the refresh button.
                startFindUpdatesInfo();
            }
        };
        MyFlight.preferences.addApitokenOnChangedListener(apitokenListener);
    }

    private void initComponents() {

        sv_info = getView().findViewById(R.id.sv_info);

        lv_myflight_checking = getView().findViewById(R.id.lv_myflight_checking);
        ly_myflight_outdated = getView().findViewById(R.id.ly_myflight_outdated);

        lv_transmitter_checking = getView().findViewById(R.id.lv_transmitter_checking);
        ly_transmitter_outdated = getView().findViewById(R.id.ly_transmitter_outdated);

        tv_myflight_version = getView().findViewById(R.id.tv_myflight_version);
        // Shows the installed version, the same MyFlight.version that checkAppVersion compares
        // against.
        tv_myflight_version.setText(Utils.getPointFloat(MyFlight.version));

        tv_myflight_updated = getView().findViewById(R.id.tv_myflight_updated);
        tv_myflight_new_version_description = getView().findViewById(R.id.tv_myflight_new_version_description);

        tv_turn_on_receiver = getView().findViewById(R.id.tv_turn_on_receiver);
        // Both receiver texts put the current name into format strings; the preference listener
        // rebuilds them the same way when the name changes.
        tv_turn_on_receiver.setText(String.format(getString(R.string.a_rec_ver_6), device_name));

        tv_receiver_name = getView().findViewById(R.id.tv_receiver_name);
        tv_receiver_name.setText(device_name);
        tv_rx_serialnumber = getView().findViewById(R.id.tv_rx_serialnumber);
        tv_rx_version = getView().findViewById(R.id.tv_rx_version);
        lv_receiver_checking = getView().findViewById(R.id.lv_receiver_checking);
        lv_receiver_checking.setLoadingMessage(String.format(getString(R.string.a_rec_ver_0), device_name));
        tv_receiver_supported = getView().findViewById(R.id.tv_receiver_supported);
        tv_receiver_unsupported = getView().findViewById(R.id.tv_receiver_unsupported);

        tv_transmitter_updated = getView().findViewById(R.id.tv_transmitter_updated);
        tv_transmitter_new_version_description = getView().findViewById(R.id.tv_transmitter_new_version_description);
        tv_transmitter_unsupported = getView().findViewById(R.id.tv_transmitter_unsupported);
        btn_myflight_install = getView().findViewById(R.id.btn_myflight_install);
        btn_transmitter_setup_channel = getView().findViewById(R.id.btn_transmitter_setup_channel);
        btn_transmitter_install = getView().findViewById(R.id.btn_transmitter_install);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);//nuevo layoutManager
        rv_transmitters = getView().findViewById(R.id.rv_transmitters);
        rv_transmitters_adapter = new RTSVersionAdapter();
        rv_transmitters_adapter.setOnItemClickListener(new RTSVersionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Integer transmitter_id) {
                viewModel.selectTransmitter(transmitter_id);
            }
        });
        rv_transmitters.setAdapter(rv_transmitters_adapter);
        rv_transmitters.setLayoutManager(layoutManager);

        img_bluetooth = getView().findViewById(R.id.img_bluetooth);
        // This first handler builds a checker only when none exists; onServiceStateChanged later
        // replaces it with null or with an unconditional initBluetooth.
        img_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetooth == null) {
                    initBluetooth();
                }
            }
        });
        btn_myflight_install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMyFlightVersion();
            }
        });
        btn_transmitter_setup_channel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the currently selected transmitter ID; the button is visible only while
                // that ID is non-null.
                setupTransmitterChannel(viewModel.getSelectedTransmitterID().getValue());
            }
        });
        btn_transmitter_install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The firmware dialog receives the selected transmitter and the last updates
                // payload held by the view model.
                installTransmitterLastFirmware(viewModel.getSelectedTransmitterID().getValue());
            }
        });


        fab_updates = getView().findViewById(R.id.fab_updates);
        fab_updates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual refresh; the button stays disabled until the lookup reports back.
                startFindUpdatesInfo();
            }
        });
        tv_transmitter_outdated = getView().findViewById(R.id.tv_transmitter_outdated);
    }

    /**
     * Posted to the view's queue so the scroll runs after the visibility changes just made have
     * been laid out; scrolling at once could use the old content height.
     */
    private void scrollToBottom() {

        sv_info.post(new Runnable() {
            @Override
            public void run() {
                sv_info.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Puts both update sections into the loading state before asking the view model, so stale
     * results stay hidden while the request is pending.
     */
    private void startFindUpdatesInfo() {

        // Disabled here and re-enabled by the updates observer on both success and failure, so
        // lookups cannot overlap.
        fab_updates.setEnabled(false);
        fab_updates.setAlpha(0.25f);

        tv_myflight_updated.setVisibility(View.GONE);
        tv_myflight_new_version_description.setText("");
        ly_myflight_outdated.setVisibility(View.GONE);
        lv_myflight_checking.showLoading(null);
        lv_myflight_checking.setVisibility(View.VISIBLE);

        tv_transmitter_updated.setVisibility(View.GONE);

        ly_transmitter_outdated.setVisibility(View.GONE);
        // INVISIBLE keeps the button's space in the layout; checkTransmitterVersion decides later
        // whether to show it again.
        btn_transmitter_install.setVisibility(View.INVISIBLE);

        tv_transmitter_unsupported.setVisibility(View.GONE);
        lv_transmitter_checking.showLoading(null);
        lv_transmitter_checking.setVisibility(View.VISIBLE);

        // The result comes back through the getUpdates() observer registered in initViewModel.
        viewModel.findUpdatesInfo();

    }

    private void initViewModel() {

        // Scoped to this fragment, so the LiveData values survive configuration changes but not
        // the fragment itself.
        viewModel = ViewModelProviders.of(this).get(InfoViewModel.class);

        // A null payload means the lookup failed: both loading views switch to their error state
        // instead of being hidden.
        viewModel.getUpdates().observe(this, new Observer<UpdatesPayload>() {
            @Override
            public void onChanged(UpdatesPayload updatesPayload) {

                fab_updates.setEnabled(true);
                fab_updates.setAlpha(1f);

                if (updatesPayload != null) {

                    // checkTransmitterVersion also needs a selected transmitter version; without
                    // one it leaves the transmitter panel unchanged, while its loading view is
                    // still hidden.
                    checkAppVersion();
                    lv_myflight_checking.setVisibility(View.GONE);

                    checkTransmitterVersion();
                    lv_transmitter_checking.setVisibility(View.GONE);

                } else {

                    lv_myflight_checking.showError(null);

                    lv_transmitter_checking.showError(null);
                }
            }
        });

        viewModel.getTransmitters().observe(this, new Observer<ArrayList<RTSVersionItem>>() {
            @Override
            public void onChanged(ArrayList<RTSVersionItem> transmitters) {

                if (transmitters != null) {
                    // Resets the adapter's shared static last clicked position before the new list
                    // arrives, so no old index points into the new data; notifyDataSetChanged then
                    // forces a full rebind.
                    RTSVersionAdapter.lastClickedPosition = -1;
                    rv_transmitters_adapter.submitList(transmitters);
                    rv_transmitters_adapter.notifyDataSetChanged();
                }
            }
        });

        viewModel.getSelectedTransmitterID().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer id) {

                // Only visibility follows the selection; whether the button is enabled comes from
                // the bootloader flag, so both must allow it.
                if (id == null) {

                    btn_transmitter_setup_channel.setVisibility(View.INVISIBLE);
                } else {

                    btn_transmitter_setup_channel.setVisibility(View.VISIBLE);
                }
            }
        });

        viewModel.getSelectedTransmitterVersion().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer transmitterVersion) {

                // Re-evaluated on every selection change; it changes nothing until an updates
                // payload is also present.
                checkTransmitterVersion();
            }
        });

        viewModel.getReceiverSerialNumber().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long rx_serial_number) {

                if (rx_serial_number != null) {

                    tv_rx_serialnumber.setText(rx_serial_number + "");
                } else {

                    tv_rx_serialnumber.setText("");
                }
            }
        });

        viewModel.getReceiverVersion().observe(this, new Observer<Float>() {
            @Override
            public void onChanged(Float receiverVersion) {

                if (receiverVersion != null) {

                    // The raw value is divided by ten before formatting: a reported 23 is passed
                    // to getPointFloat as 2.3.
                    tv_rx_version.setText(Utils.getPointFloat(receiverVersion / 10));
                    // Float.equals compares exact values, so only a version equal to that constant
                    // marks the bootloader unsupported; every other non-null version counts as
                    // supported.
                    if (!receiverVersion.equals(Constants.RECEIVER_BOOTLOADER_NOT_SUPPORTED_VERSION)) {
                        viewModel.setBootloaderSupported(true);
                    } else {
                        viewModel.setBootloaderSupported(false);
                    }
                } else {

                    // A missing version leaves support unknown; the next observer then shows
                    // neither label and disables the buttons as it does when support is false.
                    viewModel.setBootloaderSupported(null);
                }
            }
        });

        viewModel.getIsBootloaderSupported().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isBootloaderSupported) {

                // Null and false both disable setup and install, and only true enables them; every
                // branch ends with a scroll so the result is visible.
                if (isBootloaderSupported == null) {

                    tv_receiver_supported.setVisibility(View.GONE);
                    tv_receiver_unsupported.setVisibility(View.GONE);
                    btn_transmitter_setup_channel.setEnabled(false);
                    btn_transmitter_setup_channel.setAlpha(0.2f);
                    btn_transmitter_install.setEnabled(false);
                    btn_transmitter_install.setAlpha(0.2f);
                } else if (!isBootloaderSupported) {

                    tv_receiver_supported.setVisibility(View.GONE);
                    tv_receiver_unsupported.setVisibility(View.VISIBLE);
                    btn_transmitter_setup_channel.setEnabled(false);
                    btn_transmitter_setup_channel.setAlpha(0.2f);
                    btn_transmitter_install.setEnabled(false);
                    btn_transmitter_install.setAlpha(0.2f);
                } else {

                    tv_receiver_unsupported.setVisibility(View.GONE);
                    tv_receiver_supported.setVisibility(View.VISIBLE);
                    btn_transmitter_setup_channel.setEnabled(true);
                    btn_transmitter_setup_channel.setAlpha(1f);
                    btn_transmitter_install.setEnabled(true);
                    btn_transmitter_install.setAlpha(1f);
                }

                scrollToBottom();
            }
        });

        // The call works only when the host is MainActivity; a different host or a null activity
        // throws, and the exception is ignored.
        try {
            ((MainActivity) getActivity()).hideLoadingScreen();
        } catch (Exception e) {

        }

        // The first updates lookup starts only from the permission grant callback.
        checkStoragePermissions();
    }

    /**
     * Acts only when a payload exists: a server version above MyFlight.version shows its
     * description and the install section, and an equal or lower one shows the up-to-date label.
     */
    private void checkAppVersion() {

        if (viewModel.getUpdates().getValue() != null) {

            if (viewModel.getUpdates().getValue().getApp_version() > MyFlight.version) {

                tv_myflight_updated.setVisibility(View.GONE);
                tv_myflight_new_version_description.setText(viewModel.getUpdates().getValue().getApp_version_desc());
                ly_myflight_outdated.setVisibility(View.VISIBLE);
            } else {

                ly_myflight_outdated.setVisibility(View.GONE);
                tv_myflight_updated.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Example with bootloader compatibility 10 and firmware 15: a transmitter at 8 is unsupported,
     * at 16 is up to date, at 12 gets the a_rts_upd_6 text with the install button, and at 15 gets
     * the a_rts_upd_7 text, also with the install button. Nothing happens unless both the payload
     * and the selected version exist.
     */
    private void checkTransmitterVersion() {

        if (viewModel.getSelectedTransmitterVersion().getValue() != null
                && viewModel.getUpdates().getValue() != null) {

            if (viewModel.getSelectedTransmitterVersion().getValue() < viewModel.getUpdates().getValue().getBootloader_compat()) {

                ly_transmitter_outdated.setVisibility(View.GONE);
                btn_transmitter_install.setVisibility(View.INVISIBLE);
                tv_transmitter_updated.setVisibility(View.GONE);
                tv_transmitter_unsupported.setVisibility(View.VISIBLE);

            } else if (viewModel.getUpdates().getValue().getRts_firmware() < viewModel.getSelectedTransmitterVersion().getValue()) {

                ly_transmitter_outdated.setVisibility(View.GONE);
                btn_transmitter_install.setVisibility(View.INVISIBLE);
                tv_transmitter_updated.setVisibility(View.VISIBLE);
                tv_transmitter_unsupported.setVisibility(View.GONE);
            } else {

                if (viewModel.getUpdates().getValue().getRts_firmware() > viewModel.getSelectedTransmitterVersion().getValue()) {

                    tv_transmitter_updated.setVisibility(View.GONE);
                    tv_transmitter_new_version_description.setText(viewModel.getUpdates().getValue().getRts_firmware_desc());
                    tv_transmitter_outdated.setText(getString(R.string.a_rts_upd_6));
                    ly_transmitter_outdated.setVisibility(View.VISIBLE);
                    btn_transmitter_install.setVisibility(View.VISIBLE);
                    tv_transmitter_unsupported.setVisibility(View.GONE);

                } else {

                    // Reached only when the firmware equals the transmitter version, because the
                    // two earlier branches took the smaller and larger cases.
                    tv_transmitter_updated.setVisibility(View.GONE);
                    tv_transmitter_new_version_description.setText(viewModel.getUpdates().getValue().getRts_firmware_desc());
                    tv_transmitter_outdated.setText(getString(R.string.a_rts_upd_7));
                    ly_transmitter_outdated.setVisibility(View.VISIBLE);
                    btn_transmitter_install.setVisibility(View.VISIBLE);
                    tv_transmitter_unsupported.setVisibility(View.GONE);

                }
            }

            // Scrolls only when a branch ran, not when data was missing.
            scrollToBottom();
        }
    }

    /**
     * The install button stays disabled while the dialog is open and onDismiss restores it, so
     * repeated taps cannot open several dialogs.
     */
    private void updateMyFlightVersion() {

        btn_myflight_install.setEnabled(false);
        btn_myflight_install.setAlpha(0.2f);
        CustomBottomSheetEvents customBottomSheetEvents = new CustomBottomSheetEvents() {
            @Override
            public void onDismiss() {
                btn_myflight_install.setEnabled(true);
                btn_myflight_install.setAlpha(1f);
            }
        };
        AppUpdateBottomSheetDialog appUpdateBottomSheetDialog = new AppUpdateBottomSheetDialog(customBottomSheetEvents, viewModel.getUpdates().getValue());
        appUpdateBottomSheetDialog.show(getFragmentManager(), "appUpdate");
    }

    /**
     * Same disable-until-dismiss pattern as updateMyFlightVersion, applied to the transmitter
     * install button.
     */
    private void installTransmitterLastFirmware(Integer transmitterID) {

        btn_transmitter_install.setEnabled(false);
        btn_transmitter_install.setAlpha(0.2f);

        CustomBottomSheetEvents customBottomSheetEvents = new CustomBottomSheetEvents() {
            @Override
            public void onDismiss() {
                btn_transmitter_install.setEnabled(true);
                btn_transmitter_install.setAlpha(1f);
            }
        };

        FirmwareUpdateBottomSheetDialog firmwareUpdateBottomSheetDialog = new FirmwareUpdateBottomSheetDialog(customBottomSheetEvents, transmitterID, viewModel.getUpdates().getValue());
        firmwareUpdateBottomSheetDialog.show(getFragmentManager(), "firmwareUpdate");
    }

    /**
     * Same disable-until-dismiss pattern for the channel setup button; the dialog receives only
     * the transmitter ID.
     */
    private void setupTransmitterChannel(Integer transmitterID) {

        btn_transmitter_setup_channel.setEnabled(false);
        btn_transmitter_setup_channel.setAlpha(0.2f);


        CustomBottomSheetEvents customBottomSheetEvents = new CustomBottomSheetEvents() {
            @Override
            public void onDismiss() {
                btn_transmitter_setup_channel.setEnabled(true);
                btn_transmitter_setup_channel.setAlpha(1f);
            }
        };

        SetupChannelBottomSheetDialog setupChannelBottomSheetDialog = new SetupChannelBottomSheetDialog(customBottomSheetEvents, transmitterID);
        setupChannelBottomSheetDialog.show(getFragmentManager(), "setupChannel");
    }

    /**
     * Called at startup, from icon clicks and from restartInfoCheck; each call builds a new
     * checker and assigns it to the field.
     */
    public void initBluetooth() {

        // Receiver labels and both transmitter buttons are reset directly, because the view model
        // values are cleared only later, in startInfoCheck.
        tv_rx_serialnumber.setText("");
        tv_rx_version.setText("");
        tv_receiver_supported.setVisibility(View.GONE);
        tv_receiver_unsupported.setVisibility(View.GONE);
        btn_transmitter_setup_channel.setEnabled(false);
        btn_transmitter_setup_channel.setAlpha(0.2f);
        btn_transmitter_install.setEnabled(false);
        btn_transmitter_install.setAlpha(0.2f);

        bluetooth = new BluetoothInfoChecker(getContext());
        // The fragment registers for state, auto connection and receiver info callbacks before the
        // service is started, so events from the starting service reach it.
        bluetooth.setBluetoothStateListener(this);
        bluetooth.setAutoConnectionListener(this);
        bluetooth.setRxInfoReceivedListener(this);

        // check if bluetooth is enabled
        if (!bluetooth.isBluetoothEnabled()) {
            bluetooth.enable();
        }

        // service can be already active
        if (!bluetooth.isServiceAvailable()) {
            // setup the bluetooth service
            bluetooth.setupService();
            // start the service to listen for connections
            bluetooth.startService(false);
            // connect to the receiver by its name
            bluetooth.autoConnect(device_name);

        }
    }

    /**
     * Stops auto connection, disconnects and stops the service in that order, then drops the
     * reference so the icon click can build a new checker; when the field is already null, nothing
     * happens.
     */
    public void stopBluetooth() {
        if (bluetooth != null) {
            bluetooth.stopAutoConnect();
            bluetooth.disconnect();
            bluetooth.stopService();
            bluetooth = null;
        }
    }

    /**
     * Keeps the existing service and only points auto connection at the current device_name.
     */
    private void restartBluetooth() {

        if (bluetooth != null && bluetooth.isServiceAvailable()) {
            bluetooth.stopAutoConnect();
            // connect to the receiver by its name
            bluetooth.autoConnect(device_name);
        }
    }

    @Override
    public void onServiceStateChanged(int state) {

        switch (state) {
            case -1:
            case 1:
            case 2:
                try {
                    img_bluetooth.setImageResource(R.drawable.bluetooth_off_icon);
                    img_bluetooth.setOnClickListener(null);
                } catch (Exception e) {

                }
                break;
            case 3:
                try {
                    img_bluetooth.setImageResource(R.drawable.bluetooth_on_icon);
                    img_bluetooth.setOnClickListener(null);
                    tv_turn_on_receiver.setVisibility(View.INVISIBLE);
                    startInfoCheck();
                } catch (Exception e) {

                }
                break;
            case 0:
                try {
                    img_bluetooth.setImageResource(R.drawable.bluetooth_restart_icon);
                    img_bluetooth.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            initBluetooth();
                        }
                    });
                } catch (Exception e) {

                }
                break;
        }
    }

    @Override
    public void onNotPairedDevice() {
        // Only changes the icon; the checker and its auto connection are left as they are.
        img_bluetooth.setImageResource(R.drawable.bluetooth_unpaired_icon);
    }

    /**
     * These two auto connection callbacks need no reaction here; the connection is handled through
     * onServiceStateChanged.
     */
    @Override
    public void onAutoConnectionStarted() {

    }

    @Override
    public void onNewConnection(String deviceName, String deviceAddress) {

    }

    /**
     * Only stores the value; the getReceiverSerialNumber observer puts it into the label.
     */
    @Override
    public void onRxSerialNumberReceived(long serialNumber) {
        viewModel.setReceiverSerialNumber(serialNumber);
    }

    /**
     * Stores the value; its observer shows it and derives the bootloader flag, and startInfoCheck
     * reads it to choose between retry and stop.
     */
    @Override
    public void onRxVersionReceived(float receiverVersion) {
        viewModel.setReceiverVersion(receiverVersion);
    }

    /**
     * After state 3: the loading view hides and receiver data is cleared at once, the request is
     * sent 2000 ms later, and after another 2000 ms a null version triggers restartInfoCheck,
     * while any version stops Bluetooth and keeps the received data.
     */
    private void startInfoCheck() {

        lv_receiver_checking.setVisibility(View.GONE);
        // Clearing first means a null version at the later check shows that no answer came in this
        // round, not that an old value is still present.
        viewModel.setBootloaderSupported(null);
        viewModel.setReceiverSerialNumber(null);
        viewModel.setReceiverVersion(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                sendInfoCommand();
                // check for the answer after a while
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // no answer from the receiver: retry the connection
                        if (viewModel.getReceiverVersion().getValue() == null) {

                            restartInfoCheck();
                        } else {

                            // The connection is only needed for this single query, so it is closed
                            // once a version has arrived.
                            stopBluetooth();
                        }
                    }
                }, 2000);
            }
        }, 2000);
    }

    /**
     * Shows the loading view, tears the checker down and rebuilds it 2000 ms later; the rebuilt
     * checker reconnects and on state 3 runs startInfoCheck again, which repeats until a version
     * arrives or onDestroy clears the handler.
     */
    private void restartInfoCheck() {

        lv_receiver_checking.setVisibility(View.VISIBLE);
        stopBluetooth();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                initBluetooth();
            }
        }, 2000);
    }

    /**
     * Sends only while the service is available; exceptions, including those from a null checker
     * after stopBluetooth, are swallowed, so a late timer does nothing.
     */
    private void sendInfoCommand() {

        try {

            // receiver info request: "LI"
            byte[] mesg = new byte[2];

            mesg[0] = 76;
            mesg[1] = 73;

            if (bluetooth.isServiceAvailable()) {
                bluetooth.send(mesg, true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks for external storage read and write access; a grant starts the first updates lookup,
     * and a denial leaves the update sections untouched.
     */
    private void checkStoragePermissions() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String rationale = getResources().getString(R.string.storage_permission_rationale);

        Permissions.check(getContext(), permissions, rationale, MyFlight.permissionsOptions, new PermissionHandler() {
            @Override
            public void onGranted() {

                startFindUpdatesInfo();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {

            }
        });
    }
}
