/*
 * Plays back a recorded flight session on a satellite map. A SimulationViewModel drives the
 * playback, and this fragment copies its LiveData into bird and person markers, track polylines,
 * measure widgets, and optional beeps or spoken readings. Setup runs in onActivityCreated in a
 * fixed order: preferences, view wiring, view-model observers, tone generator and text-to-speech,
 * then the host activity's recorder. Buttons and swipes either call view-model methods or slide
 * layouts, and status, speed, selection and camera mode come back through the observers. The map
 * arrives asynchronously, so the map field stays null until onMapReady runs.
 */
package com.galsavel.myflight.Views.Recorded.Simulation;

import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galsavel.myflight.Components.Adapters.SimulationMarkerAdapter;
import com.galsavel.myflight.Components.BatteryView;
import com.galsavel.myflight.Components.MeasureView;
import com.galsavel.myflight.Components.MiniMeasureView;
import com.galsavel.myflight.Components.SignalView;
import com.galsavel.myflight.Components.SwipeListener;
import com.galsavel.myflight.Models.AudioMode;
import com.galsavel.myflight.Models.CameraMode;
import com.galsavel.myflight.Models.PersonMarker;
import com.galsavel.myflight.Models.Preferences.Preference_MyFlight;
import com.galsavel.myflight.Models.SimMarker;
import com.galsavel.myflight.Models.SimulationMarker;
import com.galsavel.myflight.Models.SimulationPosition;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Utils.Utils;
import com.galsavel.myflight.Views.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Implements OnMapReadyCallback so that onCreateView can pass this fragment to getMapAsync and
 * receive the map in onMapReady.
 */
public class SimulationFragment extends Fragment implements OnMapReadyCallback {

    private final String TAG = "SimulationFragment";

    /**
     * Session to play back. It is read from the "session_id" argument and handed to the view model
     * in initViewModel, and stays null when the argument is absent.
     */
    private String selected_session_id;

    private SimulationViewModel viewModel;
    /**
     * Null until onMapReady runs. The person and marker observers and updateCamera call into it
     * directly.
     */
    private GoogleMap map;

    private LinearLayout ly_info_panel;
    private LinearLayout ly_sim_controller_mini;
    /**
     * Only its height is used here, to size how far hideMainGui slides the panels.
     */
    private FrameLayout ly_lists;
    private Button btn_rec;

    private ImageView img_sim_galsavel_brand;

    private ImageButton imb_sim_showhide_pannel;
    private ImageButton imb_sim_setup_pannel;

    private MiniMeasureView mmv_topbar;
    private TextView tv_time;
    private SignalView sv_rssi;

    /**
     * Shows barAltitude. The altitude speech reads this view, and its value is compared against
     * speechaltitudelimmit.
     */
    private MeasureView mv_pitch;
    /**
     * Compact copy of the altitude readout, slid in by hideMainGui when the main panels are hidden
     * and slid out by showMainGui.
     */
    private MeasureView mv_pitch_mini;
    private MeasureView mv_speed;

    private MeasureView mv_maxpitch;
    private MeasureView mv_maxspeed;

    private MeasureView mv_distance;
    private MeasureView mv_pitchgps;
    private MeasureView mv_vspeed;

    private MeasureView mv_maxclimb;
    private MeasureView mv_maxpitchgps;
    private MeasureView mv_maxstoop;



    private ImageView img_start, img_start_mini;
    private ImageView img_stop, img_stop_mini;
    private ImageView img_reduce_speed;
    private ImageView img_increase_speed;
    private TextView tv_timer_speed;
    private ImageView img_speaker;

    private BatteryView bv_battery;
    /**
     * Both chronometers only display text pushed by the view model's chrono LiveData; nothing in
     * this class starts or stops them.
     */
    private Chronometer chrono;
    private Chronometer chrono_mini;

    private RecyclerView rv_flightmarkers;
    private SimulationMarkerAdapter rv_simulationmarkers_adapter;

    /**
     * Created in setupAudio and released in onDestroy, together with speech.
     */
    private ToneGenerator beep;
    private TextToSpeech speech;

    /**
     * Rotating palette. The head is given to each new marker id and then moved to the tail, and
     * marker_colors rotates in step. reloadSimulator refills both in the same fixed order.
     */
    private ArrayList<Integer> marker_icons = new ArrayList<>();
    private ArrayList<Integer> marker_colors = new ArrayList<>();

    /**
     * Mirror of the view model's selected id. Only updates for this marker move bird_position and
     * the camera.
     */
    private int selected_id = 0;

    private int camera_mode = CameraMode.FREE;
    private int audio_mode = AudioMode.SILENCE;

    /**
     * Last known positions, null until the first update arrives. updateCamera skips any mode whose
     * position is still null.
     */
    private LatLng bird_position = null;
    private LatLng person_position = null;

    /**
     * Countdown in active-position ticks until the next spoken reading. It is reloaded from
     * preferences on the tick that finds it already at 0.
     */
    private int speechinterval = 0;
    /**
     * Counts spoken slots until a distance reading replaces an altitude one. It is lowered by one
     * each time speechinterval reloads.
     */
    private int speechdistanceinterval = 0;
    /**
     * Minimum value of the altitude view at which an altitude reading is spoken.
     */
    private int speechaltitudelimmit = 0;

    /**
     * Mirror of the view model's status: 0 ready, 1 running, 2 ended. Status 2 is the only case in
     * which reloadSimulator clears the map.
     */
    private int simulator_status = 0;
    /**
     * Keyed by marker id. Holds each bird's map marker and its track polylines until
     * reloadSimulator removes them.
     */
    private HashMap<Integer, SimulationMarker> simulation_markers = new HashMap<>();
    /**
     * Created lazily on the first person location, then moved in place on later ones.
     */
    private PersonMarker person_marker = null;

    /**
     * Lets showMainGui and hideMainGui ignore repeated clicks or swipes in the direction already
     * applied.
     */
    private boolean main_gui_hidden = false;


    /**
     * False until the first active position arrives. While it is false, every newly seen marker id
     * calls selectFirstBird.
     */
    private boolean first_bird_selected = false;

