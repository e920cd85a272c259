/*
 * Forwards two kinds of events from the shared receiver link to optional listeners. The
 * auto-connection hooks of BluetoothLink are relayed unchanged, and each "LI" answer line is split
 * into a serial number and a version. Neither listener has to be set; with none set, the event is
 * dropped.
 */
package com.galsavel.myflight.Bluetooth;

import android.content.Context;

/**
 * Receiver link of the Info screen: reports the auto-connection and reads the answer to "LI"
 * (serial number and version, see BluetoothLink).
 */
public class BluetoothInfoChecker extends BluetoothLink {

    public interface AutoConnectionListener {
        void onAutoConnectionStarted();

        void onNewConnection(String name, String address);

        /**
         * No bonded device's name contains the receiver name.
         */
        void onNotPairedDevice();
    }

    public interface OnInfoReceivedListener {
        void onRxSerialNumberReceived(long serialNumber);

        void onRxVersionReceived(float version);
    }

    private AutoConnectionListener autoConnectionListener;
    private OnInfoReceivedListener infoListener;

    public BluetoothInfoChecker(Context context) {
        super(context);
    }

    public void setAutoConnectionListener(AutoConnectionListener listener) {
        autoConnectionListener = listener;
    }

    public void setRxInfoReceivedListener(OnInfoReceivedListener listener) {
        infoListener = listener;
    }

    @Override
    protected void onLine(byte[] data, String message) {
        String[] fields = message.split(",");
        // Needs exactly three comma-separated fields, the first being "LI". For example,
        // "LI,310245,53" passes, while a four-field "RM,53,0,1" is ignored.
        if (infoListener == null || fields.length != 3 || !fields[0].equals("LI")) return;
        try {
            long serialNumber = Long.parseLong(fields[1]);
            float version = Float.parseFloat(fields[2]);
            // Both numbers are parsed before either callback runs, so a bad version such as
            // "LI,310245,x" reports neither value.
            infoListener.onRxSerialNumberReceived(serialNumber);
            infoListener.onRxVersionReceived(version);
        } catch (NumberFormatException e) {
        }
    }

    @Override
    protected void onAutoConnectionStarted() {
        if (autoConnectionListener != null) autoConnectionListener.onAutoConnectionStarted();
    }

    @Override
    protected void onNewConnection(String name, String address) {
        if (autoConnectionListener != null) autoConnectionListener.onNewConnection(name, address);
    }

    @Override
    protected void onNotPairedDevice() {
        if (autoConnectionListener != null) autoConnectionListener.onNotPairedDevice();
    }
}
