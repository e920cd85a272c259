/*
 * Turns frames from a Bluetooth receiver into per-flight state, publishes it through LiveData,
 * records it to Realm and sends configuration commands back to the receiver. start connects and
 * launches a one-second timer that reports how long the selected flight has been silent; stop
 * tears both down and closes the Realm instance, which this object can't reopen. Each frame
 * updates or creates a FlightSession and FlightMarker under its id. Frames of the selected flight
 * also refresh the active session, the GPS-fix status and the altitude and distance sent to
 * FlightRadioRepositoryEvents. While the recorder is in START mode every frame becomes a Position
 * in the open Realm session.
 */
package com.galsavel.myflight.Repository;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.galsavel.myflight.Bluetooth.BluetoothController;
import com.galsavel.myflight.Models.FlightMarker;
import com.galsavel.myflight.Models.FlightSession;
import com.galsavel.myflight.Models.PersonMarker;
import com.galsavel.myflight.Models.ReceiverStatus;
import com.galsavel.myflight.Models.RecorderMode;
import com.galsavel.myflight.Models.Trama;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Utils.TramaIntervalException;
import com.galsavel.myflight.Utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class FlightRadioRepository implements BluetoothController.BluetoothStateListener, BluetoothController.OnTramaReceivedListener {

    private final String TAG = FlightRadioRepository.class.getSimpleName();
    private Context context;
    private BluetoothController bluetooth;
    private FlightRadioRepositoryEvents events;
    /**
     * Sessions and markers share ids and are always added together in onTramaReceived; entries are
     * never removed.
     */
    private HashMap<Integer, FlightSession> flight_sessions = new HashMap<>();
    private MutableLiveData<FlightSession> activeSession = new MutableLiveData<>();
    private HashMap<Integer, FlightMarker> flight_markers = new HashMap<>();
    private MutableLiveData<List<FlightMarker>> flightMarkers = new MutableLiveData<>();
    private MutableLiveData<FlightMarker> updatedMarker = new MutableLiveData<>();
    /**
     * Null until the first phone location; sessions created before that start without GPS.
     */
    private PersonMarker person_marker = null;
    private MutableLiveData<PersonMarker> personMarker = new MutableLiveData<>();
    private final DateFormat FORMAT = new SimpleDateFormat("HH:mm:ss");
    private final Realm realm;

    public FlightRadioRepository(Context ctx, FlightRadioRepositoryEvents evts) {
        context = ctx;
        events = evts;
        // A Realm instance belongs to the thread that opened it; the recorder's async transactions
        // run from it, and their callbacks need this thread to have a Looper.
        realm = Realm.getDefaultInstance();
        bluetooth = new BluetoothController(context);
        bluetooth.setBluetoothStateListener(this);
        bluetooth.setOnTramaReceivedListener(this);
        // Set synchronously with setValue, so the constructor must run on the main thread.
        recorderMode.setValue(RecorderMode.STOP);
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void start(String deviceName) {
        if (!bluetooth.isBluetoothEnabled())
            bluetooth.enable();
        // Setup runs only when the service isn't already up, so a second start doesn't launch a
        // second timer.
        if (!bluetooth.isServiceAvailable()) {
            bluetooth.setupService();
            bluetooth.startService(false);
            bluetooth.autoConnect(deviceName);
            intervalChecker = new Timer();
            // Checks the silence interval every second from the Timer thread, the first time at
            // once.
            intervalChecker.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    checkTramaInterval();
                }
            }, 0, 1000);
        }
    }

    /**
     * Drops the receiver link and connects again; sessions, timer and recording go on.
     */
    public void restart(String deviceName) {
        bluetooth.stopAutoConnect();
        bluetooth.disconnect();
        bluetooth.autoConnect(deviceName);
    }

    public void stop() {
        bluetooth.stopAutoConnect();
        bluetooth.disconnect();
        bluetooth.stopService();
        // Cancelling and nulling the timer lets a later start create a fresh one.
        if (intervalChecker != null) {
            intervalChecker.cancel();
        }
        intervalChecker = null;
        // The Realm field is final, so once closed here it can't be reopened and recorder calls
        // must not follow.
        realm.close();
    }

    @Override
    public void onServiceStateChanged(int state) {
        try {
            // Codes -1, 0 and 2 all count as disconnected; any other code leaves the status
            // unchanged, and an exception is shown as a toast tagged 122.
            switch (state) {
                case -1:
                case 0:
                case 2:
                    bluetooth_status.setValue(ReceiverStatus.DISCONNECTED);
                    break;
                case 3:
                    bluetooth_status.setValue(ReceiverStatus.CONNECTED);
            }
        } catch (Exception e) {
            showError(e.getLocalizedMessage(), 122);
        }
    }


    //#################################
    //#           BT INTERVAL         #
    //#################################

    private Timer intervalChecker;
    /**
     * Receiver status written by the Bluetooth callback, the interval timer and frame handling;
     * the latest writer wins.
     */
    private MutableLiveData<Integer> bluetooth_status = new MutableLiveData<>();
    /**
     * Time of the last frame from the selected flight; frames of other ids don't reset it.
     */
    private long lastTrama = System.currentTimeMillis();
    private Date intervalDate = new Date(0);
    private MutableLiveData<Date> interval = new MutableLiveData<>();

    private void checkTramaInterval() {
        // The Date only carries milliseconds of silence: a last frame 6200 ms ago gives
        // Date(6200).
        intervalDate = new Date(System.currentTimeMillis() - lastTrama);

        interval.postValue(intervalDate);

        try {
            // At 5000 ms or more the status becomes NO_SIGNAL; the next check under 5000 ms turns
            // NO_SIGNAL back to CONNECTED but leaves other states alone. getValue sees only
            // delivered values, so a just-posted state may not be seen yet; exceptions are
            // ignored.
            if (intervalDate.getTime() >= 5000L) {
                bluetooth_status.postValue(ReceiverStatus.NO_SIGNAL);
            } else if (bluetooth_status.getValue() == ReceiverStatus.NO_SIGNAL) {
                bluetooth_status.postValue(ReceiverStatus.CONNECTED);
            }
        } catch (Exception e) {
        }
    }


    //#################################
    //#            RECEIVER           #
    //#################################

    @Override
    public void onTramaReceived(Trama trama) {
        try {
            // Any TramaIntervalException thrown in this block drops the frame without a message.
            if (flight_sessions.containsKey(trama.id)) {
                flight_sessions.get(trama.id).update(trama);
                flight_markers.get(trama.id).update(trama);
            } else {
                // Without a known person location, person_marker.location throws; that session is
                // then made without GPS, and GPS mode stays as it is for later sessions.
                try {
                    flight_sessions.put(trama.id, new FlightSession(trama, person_marker.location, with_gps));
                } catch (Exception e) {
                    flight_sessions.put(trama.id, new FlightSession(trama, null, false));
                }
                flight_markers.put(trama.id, new FlightMarker(trama));
            }

            // Every frame, of any id, posts its marker and a fresh copy of the whole list.
            updatedMarker.postValue(flight_markers.get(trama.id));
            flightMarkers.postValue(new ArrayList<>(flight_markers.values()));

            if (selected_id == trama.id && flight_sessions.containsKey(trama.id)) {
                // Only for the selected flight: an invalid coordinate sets NO_FIX_GPS, and
                // lastTrama is refreshed so the interval timer counts the flight as alive.
                if (!Utils.isValid(trama.coordinate)) {
                    bluetooth_status.postValue(ReceiverStatus.NO_FIX_GPS);
                } else if (Integer.valueOf(ReceiverStatus.NO_FIX_GPS).equals(bluetooth_status.getValue())) {
                    // A valid coordinate again: back to receiving.
                    bluetooth_status.postValue(ReceiverStatus.CONNECTED);
                }
                lastTrama = System.currentTimeMillis();
                activeSession.postValue(flight_sessions.get(trama.id));
                try {
                    // Failures in the audible callback show a toast tagged 153 and don't stop the
                    // recording step below.
                    events.onAudible(flight_sessions.get(trama.id).getBarometricAltitude(), flight_sessions.get(trama.id).getDistanceToGPS());
                } catch (Exception e) {
                    showError(e.getLocalizedMessage(), 153);
                }
            }
            // Frames of every id, not only the selected flight's, go into the single open session.
            if (recorderMode.getValue() == RecorderMode.START) {
                insertFlightPoint(flight_sessions.get(trama.id));
            }
        } catch (TramaIntervalException e) {
        } catch (Exception e) {
            // Other failures show a toast tagged 170; building a Toast needs a thread with a
            // Looper.
            showError(e.getLocalizedMessage(), 170);
        }
    }


    /**
     * Read only when a session is created, so it affects only sessions made after the call.
     */
    public void setGpsMode(boolean mode) {
        with_gps = mode;
    }

    public void hideMarkers() {
        for (int id : flight_markers.keySet()) {
            try {
                flight_markers.get(id).marker.setVisible(false);
                flight_markers.get(id).polyline.setVisible(false);
            } catch (Exception e) {
            }
        }
    }

    public void showMarkers() {
        for (int id : flight_markers.keySet()) {
            try {
                // Unlike the GSM side, showing ignores the selection: every marker and track
                // becomes visible.
                flight_markers.get(id).marker.setVisible(true);
                flight_markers.get(id).polyline.setVisible(true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The first location creates the person marker; later ones update that same object, which new
     * sessions read.
     */
    public void updateGpsLocation(Location loc) {
        if (person_marker == null) {
            person_marker = new PersonMarker(loc);
        } else {
            person_marker.update(loc);
        }
        for (int id : flight_sessions.keySet()) {
            // Every session gets the location, not only the selected one, so all sessions'
            // GPS-based values use it.
            flight_sessions.get(id).updateGps(person_marker.location);
        }
        if (flight_sessions.containsKey(selected_id)) {
            activeSession.postValue(flight_sessions.get(selected_id));
            // Only the selected flight is republished and reported to the events listener.
            events.onAudible(flight_sessions.get(selected_id).getBarometricAltitude(), flight_sessions.get(selected_id).getDistanceToGPS());
        }
        personMarker.postValue(person_marker);
    }

    /**
     * Default GPS mode for new sessions; onTramaReceived falls back to false for a session when no
     * person location exists yet.
     */
    private boolean with_gps = true;
    private int selected_id = 0;

    public MutableLiveData<Integer> getBluetoothStatus() {
        return bluetooth_status;
    }

    /**
     * Selecting an unknown id keeps the previous active session value until that id's first frame;
     * lastTrama isn't reset, so the silence interval carries over.
     */
    public MutableLiveData<FlightSession> getActiveSession(int id) {
        selected_id = id;
        if (flight_sessions.containsKey(id)) {
            activeSession.postValue(flight_sessions.get(id));
            events.onAudible(flight_sessions.get(id).getBarometricAltitude(), flight_sessions.get(id).getDistanceToGPS());
        }
        return activeSession;
    }

    /**
     * Precondition: id must already have a session; an unknown id makes get return null and the
     * event call throw.
     */
    public void getLastKnownActiveSessionData(int id) {
        activeSession.postValue(flight_sessions.get(id));
        events.onAudible(flight_sessions.get(id).getBarometricAltitude(), flight_sessions.get(id).getDistanceToGPS());
    }

    public MutableLiveData<List<FlightMarker>> getFlightMarkers() {
        return flightMarkers;
    }

    public MutableLiveData<FlightMarker> getUpdatedMarker() {
        return updatedMarker;
    }

    public MutableLiveData<PersonMarker> getPersonMarker() {
        return personMarker;
    }


    //#################################
    //#           RECORDER           #
    //#################################

    private MutableLiveData<Integer> recorderMode = new MutableLiveData<>();
    /**
     * Null while no recording is open; otherwise the flight id selected when recording began.
     */
    private MutableLiveData<Integer> recordingId = new MutableLiveData<>();
    private MutableLiveData<String> current_session_id = new MutableLiveData<>();
    /**
     * Realm id of the open recording session, empty when none is open; volatile because the async
     * transactions read it on Realm's worker thread.
     */
    private volatile String session_id = "";

    public MutableLiveData<Integer> getRecordingId() {
        return recordingId;
    }

    public MutableLiveData<Integer> getRecorderMode() {
        return recorderMode;
    }

    public void startRecorder() {
        // No open recording: the session is created first and START is set only in the success
        // callback, so frames arriving before then aren't recorded.
        if (recordingId.getValue() == null) {
            session_id = String.valueOf(System.currentTimeMillis());
            current_session_id.postValue(session_id);
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Session session = realm.createObject(Session.class, session_id);
                    // Placeholder name until stopRecorder saves the real one.
                    session.setName("temp");
                    session.setPositions(new RealmList<>());
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    recordingId.postValue(selected_id);
                    recorderMode.postValue(RecorderMode.START);
                }
            });
        } else {
            // An open recording resumes after a pause without creating a new session.
            recorderMode.setValue(RecorderMode.START);
        }
    }

    public void pauseRecorder() {
        // Pausing only stops new points; the session stays open.
        recorderMode.setValue(RecorderMode.PAUSE);
    }

    public void stopRecorder(String name, String duration) {
        // A null name discards the recording by deleting its session; an empty name saves it under
        // the formatted current date.
        if (name == null) {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.where(Session.class).equalTo("id", session_id).findAll().deleteAllFromRealm();
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    recordingId.postValue(null);
                    recorderMode.postValue(RecorderMode.STOP);
                    session_id = "";
                }
            }, new Realm.Transaction.OnError() {
                // On error the mode, recordingId and session_id are left unchanged.
                @Override
                public void onError(Throwable error) {
                }
            });
        } else {
            String flight_name;
            if (name.isEmpty()) {
                flight_name = Utils.getFormattedDate(new Date());
            } else {
                flight_name = name;
            }
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The session is looked up by id inside the transaction, on Realm's worker
                    // thread.
                    Session session = realm.where(Session.class).equalTo("id", session_id).findFirst();
                    session.setSavedData(flight_name, duration);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    recordingId.postValue(null);
                    recorderMode.postValue(RecorderMode.STOP);
                    session_id = "";
                }
            }, new Realm.Transaction.OnError() {
                // On error the mode, recordingId and session_id are left unchanged.
                @Override
                public void onError(Throwable error) {
                }
            });
        }
    }

    private void insertFlightPoint(final FlightSession fs) {
        // The point is taken from the session now, as later frames go on changing it.
        final Position point = new Position();
        point.setData(fs);
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The unmanaged point is copied into Realm and then appended to the open session's
                // position list.
                Position position = realm.copyToRealm(point);
                Session session = realm.where(Session.class).equalTo("id", session_id).findFirst();
                session.getPositions().add(position);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
            }
        });
    }


    public MutableLiveData<Date> getInterval() {
        return interval;
    }

    public void sendDistanceAndChannelCommand() {
        setupMicroTrainerChannel();
        // new Handler() binds to the calling thread's Looper, so call this from the main thread;
        // the distance-mode command follows the channel command after 2000 ms, and both reuse
        // send_buffer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupMicroTrainerDistanceMode();
            }
        }, 2000);
    }

    /**
     * Shared command buffer; each command rewrites only its leading bytes, so the remaining bytes
     * keep what an earlier command wrote.
     */
    private byte[] send_buffer = new byte[19];

    private void setupMicroTrainerChannel() {
        int channel = MyFlight.preferences.getTransmitterchannel();
        send_buffer[0] = 70;  // F 0x46
        send_buffer[1] = 87;  // W 0x57
        send_buffer[2] = 0;   // Group 0x00
        send_buffer[3] = 12;  // Length 0x0c

        send_buffer[4] = -8;  // Chk 0xf8
        send_buffer[5] = 20;  // CMD 0x14

        byte[] data = Utils.lsbmsb(MyFlight.preferences.getTransmitterid());
        send_buffer[6] = data[1];  // Transmitter ID
        send_buffer[7] = data[0];  // Transmitter ID

        send_buffer[8] = -8;  // Chk 0xf8
        send_buffer[9] = 8;   // Len 0x08
        // E.g. channel 2 gives freq 4505 + 408 = 4913 (0x1331): the MSB is 0x1300 / 255 = 19 and
        // the LSB is 0x31 = 49.
        int freq = 4505 + channel * 204;
        // Division by 255 rather than 256 shifts the high byte.
        send_buffer[10] = (byte) ((freq & 0xff00) / 255);  // Freq MSB
        send_buffer[11] = (byte) (freq & 0x00ff);  // Freq LSB

        send_buffer[12] = -8;  // Chk 0xf8
        send_buffer[13] = 4;   // Len 0x04

        send_buffer[14] = 0x0;  // Channel MSB
        send_buffer[15] = (byte) channel;  // Channel LSB

        // Commands are dropped without any error when the Bluetooth service isn't available.
        if (bluetooth.isServiceAvailable())
            bluetooth.send(send_buffer, true);
    }

    private void setupMicroTrainerDistanceMode() {
        send_buffer[0] = 82;  // R 0x52
        send_buffer[1] = 87;  // W 0x57
        send_buffer[2] = 0;  // Group 0x00
        send_buffer[3] = 7;  // Length 0x07

        send_buffer[4] = 0;  // Chk 0x00
        send_buffer[5] = 0;  // CMD 0x00

        // Same header as disableMicroTrainerDistanceMode; only the byte at index 8 differs between
        // enabling and disabling.
        send_buffer[6] = 70;  // F 0x46
        send_buffer[7] = 115;  // s 0x73
        send_buffer[8] = 81;  // Q 0x51
        send_buffer[9] = 64;  // @ 0x40
        send_buffer[10] = 64;  // @ 0x40

        if (bluetooth.isServiceAvailable())
            bluetooth.send(send_buffer, true);
    }

    /**
     * Writes only the first three bytes; the rest of the 19 still hold the previous command's
     * bytes.
     */
    public void setupMultiFlightMode(boolean enabled) {
        //CX01 activado
        //CX00 desactivado

        send_buffer[0] = 67; //C
        send_buffer[1] = 88; //X

        if (enabled)
            send_buffer[2] = 0x01;
        else
            send_buffer[2] = 0x00;

        if (bluetooth.isServiceAvailable())
            bluetooth.send(send_buffer, true);
    }

    public void disableMicroTrainerDistanceMode() {
        send_buffer[0] = 82;  // R 0x52
        send_buffer[1] = 87;  // W 0x57
        send_buffer[2] = 0;  // Group 0x00
        send_buffer[3] = 7;  // Length 0x07

        send_buffer[4] = 0;  // Chk 0x00
        send_buffer[5] = 0;  // CMD 0x00

        send_buffer[6] = 70;  // F 0x46
        send_buffer[7] = 115;  // s 0x73
        send_buffer[8] = 105;  // i 0x69
        send_buffer[9] = 64;  // @ 0x40
        send_buffer[10] = 64;  // @ 0x40

        if (bluetooth.isServiceAvailable())
            bluetooth.send(send_buffer, true);
    }

    /**
     * The number tags the failing call site, e.g. "170 RR message".
     */
    private void showError(String msg, int id) {
        Toast.makeText(context, id + " RR " + msg, Toast.LENGTH_SHORT).show();
    }
}