    /**
     * Kept in fields so that onDestroyView can unregister the same instances that loadPreferences
     * added.
     */
    private Preference_MyFlight.UnitssystemOnChangedListener unitssystemListener;
    private Preference_MyFlight.AudiomodeOnChangedListener audiomodeListener;
    private Preference_MyFlight.SpeechintervalOnChangedListener speechintervalListener;
    private Preference_MyFlight.SpeechDistanceintervalOnChangedListener speechdistanceintervalListener;
    private Preference_MyFlight.SpeechaltitudelimmitOnChangedListener speechaltitudelimmitListener;
    private Preference_MyFlight.SpeechlanguageOnChangedListener speechlanguageListener;



    /**
     * Inflates the layout and asks the embedded SupportMapFragment for its map, which arrives
     * later in onMapReady. Views are wired only in onActivityCreated, once getView returns this
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.recorded_simulation_fragment, container, false);

        // The cast expects the child fragment manager to hold a SupportMapFragment under this id.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.simulation_map_fragment);
        mapFragment.getMapAsync(this);

        return view;
    }

    /**
     * The order matters in three ways. loadPreferences sets audio_mode before initComponents calls
     * updateAudioMode. The views must exist before initViewModel registers observers that write to
     * them. selected_session_id must be read before initViewModel passes it on.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the screen on during playback; onDestroy clears the flag. Any failure here, such
        // as having no activity, is ignored.
        try {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch(Exception ex) { }

        // getArguments() is dereferenced directly, so an arguments bundle must be supplied; only
        // the session id inside it is optional.
        Bundle args = getArguments();
        if (args.containsKey("session_id")){
            selected_session_id = args.getString("session_id");
        }

        /*************************************************************************************************************************************************************************************************************************
         * Cargamos las preferencias
         *************************************************************************************************************************************************************************************************************************/
        loadPreferences();


        /*************************************************************************************************************************************************************************************************************************
         * Conectamos los componentes
         *************************************************************************************************************************************************************************************************************************/
        initComponents();


        /*************************************************************************************************************************************************************************************************************************
         * Cargamos el ViewModel
         *************************************************************************************************************************************************************************************************************************/
        initViewModel();


        /*************************************************************************************************************************************************************************************************************************
         * Cargamos el Text to Speech
         *************************************************************************************************************************************************************************************************************************/
        setupAudio();


