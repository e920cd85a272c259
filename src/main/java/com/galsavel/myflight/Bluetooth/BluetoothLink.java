package com.galsavel.myflight.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Serial-port link to the receiver, shared by the app's Bluetooth classes.
 * <p/>
 * The app is the client: autoConnect(name) opens an RFCOMM socket (serial-port UUID) to the bonded
 * device whose name contains the given text, on a background thread, and tries again every second
 * until it connects or stopAutoConnect is called; a lost link is retried the same way. A second
 * thread reads the link and cuts it into lines at CR (0x0D), dropping LF (0x0A). send(data, true)
 * appends LF CR. Lines and state changes reach the subclass and the listeners on the main thread.
 * States: -1 null (no service), 0 none (not connected), 1 listen (service started),
 * 2 connecting, 3 connected.
 * <p/>
 * Receiver lines that only this layer reads (each ends with CR LF):
 * <ul>
 * <li>answer to "LI": {@code LI,<serial number>,<version>}, e.g. {@code LI,310245,53}</li>
 * <li>screen of the receiver, sent when a link opens and after each "AC" click:
 * {@code RM,<version>,<menu 0..2>,<submenu 0..4>}</li>
 * </ul>
 * The version travels as a whole number of tenths (53 is release 5.3). BluetoothInfoChecker passes
 * it on as it comes, the scale of Constants.RECEIVER_BOOTLOADER_NOT_SUPPORTED_VERSION (24 is release
 * 2.4, the one without bootloader support); BluetoothRemoteController divides it by ten, the scale
 * of RemoteFragment's 5.2 gate (releases from 5.2 on show their screen).
 */
public abstract class BluetoothLink {

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    /**
     * Standard serial-port profile UUID. The receiver must offer its service under it.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothStateListener stateListener;
    /**
     * These fields are volatile because the main thread writes them while the connect and read
     * threads read them.
     */
    private volatile boolean serviceAvailable = false;
    private volatile int state = -1;
    private volatile String keyword;
    private volatile BluetoothSocket socket;
    private volatile Thread reader;

    public BluetoothLink(Context context) {
        // The adapter is null on a device without Bluetooth. isBluetoothEnabled checks for that.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        stateListener = listener;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void enable() {
        adapter.enable();
    }

    public boolean isServiceAvailable() {
        return serviceAvailable;
    }

    public void setupService() {
        // The connect loop requires serviceAvailable, so autoConnect does nothing until
        // setupService has run.
        serviceAvailable = true;
        setState(0);
    }

    /**
     * isAndroid false means the peer is a serial-port device, the only kind the app talks to.
     */
    public void startService(boolean isAndroid) {
        setState(1);
    }

