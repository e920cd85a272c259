// Stand-in for the Bluetooth receiver device and the transmitter it hears (see the class comment).
package com.galsavel.myflight.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.galsavel.myflight.Models.Preferences.Preference_MyFlight;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stands in for the Bluetooth receiver device, together with the one transmitter it hears.
 * <p/>
 * Under Robolectric it is a bonded device named after the Receivername preference; the app reaches
 * it through the shadow RFCOMM socket. Its own thread serves one link at a time:
 * <ul>
 * <li>while broadcasting (no bridge), on the transmitter's channel, and the transmitter runs its
 * application, it sends one live frame a second of the transmitter flying a circle, with one
 * sensor;</li>
 * <li>"LI" is answered {@code LI,<serial>,<version in tenths>}; the screen line
 * {@code RM,<version>,<menu>,<submenu>} goes out when a link opens and after each "AC" click (a
 * tap moves to the next submenu, a long tap to the next menu);</li>
 * <li>"O" sets the transparent bridge (1) or broadcast (0) and is acked {@code O,<id>,<mode>,K};
 * "CH" sets the receive channel and is acked {@code CH,<id>,<channel>,OK};</li>
 * <li>through the bridge the transmitter takes its "Fs" frames: Fs$ restarts it in its bootloader,
 * where FS% erases (K P, then K ! when done), FsG writes a HEX record (acked with the record's
 * address in decimal digits), FsF takes the jump vector (K A) and Fs= starts the new firmware;
 * the channel switch is echoed;</li>
 * <li>the Live screen's settings frames (FW, RW, CX) are kept, without an answer.</li>
 * </ul>
 */
public class ReceiverStandIn implements Runnable {

    public static final long SERIAL = 310245;
    /** Release 5.3, in tenths as the receiver sends it. */
    public static final int VERSION = 53;
    public static final int TRANSMITTER_ID = 1234;

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final double HOME_LAT = 41.6, HOME_LON = 1.85, RADIUS = 0.003;
    private static ReceiverStandIn current;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Thread thread = new Thread(this, "receiver stand-in");
    private final List<int[]> clicks = Collections.synchronizedList(new ArrayList<int[]>());
    private final List<byte[]> settings = Collections.synchronizedList(new ArrayList<byte[]>());
    private volatile int links;
    private volatile boolean running = true;
    /** The release it reports, in tenths; an older receiver may be set before the app links. */
    public volatile int version = VERSION;
    private volatile int infoRequests;
    private volatile int restarts;

    private OutputStream out;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean bridge;
    // Factory channel: the id's last digit, as the firmware sheet assumes.
    private int rxChannel = TRANSMITTER_ID % 10;
    private int menu, submenu;
    private long nextFrame, readyAt;

    private boolean bootloader;
    private int txChannel = TRANSMITTER_ID % 10;
    private final Map<Integer, byte[]> flash = new TreeMap<>();
    private int jumpVector;
    private int sample;
    private long moment;

    /**
     * Pairs the receiver with the phone (name from the Receivername preference) and switches it
     * on; a receiver attached earlier is switched off.
     */
    public static synchronized ReceiverStandIn attach(Context context) {
        if (current != null) {
            current.running = false;
            try {
                current.thread.join(1000);
            } catch (InterruptedException e) {
            }
        }
        ShadowBluetoothDevice.reset();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:12:6F:00:04:D2");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(Preference_MyFlight.getInstance(context).getReceivername());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        current = new ReceiverStandIn(adapter, device);
        current.thread.setDaemon(true);
        current.thread.start();
        return current;
    }

    private ReceiverStandIn(BluetoothAdapter adapter, BluetoothDevice device) {
        this.adapter = adapter;
        this.device = device;
    }

    /**
     * x, y (dp) and long flag (0/1) of each "AC" frame received.
     */
    public List<int[]> getClicks() {
        return new ArrayList<>(clicks);
    }

    /**
     * The data the transmitter holds at a HEX record's address since its last erase, or null.
     */
    public byte[] getFlashed(int address) {
        return flash.get(address);
    }

    /**
     * Number of "LI" requests received.
     */
    public int getInfoRequests() {
        return infoRequests;
    }

