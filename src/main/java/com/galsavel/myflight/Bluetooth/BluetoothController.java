package com.galsavel.myflight.Bluetooth;

import android.content.Context;

import com.galsavel.myflight.Models.Trama;

/**
 * Receiver link of the Live screen: each line that parses as a frame reaches the listener as a
 * Trama; other lines (acks, replies to other screens) are dropped.
 */
public class BluetoothController extends BluetoothLink {

    public interface OnTramaReceivedListener {
        void onTramaReceived(Trama trama);
    }

    private OnTramaReceivedListener tramaListener;

    public BluetoothController(Context context) {
        super(context);
    }

    public void setOnTramaReceivedListener(OnTramaReceivedListener listener) {
        tramaListener = listener;
    }

    @Override
    protected void onLine(byte[] data, String message) {
        Trama trama;
        try {
            // Any exception while building the Trama drops the line, so the listener only ever
            // gets lines that parsed as frames.
            trama = new Trama(message.split(","));
        } catch (Exception e) {
            return;
        }
        // With no listener set, lines are still parsed and then dropped.
        if (tramaListener != null) tramaListener.onTramaReceived(trama);
    }
}
