/*
 * Shows a remote-control surface for a Bluetooth receiver. Taps on an image are converted to dp
 * coordinates and sent as a command packet, and menu and submenu numbers received back swap the
 * displayed images. A BluetoothRemoteController is created in onStart and torn down in onStop, and
 * the Bluetooth icon toggles it in between; a null bluetooth field marks it as stopped. The
 * service state and the reported receiver version decide whether the control container is visible.
 * Small indicator images flash briefly when a command goes out.
 */
package com.galsavel.myflight.Views.Remote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.galsavel.myflight.Bluetooth.BluetoothRemoteController;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Utils.Utils;
import com.galsavel.myflight.Views.MainActivity;

public class RemoteFragment extends Fragment implements BluetoothRemoteController.BluetoothStateListener,
        BluetoothRemoteController.OnRemoteReceivedListener{

    private final String TAG = "RemoteFragment";

    // Cria uma nova instância
    public static RemoteFragment newInstance() {
        return new RemoteFragment();
    }

    // View Model
    private RemoteViewModel viewModel;

    // Métricas da tela
    DisplayMetrics displayMetrics;

    // ##############################################
    // COMPONENTES DE INTERFACE

    private FrameLayout ly_rtx_container;
    private ImageView img_rtx_motion_handler;
    private ImageView img_menu;
    private ImageView img_submenu;
    // Bluetooth
    private ImageView img_bluetooth;
    private ImageView img_bt_send;
    private ImageView img_bt_ok;
    private ImageView img_bt_err;

    private CheckBox check_longclick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.remote_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: views must be bound here before onStart calls initBluetooth, which sets
        // the Bluetooth icon image.
        loadPreferences();
        initComponents();
        initViewModel();
    }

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
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with stopBluetooth in onStop, so a connection exists only while the fragment is
        // visible.
        initBluetooth();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopBluetooth();
    }

    private void loadPreferences() {
        // Recupera as métricas da tela
        displayMetrics = getResources().getDisplayMetrics();
    }

    private void initComponents() {
        ly_rtx_container = getView().findViewById(R.id.ly_rtx_container);
        img_rtx_motion_handler = getView().findViewById(R.id.img_rtx_motion_handler);
        img_rtx_motion_handler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event sends a command; returning true consumes down and move
                // events too, so no click or scroll reaches other handlers.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Converte a posição do toque de pixels para dp
                    int px = (int) (event.getX() * (DisplayMetrics.DENSITY_DEFAULT
                            / (float) displayMetrics.densityDpi));
                    int py = (int) (event.getY() * (DisplayMetrics.DENSITY_DEFAULT
                            / (float) displayMetrics.densityDpi));
                    sendClickCoordinate(px, py, check_longclick.isChecked());
                }
                return true;
            }
        });

        img_menu = getView().findViewById(R.id.img_menu);
        img_submenu = getView().findViewById(R.id.img_submenu);

        // BLUETOOTH
        img_bluetooth = getView().findViewById(R.id.img_bluetooth);
        img_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null field set by stopBluetooth is what lets this single icon act as a
                // start/stop toggle.
                if (bluetooth == null)
                    initBluetooth();
                else
                    stopBluetooth();
            }
        });
        img_bt_ok = getView().findViewById(R.id.img_bt_ok);
        img_bt_err = getView().findViewById(R.id.img_bt_err);
        img_bt_send = getView().findViewById(R.id.img_bt_send);

        check_longclick = getView().findViewById(R.id.check_longclick);
    }

    private void initViewModel() {
        // Scoped to this fragment, so it lives until the fragment is destroyed for good.
        viewModel = ViewModelProviders.of(this).get(RemoteViewModel.class);

        // Swallows a ClassCastException when hosted by another activity, or an error when the
        // activity is gone; the loading screen then stays as it is.
        try {
            ((MainActivity) getActivity()).hideLoadingScreen();
        } catch (Exception ignore) {}
    }

    // ##############################################
    // MANAGE BLUETOOTH

    // Controlador Bluetooth
    private BluetoothRemoteController bluetooth;

    public void initBluetooth() {
        // Shows the restart icon until onServiceStateChanged reports a state.
        img_bluetooth.setImageResource(R.drawable.bluetooth_restart_icon);

        // Cria o controlador bluetooth e registra os listeners
        bluetooth = new BluetoothRemoteController(getContext());
        // Listeners are registered before the service starts so the first state change and
        // received data reach this fragment.
        bluetooth.setBluetoothStateListener(this);
        bluetooth.setRxRemoteReceivedListener(this);

        // Liga o bluetooth se estiver desligado
        if (!bluetooth.isBluetoothEnabled()) {
            bluetooth.enable();
        }

        // Inicia o serviço e conecta automaticamente ao receptor salvo
        if (!bluetooth.isServiceAvailable()) {
            bluetooth.setupService();
            bluetooth.startService(false);
            bluetooth.autoConnect(MyFlight.preferences.getReceivername());
        }
    }

    public void stopBluetooth() {
        if (bluetooth != null) {
            // Auto-connect is stopped first so it cannot reconnect while disconnecting; nulling
            // the field afterwards makes later commands throw inside their try blocks and be
            // dropped.
            bluetooth.stopAutoConnect();
            bluetooth.disconnect();
            bluetooth.stopService();
            bluetooth = null;
        }
    }

    private void blinkSEND() {
        // Fades the indicator in over 100 ms, then snaps it back to invisible when the animation
        // ends.
        img_bt_send.animate().alpha(1).setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        img_bt_send.setAlpha(0);
                    }});
    }

    private void blinkOK() {
        // Same 100 ms flash as blinkSEND, on the OK indicator.
        img_bt_ok.animate().alpha(1).setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        img_bt_ok.setAlpha(0);
                    }});
    }

    private void blinkERR() {
        // Same 100 ms flash as blinkSEND, on the error indicator.
        img_bt_err.animate().alpha(1).setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        img_bt_err.setAlpha(0);
                    }});
    }

    // ##############################################
    // ENVIO DE COMANDOS
    private void sendInfoCommand() {
        try {
            // PACOTE LINFO
            byte[] cmd_linfo = new byte[]{'L', 'I'};

            // Any exception here, including a null controller, is ignored, so the request is
            // silently lost.
            if (bluetooth.isServiceAvailable()) {
                bluetooth.send(cmd_linfo, true);
            }
        } catch (Exception ignore) {
        }
    }

    private void sendClickCoordinate(int x, int y, boolean state) {
        try {
            // Each coordinate is written as the two bytes from Utils.lsbmsb, index 1 first and
            // then index 0.
            byte[] floatbytes_x = Utils.lsbmsb(x);
            byte[] floatbytes_y = Utils.lsbmsb(y);
            // Nine bytes: the 'A','C' header, the bytes 0 and 8, x, y, then 1 when the long-click
            // box is checked or 0 when it is not.
            byte[] cmd_cc = new byte[]{(byte) 'A', (byte) 'C', 0, 8,
                    floatbytes_x[1], floatbytes_x[0], floatbytes_y[1], floatbytes_y[0],
                    state ? (byte) 1 : (byte) 0};

            if (bluetooth.isServiceAvailable()) {
                bluetooth.send(cmd_cc, true);
                // The send indicator flashes only when the service was available and send returned
                // without throwing.
                blinkSEND();
            }
        } catch (Exception ignore) {
        }
    }

    // ##########################################
    // LISTENERS DO TXRX

    @Override
    public void onServiceStateChanged(int newState) {
        try {
            switch (newState) {
                // State 3 shows the controls and asks the receiver for info; onRxVersionReceived
                // may hide them again afterwards.
                case 3:
                    img_bluetooth.setImageResource(R.drawable.bluetooth_on_icon);
                    ly_rtx_container.setVisibility(View.VISIBLE);
                    sendInfoCommand();
                    break;
                // State 0 hides the controls behind the restart icon; every other state shows the
                // off icon.
                case 0:
                    img_bluetooth.setImageResource(R.drawable.bluetooth_restart_icon);
                    ly_rtx_container.setVisibility(View.INVISIBLE);
                    break;
                default:
                    img_bluetooth.setImageResource(R.drawable.bluetooth_off_icon);
                    ly_rtx_container.setVisibility(View.INVISIBLE);
                    break;
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void onRxVersionReceived(float value) {
        // Only a reported version of 5.2 or higher shows the controls; 5.1, for example, hides
        // them.
        if(value>=5.2F)
            ly_rtx_container.setVisibility(View.VISIBLE);
        else
            ly_rtx_container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRxMenuReceived(int value) {
        // Values outside 0 to 2 leave the current menu image unchanged.
        switch (value) {
            case 0:
                img_menu.setImageResource(R.drawable.rtx_menu_0);
                break;
            case 1:
                img_menu.setImageResource(R.drawable.rtx_menu_1);
                break;
            case 2:
                img_menu.setImageResource(R.drawable.rtx_menu_2);
                break;
        }
    }

    @Override
    public void onRxSubReceived(int value) {
        // Values outside 0 to 4 leave the current submenu image unchanged.
        switch (value) {
            case 0:
                img_submenu.setImageResource(R.drawable.rtx_sub_0);
                break;
            case 1:
                img_submenu.setImageResource(R.drawable.rtx_sub_1);
                break;
            case 2:
                img_submenu.setImageResource(R.drawable.rtx_sub_2);
                break;
            case 3:
                img_submenu.setImageResource(R.drawable.rtx_sub_3);
                break;
            case 4:
                img_submenu.setImageResource(R.drawable.rtx_sub_4);
                break;
        }
    }
}
