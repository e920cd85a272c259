/*
 * Polls the REST service for flight positions, keeps one GsmFlightInfo and one GsmFlightMarker per
 * flight id, and publishes them to observers through LiveData. findFlighsInfo merges each response
 * into both maps, which always hold the same ids, while updateGpsLocation pushes the phone's
 * location into every info and remembers it for flights that arrive later. Selecting a flight
 * through getActiveInfo or getActiveGsmFlightMarker sets the shared selected_id. That id decides
 * what later responses and GPS updates republish and which markers showMarkers leaves visible. The
 * selected flight's wake time drives a one-second Timer that posts a WAKE or AWAKE countdown
 * string.
 */
package com.galsavel.myflight.Repository;

import android.content.Context;
import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galsavel.myflight.Models.GsmFlightInfo;
import com.galsavel.myflight.Models.GsmFlightMarker;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Repository.Networking.EulocApi;
import com.galsavel.myflight.Repository.Networking.Payloads.FlightInfoPayload;
import com.galsavel.myflight.Repository.Networking.RetrofitService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FlightGSMRepository {

    private final String TAG = FlightGSMRepository.class.getSimpleName();
    private Context context;
    private final EulocApi api;
    /**
     * Per-flight state keyed by the server's flight id; entries are added and never removed, so a
     * flight missing from later responses keeps its last data.
     */
    private HashMap<Integer, GsmFlightInfo> gsm_flight_infos = new HashMap<>();
    private MutableLiveData<GsmFlightInfo> activeInfo = new MutableLiveData<>();
    private HashMap<Integer, GsmFlightMarker> gsm_flight_markers = new HashMap<>();
    /**
     * Snapshot list of all markers; it becomes null after a failed or unsuccessful request, so
     * observers must handle null.
     */
    private MutableLiveData<List<GsmFlightMarker>> gsmFlightMarkers = new MutableLiveData<>();
    private MutableLiveData<GsmFlightMarker> activeGsmFlightMarker = new MutableLiveData<>();
    /**
     * Id of the selected flight; 0 means none, which showMarkers treats as the overview case.
     */
    private int selected_id = 0;
    /**
     * Last phone location, applied to infos created after it arrived; stays null until the first
     * updateGpsLocation.
     */
    private Location gps = null;

    public FlightGSMRepository(Context context) {
        this.context = context;
        this.api = RetrofitService.createService(EulocApi.class);
        // UTC makes FORMAT print a millisecond difference as plain hours, minutes and seconds,
        // with no local zone offset added; the field initialiser has already created FORMAT before
        // this body runs.
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void findFlighsInfo() {
        // The call is asynchronous; the token and the getRestdays and getRestpositions values are
        // read at call time, so changed preferences apply from the next poll.
        api.getFlightInfo("Bearer " + MyFlight.preferences.getApitoken(),
                MyFlight.preferences.getRestdays(),
                MyFlight.preferences.getRestpositions()
        ).enqueue(new Callback<List<FlightInfoPayload>>() {
            @Override
            public void onResponse(Call<List<FlightInfoPayload>> call, Response<List<FlightInfoPayload>> response) {
                if (response.isSuccessful()) {
                    for (FlightInfoPayload data : response.body()) {
                        // Known ids are updated in place, so existing objects and their drawn
                        // markers are reused; the get on the marker map relies on both maps being
                        // filled together.
                        if (gsm_flight_infos.containsKey(data.getId())) {
                            gsm_flight_infos.get(data.getId()).update(data);
                            gsm_flight_markers.get(data.getId()).update(data);
                        } else {
                            gsm_flight_infos.put(data.getId(), new GsmFlightInfo(data));
                            gsm_flight_markers.put(data.getId(), new GsmFlightMarker(data));
                        }
                        if (gps != null) {
                            gsm_flight_infos.get(data.getId()).updateGps(gps);
                        }
                        // A fresh ArrayList is posted each time so observers never hold the live
                        // map view; posts made before delivery are coalesced by LiveData, so
                        // observers usually see only the last list.
                        gsmFlightMarkers.postValue(new ArrayList<>(gsm_flight_markers.values()));
                        // Only the selected flight republishes its info and marker; containsKey is
                        // true here because the entry was just ensured above.
                        if (selected_id == data.getId() && gsm_flight_infos.containsKey(data.getId())) {
                            activeInfo.postValue(gsm_flight_infos.get(data.getId()));
                            activeGsmFlightMarker.postValue(gsm_flight_markers.get(data.getId()));
                        }
                    }
                } else {
                    // Errors clear the list and the selected info, but the active marker and the
                    // wake countdown keep their values.
                    gsmFlightMarkers.postValue(null);
                    activeInfo.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<List<FlightInfoPayload>> call, Throwable t) {
                gsmFlightMarkers.postValue(null);
                activeInfo.postValue(null);
            }
        });
    }

    /**
     * Exceptions, such as a null marker or polyline, are swallowed per entry so one entry can't
     * stop the loop.
     */
    public void hideMarkers() {
        for (int id : gsm_flight_markers.keySet()) {
            try {
                gsm_flight_markers.get(id).marker.setVisible(false);
                gsm_flight_markers.get(id).polyline.setVisible(false);
            } catch (Exception e) {
            }
        }
    }

    public void showMarkers() {
        for (int id : gsm_flight_markers.keySet()) {
            try {
                // With nothing selected, every flight shows its marker but no track; with a
                // selection, only that flight's marker and track stay visible.
                if (selected_id == 0) {
                    gsm_flight_markers.get(id).marker.setVisible(true);
                    gsm_flight_markers.get(id).polyline.setVisible(false);
                } else {
                    if (id == selected_id) {
                        gsm_flight_markers.get(id).marker.setVisible(true);
                        gsm_flight_markers.get(id).polyline.setVisible(true);
                    } else {
                        gsm_flight_markers.get(id).marker.setVisible(false);
                        gsm_flight_markers.get(id).polyline.setVisible(false);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public void updateGpsLocation(Location loc) {
        gps = loc;
        for (int id : gsm_flight_infos.keySet()) {
            gsm_flight_infos.get(id).updateGps(loc);
        }
        // The selected info is reposted so observers see the GPS-updated values.
        if (gsm_flight_infos.containsKey(selected_id)) {
            activeInfo.postValue(gsm_flight_infos.get(selected_id));
        }
    }

    public MutableLiveData<GsmFlightInfo> getActiveInfo(int id) {
        selected_id = id;
        // setValue must run on the main thread; clearing synchronously means observers see null
        // instead of the previous flight until the posted value arrives.
        activeInfo.setValue(null);
        if (gsm_flight_infos.containsKey(selected_id)) {
            activeInfo.postValue(gsm_flight_infos.get(selected_id));
            if (gsm_flight_infos.get(selected_id).getWaketime() > 0) {
                // Wake time is compared with System.currentTimeMillis, so epoch seconds become
                // milliseconds here, e.g. 1000 becomes 1000000.
                wakeTime = gsm_flight_infos.get(selected_id).getWaketime() * 1000L;
                // If a timer already runs it is kept; it reads wakeTime on every tick, so it picks
                // up the new value.
                startWakeTimeChecker();
            } else {
                wakeTime = Long.valueOf(0);
                stopWakeTimeChecker();
                wakeTimeOut.postValue(null);
            }
        } else {
            // An id without info (or none selected) stops the previous countdown and clears it too.
            wakeTime = Long.valueOf(0);
            stopWakeTimeChecker();
            wakeTimeOut.postValue(null);
        }
        return activeInfo;
    }

    public MutableLiveData<GsmFlightMarker> getActiveGsmFlightMarker(int id) {
        selected_id = id;
        showMarkers();
        activeGsmFlightMarker.setValue(null);
        if (gsm_flight_markers.containsKey(selected_id)) {
            activeGsmFlightMarker.postValue(gsm_flight_markers.get(selected_id));
        }
        return activeGsmFlightMarker;
    }

    public MutableLiveData<List<GsmFlightMarker>> getGsmFlightMarkers() {
        return gsmFlightMarkers;
    }


    //#################################
    //#             TIMER             #
    //#################################

    private final DateFormat FORMAT = new SimpleDateFormat("HH:mm:ss");
    /**
     * Wake time in epoch milliseconds; 0 means no countdown.
     */
    private Long wakeTime = Long.valueOf(0);
    private MutableLiveData<String> wakeTimeOut = new MutableLiveData<>();
    /**
     * Null whenever no countdown runs; start and stop rely on this to keep at most one timer.
     */
    private Timer wakeTimeChecker;

    public LiveData<String> getWakeTimeOut() {
        return wakeTimeOut;
    }

    private void startWakeTimeChecker() {
        // A zero wake time starts nothing, and an existing timer is reused.
        if (wakeTimeChecker == null && wakeTime > 0) {
            wakeTimeChecker = new Timer();
            // First tick runs at once, then every second on the Timer's own thread.
            wakeTimeChecker.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateWakeTimerCountdown();
                }
            }, 0, 1000);
        }
    }

    private void stopWakeTimeChecker() {
        if (wakeTimeChecker != null) {
            wakeTimeChecker.purge();
            wakeTimeChecker.cancel();
            // Nulling the reference lets startWakeTimeChecker build a new Timer, since a cancelled
            // Timer can't be scheduled again.
            wakeTimeChecker = null;
        }
    }

    /**
     * Runs on the Timer thread, hence postValue. The difference is formatted as a UTC date: wake
     * time 90 s ahead gives Date(90000) and "WAKE: 00:01:30", 2 s past gives "AWAKE: 00:00:02"; HH
     * is the hour of day, so differences of a day or more wrap.
     */
    private void updateWakeTimerCountdown() {
        if (System.currentTimeMillis() < wakeTime) {
            wakeTimeOut.postValue("WAKE: " + FORMAT.format(new Date(wakeTime - System.currentTimeMillis())));
        } else {
            wakeTimeOut.postValue("AWAKE: " + FORMAT.format(new Date(System.currentTimeMillis() - wakeTime)));
        }
    }

}