    public void autoConnect(final String name) {
        // keyword is the token the connect thread compares against, so replacing or clearing it
        // ends that thread's retries.
        keyword = name;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onAutoConnectionStarted();
            }
        });
        // The connect runs on its own thread, so autoConnect returns at once.
        connect(name);
    }

    public void stopAutoConnect() {
        // An attempt already blocked in connect() still completes, but the check after it closes
        // that socket.
        keyword = null;
    }

    public void disconnect() {
        // closeLink clears socket first, so the reader thread's socket == s check fails and it
        // does not reconnect.
        closeLink();
        setState(0);
    }

    public void stopService() {
        // Both flags are cleared before closing, so neither the connect loop nor the reader starts
        // another attempt.
        keyword = null;
        serviceAvailable = false;
        closeLink();
        setState(-1);
    }

    /**
     * Synchronized so that two sends on this link do not interleave their bytes.
     */
    public synchronized void send(byte[] data, boolean crlf) {
        BluetoothSocket s = socket;
        // While not connected, the data is dropped silently.
        if (state != 3 || s == null) return;
        byte[] frame = data;
        // LF then CR is appended, e.g. "LI" goes out as 4 bytes.
        if (crlf) {
            frame = new byte[data.length + 2];
            System.arraycopy(data, 0, frame, 0, data.length);
            frame[data.length] = 0x0A;
            frame[data.length + 1] = 0x0D;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write(frame);
        } catch (IOException e) {
        }
    }

    /**
     * One line from the receiver, on the main thread.
     */
    protected abstract void onLine(byte[] data, String message);

    protected void onAutoConnectionStarted() {
    }

    protected void onNewConnection(String name, String address) {
    }

    protected void onNotPairedDevice() {
    }

    private void setState(final int newState) {
        // Repeated states are not posted, so listeners see only changes.
        if (state == newState) return;
        state = newState;
        // The post reaches the listener later on the main thread, by which time state may already
        // hold a newer value.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) stateListener.onServiceStateChanged(newState);
            }
        });
    }

    private void connect(final String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when keyword is replaced or cleared, the service stops, or a link
                // is up.
                while (name.equals(keyword) && serviceAvailable && state != 3) {
                    final BluetoothDevice device = findBonded(name);
                    if (device == null) {
                        // Clearing keyword stops retrying. Once the device is bonded, a new
                        // autoConnect is needed.
                        keyword = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onNotPairedDevice();
                            }
                        });
                        return;
                    }
                    setState(2);
                    try {
                        BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                        // Discovery slows down an RFCOMM connect, so it is cancelled first.
                        adapter.cancelDiscovery();
                        s.connect();
                        // keyword may have changed during the blocking connect. In that case the
                        // late socket is closed rather than kept.
                        if (!name.equals(keyword) || !serviceAvailable) {
                            s.close();
                            return;
                        }
                        // socket is set before state 3, so send never sees "connected" without a
                        // socket.
                        socket = s;
                        setState(3);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onNewConnection(device.getName(), device.getAddress());
                            }
                        });
                        // This only starts the reader thread, and the connect thread then ends.
                        read(s);
                        return;
                    } catch (IOException e) {
                        try {
                            // A failed attempt is retried after one second, as long as the loop
                            // condition still holds.
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
            }
        }, "bluetooth connect").start();
    }

    private BluetoothDevice findBonded(String name) {
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                // This is a substring match: if several names contain the text, the first one in
                // the set wins, and the set's order is not fixed.
                if (device.getName() != null && device.getName().contains(name)) return device;
            }
        }
        return null;
    }

    private void read(final BluetoothSocket s) {
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                try {
                    InputStream in = s.getInputStream();
                    int b;
                    // read() returns -1 at the end of the stream, which ends the loop just as an
                    // IOException does.
                    while ((b = in.read()) >= 0) {
                        if (b == 0x0D) {
                            // Empty lines, such as two CRs in a row, are not delivered.
                            if (line.size() > 0) deliver(line.toByteArray());
                            line.reset();
                        } else if (b != 0x0A) {
                            // A partial line still unterminated by CR when the link drops is
                            // discarded.
                            line.write(b);
                        }
                    }
                } catch (IOException e) {
                }
                // Link lost (not closed by this side): try again while auto-connect is on.
                if (socket == s) {
                    closeLink();
                    // keyword is read once, so this decision uses a single value even if
                    // stopAutoConnect runs meanwhile.
                    String name = keyword;
                    if (name != null && serviceAvailable) {
                        // State 2 is set before connect starts, so the loop's state != 3 condition
                        // holds.
                        setState(2);
                        connect(name);
                    } else {
                        setState(0);
                    }
                }
            }
        }, "bluetooth read");
        reader.start();
    }

    private void deliver(final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The bytes are decoded with the platform default charset, and onLine gets the
                // same array.
                onLine(data, new String(data));
            }
        });
    }

    private void closeLink() {
        BluetoothSocket s = socket;
        // socket is cleared before closing, so the reader of this socket treats the end as local
        // and does not reconnect.
        socket = null;
        if (s == null) return;
        try {
            s.close();
        } catch (IOException e) {
        }
        // Also wakes a read that closing the socket leaves blocked.
        if (reader != null) reader.interrupt();
    }
}