        /*************************************************************************************************************************************************************************************************************************
         * Cargamos el recorder
         *************************************************************************************************************************************************************************************************************************/
        loadRecorder();

    }

    /**
     * Does nothing beyond the superclass, so playback stopped in onPause is not restarted here.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Pausing always stops playback by running the stop button's click handler, which calls
     * viewModel.stopSimulation. performClick runs the listener even while the button is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();

        img_stop.performClick();
    }

    /**
     * There are six removals, one for each add in loadPreferences. A listener added there needs a
     * matching removal here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyFlight.preferences.removeUnitssystemOnChangedListener(unitssystemListener);
        MyFlight.preferences.removeAudiomodeOnChangedListener(audiomodeListener);
        MyFlight.preferences.removeSpeechintervalOnChangedListener(speechintervalListener);
        MyFlight.preferences.removeSpeechDistanceintervalOnChangedListener(speechdistanceintervalListener);
        MyFlight.preferences.removeSpeechaltitudelimmitOnChangedListener(speechaltitudelimmitListener);
        MyFlight.preferences.removeSpeechlanguageOnChangedListener(speechlanguageListener);
    }

    /**
     * Releases the audio objects made in setupAudio. If the host activity reports an active
     * recording, it calls the same setupScreenRecording that btn_rec uses as its toggle.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch(Exception ex) { }

        // stop comes before shutdown, so any utterance in progress is dropped before the engine is
        // released.
        speech.stop();
        speech.shutdown();
        beep.release();

        // Reaches MainActivity through the parent fragment, so this fragment must be nested inside
        // a parent fragment hosted by MainActivity.
        if (((MainActivity) getParentFragment().getActivity()).isRecording){
            ((MainActivity) getParentFragment().getActivity()).setupScreenRecording();
        }
    }

    /**
     * Stores the map and starts it on satellite tiles, the point from which selectTileItem cycles.
     * The zoom buttons, my-location button and compass are turned off, leaving the camera to
     * gestures and updateCamera.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        this.map.getUiSettings().setZoomControlsEnabled(false);
        this.map.getUiSettings().setMyLocationButtonEnabled(false);
        this.map.getUiSettings().setCompassEnabled(false);
    }

    /**
     * Copies the audio and speech settings into fields, then registers listeners that keep those
     * fields, the speaker icon, the measure units and the speech language in step with later
     * preference changes. The unit listener writes to views that are only assigned in
     * initComponents, which runs after this method.
     */
    private void loadPreferences(){
        audio_mode = MyFlight.preferences.getAudiomode();
        speechinterval = MyFlight.preferences.getSpeechinterval();
        speechdistanceinterval = MyFlight.preferences.getSpeechDistanceinterval();
        speechaltitudelimmit = MyFlight.preferences.getSpeechaltitudelimmit();

        // These listeners are added on every activity creation and removed when the view is
        // destroyed.
        MyFlight.preferences.addUnitssystemOnChangedListener(unitssystemListener = new Preference_MyFlight.UnitssystemOnChangedListener() {
            @Override
            public void onChanged(int unitssystem) {
                // The top bar and every measure view get the same units code, so a measure view
                // added to the layout needs a line here too.
                mmv_topbar.setMetricSystem(unitssystem);
                mv_pitch.setMetricSystem(unitssystem);
                mv_pitch_mini.setMetricSystem(unitssystem);
                mv_speed.setMetricSystem(unitssystem);
                mv_distance.setMetricSystem(unitssystem);
                mv_maxspeed.setMetricSystem(unitssystem);
                mv_maxpitch.setMetricSystem(unitssystem);
                mv_pitchgps.setMetricSystem(unitssystem);
                mv_vspeed.setMetricSystem(unitssystem);
                mv_maxclimb.setMetricSystem(unitssystem);
                mv_maxpitchgps.setMetricSystem(unitssystem);
                mv_maxstoop.setMetricSystem(unitssystem);
            }
        });

        MyFlight.preferences.addAudiomodeOnChangedListener(audiomodeListener = new Preference_MyFlight.AudiomodeOnChangedListener() {
            @Override
            public void onChanged(int audiomode) {
                // The field is set before updateAudioMode, which reads it to choose the icon. The
                // position observer reads the same field on its next tick.
                audio_mode = audiomode;
                updateAudioMode();
            }
        });

        MyFlight.preferences.addSpeechintervalOnChangedListener(speechintervalListener = new Preference_MyFlight.SpeechintervalOnChangedListener() {
            @Override
            public void onChanged(int speechinterval) {
                // Overwrites the running countdown itself. The next reading therefore comes once
                // this new value has counted down to 0, not after the old remainder.
                SimulationFragment.this.speechinterval = speechinterval;
            }
        });

        MyFlight.preferences.addSpeechDistanceintervalOnChangedListener(speechdistanceintervalListener = new Preference_MyFlight.SpeechDistanceintervalOnChangedListener() {
            @Override
            public void onChanged(int speechdistanceinterval) {
                // Overwrites the current distance counter in the same way, so the count of slots
                // until the next distance reading restarts from the new value.
                SimulationFragment.this.speechdistanceinterval = speechdistanceinterval;
            }
        });

        MyFlight.preferences.addSpeechaltitudelimmitOnChangedListener(speechaltitudelimmitListener = new Preference_MyFlight.SpeechaltitudelimmitOnChangedListener() {
            @Override
            public void onChanged(int speechaltitudelimmit) {
                SimulationFragment.this.speechaltitudelimmit = speechaltitudelimmit;
            }
        });

        MyFlight.preferences.addSpeechlanguageOnChangedListener(speechlanguageListener = new Preference_MyFlight.SpeechlanguageOnChangedListener() {
            @Override
            public void onChanged(String speechlanguage) {
                // Re-reads the language preference and applies it to the existing text-to-speech
                // engine.
                setupSpeechLanguage();
            }
        });

    }

    /**
     * Finds every view under getView(), clears the measure views, and attaches click, long-click
     * and swipe handlers that either call the view model or slide the layout. It ends by filling
     * the marker palette.
     */
    private void initComponents(){
        imb_sim_showhide_pannel = getView().findViewById(R.id.imb_sim_showhide_pannel);
        imb_sim_showhide_pannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if (main_gui_hidden){
                    showMainGui();
                }else{
                    hideMainGui();
                }
            }
        });

        imb_sim_setup_pannel = getView().findViewById(R.id.imb_sim_setup_pannel);
        imb_sim_setup_pannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // The panel index lives in the view model; updateInfoPanel applies it when
                // getFlightInfoPanel changes.
                viewModel.switchInfoPanel();
            }
        });

        img_sim_galsavel_brand = getView().findViewById(R.id.img_sim_galsavel_brand);

        ly_info_panel = getView().findViewById(R.id.ly_info_panel);
        ly_sim_controller_mini = getView().findViewById(R.id.ly_sim_controller_mini);
        ly_lists = getView().findViewById(R.id.ly_lists);

        mmv_topbar = getView().findViewById(R.id.mmv_topbar);
        mmv_topbar.restart();

        btn_rec = getView().findViewById(R.id.btn_rec);
        btn_rec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is chosen from isRecording as read before setupScreenRecording is
                // called. If it is recording now, the button shows ic_rec; otherwise it shows
                // ic_stop.
                if (((MainActivity) getParentFragment().getActivity()).isRecording){
                    btn_rec.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rec, 0, 0, 0);
                }else{
                    btn_rec.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop, 0, 0, 0);
                }
                ((MainActivity) getParentFragment().getActivity()).setupScreenRecording();
            }
        });

        tv_time = getView().findViewById(R.id.tv_time);

        sv_rssi = getView().findViewById(R.id.sv_rssi);

        mv_pitch = getView().findViewById(R.id.mv_pitch);
        mv_pitch.restart();

        mv_pitch_mini = getView().findViewById(R.id.mv_pitch_mini);
        mv_pitch_mini.restart();
        // On the compact altitude view, only a right swipe has an effect: it brings back the main
        // panels.
        mv_pitch_mini.setOnTouchListener(new SwipeListener(50, 50) {
            @Override
            public void onSwipeUp() { }
            @Override
            public void onSwipeDown() { }
            @Override
            public void onSwipeLeft() { }
            @Override
            public void onSwipeRight() {
                showMainGui();
            }
        });

        img_start = getView().findViewById(R.id.img_start);
        img_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An ended run (status 2) still has its markers and tracks on the map, so they are
                // cleared before playing again. For status 0 or 1, startSimulation is called
                // directly.
                if (simulator_status == 2) {
                    reloadSimulator();
                }
                // Passes the speed value currently held in the view model's LiveData, one of the
                // tick intervals that the speed observer labels 1x to 10x.
                viewModel.startSimulation(viewModel.getSpeed().getValue());
            }
        });
        img_start.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press restarts from the beginning. reloadSimulator clears the map only
                // when the run has ended; otherwise the existing markers stay and are updated by
                // id.
                reloadSimulator();
                viewModel.restartSimulator(viewModel.getSpeed().getValue());
                return true;
            }
        });

        // Same handlers as img_start, for the compact controller shown while the main panels are
        // hidden.
        img_start_mini = getView().findViewById(R.id.img_start_mini);
        img_start_mini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (simulator_status == 2){
                    reloadSimulator();
                }
                viewModel.startSimulation(viewModel.getSpeed().getValue());
            }
        });
        img_start_mini.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                reloadSimulator();
                viewModel.restartSimulator(viewModel.getSpeed().getValue());
                return true;
            }
        });

        img_stop = getView().findViewById(R.id.img_stop);
        img_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only asks the view model to stop. The start and stop buttons swap when the
                // status LiveData changes.
                viewModel.stopSimulation();
            }
        });
        // A long press on stop behaves like a long press on start: the map is cleared if the run
        // has ended, then the simulator restarts.
        img_stop.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                reloadSimulator();
                viewModel.restartSimulator(viewModel.getSpeed().getValue());
                return true;
            }
        });

        img_stop_mini = getView().findViewById(R.id.img_stop_mini);
        img_stop_mini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.stopSimulation();
            }
        });
        img_stop_mini.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                reloadSimulator();
                viewModel.restartSimulator(viewModel.getSpeed().getValue());
                return true;
            }
        });

        mv_speed = getView().findViewById(R.id.mv_speed);
        mv_speed.restart();

        mv_distance = getView().findViewById(R.id.mv_distance);
        mv_distance.restart();

        mv_maxspeed = getView().findViewById(R.id.mv_maxspeed);
        mv_maxspeed.restart();

        mv_maxpitch = getView().findViewById(R.id.mv_maxpitch);
        mv_maxpitch.restart();

        mv_pitchgps = getView().findViewById(R.id.mv_pitchgps);
        mv_pitchgps.restart();

        mv_vspeed = getView().findViewById(R.id.mv_vspeed);
        mv_vspeed.restart();

        mv_maxclimb = getView().findViewById(R.id.mv_maxclimb);
        mv_maxclimb.restart();

        mv_maxpitchgps = getView().findViewById(R.id.mv_maxpitchgps);
        mv_maxpitchgps.restart();

        mv_maxstoop = getView().findViewById(R.id.mv_maxstoop);
        mv_maxstoop.restart();

        // The view model decides the speed steps; tv_timer_speed follows through the speed
        // observer.
        img_reduce_speed = getView().findViewById(R.id.img_reduce_speed);
        img_reduce_speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.decreaseSpeed();
            }
        });

        tv_timer_speed = getView().findViewById(R.id.tv_timer_speed);

        img_increase_speed = getView().findViewById(R.id.img_increase_speed);
        img_increase_speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.increaseSpeed();
            }
        });

        img_speaker = getView().findViewById(R.id.img_speaker);
        // audio_mode was already loaded by loadPreferences, so the icon starts in the stored mode.
        updateAudioMode();

        bv_battery = getView().findViewById(R.id.bv_battery);

        chrono = getView().findViewById(R.id.chrono);
        chrono_mini = getView().findViewById(R.id.chrono_mini);

        // Horizontal list with one entry per bird marker, filled by the marker observer.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

        rv_flightmarkers = getView().findViewById(R.id.rv_flightmarkers);
        rv_simulationmarkers_adapter = new SimulationMarkerAdapter();
        rv_simulationmarkers_adapter.setOnItemClickListener(new SimulationMarkerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Integer id) {
                // Tapping a bird makes it the one the panels show; tapping the bird already
                // selected does nothing.
                selectActivedPosition(id);
            }
        });
        rv_flightmarkers.setAdapter(rv_simulationmarkers_adapter);
        rv_flightmarkers.setLayoutManager(layoutManager);

        // A long press shows the battery widget's own description as a toast.
        bv_battery.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v){
                Toast.makeText(getContext(), bv_battery.getBatteryInfo(), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        img_speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                switchAudioMode();
            }
        });

        // On the full info panel, vertical swipes show or hide the panels, and both horizontal
        // swipes flip between the two groups of measures.
        ly_info_panel.setOnTouchListener(new SwipeListener(100, 100) {
            @Override
            public void onSwipeUp() {
                showMainGui();
            }

            @Override
            public void onSwipeDown() {
                hideMainGui();
            }

            @Override
            public void onSwipeLeft() {
                viewModel.switchInfoPanel();
            }

            @Override
            public void onSwipeRight() {
                viewModel.switchInfoPanel();
            }
        });

        // The compact controller reacts only to vertical swipes.
        ly_sim_controller_mini.setOnTouchListener(new SwipeListener(100, 50) {
            @Override
            public void onSwipeUp() {
                showMainGui();
            }

            @Override
            public void onSwipeDown() {
                hideMainGui();
            }

            @Override
            public void onSwipeLeft() { }

            @Override
            public void onSwipeRight() { }
        });

        // Six icon and color pairs in matching order, where index i of marker_icons belongs with
        // index i of marker_colors. reloadSimulator repeats this list and must stay in step with
        // it.
        marker_icons.add(R.drawable.rivalblue);
        marker_colors.add(getResources().getColor(R.color.rivalblue));
        marker_icons.add(R.drawable.rivalred);
        marker_colors.add(getResources().getColor(R.color.rivalred));
        marker_icons.add(R.drawable.rivalgreen);
        marker_colors.add(getResources().getColor(R.color.rivalgreen));
        marker_icons.add(R.drawable.rivalorange);
        marker_colors.add(getResources().getColor(R.color.rivalorange));
        marker_icons.add(R.drawable.rivalpink);
        marker_colors.add(getResources().getColor(R.color.rivalpink));
        marker_icons.add(R.drawable.rivalyellow);
        marker_colors.add(getResources().getColor(R.color.rivalyellow));
    }

    /**
     * Scopes the view model to this fragment, gives it the session id, then registers one observer
     * per LiveData; these observers are how playback state reaches the views and the map. They are
     * tied to the fragment's lifecycle, so LiveData delivers values only once the fragment is
     * started, after onActivityCreated has also created beep and speech.
     */
    private void initViewModel(){
        viewModel = ViewModelProviders.of(this).get(SimulationViewModel.class);
        viewModel.setSession(selected_session_id);

        viewModel.getSimulatorStatus().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer simulator_status) {

                // The Integer is unboxed into the int field, so the view model must post non-null
                // statuses.
                SimulationFragment.this.simulator_status = simulator_status;
                // 0: ready, 1: running, 2: ended
                switch (SimulationFragment.this.simulator_status){
                    // Ready and ended both show start, and only running shows stop. Any other
                    // value leaves the buttons as they are.
                    case 0:
                        img_stop.setVisibility(View.GONE);
                        img_stop_mini.setVisibility(View.GONE);

                        img_start.setVisibility(View.VISIBLE);
                        img_start_mini.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        img_start.setVisibility(View.GONE);
                        img_start_mini.setVisibility(View.GONE);

                        img_stop.setVisibility(View.VISIBLE);
                        img_stop_mini.setVisibility(View.VISIBLE);
                        break;
                    // Ended looks the same as ready here. The difference is that the start
                    // handlers call reloadSimulator first when the status is 2.
                    case 2:
                        img_stop.setVisibility(View.GONE);
                        img_stop_mini.setVisibility(View.GONE);

                        img_start.setVisibility(View.VISIBLE);
                        img_start_mini.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        viewModel.getSelectedId().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer selected_id) {
                // Kept locally so that the marker observer can compare ids without reading the
                // LiveData.
                SimulationFragment.this.selected_id = selected_id;
            }
        });

        viewModel.getFlightInfoPanel().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer panel) {
                // A value of 0 shows the first group of measures; any other value shows the
                // second.
                updateInfoPanel(panel);
            }
        });

        viewModel.getUpdatedPerson().observe(this, new Observer<Location>() {
            @Override
            public void onChanged(@Nullable Location location) {

                // The first location creates a centred, flat marker with the person icon. Later
                // locations move it through PersonMarker.update.
                if (person_marker == null){
                    person_marker = new PersonMarker(location);
                    person_marker.marker = map.addMarker(new MarkerOptions().position(person_marker.getPosition()).anchor(0.5f, 0.5f).flat(true));
                    person_marker.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.person));

                    person_position = person_marker.marker.getPosition();
                }else {
                    person_marker.update(location);
                }

                // The position is read back from the marker, so camera following uses where the
                // marker was actually drawn.
                person_position = person_marker.marker.getPosition();
                // Camera following the person
                if (SimulationFragment.this.camera_mode == CameraMode.ON_PERSON){
                    updateCamera();
                }
            }
        });

        // Called for each bird update. A new id gets a map marker, an icon from the palette and a
        // place in the list. Any update may add one track segment, and updates for the selected id
        // also move the camera.
        viewModel.getUpdatedMarker().observe(this, new Observer<SimMarker>() {
            @Override
            public void onChanged(@Nullable SimMarker simMarker) {

                // A known id updates its existing marker in place, so repeated updates never
                // create duplicate markers.
                if (simulation_markers.containsKey(simMarker.id)){
                    simulation_markers.get(simMarker.id).update(simMarker);
                }else{
                    // Each new marker takes the head of marker_icons and marker_colors and moves it
                    // to the end, so the two lists must stay the same length and order. With six
                    // entries, a seventh distinct id takes the first icon again.
                    simulation_markers.put(simMarker.id, new SimulationMarker(simMarker));
                    simulation_markers.get(simMarker.id).marker = map.addMarker(new MarkerOptions().position(simMarker.coordinate).anchor(0.5f, 0.5f).rotation(simMarker.rotation).flat(true));
                    simulation_markers.get(simMarker.id).setIcon(marker_icons.get(0));
                    marker_icons.add(marker_icons.remove(0));
                    marker_colors.add(marker_colors.remove(0));

                    // The adapter gets a fresh copy of all markers only when a new id appears.
                    // HashMap value order decides the list order.
                    rv_simulationmarkers_adapter.submitList(new ArrayList<SimulationMarker>(simulation_markers.values()));

                    // Before the first active position arrives, each new id calls selectFirstBird.
                    // Once a position arrives, later ids are only added to the list.
                    if (!first_bird_selected) {
                        selectFirstBird(simMarker.id);
                    }
                }

                // A non-null line holds two points, drawn as one segment 6 px wide at z-index 5 in
                // the marker's color. The color string must be in a form Color.parseColor accepts,
                // such as "#RRGGBB". Each segment is stored on the marker so that reloadSimulator
                // can remove it.
                if (simMarker.line != null) {
                    simulation_markers.get(simMarker.id).addLine(map.addPolyline(
                            new PolylineOptions().add(simMarker.line[0], simMarker.line[1]).
                                    width(6).
                                    zIndex(5).
                                    color(Color.parseColor(simMarker.color))));
                }

                // Only the selected bird moves bird_position. updateCamera then follows it in
                // ON_BIRD or fits both points in ON_BOTH; in FREE or ON_PERSON it only refreshes
                // the icon.
                if (simMarker.id == selected_id){
                    bird_position = simMarker.coordinate;
                    updateCamera();
                }

            }
        });

        // Handles each playback tick for the selected bird: it advances the speech countdowns,
        // fills every readout, then beeps and perhaps speaks. Null positions are ignored.
        viewModel.getActivePosition().observe(this, new Observer<SimulationPosition>() {
            @Override
            public void onChanged(SimulationPosition position) {

                if (position != null) {

                    // With the preferences at 3 and 2, the counter goes 3, 2, 1, 0, and the tick
                    // that lands on 0 speaks. The next tick reloads the counter to 3 and lowers
                    // the distance counter, so readings fall on ticks 3, 7 and 11. At those ticks
                    // the distance counter is 2, 1 and 0, giving altitude, altitude, then
                    // distance.
                    if (speechinterval == 0) {
                        speechinterval = MyFlight.preferences.getSpeechinterval();
                        // A distance counter still at 0 here, because the last distance slot spoke
                        // nothing, is reloaded from preferences instead of going below 0.
                        speechdistanceinterval = speechdistanceinterval == 0 ? MyFlight.preferences.getSpeechDistanceinterval() : speechdistanceinterval - 1;
                    } else {
                        speechinterval--;
                    }

                    // Time of the recorded fix, formatted by Utils.
                    tv_time.setText(Utils.getFormattedMoment(position.moment));

                    sv_rssi.setValue(position.rdsi);

                    mv_pitch.setValue(position.barAltitude);
                    mv_pitch_mini.setValue(position.barAltitude);

                    mv_speed.setValue(position.hSpeed);

                    mv_maxpitch.setValue(position.barAltitudeMax);
                    mv_maxspeed.setValue(position.hSpeedMax);

                    // Distance is truncated to a whole number before display; for example, 12.9
                    // shows as 12.
                    mv_distance.setValue((int) position.distance);

                    mv_pitchgps.setValue(position.gpsAltitude);
                    mv_vspeed.setValue(position.vSpeed);

                    // Max climb goes through the per-minute setter, unlike the other values.
                    mv_maxclimb.setMetersPerMinuteValue(position.maxClimb);

                    mv_maxpitchgps.setValue(position.gpsAltitudeMax);
                    mv_maxstoop.setValue(position.maxStoop);

                    bv_battery.setValue(position.txBattery);

                    // The top bar shows the flight length.
                    mmv_topbar.setValue(position.flightLength);

                    /**************************************************************************
                     * Audio
                     **************************************************************************/
                    // Audio modes: 0 none, 1 beep, 2 speech, 3 beep and speech
                    if ((SimulationFragment.this.audio_mode == AudioMode.WHISTLE) || (SimulationFragment.this.audio_mode == AudioMode.BOTH)) {
                        doBeep();
                    }

                    // Speech needs SPEECH or BOTH and a countdown that has just reached 0. The
                    // distance counter then decides which kind of reading is given.
                    if ((SimulationFragment.this.audio_mode == AudioMode.SPEECH) || (SimulationFragment.this.audio_mode == AudioMode.BOTH)) {
                        if (SimulationFragment.this.speechinterval == 0) {
                            if (SimulationFragment.this.speechdistanceinterval == 0){
                                doDistanceSpeech();
                            }else{
                                // Altitude is spoken only at or above the limit, checked against
                                // the value the view now shows. Below the limit, the slot passes
                                // silently.
                                if (mv_pitch.getValue() >= speechaltitudelimmit) {
                                    doAltitudeSpeech();
                                }
                            }
                        }
                    }

                    // Set after the readouts are filled, so that later new marker ids no longer
                    // change the selection.
                    if (!first_bird_selected) {
                        first_bird_selected = true;
                    }
                }
            }
        });

        viewModel.getCameraMode().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer mode) {
                // Unboxed into the field. updateCamera then sets the toolbar icon and moves the
                // camera at once for the new mode.
                SimulationFragment.this.camera_mode = mode;
                updateCamera();
            }
        });

        viewModel.getChrono().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String chrono) {
                // Both chronometers get the same preformatted text.
                SimulationFragment.this.chrono.setText(chrono);
                SimulationFragment.this.chrono_mini.setText(chrono);
            }
        });

        viewModel.getSpeed().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer speed) {
                // The label is 1000 divided by the tick interval; for example, 200 gives 5x. Any
                // other value leaves the label unchanged, and the speed must be non-null for the
                // switch to unbox it.
                switch (speed){
                    case 1000:
                        tv_timer_speed.setText("1x");
                        break;
                    case 500:
                        tv_timer_speed.setText("2x");
                        break;
                    case 200:
                        tv_timer_speed.setText("5x");
                        break;
                    case 100:
                        tv_timer_speed.setText("10x");
                        break;
                }
            }
        });
    }

    /**
     * Creates the beep generator and the text-to-speech engine. The speech language is applied
     * only once the engine reports its start-up status.
     */
    private void setupAudio(){
        // Uses the alarm stream at maximum volume; doBeep plays its tone on this generator on
        // every tick in WHISTLE or BOTH.
        beep = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        speech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The language is set only when initialisation did not return ERROR.
                if (status != TextToSpeech.ERROR) {
                    setupSpeechLanguage();
                }
            }
        });
    }

    /**
     * Delegates to the host MainActivity, reached through the parent fragment.
     */
    private void loadRecorder(){
        ((MainActivity) getParentFragment().getActivity()).loadRecorder();
    }

    /**
     * Switches the panels to another bird. It clears every readout so that values from the
     * previous bird do not linger, then asks the view model to filter to the new id. The
     * null-aware test treats a null current id as different from any non-null id, and does nothing
     * when the id is already selected.
     */
    private void selectActivedPosition(Integer position_id){
        Integer current_id = viewModel.getSelectedId().getValue();
        if (current_id == null ? position_id != null : !current_id.equals(position_id)){
            tv_time.setText("");

            sv_rssi.restart();

            mmv_topbar.restart();

            mv_pitch.restart();
            mv_pitch_mini.restart();

            mv_speed.restart();

            mv_maxpitch.restart();
            mv_maxspeed.restart();

            mv_distance.restart();

            mv_pitchgps.restart();
            mv_vspeed.restart();

            mv_maxclimb.restart();

            mv_maxpitchgps.restart();
            mv_maxstoop.restart();

            bv_battery.restart();


            // The same filterSessions call that selectFirstBird makes for the first marker.
            viewModel.filterSessions(position_id);
        }
    }

    /**
     * Swaps between two groups of five measure views with 100 ms fades, and points the setup arrow
     * toward the other group.
     */
    private void updateInfoPanel(Integer panel){
        if (panel == 0) {
            mv_pitch.setVisibility(View.VISIBLE);
            mv_pitch.animate().alpha(1).setDuration(100).start();

            mv_speed.setVisibility(View.VISIBLE);
            mv_speed.animate().alpha(1).setDuration(100).start();

            mv_distance.setVisibility(View.VISIBLE);
            mv_distance.animate().alpha(1).setDuration(100).start();

            mv_maxspeed.setVisibility(View.VISIBLE);
            mv_maxspeed.animate().alpha(1).setDuration(100).start();

            mv_maxpitch.setVisibility(View.VISIBLE);
            mv_maxpitch.animate().alpha(1).setDuration(100).start();

            // Fading views are set to GONE only in the end action, so they keep their space during
            // the fade. Appearing views become VISIBLE first, so their fade-in can be seen.
            mv_pitchgps.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_pitchgps.setVisibility(View.GONE);
                }
            }).start();

            mv_vspeed.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_vspeed.setVisibility(View.GONE);
                }
            }).start();

            mv_maxclimb.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_maxclimb.setVisibility(View.GONE);
                }
            }).start();

            mv_maxpitchgps.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_maxpitchgps.setVisibility(View.GONE);
                }
            }).start();

            mv_maxstoop.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_maxstoop.setVisibility(View.GONE);
                }
            }).start();

            // A forward arrow means the second group is reached by the next switch.
            imb_sim_setup_pannel.setImageResource(R.drawable.ic_arrow_forward);
        }else{
            // Mirror of the branch above, with the two groups exchanged.
            mv_pitch.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_pitch.setVisibility(View.GONE);
                }
            }).start();

            mv_speed.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_speed.setVisibility(View.GONE);
                }
            }).start();

            mv_distance.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_distance.setVisibility(View.GONE);
                }
            }).start();

            mv_maxspeed.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_maxspeed.setVisibility(View.GONE);
                }
            }).start();

            mv_maxpitch.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_maxpitch.setVisibility(View.GONE);
                }
            }).start();

            mv_pitchgps.setVisibility(View.VISIBLE);
            mv_pitchgps.animate().alpha(1).setDuration(100).start();

            mv_vspeed.setVisibility(View.VISIBLE);
            mv_vspeed.animate().alpha(1).setDuration(100).start();

            mv_maxclimb.setVisibility(View.VISIBLE);
            mv_maxclimb.animate().alpha(1).setDuration(100).start();

            mv_maxpitchgps.setVisibility(View.VISIBLE);
            mv_maxpitchgps.animate().alpha(1).setDuration(100).start();

            mv_maxstoop.setVisibility(View.VISIBLE);
            mv_maxstoop.animate().alpha(1).setDuration(100).start();

            // A back arrow means the first group is reached by the next switch.
            imb_sim_setup_pannel.setImageResource(R.drawable.ic_arrow_back);
        }
    }

    /**
     * Cycles the stored mode SILENCE, WHISTLE, SPEECH, BOTH and back to SILENCE. It only writes
     * the preference; audio_mode and the icon change through audiomodeListener.
     */
    private void switchAudioMode(){
        switch (MyFlight.preferences.getAudiomode()){
            case AudioMode.SILENCE:
                MyFlight.preferences.putAudiomode(AudioMode.WHISTLE);
                break;
            case AudioMode.WHISTLE:
                MyFlight.preferences.putAudiomode(AudioMode.SPEECH);
                break;
            case AudioMode.SPEECH:
                MyFlight.preferences.putAudiomode(AudioMode.BOTH);
                break;
            case AudioMode.BOTH:
                MyFlight.preferences.putAudiomode(AudioMode.SILENCE);
                break;
            // An unknown stored value restarts the cycle at WHISTLE.
            default:
                MyFlight.preferences.putAudiomode(AudioMode.WHISTLE);
                break;
        }
    }

    /**
     * Any value outside the four modes keeps the current icon.
     */
    private void updateAudioMode(){
        switch(audio_mode){
            case AudioMode.SILENCE:
                img_speaker.setImageResource(R.drawable.item_sound_0);
                break;
            case AudioMode.WHISTLE:
                img_speaker.setImageResource(R.drawable.item_sound_1);
                break;
            case AudioMode.SPEECH:
                img_speaker.setImageResource(R.drawable.item_sound_2);
                break;
            case AudioMode.BOTH:
                img_speaker.setImageResource(R.drawable.item_sound_3);
                break;
        }
    }

    /**
     * Sets the toolbar icon for the current camera mode and, when the needed positions are known,
     * moves the camera without animation.
     */
    private void updateCamera(){

        // Camera modes: 0 free, 1 bird, 2 person, 3 bird and person bounds
        switch(camera_mode){
            case CameraMode.FREE:
                // The icon update is wrapped because getActivity may be null or not a
                // MainActivity. Such failures are ignored, and the camera still moves.
                try {
                    ((MainActivity) getActivity()).setCameraIcon(R.drawable.free_cam_icon);
                }catch (Exception ex){ }
                break;
            case CameraMode.ON_BIRD:
                try {
                    ((MainActivity) getActivity()).setCameraIcon(R.drawable.bird_cam_icon);
                }catch (Exception ex){ }
                if (bird_position != null) {
                    // Centres on the bird at zoom level 18.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(bird_position, 18));
                }
                break;
            case CameraMode.ON_PERSON:
                try {
                    ((MainActivity) getActivity()).setCameraIcon(R.drawable.person_cam_icon);
                }catch (Exception ex){ }
                if (person_position != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(person_position, 18));
                }
                break;
            case CameraMode.ON_BOTH:
                try {
                    ((MainActivity) getActivity()).setCameraIcon(R.drawable.bounds_cam_icon);
                }catch (Exception ex){ }
                if ((person_position != null) && (bird_position != null)) {
                    // Fits both points with 200 px of padding, using the box that Utils.getBounds
                    // builds from them.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(Utils.getBounds(person_position, bird_position), 200));
                }
                break;
        }
    }

    /**
     * Called from outside this class. It asks the view model for the next camera mode, and the
     * camera observer applies it; exceptions, such as a null viewModel before onActivityCreated,
     * are ignored.
     */
    public void selectCameraItem(){
        try {
            viewModel.switchCameraMode();
        }catch(Exception ex){}
    }

    /**
     * Cycles tile types: NORMAL, TERRAIN, SATELLITE, HYBRID, then NORMAL again. NONE goes to
     * NORMAL, and any other type goes to HYBRID. Calls made before onMapReady, while map is null,
     * are ignored.
     */
    public void selectTileItem(){
        try {
            switch(map.getMapType()){
                case GoogleMap.MAP_TYPE_NONE:
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case GoogleMap.MAP_TYPE_NORMAL:
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
                case GoogleMap.MAP_TYPE_SATELLITE:
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case GoogleMap.MAP_TYPE_TERRAIN:
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case GoogleMap.MAP_TYPE_HYBRID:
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                default:
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
            }
        }catch(Exception ex){}
    }

    /**
     * Maps the stored language name to a locale for the engine. Unknown names fall back to the UK
     * locale, which matches index 0 in doDistanceSpeech.
     */
    private void setupSpeechLanguage(){

        switch (MyFlight.preferences.getSpeechlanguage()){
            case "English":
                speech.setLanguage(Locale.UK);
                break;
            case "Spanish":
                // Spanish is given with three-letter ISO language and country codes.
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
    }

    /**
     * A 50 ms tone on the alarm-stream generator made in setupAudio.
     */
    private void doBeep(){
        beep.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
    }

    /**
     * Speaks the altitude view's readable text, replacing anything still queued.
     */
    private void doAltitudeSpeech(){

        // Repeats the mode check that the observer already made, so the method stays silent if it
        // is called in SILENCE or WHISTLE.
        if ((audio_mode != AudioMode.SILENCE) && (audio_mode != AudioMode.WHISTLE)){
            // When isReadeable is false, nothing is said and this speech slot is lost.
            if (mv_pitch.isReadeable()){
                try {
                    // From API 21 the four-argument speak is used; older versions use the
                    // three-argument form. QUEUE_FLUSH drops any pending utterance, so a new
                    // reading replaces an unfinished one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        speech.speak(mv_pitch.getReadeable(), TextToSpeech.QUEUE_FLUSH, null,null);
                    }else{
                        speech.speak(mv_pitch.getReadeable(), TextToSpeech.QUEUE_FLUSH, null);
                    }
                }catch(Exception ex){ }
            }
        }
    }

    /**
     * Speaks the localized word for distance followed by the distance view's readable text, and
     * restarts the distance counter.
     */
    private void doDistanceSpeech(){

        if ((audio_mode != AudioMode.SILENCE) && (audio_mode != AudioMode.WHISTLE)){
            if (mv_distance.isReadeable()){

                // The counter is reset only when a reading is attempted. If the view is not
                // readable, the counter stays at 0 until the next countdown reload.
                speechdistanceinterval = MyFlight.preferences.getSpeechDistanceinterval();

                try {
                    String word = "";
                    // The resource array must list the word in the order English, Spanish, French,
                    // German, Italian. Unknown languages use index 0.
                    switch (MyFlight.preferences.getSpeechlanguage()){
                        case "English":
                            word = getResources().getStringArray(R.array.speech_word_distance)[0];
                            break;
                        case "Spanish":
                            word = getResources().getStringArray(R.array.speech_word_distance)[1];
                            break;
                        case "French":
                            word = getResources().getStringArray(R.array.speech_word_distance)[2];
                            break;
                        case "German":
                            word = getResources().getStringArray(R.array.speech_word_distance)[3];
                            break;
                        case "Italian":
                            word = getResources().getStringArray(R.array.speech_word_distance)[4];
                            break;
                        default:
                            word = getResources().getStringArray(R.array.speech_word_distance)[0];
                            break;
                    }


                    // The text is the word, a space, then the readable distance, for example the
                    // word followed by the distance view's text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        speech.speak(word + " " + mv_distance.getReadeable(), TextToSpeech.QUEUE_FLUSH, null,null);
                    }else{
                        speech.speak(word + " " + mv_distance.getReadeable(), TextToSpeech.QUEUE_FLUSH, null);
                    }
                }catch(Exception ex){ }
            }
        }
    }

    /**
     * Clears every bird marker and track from the map and restores the palette, so the next run
     * starts from an empty map.
     */
    private void reloadSimulator(){
        // Only once the simulation has ended
        if (simulator_status == 2) {
            // Each marker's polylines are removed before the marker itself, so no track segment
            // stays on the map.
            Iterator<Integer> keys = simulation_markers.keySet().iterator();
            while(keys.hasNext()){
                Integer key = keys.next();
                for (Polyline polyline : simulation_markers.get(key).getPolylines()) {
                    polyline.remove();
                }
                simulation_markers.get(key).marker.remove();
            }

            // The old map of markers is replaced by an empty one, so ids seen in the next run are
            // treated as new.
            simulation_markers = new HashMap<>();
            // The palette is restored to its first order, so the first bird of the next run gets
            // the rivalblue icon again.
            marker_icons.clear();
            marker_colors.clear();

            marker_icons.add(R.drawable.rivalblue);
            marker_colors.add(getResources().getColor(R.color.rivalblue));
            marker_icons.add(R.drawable.rivalred);
            marker_colors.add(getResources().getColor(R.color.rivalred));
            marker_icons.add(R.drawable.rivalgreen);
            marker_colors.add(getResources().getColor(R.color.rivalgreen));
            marker_icons.add(R.drawable.rivalorange);
            marker_colors.add(getResources().getColor(R.color.rivalorange));
            marker_icons.add(R.drawable.rivalpink);
            marker_colors.add(getResources().getColor(R.color.rivalpink));
            marker_icons.add(R.drawable.rivalyellow);
            marker_colors.add(getResources().getColor(R.color.rivalyellow));
        }
    }

    /**
     * Restores the full layout. It does nothing if the layout is already shown.
     */
    private void showMainGui(){
        if (main_gui_hidden){
            // The animations are chained: the compact controller slides down by its own height
            // over 125 ms, and only then does the info panel return to 0 over another 125 ms. The
            // total matches the 250 ms used for the buttons.
            ly_sim_controller_mini.animate().translationY(ly_sim_controller_mini.getHeight()).setDuration(125).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ly_info_panel.animate().translationY(0).setDuration(125).start();
                }
            }).start();

            // The buttons and the brand image return to their laid-out position.
            imb_sim_showhide_pannel.animate().translationY(0).setDuration(250).start();
            imb_sim_setup_pannel.animate().translationY(0).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The setup button becomes visible only once it is back in place.
                    imb_sim_setup_pannel.setVisibility(View.VISIBLE);
                }
            }).start();
            img_sim_galsavel_brand.animate().translationY(0).setDuration(250).start();

            // The compact altitude view slides right by its own width, then is removed from the
            // layout.
            mv_pitch_mini.animate().translationX(mv_pitch_mini.getWidth()).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_pitch_mini.setVisibility(View.GONE);
                }
            }).start();

            imb_sim_showhide_pannel.setImageResource(R.drawable.ic_arrow_downward);
            // The flag is set at once, not after the animations, so a second call during the
            // animation does nothing.
            main_gui_hidden = false;
        }
    }

    /**
     * Collapses to the compact layout. It does nothing if the layout is already hidden.
     */
    private void hideMainGui(){
        if (!main_gui_hidden){
            // The info panel moves down by its own height plus the lists' height, clearing both;
            // then the compact controller rises by the lists' height.
            ly_info_panel.animate().translationY(ly_info_panel.getHeight() + ly_lists.getHeight()).setDuration(125).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ly_sim_controller_mini.animate().translationY(-1 * ly_lists.getHeight()).setDuration(125).start();
                }
            }).start();

            // The buttons and brand move down by the info panel height minus the compact chrono
            // height plus 4 px. For example, a 300 px panel and a 40 px chrono give 256 px.
            imb_sim_showhide_pannel.animate().translationY(ly_info_panel.getHeight() - (chrono_mini.getHeight() + 4)).setDuration(250).start();
            imb_sim_setup_pannel.animate().translationY(ly_info_panel.getHeight() - (chrono_mini.getHeight() + 4)).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    imb_sim_setup_pannel.setVisibility(View.GONE);
                }
            }).start();
            img_sim_galsavel_brand.animate().translationY(ly_info_panel.getHeight() - (chrono_mini.getHeight() + 4)).setDuration(250).start();

            // Made visible before it slides to translationX 0.
            mv_pitch_mini.setVisibility(View.VISIBLE);
            mv_pitch_mini.animate().translationX(0).setDuration(250).start();

            imb_sim_showhide_pannel.setImageResource(R.drawable.ic_arrow_upward);
            main_gui_hidden = true;
        }
    }

    /**
     * Selects the first bird seen, through the same filterSessions call used when the user taps a
     * bird in the list.
     */
    private void selectFirstBird(Integer id){
        viewModel.filterSessions(id);
    }

}
