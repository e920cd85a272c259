/*
 * Runs a bottom-sheet wizard that moves a transmitter and its receiver to a channel picked from a
 * spinner, over a Bluetooth link opened when the sheet is created. Step one shows the link state
 * and enables the setup button only while connected and idle. Starting setup switches to step two
 * and drives a four-stage exchange tracked in setup_status, where each incoming message goes to
 * setupChannel for the current stage. A good reply moves to the next stage, sometimes starting a
 * one-second timer task that resends a frame until its answer arrives, and a bad reply resends.
 * After the last stage the setup button becomes an exit button.
 */
package com.galsavel.myflight.Views.Info.SetupChannelDialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galsavel.myflight.Bluetooth.BluetoothInstaller;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Utils.Utils;
import com.galsavel.myflight.Views.Info.CustomBottomSheetEvents;

import java.util.Timer;
import java.util.TimerTask;

public class SetupChannelBottomSheetDialog extends BottomSheetDialogFragment implements BluetoothInstaller.BluetoothStateListener, BluetoothInstaller.OnDataReceivedListener {
    private final String TAG = "SetChanSheetDialog";

    private final CustomBottomSheetEvents events;
    private BluetoothInstaller bluetooth;

    // COMUM
    private LinearLayout ly_step_1, ly_step_2;

    // STEP 1
    private ImageButton ibtn_dismiss;
    private ImageView img_bluetooth, img_bt_ok, img_bt_err, img_bt_send;
    private TextView tv_setup_channel_id;
    private Button btn_setup;
    private Spinner spn_channels;

    private final int transmitter_id;
    /**
     * Computed once from transmitter_id; TX frames write index 1 before index 0, and replies are
     * matched in the same order.
     */
    private final byte[] transmitter_id_lsbmsb;
    private int rx_channel;
    /**
     * Null until startChannelSetup, which runs before any frame that reads it can be sent.
     */
    private byte[] transmitter_freq_lsbmsb;

    // STEP 2
    private TextView tv_setup_channel_process;
    private int setup_status = -1; // 0 - RX, 1 - TX, 2 - RX, 3 - TX, else -1

    /**
     * A cancelled java.util.Timer cannot schedule again, so stage 1 replaces this instance after
     * cancelling it.
     */
    private Timer timer = new Timer();
    private TimerTask timertask;


    public SetupChannelBottomSheetDialog(CustomBottomSheetEvents events, int transmitter_id) {
        this.events = events;
        // Back press and outside taps cannot close the sheet; it closes only through the confirm
        // dialog or the final exit button, and both call events.onDismiss first.
        setCancelable(false);

        this.transmitter_id = transmitter_id;
        this.transmitter_id_lsbmsb = Utils.lsbmsb(transmitter_id);
        rx_channel = 0;
    }

    /**
     * For the framework, which re-creates the sheet after a rotation or a process restore; without
     * the events and transmitter it was given, that sheet dismisses itself.
     */
    public SetupChannelBottomSheetDialog() {
        this(null, 0);
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottomsheetdialog_setup_channel, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The no-argument constructor leaves events null, and every exit path calls
        // events.onDismiss, so a sheet without events is closed before any view is wired.
        if (events == null) {
            dismiss();
            return;
        }
        initComponents();
        initBluetooth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopBluetooth();

        // No task exists when no setup was ever started; errors here are ignored.
        try {
            if (timertask != null) timertask.cancel();
            timer.cancel();
        } catch (Exception ignore) { }
    }

