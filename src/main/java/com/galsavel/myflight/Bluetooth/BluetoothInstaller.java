package com.galsavel.myflight.Bluetooth;

import android.content.Context;

/**
 * Receiver link of the firmware update and channel setup sheets: every line reaches the listener
 * as it came, as bytes and as text.
 */
public class BluetoothInstaller extends BluetoothLink {

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    private OnDataReceivedListener dataListener;

    public BluetoothInstaller(Context context) {
        super(context);
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    @Override
    protected void onLine(byte[] data, String message) {
        // There is no filtering: frames, acks and answers all pass. data never holds the CR or LF
        // bytes, and lines are dropped while no listener is set.
        if (dataListener != null) dataListener.onDataReceived(data, message);
    }
}
