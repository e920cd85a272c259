package com.galsavel.myflight.Bluetooth;

import android.content.Context;

/**
 * Receiver link of the Remote screen: reads the receiver's screen line (version, menu and
 * submenu, see BluetoothLink) and the version in the answer to "LI"; the version is handed on in
 * releases (53 becomes 5.3).
 */
public class BluetoothRemoteController extends BluetoothLink {

    public interface OnRemoteReceivedListener {
        void onRxVersionReceived(float version);

        void onRxMenuReceived(int menu);

        void onRxSubReceived(int submenu);
    }

    private OnRemoteReceivedListener remoteListener;

    public BluetoothRemoteController(Context context) {
        super(context);
    }

    public void setRxRemoteReceivedListener(OnRemoteReceivedListener listener) {
        remoteListener = listener;
    }

    @Override
    protected void onLine(byte[] data, String message) {
        String[] fields = message.split(",");
        // Without a listener nothing is parsed.
        if (remoteListener == null) return;
        try {
            if (fields.length == 3 && fields[0].equals("LI")) {
                // For LI only the version is read, e.g. "LI,310245,53" gives 5.3. The serial
                // number is not parsed.
                remoteListener.onRxVersionReceived(Integer.parseInt(fields[2]) / 10f);
                return;
            }
            if (fields.length != 4 || !fields[0].equals("RM")) return;
            // Integer.parseInt is used here, so a version written with a decimal point drops the
            // whole line. E.g. "RM,53,1,3" gives 5.3, menu 1, submenu 3.
            float version = Integer.parseInt(fields[1]) / 10f;
            int menu = Integer.parseInt(fields[2]);
            int submenu = Integer.parseInt(fields[3]);
            // Callbacks run only after all three fields parse, in the order version, menu,
            // submenu. Menu and submenu ranges are not checked.
            remoteListener.onRxVersionReceived(version);
            remoteListener.onRxMenuReceived(menu);
            remoteListener.onRxSubReceived(submenu);
        } catch (NumberFormatException e) {
        }
    }
}
