/*
 * Acts as the view model for the live flight screen, standing between the UI and two data sources:
 * a radio repository that receives this object as its event listener, and a GSM repository. UI
 * selections (session id, GSM serial number) live in MutableLiveData and are turned into
 * per-selection streams with switchMap, while marker lists, Bluetooth status and recorder state
 * pass straight through from the repositories. It also holds screen state of its own: live mode, a
 * camera mode cycle, the info panel, a 60-second GSM countdown, per-device pitch offsets and fixed
 * service data. When the radio repository reports an audible event, altitude and distance are
 * converted to the chosen unit system and played as beeps or speech, following preferences kept in
 * sync through listeners. onCleared stops the repository and timer, removes those listeners and
 * releases the audio engines.
 */
package com.galsavel.myflight.Views.Live;

import android.app.Application;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight.Models.AudioMode;
import com.galsavel.myflight.Models.CameraMode;
import com.galsavel.myflight.Models.FlightMarker;
import com.galsavel.myflight.Models.FlightSession;
import com.galsavel.myflight.Models.GsmFlightInfo;
import com.galsavel.myflight.Models.GsmFlightMarker;
import com.galsavel.myflight.Models.LiveMode;
import com.galsavel.myflight.Models.PersonMarker;
import com.galsavel.myflight.Models.Preferences.Preference_MyFlight;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.FlightGSMRepository;
import com.galsavel.myflight.Repository.FlightRadioRepository;
import com.galsavel.myflight.Repository.FlightRadioRepositoryEvents;
import com.galsavel.myflight.Utils.Longitude;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LiveViewModel extends AndroidViewModel implements FlightRadioRepositoryEvents {

    private final String TAG = "LiveViewModel";


    // Repository
    private FlightRadioRepository sessionsRepository;

    // Device name
    private String device_name = "";

    // FlightRadio Data
    private MutableLiveData<Integer> selectedId;
    /**
     * Derived from selectedId by switchMap, so it emits nothing until filterSessions has set an
     * id.
     */
    private LiveData<FlightSession> activeSession;
    private LiveData<List<FlightMarker>> flightMarkers;
    private LiveData<FlightMarker> updatedMarker;
    private LiveData<PersonMarker> personMarker;
    private MutableLiveData<Integer> liveMode;
    private MutableLiveData<Integer> cameraMode;

    private LiveData<Integer> bluetoothStatus;
    private LiveData<Date> tramaInterval;

    // Recording data
    private MutableLiveData<Integer> recorderMode;
    private MutableLiveData<Integer> recordingId;
    private MutableLiveData<Long> chronoTime;

    // GSM mode repository, and data
    private FlightGSMRepository gsmRepository;

    /**
     * One value drives both activeInfo and activeGsmFlightMarker, so a single filterGsmSessions
     * call switches both streams together.
     */
    private MutableLiveData<Integer> selectedGsmId;
    private LiveData<GsmFlightInfo> activeInfo;
    private LiveData<List<GsmFlightMarker>> gsmFlightMarkers;
    private LiveData<GsmFlightMarker> activeGsmFlightMarker;

    // Pitch offsets per device
    private HashMap<Integer,Integer> pitch_offsets = new HashMap<>();

    // Fixed serve data per device
    class ServiceData
    {
        /**
         * A ServiceData built with the no-argument constructor keeps these defaults: not fixed,
         * angle 0, pitch 0.
         */
        public boolean fixed = false;
        public int angle = 0;
        public int pitch = 0;

        public ServiceData(){
        }

        public ServiceData(boolean _fixed, int _angle, int _pitch){
            fixed = _fixed;
            angle = _angle;
            pitch = _pitch;
        }

    }
    /**
     * Keyed by the int device number passed to setServiceData; a later call for the same key
     * replaces the earlier entry.
     */
    private HashMap<Integer,ServiceData> fixed_serve_angles = new HashMap<>();

    // Flight panel data
    private MutableLiveData<Integer> flightInfoPanel;

    // Gsm timer loop data showed on gsm mode surface
    private Timer gsmTimer = null;
    /**
     * Starts at 60 and counts down once per second while the GSM timer runs, then wraps back to
     * 60.
     */
    private MutableLiveData<Integer> gsmTimerSeconds;

    // Init marker location
    private MutableLiveData<LatLng> init_marker = null;

    // Flag to stay in gsm mode
    private boolean stayInGSMMode = false;

    // Flag to do first bluetooth configuration
    private boolean first_bluetooth_configuration = false;

    // Audio sound data
    private final Application application;
    private int metricSystem;
    private int audio_mode = AudioMode.SILENCE;
    /**
     * Countdown of audible events left before the next spoken message; playAudio decrements it and
     * reloads it from preferences when it reaches 0.
     */
    private int speechinterval = 0;
    /**
     * Counts reloads of speechinterval; when it is 0 at a speaking turn, distance is spoken
     * instead of altitude.
     */
    private int speechdistanceinterval = 0;
    private int speechaltitudelimmit = 0;
    private boolean speak_distance = false;
    private TextToSpeech speech;
    private ToneGenerator beep;
    // Kept so that onCleared removes them from the app-wide preferences
    private Preference_MyFlight.AudiomodeOnChangedListener audiomodeListener;
    private Preference_MyFlight.SpeechintervalOnChangedListener speechintervalListener;
    private Preference_MyFlight.SpeechDistanceintervalOnChangedListener speechDistanceintervalListener;
    private Preference_MyFlight.SpeechaltitudelimmitOnChangedListener speechaltitudelimmitListener;
    private Preference_MyFlight.SpeakdistanceOnChangedListener speakdistanceListener;
    private Preference_MyFlight.SpeechlanguageOnChangedListener speechlanguageListener;
    private Preference_MyFlight.UnitssystemOnChangedListener unitssystemListener;

    /**
     * Holds the raw altitude from onAudible, then is overwritten by updateTtsValues with the
     * converted whole number, which playAudio compares against speechaltitudelimmit.
     */
    private int ttsPitchValue = 0;
    private int ttsPitchOffset = 0;
    private int ttsDistanceValue = 0;
    /**
     * Converted altitude and distance; element 0 must be integer text because it is parsed, and
     * element 1 is appended directly after it when spoken.
     */
    private String[] ttsPitchData;
    private String[] ttsDistanceData;

    // class constructor
    public LiveViewModel(Application application) {
        super(application);

        // set application
        this.application = application;

        // setup audio and the repository that provides data
        setupAudio();
        // Audio is set up on the line above first, so the beep and speech engines exist before
        // this repository, which gets this view model as its event sink, can report audible
        // events.
        sessionsRepository = new FlightRadioRepository(application,this);

        // Init livedata members
        selectedId = new MutableLiveData<>();
        selectedGsmId = new MutableLiveData<>();

        flightInfoPanel = new MutableLiveData<>();
        // Panel 0 is the first info panel; switchInfoPanel toggles between 0 and 1.
        flightInfoPanel.setValue(0);

        // Each new session id makes switchMap drop the previous repository stream and observe the
        // one returned for that id.
        activeSession = Transformations.switchMap(selectedId,
                new Function<Integer, LiveData<FlightSession>>() {
                    @Override
                    public LiveData<FlightSession> apply(Integer input) {
                        return sessionsRepository.getActiveSession(input);}
                });

        flightMarkers = sessionsRepository.getFlightMarkers();//LiveData

        updatedMarker = sessionsRepository.getUpdatedMarker();//LiveData
        personMarker = sessionsRepository.getPersonMarker();//LiveData

        bluetoothStatus = sessionsRepository.getBluetoothStatus();//LiveData
        tramaInterval = sessionsRepository.getInterval();//LiveData

        gsmRepository = new FlightGSMRepository(application);

        activeInfo = Transformations.switchMap(selectedGsmId,
                new Function<Integer, LiveData<GsmFlightInfo>>() {
                    @Override
                    public LiveData<GsmFlightInfo> apply(Integer input) {
                        return gsmRepository.getActiveInfo(input);
                    }
                });

        gsmFlightMarkers = gsmRepository.getGsmFlightMarkers();

        activeGsmFlightMarker = Transformations.switchMap(selectedGsmId,
                new Function<Integer, LiveData<GsmFlightMarker>>() {
                    @Override
                    public LiveData<GsmFlightMarker> apply(Integer input) {
                        return gsmRepository.getActiveGsmFlightMarker(input);
                    }
                });

        liveMode = new MutableLiveData<>();
        liveMode.setValue(LiveMode.RADIO);

        cameraMode = new MutableLiveData<>();
        cameraMode.setValue(CameraMode.ON_BIRD);

        recorderMode = sessionsRepository.getRecorderMode();
        recordingId = sessionsRepository.getRecordingId();

        chronoTime = new MutableLiveData<>();
        chronoTime.setValue(0L);

        gsmTimerSeconds = new MutableLiveData<>();
        // Must be non-null before the timer starts, since updateGsmTimerCountdown unboxes
        // getValue.
        gsmTimerSeconds.setValue(60);

        init_marker = new MutableLiveData<>();
        // Null means no initial marker has been placed yet.
        init_marker.setValue(null);
    }

    @Override
    protected void onCleared() {
        try {
            // Everything runs in one try, so an exception in an early step skips the steps after
            // it and is only shown as a toast with code 110.
            super.onCleared();
            stopRepository();
            stopGsmTimer();
            MyFlight.preferences.removeAudiomodeOnChangedListener(audiomodeListener);
            MyFlight.preferences.removeSpeechintervalOnChangedListener(speechintervalListener);
            MyFlight.preferences.removeSpeechDistanceintervalOnChangedListener(speechDistanceintervalListener);
            MyFlight.preferences.removeSpeechaltitudelimmitOnChangedListener(speechaltitudelimmitListener);
            MyFlight.preferences.removeSpeakdistanceOnChangedListener(speakdistanceListener);
            MyFlight.preferences.removeSpeechlanguageOnChangedListener(speechlanguageListener);
            MyFlight.preferences.removeUnitssystemOnChangedListener(unitssystemListener);
            stopAudio();
        }catch (Exception e){  showError(e.getLocalizedMessage(),110);  }
    }

    public void setDeviceName(String device_name) {
        this.device_name = device_name;
    }

    public void startRepository()
    {
        sessionsRepository.start(device_name);
    }

    public void restartRepository()
    {
        sessionsRepository.restart(device_name);
    }

    public void stopRepository()
    {
        sessionsRepository.stop();
    }

    public void setGpsMode(boolean enabled)
    {
        sessionsRepository.setGpsMode(enabled);
    }

    public void setGpsLocation(Location location) {
        sessionsRepository.updateGpsLocation(location);
        gsmRepository.updateGpsLocation(location);
    }

    public void filterSessions(int session_id) {

        try {
            // Unboxing the current Integer throws on the very first call when no id is set yet;
            // the empty catch lets that call fall through to the setValue below.
            if (selectedId.getValue() == session_id) {
                // Reselecting the id that is already selected asks the repository for the last
                // known data of that session before the value is set again.
                sessionsRepository.getLastKnownActiveSessionData(session_id);
            }
        }catch (Exception e){  }

        selectedId.setValue(session_id);
    }

    public LiveData<Integer> getSelectedId() {
        return selectedId;
    }

    // Radioflight panel actions and events
    public void switchInfoPanel() {
        // Toggles 0 to 1 and anything else to 0, so an unexpected value also resets to the first
        // panel.
        flightInfoPanel.setValue(flightInfoPanel.getValue() == 0 ? 1 : 0);
    }

    public void setFirstInfoPanel() {
        // Only sets the value when it differs, so observers are not notified for a no-op change;
        // the same holds in setSecondInfoPanel.
        if(flightInfoPanel.getValue() != 0)
            flightInfoPanel.setValue(0);
    }

    public void setSecondInfoPanel() {
        if(flightInfoPanel.getValue() != 1)
            flightInfoPanel.setValue(1);
    }

    public LiveData<Integer> getFlightInfoPanel() {
        return flightInfoPanel;
    }

    // Radioflight data
    public LiveData<FlightSession> getActiveSession() {
        return activeSession;
    }

    public LiveData<List<FlightMarker>> getMarkersList() {
        return flightMarkers;
    }

    public void hideRadioModeMarkers()
    {
        sessionsRepository.hideMarkers();
    }

    public void showRadioModeMarkers()
    {
        sessionsRepository.showMarkers();
    }

    public LiveData<FlightMarker> getUpdatedMarker() {
        return updatedMarker;
    }

    public LiveData<PersonMarker> getPersonMarker() {
        return personMarker;
    }

    public LiveData<Integer> getBluetoothStatus() {
        return bluetoothStatus;
    }

    public LiveData<Date> getTramaInterval() {
        return tramaInterval;
    }


    // GSM mode

    public void filterGsmSessions(int serial_number) {
        selectedGsmId.setValue(serial_number);
    }

    public LiveData<Integer> getSelectedGsmId() {
        return selectedGsmId;
    }

    public void findGSMFlightsInfo()
    {
        gsmRepository.findFlighsInfo();
    }

    public LiveData<GsmFlightInfo> getActiveInfo() {
        return activeInfo;
    }

    public LiveData<GsmFlightMarker> getActiveGsmFlightMarker() {
        return activeGsmFlightMarker;
    }

    public LiveData<List<GsmFlightMarker>> getGsmMarkersList() {
        return gsmFlightMarkers;
    }

    public void hideGsmModeMarkers()
    {
       gsmRepository.hideMarkers();
    }

    public void showGsmModeMarkers()
    {
        gsmRepository.showMarkers();
    }

    //Live mode data
    public void setLiveMode(int mode) {
        // Compares the unboxed current mode, which the constructor makes non-null, so observers
        // are notified only on a real change of mode.
        if (liveMode.getValue() != mode) {
            liveMode.setValue(mode);
        }
    }

    public LiveData<Integer> getLiveMode() {
        return liveMode;
    }


    //Camera live mode data
    public void switchCameraMode() {

        // Cycles FREE to ON_BIRD to ON_PERSON to ON_BOTH and back to FREE; any value outside these
        // four falls to FREE. Starting from the constructor value ON_BIRD, three taps give
        // ON_PERSON, ON_BOTH, FREE.
        switch (cameraMode.getValue()) {
            case CameraMode.FREE:
                cameraMode.setValue(CameraMode.ON_BIRD);
                break;
            case CameraMode.ON_BIRD:
                cameraMode.setValue(CameraMode.ON_PERSON);
                break;
            case CameraMode.ON_PERSON:
                cameraMode.setValue(CameraMode.ON_BOTH);
                break;
            case CameraMode.ON_BOTH:
                cameraMode.setValue(CameraMode.FREE);
                break;
            default:
                cameraMode.setValue(CameraMode.FREE);
                break;
        }

    }

    public LiveData<Integer> getCameraMode() {
        return cameraMode;
    }

    public void startRecorder()
    {
        sessionsRepository.startRecorder();
    }

    public void pauseRecorder()
    {
        sessionsRepository.pauseRecorder();
    }

    public void stopRecorder(String name, String duration)
    {
        sessionsRepository.stopRecorder(name,duration);
    }

    public LiveData<Integer> getRecorderMode() {
        return recorderMode;
    }

    public  LiveData<Integer>  getRecordingId(){
        return recordingId;
    }

    // Command to set distance and channel
    public void setChannelAndDistanceMode()
    {
        sessionsRepository.sendDistanceAndChannelCommand();
    }

    // Recorder chrono time
    public void setChronoTime(long seconds) {
        chronoTime.setValue(seconds);
    }

    public LiveData<Long> getChronoTime() {
        return chronoTime;
    }

    // Device pitch offsets
    public void setPitchOffset(int imei , int pitch)
    {
        pitch_offsets.put(imei,pitch);
    }
    public int getPitchOffset(int imei)
    {
        // Devices without a stored offset get 0, so their pitch is used unchanged.
        if(pitch_offsets.containsKey(imei))
            return pitch_offsets.get(imei);
        else
            return 0;
    }

    // Fixed serve data
    public void setServiceData(int imei,boolean fixed, int angle , int pitch)
    {
        fixed_serve_angles.put(imei,  new ServiceData(  fixed ,  angle ,  pitch   ));
    }

    public ServiceData getServiceData(int imei)
    {
        // For an unknown device a fresh default ServiceData is returned but not stored, so changes
        // made to it are not kept; use setServiceData to record values.
        if(fixed_serve_angles.containsKey(imei))
            return  fixed_serve_angles.get(imei);
        else
            return  new ServiceData();
    }

    // Gsm time loop
    public LiveData<Integer> getGsmTimerSeconds() {
        return gsmTimerSeconds;
    }

    private void updateGsmTimerCountdown(){
        // Runs on the Timer thread, hence postValue. Sequence from the initial value is 59, 58,
        // ... 0, then 60 again.
        if( gsmTimerSeconds.getValue() == 0 ) {
            gsmTimerSeconds.postValue(60);
        }
        else {
            gsmTimerSeconds.postValue( gsmTimerSeconds .getValue() - 1);
        }
    }

    public void setupGsmTimer(boolean enabled) {
        try {
            // Exceptions from starting or stopping the timer are swallowed here without a message.
            if (enabled) {
                startGsmTimer();
            } else {
                stopGsmTimer();
            }
        }catch (Exception e) {
        }

    }

    private void stopGsmTimer(){
        if(gsmTimer != null){
            // A cancelled java.util.Timer cannot be rescheduled, so the field is cleared and
            // startGsmTimer creates a new one next time.
            gsmTimer.purge();
            gsmTimer.cancel();
            gsmTimer = null;
        }
    }

    private void startGsmTimer() {
        // Returns early when a timer already exists, so repeated enables never run two tasks that
        // would count down twice per second.
        if( gsmTimer != null )
            return;

        gsmTimer = new Timer();

        TimerTask gsmTimerTask = new TimerTask()
        {
            public void run()
            {
                updateGsmTimerCountdown();
            }
        };
        // First tick runs immediately (delay 0), then every 1000 ms.
        gsmTimer.scheduleAtFixedRate(gsmTimerTask, 0, 1* 1000 );
    }

    // Wake up timeout messages from the gsm repository
    public LiveData<String> getWakeTimeout() {
        return gsmRepository.getWakeTimeOut();
    }


    // INIT MARKER
    public void setupInitMarker(LatLng location)
    {
        // postValue allows calls from any thread; the value reaches observers on the main thread.
        init_marker.postValue(location);
    }

    public LiveData<LatLng> getInitMarker()
    {
        return  init_marker;
    }

    // Multiflight mode
    public void setupMultiflight(boolean isMultiflight){
        sessionsRepository.setupMultiFlightMode(isMultiflight);
    }

    public void disableMicroTrainerDistanceMode(){
        sessionsRepository.disableMicroTrainerDistanceMode();
    }

    // Stay in gsm mode flag
    public boolean stayInGsmMode(){
        return stayInGSMMode;
    }
    public void setStayInGsmMode(boolean stay){
        stayInGSMMode = stay;
    }

    // Bluetooth first configuration flag
    public boolean isFirstBluetoothConfiguracion(){
        return first_bluetooth_configuration;
    }

    public void doFirstBluetoothConfiguracion(){
        first_bluetooth_configuration = true;
    }

    //========================================================================================================================
    //                                             AUDIO STUFF
    //========================================================================================================================
    private void setupAudio(){
        try {

            // Beeps use the alarm stream at maximum tone volume.
            beep = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);

            // The engine starts asynchronously; the language is applied in onInit only when
            // initialisation did not report an error.
            speech = new TextToSpeech(application, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        setupSpeechLanguage();
                    }
                }
            });

            // Preference values are read once here, and the listeners below keep these fields
            // current afterwards.
            metricSystem = MyFlight.preferences.getUnitssystem();
            audio_mode = MyFlight.preferences.getAudiomode();
            speechinterval = MyFlight.preferences.getSpeechinterval();
            speechdistanceinterval = MyFlight.preferences.getSpeechDistanceinterval();
            speechaltitudelimmit = MyFlight.preferences.getSpeechaltitudelimmit();
            speak_distance = MyFlight.preferences.getSpeakdistance();

            MyFlight.preferences.addAudiomodeOnChangedListener(audiomodeListener = new Preference_MyFlight.AudiomodeOnChangedListener() {
                @Override
                public void onChanged(int audiomode) {
                    audio_mode = audiomode;
                }
            });
            MyFlight.preferences.addSpeechintervalOnChangedListener(speechintervalListener = new Preference_MyFlight.SpeechintervalOnChangedListener() {
                @Override
                public void onChanged(int speechinterval_) {
                    speechinterval = speechinterval_;
                }
            });
            MyFlight.preferences.addSpeechDistanceintervalOnChangedListener(speechDistanceintervalListener = new Preference_MyFlight.SpeechDistanceintervalOnChangedListener() {
                @Override
                public void onChanged(int speechdistanceinterval_) {
                    speechdistanceinterval = speechdistanceinterval_;
                }
            });
            MyFlight.preferences.addSpeechaltitudelimmitOnChangedListener(speechaltitudelimmitListener = new Preference_MyFlight.SpeechaltitudelimmitOnChangedListener() {
                @Override
                public void onChanged(int speechaltitudelimit_) {
                    speechaltitudelimmit = speechaltitudelimit_;
                }
            });
            MyFlight.preferences.addSpeakdistanceOnChangedListener(speakdistanceListener = new Preference_MyFlight.SpeakdistanceOnChangedListener() {
                @Override
                public void onChanged(boolean speakdistance_) {
                    speak_distance = speakdistance_;
                }
            });
            MyFlight.preferences.addSpeechlanguageOnChangedListener(speechlanguageListener = new Preference_MyFlight.SpeechlanguageOnChangedListener() {
                @Override
                public void onChanged(String speechlanguage_) {
                    // The new value passed in is not used; setupSpeechLanguage reads the language
                    // from preferences again.
                    setupSpeechLanguage();
                }
            });

            MyFlight.preferences.addUnitssystemOnChangedListener(unitssystemListener = new Preference_MyFlight.UnitssystemOnChangedListener() {
                @Override
                public void onChanged(int unitssytem) {
                    metricSystem = unitssytem;
                    // Re-converts the stored altitude and distance so the next spoken message uses
                    // the new unit system.
                    updateTtsValues();
                }
            });

        }catch (Exception e){  showError(e.getLocalizedMessage(),407);  }
    }

    private void setupSpeechLanguage(){
        try {
            // Unrecognised language names fall back to the UK English locale, matching the English
            // case.
            switch (MyFlight.preferences.getSpeechlanguage()) {
                case "English":
                    speech.setLanguage(Locale.UK);
                    break;
                case "Spanish":
                    // Built from three-letter language and country codes rather than a Locale
                    // constant.
                    speech.setLanguage(new Locale("spa", "ESP"));
                    break;
                case "French":
                    speech.setLanguage(Locale.FRANCE);
                    break;
                case "German":
                    speech.setLanguage(Locale.GERMANY);
                    break;
                case "Italian":
                    speech.setLanguage(Locale.ITALY);
                    break;
                default:
                    speech.setLanguage(Locale.UK);
                    break;
            }
        }catch (Exception e){  showError(e.getLocalizedMessage(),432);  }
    }

    /**
     * shutdown and release free the engines, and speech and beep must not be used after this.
     */
    private void stopAudio(){
        try {
            // Stops any utterance in progress before shutting the engine down; the tone generator
            // is released last.
            speech.stop();
            speech.shutdown();
            beep.release();
        }catch (Exception e){  showError(e.getLocalizedMessage(),440);  }
    }

    public void setTtsPitchOffset(int offset) {
        try {
            ttsPitchOffset = offset;
        }catch (Exception e){  showError(e.getLocalizedMessage(),446);  }
    }

    @Override
    public void onAudible(int altitude, int distance) {
        try {
            // Both values are raw readings; updateTtsValues converts them before playAudio decides
            // what to play.
            ttsPitchValue = altitude;
            ttsDistanceValue = distance;

            updateTtsValues();
            playAudio();
        }catch (Exception e){  showError(e.getLocalizedMessage(),456);  }
    }

    private void updateTtsValues(){
        try {
            // metricSystem 0 selects decimal units, any other value imperial. The pitch offset is
            // subtracted only from altitude: altitude 120 with offset 20 converts 100 metres.
            ttsPitchData = metricSystem == 0 ? Longitude.MeterstoDecimalUnits(ttsPitchValue - ttsPitchOffset) : Longitude.MeterstoImperialUnits(ttsPitchValue - ttsPitchOffset);
            // Replaces the raw altitude with the converted number, so the altitude limit in
            // playAudio is compared in the selected units.
            ttsPitchValue = Integer.parseInt(ttsPitchData[0]);
            ttsDistanceData = metricSystem == 0 ? Longitude.MeterstoDecimalUnits(ttsDistanceValue) : Longitude.MeterstoImperialUnits(ttsDistanceValue);
        }catch (Exception e){  showError(e.getLocalizedMessage(),464);  }
    }

    private void playAudio(){
        try {
            // With an interval preference of 3, calls go 3 to 2, 2 to 1, 1 to 0 (speech allowed),
            // then the next call reloads 3 without speaking, so speech comes on every fourth
            // event; a preference of 0 allows speech on every event.
            if (speechinterval == 0) {
                speechinterval = MyFlight.preferences.getSpeechinterval();
                // The distance counter only moves on reload calls: it counts down by one each
                // reload and is refilled from preferences once it is already 0.
                speechdistanceinterval = speechdistanceinterval == 0 ? MyFlight.preferences.getSpeechDistanceinterval() : speechdistanceinterval - 1;
            } else {
                --speechinterval;
            }

            // Beeps are not throttled by the speech counters and sound on every audible event in
            // WHISTLE or BOTH mode.
            if (audio_mode == AudioMode.WHISTLE || audio_mode == AudioMode.BOTH)
                doBeep();
            if ((audio_mode == AudioMode.SPEECH || audio_mode == AudioMode.BOTH) &&
                    speechinterval == 0) {
                // Distance takes priority over altitude on a speaking turn; altitude is spoken
                // only when its converted value reaches speechaltitudelimmit.
                if (speechdistanceinterval == 0 && speak_distance)
                    doDistanceSpeech();
                else if (ttsPitchValue >= speechaltitudelimmit)
                    doAltitudeSpeech();
            }
        }catch (Exception e){  showError(e.getLocalizedMessage(),489);  }

    }

    private void doBeep(){
        try {
            // Plays the tone for 50 milliseconds.
            beep.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
        }catch (Exception e){  showError(e.getLocalizedMessage(),495);  }
    }

    private void doAltitudeSpeech(){
        try {
            // Repeats the mode check made in playAudio so the method stays silent in SILENCE or
            // WHISTLE mode whoever calls it.
            if (audio_mode == AudioMode.SILENCE || audio_mode == AudioMode.WHISTLE)
                return;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops any pending utterance, so only the newest reading is
                    // spoken; the four-argument speak is used from Lollipop on, the older
                    // three-argument form before that.
                    speech.speak(ttsPitchData[0] + ttsPitchData[1], TextToSpeech.QUEUE_FLUSH, null, null);
                }
                else {
                    speech.speak(ttsPitchData[0] + ttsPitchData[1], TextToSpeech.QUEUE_FLUSH, null);
                }
            }catch (Exception e){  showError(e.getLocalizedMessage(),504);  }
        }catch (Exception e){  showError(e.getLocalizedMessage(),505);  }
    }

    private void doDistanceSpeech(){
        try {
            if (audio_mode == AudioMode.SILENCE || audio_mode == AudioMode.WHISTLE)
                return;

            // Refills the distance counter from preferences so distance is not spoken again until
            // that many reloads have passed.
            speechdistanceinterval = MyFlight.preferences.getSpeechDistanceinterval();

            try {
                String tag = "";
                // The spoken word for distance is taken from a resource array by position, 0 to 4
                // in the order English, Spanish, French, German, Italian, with 0 for any other
                // language.
                switch (MyFlight.preferences.getSpeechlanguage()) {
                    case "English":
                        tag = application.getResources().getStringArray(R.array.speech_word_distance)[0];
                        break;
                    case "Spanish":
                        tag = application.getResources().getStringArray(R.array.speech_word_distance)[1];
                        break;
                    case "French":
                        tag = application.getResources().getStringArray(R.array.speech_word_distance)[2];
                        break;
                    case "German":
                        tag = application.getResources().getStringArray(R.array.speech_word_distance)[3];
                        break;
                    case "Italian":
                        tag = application.getResources().getStringArray(R.array.speech_word_distance)[4];
                        break;
                    default:
                        tag = application.getResources().getStringArray(R.array.speech_word_distance)[0];
                        break;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    speech.speak(tag + " " + ttsDistanceData[0] + ttsDistanceData[1], TextToSpeech.QUEUE_FLUSH, null, null);
                }
                else {
                    speech.speak(tag + " " + ttsDistanceData[0] + ttsDistanceData[1], TextToSpeech.QUEUE_FLUSH, null);
                }
            }catch (Exception e){  showError(e.getLocalizedMessage(),536);  }
        }catch (Exception e){  showError(e.getLocalizedMessage(),537);  }
    }

    private void showError(String error, int code) {
        // Every catch block passes its own code, shown before the "LV" marker, so the toast
        // identifies where the exception was caught.
        Toast.makeText(application, code + " LV "+ error, Toast.LENGTH_SHORT).show(); }
}