    /**
     * Number of "Fs$" frames (restart in the bootloader) the transmitter has taken.
     */
    public int getRestarts() {
        return restarts;
    }

    /**
     * The settings frames (FW, RW, CX) received, 19 bytes each without the LF CR.
     */
    public List<byte[]> getSettings() {
        return new ArrayList<>(settings);
    }

    /**
     * Links the app has opened so far.
     */
    public int getLinks() {
        return links;
    }

    @Override
    public void run() {
        BluetoothSocket socket = null;
        InputStream in = null;
        while (running && isBonded()) {
            try {
                // The shadow hands every caller the same socket until it is reset.
                if (socket == null) socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                if (in == null && socket.isConnected()) {
                    ShadowBluetoothSocket link = Shadow.extract(socket);
                    in = link.getOutputStreamSink();
                    out = link.getInputStreamFeeder();
                    frame.reset();
                    bridge = false;
                    nextFrame = System.currentTimeMillis() + 1000;
                    links++;
                    sendScreen();
                } else if (in != null && !socket.isConnected()) {
                    // The app closed the link: the next one gets a fresh socket.
                    ShadowBluetoothDevice.reset();
                    socket = null;
                    in = null;
                    out = null;
                    continue;
                }
                if (in != null) {
                    while (in.available() > 0) receive(in.read());
                    tick();
                }
                Thread.sleep(20);
            } catch (IOException e) {
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean isBonded() {
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        return bonded != null && bonded.contains(device);
    }

    private void tick() {
        long now = System.currentTimeMillis();
        if (readyAt != 0 && now >= readyAt) {
            readyAt = 0;
            send(kCode('!'));
        }
        if (now >= nextFrame) {
            nextFrame = now + 1000;
            if (!bridge && !bootloader && rxChannel == txChannel) send(liveFrame().getBytes());
        }
    }

    /**
     * Every frame from the app ends with LF CR, which may also occur inside binary frames, so a
     * frame ends only where its kind says it is complete.
     */
    private void receive(int b) {
        frame.write(b);
        byte[] f = frame.toByteArray();
        int n = f.length - 2;
        if (n < 0 || f[n] != 0x0A || f[n + 1] != 0x0D) return;
        byte[] c = Arrays.copyOf(f, n);
        boolean fs = n >= 5 && c[2] == 0x46 && (c[3] == 0x53 || c[3] == 0x73);
        int size = fs ? -1 : sizeOf(c);
        if (fs && n >= 7 && c[n - 2] == 0x3F && c[n - 1] == 0x3F) {
            frame.reset();
            transmitter(c);
        } else if (size > 0 && n == size) {
            frame.reset();
            receiver(c);
        } else if (size == 0 || n > size && size > 0 || n > 300) {
            frame.reset();
        }
    }

    private int sizeOf(byte[] c) {
        if (c.length < 2) return c.length == 0 ? 0 : 2;
        String head = new String(c, 0, 2);
        if (head.equals("LI")) return 2;
        if (c[0] == 'O') return 5;
        if (head.equals("CH")) return 7;
        if (head.equals("AC")) return 9;
        if (head.equals("FW") || head.equals("RW") || head.equals("CX")) return 19;
        return c.length < 5 ? 5 : 0;
    }

    private void receiver(byte[] c) {
        String head = new String(c, 0, 2);
        if (head.equals("LI")) {
            infoRequests++;
            send(("LI," + SERIAL + "," + version).getBytes());
        } else if (c[0] == 'O') {
            bridge = c[1] == 1;
            send(("O," + TRANSMITTER_ID + "," + c[1] + ",K").getBytes());
        } else if (head.equals("CH")) {
            rxChannel = c[6];
            send(("CH," + word(c, 4) + "," + rxChannel + ",OK").getBytes());
        } else if (head.equals("AC")) {
            clicks.add(new int[]{word(c, 4), word(c, 6), c[8]});
            if (c[8] == 1) {
                menu = (menu + 1) % 3;
                submenu = 0;
            } else {
                submenu = (submenu + 1) % 5;
            }
            sendScreen();
        } else if (c.length == 19) {
            settings.add(c);
        }
    }

    private void transmitter(byte[] c) {
        if (!bridge || word(c, 0) != TRANSMITTER_ID) return;
        int command = c[4] & 0xFF;
        if (c[3] == 0x53) {
            if (command == 0x25 && bootloader) {
                flash.clear();
                send(kCode('P'));
                readyAt = System.currentTimeMillis() + 500;
            }
        } else if (command == 0x24) {
            restarts++;
            bootloader = true;
            send(reply(0x24));
        } else if (command == 0x96) {
            txChannel = c[7];
            send(reply(0x96));
        } else if (bootloader && command == 0x47) {
            byte[] record = Arrays.copyOfRange(c, 5, c.length - 8);
            unescape(record, c[c.length - 8] & 0xFF);
            unescape(record, c[c.length - 7] & 0xFF);
            int sum = 0;
            for (byte b : record) sum += b;
            if (record.length < 5 || (sum & 0xFF) != 0 || (record[0] & 0xFF) != record.length - 5) {
                send(kCode('E'));
                return;
            }
            flash.put(word(record, 1), Arrays.copyOfRange(record, 4, record.length - 1));
            byte[] ack = Arrays.copyOf(reply(0x4B), 12);
            System.arraycopy(String.format(Locale.US, "%03d%03d", record[1] & 0xFF, record[2] & 0xFF).getBytes(), 0, ack, 6, 6);
            ack[5] = 0x11;
            send(ack);
        } else if (bootloader && command == 0x46) {
            jumpVector = word(c, 5);
            send(kCode('A'));
        } else if (bootloader && command == 0x3D) {
            bootloader = false;
            byte[] done = Arrays.copyOf(reply(0x3D), 6);
            done[5] = (byte) 0x80;
            send(done);
        }
    }

    /**
     * The app marks the first two 3F 3F pairs of a record as 3E 3E and gives their index.
     */
    private static void unescape(byte[] record, int index) {
        if (index > 0 && index + 1 < record.length) {
            record[index] = 0x3F;
            record[index + 1] = 0x3F;
        }
    }

    private static int word(byte[] c, int i) {
        return (c[i] & 0xFF) << 8 | (c[i + 1] & 0xFF);
    }

    private static byte[] reply(int command) {
        return new byte[]{0x46, 0x73, (byte) (TRANSMITTER_ID >> 8), (byte) TRANSMITTER_ID, (byte) command};
    }

    private static byte[] kCode(char code) {
        byte[] k = Arrays.copyOf(reply(0x4B), 6);
        k[5] = (byte) code;
        return k;
    }

    private void sendScreen() {
        send(("RM," + version + "," + menu + "," + submenu).getBytes());
    }

    /**
     * One position a second on a circle of about 330 m, two minutes a turn.
     */
    private String liveFrame() {
        double a = 2 * Math.PI * (sample % 120) / 120;
        double lat = HOME_LAT + RADIUS * Math.cos(a);
        double lon = HOME_LON + RADIUS * Math.sin(a) / Math.cos(Math.toRadians(HOME_LAT));
        int altitude = (int) (300 + 50 * Math.sin(a));
        // GPS time in whole seconds, never twice the same.
        moment = Math.max(moment + 1000, System.currentTimeMillis() / 1000 * 1000);
        String line = String.format(Locale.US, "%d,%d,%d,%s,%s,%02d%07.4f,N,%03d%07.4f,E,%.1f,%.1f,%d,%.1f,%.1f,%d,%d,1,%d,%d,%d,%d,%d",
                TRANSMITTER_ID, sample % 4096, sample,
                new SimpleDateFormat("ddMMyy").format(new Date(moment)), new SimpleDateFormat("HHmmss").format(new Date(moment)),
                (int) lat, (lat - (int) lat) * 60, (int) lon, (lon - (int) lon) * 60,
                33.6, (Math.toDegrees(a) + 90) % 360, altitude, 87.5, 92.0, -70 - sample % 20, 1000,
                215, altitude + 2, 0, 0, 256);
        sample++;
        return line;
    }

    private void send(byte[] line) {
        byte[] b = Arrays.copyOf(line, line.length + 2);
        b[line.length] = '\r';
        b[line.length + 1] = '\n';
        try {
            out.write(b);
            out.flush();
        } catch (IOException e) {
        }
    }
}