    private void initComponents() {
        tv_setup_channel_id = getView().findViewById(R.id.tv_setup_channel_id);
        tv_setup_channel_id.setText(String.valueOf(transmitter_id));

        ibtn_dismiss = getView().findViewById(R.id.ibtn_dismiss);
        ibtn_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForDismiss();
            }
        });

        img_bluetooth = getView().findViewById(R.id.img_bluetooth);
        img_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon toggles: start when there is no instance, stop otherwise. stopBluetooth
                // clears the instance, so the next tap starts it again.
                if (bluetooth == null)
                    initBluetooth();
                else
                    stopBluetooth();
            }
        });

        img_bt_ok = getView().findViewById(R.id.img_bt_ok);
        img_bt_err = getView().findViewById(R.id.img_bt_err);
        img_bt_send = getView().findViewById(R.id.img_bt_send);

        btn_setup = getView().findViewById(R.id.btn_setup);
        btn_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChannelSetup();
            }
        });

        spn_channels = getView().findViewById(R.id.spn_channels);

        ly_step_1 = getView().findViewById(R.id.ly_step_1);
        ly_step_1.setVisibility(View.VISIBLE);

        ly_step_2 = getView().findViewById(R.id.ly_step_2);
        ly_step_2.setVisibility(View.GONE);

        tv_setup_channel_process = getView().findViewById(R.id.tv_setup_channel_process);
    }

    public void initBluetooth() {
        // The restart icon shows until the first state callback replaces it.
        img_bluetooth.setImageResource(R.drawable.bluetooth_restart_icon);
        bluetooth = new BluetoothInstaller(getContext());
        bluetooth.setBluetoothStateListener(this);

        if (!bluetooth.isBluetoothEnabled())
            bluetooth.enable();

        // Setup and auto-connect run only when no service is running yet, and connect to the
        // receiver name stored in preferences.
        if (!bluetooth.isServiceAvailable()) {
            bluetooth.setupService();
            bluetooth.startService(false);
            bluetooth.autoConnect(MyFlight.preferences.getReceivername());
        }
    }

    public void stopBluetooth() {
        if (bluetooth != null) {
            bluetooth.stopAutoConnect();
            bluetooth.disconnect();
            bluetooth.stopService();
            bluetooth = null;
        }
    }

    @Override
    public void onServiceStateChanged(int state) {
        try {
            if (state == 3) { // connected
                img_bluetooth.setImageResource(R.drawable.bluetooth_on_icon);

                // Setup may start only once the link is up and no exchange is in progress; any
                // other state greys the button out.
                if (setup_status == -1) {
                    btn_setup.setEnabled(true);
                    btn_setup.setAlpha(1.0f);
                } else {
                    btn_setup.setEnabled(false);
                    btn_setup.setAlpha(0.2f);
                }
            } else if (state == 0) {
                img_bluetooth.setImageResource(R.drawable.bluetooth_restart_icon);

                btn_setup.setEnabled(false);
                btn_setup.setAlpha(0.2f);
            } else {
                img_bluetooth.setImageResource(R.drawable.bluetooth_off_icon);

                btn_setup.setEnabled(false);
                btn_setup.setAlpha(0.2f);
            }
        } catch (Exception ignore) { }
    }

    @Override
    public void onDataReceived(byte[] readBuf,  String readMessage) {
        setupChannel(readBuf, readMessage);
    }

    private void setupChannel(byte[] readBuf, String readMessage) {
        switch (setup_status) {
            // Stage 0 expects a comma-separated text reply to configRadioTransparentBridge(1, 0).
            // The third-last field must parse to transmitter_id and the last must be "K"; for
            // "…,1234,x,K" and id 1234 this advances. Any mismatch, short reply or parse error
            // resends the same command.
            case 0:
                try {
                    String[] cmds_id = readMessage.split(",");
                    if (transmitter_id == Integer.parseInt(cmds_id[cmds_id.length - 3])) {
                        if (cmds_id[cmds_id.length - 1].equals("K")) {
                            blinkOK();

                            setup_status = 1;
                            timertask = new TimerTask() {
                                public void run() {
                                    channelSwitchTX();
                                }
                            };
                            // Delay 0 sends the first TX frame at once, then every 1000 ms until
                            // stage 1 sees a match.
                            timer.scheduleAtFixedRate(timertask, 0, 1000);
                        } else {
                            blinkERR();
                            configRadioTransparentBridge(1, 0);
                        }
                    } else {
                        blinkERR();
                        configRadioTransparentBridge(1, 0);
                    }
                } catch (Exception e) {
                    blinkERR();
                    configRadioTransparentBridge(1, 0);
                }
                break;
            case 1:
                try {
                    // Stage 1 expects a binary reply. Index 2 may hold either the id byte or 32,
                    // and (readBuf[4] & 0xFF) == 150 matches the byte -106 that channelSwitchTX
                    // puts at index 4. A short buffer throws, which counts as a mismatch.
                    if (readBuf[0] == 70 && readBuf[1] == 115 &&
                            (readBuf[2] == transmitter_id_lsbmsb[1] || readBuf[2] == 32) &&
                            readBuf[3] == transmitter_id_lsbmsb[0]  &&
                            ((readBuf[4] & 0xFF) == 150)) {
                        blinkOK();

                        try {
                            timertask.cancel();
                            timer.cancel();
                            timer = new Timer();
                        } catch (Exception ignore) { }

                        tv_setup_channel_process.setText(String.format(getString(R.string.a_app_upd_39), transmitter_id, rx_channel));
                        setup_status = 2;

                        // After the transmitter answers, the bridge is sent with config 0, and
                        // stage 2 waits for its reply.
                        configRadioTransparentBridge(0, 0);
                    } else {
                        blinkERR();
                        channelSwitchTX();
                    }
                } catch (Exception e) {
                    blinkERR();
                    channelSwitchTX();
                }
                break;
            // Stage 2 parses the text reply the same way as stage 0, and also requires the
            // second-last field to be 0.
            case 2:
                try {
                    String[] cmds_id = readMessage.split(",");
                    if (transmitter_id == Integer.parseInt(cmds_id[cmds_id.length - 3])) {
                        if (cmds_id[cmds_id.length - 1].equals("K") && Integer.parseInt(cmds_id[cmds_id.length - 2]) == 0) {
                            blinkOK();

                            setup_status = 3;
                            timertask = new TimerTask() {
                                public void run() {
                                    channelSwitchRX();
                                }
                            };
                            timer.scheduleAtFixedRate(timertask, 0, 1000);
                        } else {
                            blinkERR();
                            configRadioTransparentBridge(0, 0);
                        }
                    } else {
                        blinkERR();
                        configRadioTransparentBridge(0, 0);
                    }
                } catch (Exception e) {
                    blinkERR();
                    configRadioTransparentBridge(0, 0);
                }
                break;
            // Stage 3 ends on any message containing "OK". Only the task is cancelled, so the
            // timer stays usable, and setup_status returns to -1 so later link changes can
            // re-enable the button.
            case 3:
                try {
                    if (readMessage.contains("OK")) {
                        timertask.cancel();

                        setup_status = -1;
                        configExitButton();
                    } else
                        channelSwitchRX();
                } catch (Exception e) {
                    channelSwitchRX();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends a fixed five-byte frame whose bytes 1 and 2 carry the arguments. If the service is
     * down, nothing is sent and nothing is shown; a null bluetooth after stopBluetooth throws, and
     * the error is dropped.
     */
    private void configRadioTransparentBridge(int config, int function) {
        try {
            byte[] cmds = new byte[5];
            cmds[0] = 79; // CMD O
            cmds[1] = (byte) config;
            cmds[2] = (byte) function;
            cmds[3] = 1;
            cmds[4] = 0;

            if (bluetooth.isServiceAvailable()) {
                bluetooth.send(cmds, true);
                blinkSEND();
            }
        } catch (Exception ignore) { }
    }

    private void channelSwitchTX() {
        try {
            // Java zero-fills the array, so every index not set below is sent as 0.
            byte[] bytes = new byte[35]; //35 elementos de 0-34

            bytes[0] = transmitter_id_lsbmsb[1]; //0 LSB Transmitter
            bytes[1] = transmitter_id_lsbmsb[0]; //1 MSB

            bytes[2] = 70;  //2 ID FS
            bytes[3] = 115; //3

            bytes[4] = -106; //4 ID Stream

            bytes[5] = transmitter_freq_lsbmsb[1]; //5 LSB
            bytes[6] = transmitter_freq_lsbmsb[0]; //6 MSB
            // The channel is cast to a byte, so only its low eight bits are sent.
            bytes[7] = (byte) rx_channel; //7 - Channel
            bytes[14] = -48;
            bytes[15] = -86;
            bytes[16] = -111;
            bytes[17] = 85;
            bytes[29] = 1;
            bytes[30] = 9;
            bytes[31] = 6;
            bytes[32] = 7;
            bytes[33] = 63;
            bytes[34] = 63;

            if (bluetooth.isServiceAvailable()) {
                bluetooth.send(bytes, true);
                blinkSEND();
            }
        } catch (Exception ignore) { }
    }

    private void channelSwitchRX() {
        try {
            // Seven bytes: the characters 'C' and 'H', the fixed bytes 0 and 1, the id bytes in
            // the same order as the TX frame, then the channel.
            byte[] cmd = new byte[7];

            cmd[0] = 'C';
            cmd[1] = 'H';
            cmd[2] = 0;
            cmd[3] = 1;
            cmd[4] = transmitter_id_lsbmsb[1];
            cmd[5] = transmitter_id_lsbmsb[0];
            cmd[6] = (byte) rx_channel;

            if (bluetooth.isServiceAvailable()) {
                bluetooth.send(cmd, true);
                blinkSEND();
            }
        } catch (Exception ignore) { }
    }

    private void blinkSEND() {
        // Fades the icon in over 100 ms, then sets it straight back to invisible; blinkOK and
        // blinkERR work the same way on their own icons.
        img_bt_send.animate().alpha(1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                img_bt_send.setAlpha(0f);
            }
        });
    }

    private void blinkOK() {
        img_bt_ok.animate().alpha(1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                img_bt_ok.setAlpha(0f);
            }
        });
    }

    private void blinkERR() {
        img_bt_err.animate().alpha(1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                img_bt_err.setAlpha(0f);
            }
        });
    }

    private void startChannelSetup() {
        // Takes the second space-separated word of the selected spinner text as the channel
        // number, so an item such as "X 5" gives 5. Channel and frequency are set even when
        // bluetooth is null, and in that case nothing else happens.
        rx_channel = Integer.parseInt(spn_channels.getSelectedItem().toString().split(" ")[1]);
        transmitter_freq_lsbmsb = Utils.lsbmsb(getFrequency(rx_channel));

        if (bluetooth != null) {
            ly_step_1.setVisibility(View.GONE);
            ly_step_2.setVisibility(View.VISIBLE);

            btn_setup.setEnabled(false);
            btn_setup.setAlpha(0.2f);

            setup_status = 0;

            // The data listener is attached only here, so messages that arrive before setup starts
            // never reach setupChannel.
            bluetooth.setOnDataReceivedListener(this);

            // Sends the stage 0 command; from here on, each reply drives the exchange through
            // onDataReceived.
            configRadioTransparentBridge(1, 0);
        }
    }

    private void configExitButton() {
        tv_setup_channel_process.setText(getString(R.string.a_app_upd_40));

        btn_setup.setText(getString(R.string.a_app_upd_4));
        // Replaces the start-setup listener, so a further tap closes the sheet instead of starting
        // setup again.
        btn_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBeforeFinish();
            }
        });
        btn_setup.setEnabled(true);
        btn_setup.setAlpha(1.0f);

    }

    private void askForDismiss() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.tv_export_flight_5)).setMessage(getString(R.string.a_rts_upd_35));

        builder.setPositiveButton(getString(R.string.a_rts_upd_27), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismissBeforeFinish();
            }
        });
        // The negative button does nothing, which leaves the sheet open.
        builder.setNegativeButton(getString(R.string.a_rts_upd_28), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void dismissBeforeFinish() {
        // Tells the owner before the sheet closes; events is never null here, because the views
        // that lead here are wired only when events exist.
        events.onDismiss();
        dismiss();
    }

    public int getFrequency(int channel) {
        // Linear map from channel to frequency: channel 0 gives 4505, and channel 3 gives 3 × 204
        // + 4505 = 5117.
        return channel * 204 + 4505;
    }
}
