/*
 * Drives the live tracking screen, which holds a satellite map with transmitter, person and start
 * markers, a panel of measure views, recorder and audio controls, and transmitter lists for the
 * radio and GSM sources. initComponents binds and wires the widgets, and initViewModel then
 * subscribes to LiveViewModel's LiveData. Updates flow from the view model into fields such as
 * live_mode, camera_mode and bird_position, and from there into the views and the map. Many user
 * actions go back through the view model or the shared preferences and return through those
 * observers rather than changing the views directly. The map arrives asynchronously in onMapReady,
 * and live_mode decides whether the radio observers or the GSM observers may touch the screen.
 */
package com.galsavel.myflight.Views.Live;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galsavel.myflight.Components.Adapters.FlightMarkerAdapter;
import com.galsavel.myflight.Components.Adapters.GsmFlightMarkerAdapter;
import com.galsavel.myflight.Components.BatteryView;
import com.galsavel.myflight.Components.CompassView;
import com.galsavel.myflight.Components.MaxiMeasureView;
import com.galsavel.myflight.Components.MeasureView;
import com.galsavel.myflight.Components.MiniMeasureView;
import com.galsavel.myflight.Components.SignalView;
import com.galsavel.myflight.Components.SwipeListener;
import com.galsavel.myflight.GPS.CurrentLocationListener;
import com.galsavel.myflight.Models.AudioMode;
import com.galsavel.myflight.Models.CameraMode;
import com.galsavel.myflight.Models.FlightMarker;
import com.galsavel.myflight.Models.FlightSession;
import com.galsavel.myflight.Models.GsmFlightInfo;
import com.galsavel.myflight.Models.GsmFlightMarker;
import com.galsavel.myflight.Models.LiveMode;
import com.galsavel.myflight.Models.PersonMarker;
import com.galsavel.myflight.Models.ReceiverStatus;
import com.galsavel.myflight.Models.RecorderMode;
import com.galsavel.myflight.Models.Preferences.Preference_MyFlight;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Utils.Utils;
import com.galsavel.myflight.Views.Dialogs.Commands.CommandsDialog;
import com.galsavel.myflight.Views.MainActivity;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements OnMapReadyCallback to receive the map from the child SupportMapFragment, and
 * OnMapLongClickListener so that a long press on the map can place the init marker.
 */
public class LiveFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener {

    private final String TAG = LiveFragment.class.getSimpleName();

    public LiveFragment() {
        // Required empty public constructor
    }

    public static LiveFragment newInstance() {
        return new LiveFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.live_fragment, container, false);
        // The map fragment is a child declared in live_fragment, so it is found through the child
        // fragment manager. getMapAsync calls onMapReady later, and until then the map field stays
        // null.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            // Keeps the screen on for as long as this fragment exists, and onDestroy clears the
            // flag again. Any failure here, such as having no activity, is ignored.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch (Exception e){}
        // UTC makes FORMAT render the frame interval Date as an elapsed time rather than a local
        // clock time. For example, 65000 ms prints as 00:01:05 in any device time zone.
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The order matters. loadPreferences sets audio_mode before initComponents calls
        // updateAudioMode, and initComponents must bind every widget before initViewModel
        // registers observers that write to them.
        loadPreferences();
        initComponents();
        initViewModel();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The compass runs only while the fragment is resumed, and onPause stops it again.
        cv_compass.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        cv_compass.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners added in loadPreferences hold this view's widgets; the next view adds its own.
        MyFlight.preferences.removeUnitssystemOnChangedListener(unitssystemListener);
        MyFlight.preferences.removeAudiomodeOnChangedListener(audiomodeListener);
        MyFlight.preferences.removeTransmitterchannelOnChangedListener(transmitterchannelListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // Pairs with the keep-screen-on flag added in onActivityCreated. A missing activity at
            // this point is ignored.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch (Exception e){}
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Hides the activity's loading screen once the map exists. A failed cast or a detached
        // activity is ignored.
        try {
            ((MainActivity) getActivity()).hideLoadingScreen();
        } catch (Exception e) {
        }
        // From here on, the observers that add markers and polylines and the camera moves in
        // updateCamera can use map.
        map = googleMap;
        // Satellite is the starting type for the cycle in selectTileItem, so the first tile tap
        // switches to hybrid.
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        map.setOnMapLongClickListener(this);
        // The built-in zoom, my-location, compass and toolbar controls are turned off, so camera
        // position changes come from updateCamera and the user's own gestures.
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        // Only the init marker is created with draggable(true). Its removal goes through the view
        // model: setupInitMarker(null) publishes on getInitMarker, and that observer calls this
        // fragment's setupInitMarker, which deletes the map marker.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // Dragging the init marker removes it
                if (marker.equals(init_marker)) viewModel.setupInitMarker(null);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
            }
        });
    }


    private MiniMeasureView mmv_topbar;
    private FrameLayout ly_lists;
    /**
     * These are the measure views of the full info panel. updateInfoPanel shows either the
     * current-value group (pitch, vspeed, distance, speed and the service container) or the max
     * group (maxpitch, maxclimb, maxstoop, maxspeed and pitchgps).
     */
    private MeasureView mv_pitch, mv_speed, mv_distance, mv_maxspeed, mv_maxpitch, mv_pitchgps, mv_vspeed, mv_maxclimb, mv_servangle, mv_servpitch, mv_maxstoop;
    private CompassView cv_compass;
    private SignalView sv_rssi;
    private Chronometer chrono;
    private TextView tv_command, tv_gsmtimerseconds;
    private ProgressBar prg_gsm;
    /**
     * These are the horizontal transmitter lists: rv_flightmarkers for radio mode and
     * rv_gsmflightmarkers for GSM mode. setLiveMode shows one and sets the other to GONE.
     */
    private RecyclerView rv_flightmarkers, rv_gsmflightmarkers;
    private FlightMarkerAdapter rv_flightmarkers_adapter;
    private GsmFlightMarkerAdapter rv_gsmflightmarkers_adapter;
    /**
     * Paired pools for radio markers. Each new marker in the getUpdatedMarker observer takes index
     * 0 of both lists and removes it, so the first six markers get the blue, red, green, orange,
     * pink and yellow icon and route colour, in that order.
     */
    private ArrayList<Integer> marker_icons = new ArrayList<>();
    private ArrayList<Integer> marker_colors = new ArrayList<>();
    /**
     * Null until onMapReady runs.
     */
    private GoogleMap map;
    /**
     * Copies of view model state kept for quick checks in listeners. A 0 in selected_id or
     * selected_gsm_id means no transmitter is selected, and selectCommandsItem rejects it.
     */
    private int selected_id = 0, selected_gsm_id = 0, live_mode = 0, camera_mode = 0, recorder_mode = 0;
    /**
     * Last known map positions used by updateCamera and by the navigation intent. bird_position
     * follows the selected radio marker or the active GSM marker, and person_position follows the
     * person marker.
     */
    private LatLng bird_position = null, person_position = null;
    private ImageButton imb_setup_pannel, imb_showhide_pannel;
    private FrameLayout ly_service_angle_pitch;
    private LinearLayout ly_info_panel, ly_setup_mini_icons, ly_channel;
    private ConstraintLayout ly_info_panel_mini;
    private ImageView img_command_sleep_item, img_command_save_item, img_command_track_item, img_car_navigator_item;
    private ImageView img_record, img_record_mini, img_speaker, img_speaker_mini;
    private Button btn_gsm, btn_radio;
    private TextView tv_gsm_date, tv_radio_interval, tv_gsm_mode, tv_channel;
    private ImageView img_galsavel_brand;
    private MaxiMeasureView mv_pitch_mini, mv_distance_mini, mv_servangle_mini;
    private BatteryView bv_battery;
    private Chronometer chrono_mini;

    // Live modes: radio receiver and GSM
    private static final int RADIO_MODE = LiveMode.RADIO, GSM_MODE = LiveMode.GSM;

    /**
     * Zoom level used by updateCamera when it centres on a single position.
     */
    private static final int ZOOM = 18;

    /**
     * Milliseconds for each of the two chained slides of the info panels in showMainGui and
     * hideMainGui. Together the two slides take 250 ms, the same duration as the other animations
     * there.
     */
    private static final long HIDE_GUI_DURATION = 125;

    /**
     * Local aliases for the view model's mode constants, so they can be used directly as case
     * labels in the switches below.
     */
    private static final int CAMERA_FREE = CameraMode.FREE, CAMERA_BIRD = CameraMode.ON_BIRD, CAMERA_PERSON = CameraMode.ON_PERSON, CAMERA_BOTH = CameraMode.ON_BOTH;

    private static final int RECORDER_STOP = RecorderMode.STOP, RECORDER_START = RecorderMode.START, RECORDER_PAUSE = RecorderMode.PAUSE;

    private static final int AUDIO_LEVEL_0 = AudioMode.SILENCE, AUDIO_LEVEL_1 = AudioMode.WHISTLE, AUDIO_LEVEL_2 = AudioMode.SPEECH, AUDIO_LEVEL_3 = AudioMode.BOTH;

    private LiveViewModel viewModel;

    /**
     * A single shared fade animation. It runs on the record icons while recording and on the
     * chronometers while paused.
     */
    private Animation blink;

    /**
     * Formats the frame interval shown in tv_radio_interval. Its time zone is set to UTC in
     * onActivityCreated.
     */
    private final DateFormat FORMAT = new SimpleDateFormat("HH:mm:ss");

    /**
     * main_gui_hidden tells whether hideMainGui has collapsed the layout. first_bird_selected
     * becomes true with the first non-null radio session, and from then on the getMarkersList
     * observer stops selecting a transmitter automatically.
     */
    private boolean main_gui_hidden = false, first_bird_selected = false;

    /**
     * Location objects that are reused and updated in place, so setInitMarkerServiceAngleValue can
     * call distanceTo between the bird and the init marker without allocating new ones.
     */
    private Location init_marker_location = new Location(""), bird_location = new Location("");
    /**
     * The map marker placed by a long press. Null means there is none, and in that case
     * setupServiceAnglePitch uses the value in mv_distance instead.
     */
    private Marker init_marker = null;

    /**
     * Kept so onDestroyView can unregister exactly the instances that loadPreferences added.
     */
    private Preference_MyFlight.UnitssystemOnChangedListener unitssystemListener;
    private Preference_MyFlight.AudiomodeOnChangedListener audiomodeListener;
    private Preference_MyFlight.TransmitterchannelOnChangedListener transmitterchannelListener;

    /**
     * Reads the current audio mode and registers listeners that keep the screen in step with
     * preference changes made anywhere, including the changes switchAudioMode makes in this
     * fragment.
     */
    private void loadPreferences() {
        audio_mode = MyFlight.preferences.getAudiomode();

        // Pushes a new unit system to every measure view, so the displayed values switch units
        // without waiting for new data.
        MyFlight.preferences.addUnitssystemOnChangedListener(unitssystemListener = new Preference_MyFlight.UnitssystemOnChangedListener() {
            @Override
            public void onChanged(int mode) {
                mmv_topbar.setMetricSystem(mode);
                mv_pitch.setMetricSystem(mode);
                mv_speed.setMetricSystem(mode);
                mv_distance.setMetricSystem(mode);
                mv_maxspeed.setMetricSystem(mode);
                mv_maxpitch.setMetricSystem(mode);
                mv_pitchgps.setMetricSystem(mode);
                mv_vspeed.setMetricSystem(mode);
                mv_maxclimb.setMetricSystem(mode);
                mv_servangle.setMetricSystem(mode);
                mv_servpitch.setMetricSystem(mode);
                mv_maxstoop.setMetricSystem(mode);
                mv_pitch_mini.setMetricSystem(mode);
                mv_distance_mini.setMetricSystem(mode);
                mv_servangle_mini.setMetricSystem(mode);
            }
        });

        // switchAudioMode only writes the preference. This listener is what updates audio_mode and
        // the speaker icons.
        MyFlight.preferences.addAudiomodeOnChangedListener(audiomodeListener = new Preference_MyFlight.AudiomodeOnChangedListener() {
            @Override
            public void onChanged(int mode) {
                audio_mode = mode;
                updateAudioMode();
            }
        });

        // Shows the channel as plain text, so 5 becomes "5".
        MyFlight.preferences.addTransmitterchannelOnChangedListener(transmitterchannelListener = new Preference_MyFlight.TransmitterchannelOnChangedListener() {
            @Override
            public void onChanged(int channel) {
                tv_channel.setText("" + channel);
            }
        });
    }

    /**
     * Binds the widgets from the inflated view and wires their listeners. getView() is non-null
     * here because this runs from onActivityCreated, after onCreateView. Also fills the marker
     * icon and colour pools and builds the blink animation.
     */
    private void initComponents() {
        imb_showhide_pannel = getView().findViewById(R.id.imb_showhide_pannel);
        // A single button toggles the whole main layout between its full and collapsed forms,
        // based on main_gui_hidden.
        imb_showhide_pannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (main_gui_hidden) {
                    showMainGui();
                } else {
                    hideMainGui();
                }
            }
        });
        imb_setup_pannel = getView().findViewById(R.id.imb_setup_pannel);
        // Asks the view model to flip the info panel. The change comes back through
        // getFlightInfoPanel into updateInfoPanel.
        imb_setup_pannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.switchInfoPanel();
            }
        });
        img_galsavel_brand = getView().findViewById(R.id.img_galsavel_brand);
        // The brand image opens the command icons, which hide again on their own after 10 seconds.
        img_galsavel_brand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSetupCommandsPannel();
            }
        });

        img_command_sleep_item = getView().findViewById(R.id.img_command_sleep_item);
        // The three command items pass 1, 2 or 3 to selectCommandsItem, which hands the number to
        // CommandsDialog as selected_command.
        img_command_sleep_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCommandsItem(1);
            }
        });

        img_command_save_item = getView().findViewById(R.id.img_command_save_item);
        img_command_save_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCommandsItem(2);
            }
        });

        img_command_track_item = getView().findViewById(R.id.img_command_track_item);
        img_command_track_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCommandsItem(3);
            }
        });

        ly_setup_mini_icons = getView().findViewById(R.id.ly_setup_mini_icons);

        mmv_topbar = getView().findViewById(R.id.mmv_topbar);
        cv_compass = getView().findViewById(R.id.cv_compass);
        // In GSM mode the compass doubles as a refresh button. It gives way to a spinner while the
        // view model fetches GSM flights, and the getGsmMarkersList observer swaps them back. In
        // radio mode a click does nothing. The GSM timer observer and setLiveMode trigger this
        // click with performClick.
        cv_compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (live_mode == GSM_MODE) {
                    cv_compass.setVisibility(View.INVISIBLE);
                    prg_gsm.setVisibility(View.VISIBLE);
                    viewModel.findGSMFlightsInfo();
                }
            }
        });
        sv_rssi = getView().findViewById(R.id.sv_rssi);
        prg_gsm = getView().findViewById(R.id.prg_gsm);

        mv_pitch = getView().findViewById(R.id.mv_pitch);
        mv_pitch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press toggles the offset mode of the altitude view, gives its offset to
                // the other pitch views and saves it for the selected transmitter. The service
                // values are then recomputed from the adjusted pitch.
                mv_pitch.switchOffsetMode();
                if (viewModel != null) viewModel.setTtsPitchOffset(mv_pitch.getOffset());
                mv_maxpitch.applyOffset(mv_pitch.getOffset());
                mv_pitch_mini.applyOffset(mv_pitch.getOffset());
                try {
                    // The offset is saved for the selected transmitter so that the getSelectedId
                    // observer can reapply it later. If saving throws, the offset still stays
                    // applied on screen.
                    viewModel.setPitchOffset(viewModel.getSelectedId().getValue(), mv_pitch.getOffset());
                } catch (Exception e) {
                }
                setupServiceAnglePitch();
                return true;
            }
        });
        mv_speed = getView().findViewById(R.id.mv_speed);
        mv_distance = getView().findViewById(R.id.mv_distance);
        mv_maxspeed = getView().findViewById(R.id.mv_maxspeed);
        mv_maxpitch = getView().findViewById(R.id.mv_maxpitch);
        mv_pitchgps = getView().findViewById(R.id.mv_pitchgps);
        mv_vspeed = getView().findViewById(R.id.mv_vspeed);
        mv_maxclimb = getView().findViewById(R.id.mv_maxclimb);
        ly_service_angle_pitch = getView().findViewById(R.id.ly_service_angle_pitch);
        mv_servangle = getView().findViewById(R.id.mv_servangle);
        // A short click on either service view swaps between showing the angle and showing the
        // pitch. A long press fixes or releases both values.
        mv_servangle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateServiceContainer();
            }
        });
        mv_servangle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                pressServiceAnglePitch();
                return true;
            }
        });
        mv_servpitch = getView().findViewById(R.id.mv_servpitch);
        mv_servpitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateServiceContainer();
            }
        });
        mv_servpitch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                pressServiceAnglePitch();
                return true;
            }
        });
        mv_maxstoop = getView().findViewById(R.id.mv_maxstoop);
        mv_pitch_mini = getView().findViewById(R.id.mv_pitch_mini);
        mv_distance_mini = getView().findViewById(R.id.mv_distanc_mini);
        mv_servangle_mini = getView().findViewById(R.id.mv_servangle_mini);

        ly_info_panel = getView().findViewById(R.id.ly_info_panel);
        ly_info_panel_mini = getView().findViewById(R.id.ly_info_panel_mini);
        ly_lists = getView().findViewById(R.id.ly_lists);

        img_car_navigator_item = getView().findViewById(R.id.img_car_navigator_item);
        img_car_navigator_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectNavigatorItem();
            }
        });

        tv_command = getView().findViewById(R.id.tv_command);
        btn_gsm = getView().findViewById(R.id.btn_gsm);
        btn_radio = getView().findViewById(R.id.btn_radio);
        tv_gsm_date = getView().findViewById(R.id.tv_gsm_date);
        tv_radio_interval = getView().findViewById(R.id.tv_radio_interval);
        tv_gsm_mode = getView().findViewById(R.id.tv_gsm_mode);

        tv_gsmtimerseconds = getView().findViewById(R.id.tv_gsmtimerseconds);

        ly_channel = getView().findViewById(R.id.ly_channel);
        tv_channel = getView().findViewById(R.id.tv_channel);
        // The channel is shown once here. Later changes arrive through the listener registered in
        // loadPreferences.
        tv_channel.setText("" + MyFlight.preferences.getTransmitterchannel());
        img_record = getView().findViewById(R.id.img_record);
        img_record_mini = getView().findViewById(R.id.img_record_mini);
        img_speaker = getView().findViewById(R.id.img_speaker);
        img_speaker_mini = getView().findViewById(R.id.img_speaker_mini);
        // audio_mode was already read in loadPreferences, so the speaker icons start out correct.
        updateAudioMode();
        bv_battery = getView().findViewById(R.id.bv_battery);
        chrono = getView().findViewById(R.id.chrono);
        chrono_mini = getView().findViewById(R.id.chrono_mini);

        // A RecyclerView layout manager can be attached to only one list, which is why the GSM
        // list below gets its own.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rv_flightmarkers = getView().findViewById(R.id.rv_flightmarkers);
        rv_flightmarkers_adapter = new FlightMarkerAdapter();
        // Tapping a radio transmitter clears the displayed values and filters the sessions to that
        // id.
        rv_flightmarkers_adapter.setOnItemClickListener(new FlightMarkerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Integer id) {
                selectActivedSession(id);
            }
        });
        rv_flightmarkers.setAdapter(rv_flightmarkers_adapter);
        rv_flightmarkers.setLayoutManager(layoutManager);

        LinearLayoutManager gsmLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rv_gsmflightmarkers = getView().findViewById(R.id.rv_gsmflightmarkers);
        rv_gsmflightmarkers_adapter = new GsmFlightMarkerAdapter();
        rv_gsmflightmarkers_adapter.setOnItemClickListener(new GsmFlightMarkerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Integer id) {
                selectActivedGsmInfo(id);
            }
        });
        rv_gsmflightmarkers.setAdapter(rv_gsmflightmarkers_adapter);
        rv_gsmflightmarkers.setLayoutManager(gsmLayoutManager);

        // Choosing GSM by hand sets the stay flag, so that a fresh radio frame in the
        // getTramaInterval observer does not switch straight back to radio. The GSM timer clears
        // the flag when it reaches zero.
        btn_gsm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.setStayInGsmMode(true);
                viewModel.setLiveMode(GSM_MODE);
            }
        });

        btn_radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.setLiveMode(RADIO_MODE);
            }
        });

        // The channel and distance configuration is sent only when the receiver name in
        // preferences equals one fixed name. For any other receiver a toast explains that the
        // option does not apply.
        ly_channel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MyFlight.preferences.getReceivername().equals("MicroTrainer")){
                    viewModel.setChannelAndDistanceMode();
                    Toast.makeText(getContext(), R.string.microtrainer_config, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getContext(), R.string.only_microtrainer_message, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // On a short click, STOP starts a new recording and START opens the save dialog, which
        // pauses first. In PAUSE a short click does nothing. getValue() is unboxed to int, so the
        // recorder mode must already hold a value.
        img_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int mode = viewModel.getRecorderMode().getValue();
                switch (mode) {
                    case RECORDER_STOP:
                        fromStopToStartRecord();
                        break;
                    case RECORDER_START:
                        showDialogToSaveFilght();
                        break;
                }
            }
        });

        // Applies the same state handling to the mini record icon shown in the collapsed layout.
        img_record_mini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int mode = viewModel.getRecorderMode().getValue();
                switch (mode) {
                    case RECORDER_STOP:
                        fromStopToStartRecord();
                        break;
                    case RECORDER_START:
                        showDialogToSaveFilght();
                        break;
                }
            }
        });

        // A long press toggles between START and PAUSE. In STOP it does nothing, so a recording
        // can only begin with a short click.
        img_record.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int mode = viewModel.getRecorderMode().getValue();
                switch (mode) {
                    case RECORDER_START:
                        fromStartToPauseRecord();
                        break;
                    case RECORDER_PAUSE:
                        fromPauseToStartRecord();
                        break;
                }
                return true;
            }
        });

        img_record_mini.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int mode = viewModel.getRecorderMode().getValue();
                switch (mode) {
                    case RECORDER_START:
                        fromStartToPauseRecord();
                        break;
                    case RECORDER_PAUSE:
                        fromPauseToStartRecord();
                        break;
                }
                return true;
            }
        });

        // Shows the battery view's own text description as a toast.
        bv_battery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), bv_battery.getBatteryInfo(), Toast.LENGTH_SHORT).show();
            }
        });

        // Both speaker icons cycle the audio mode through switchAudioMode. The icons update later,
        // through the preference listener.
        img_speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchAudioMode();
            }
        });

        img_speaker_mini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchAudioMode();
            }
        });

        // On the full panel, vertical swipes show or hide the main layout, and horizontal swipes
        // pick the second (left) or first (right) info panel.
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
                viewModel.setSecondInfoPanel();
            }

            @Override
            public void onSwipeRight() {
                viewModel.setFirstInfoPanel();
            }
        });

        // The collapsed panel reacts only to vertical swipes. Left and right swipes do nothing
        // here.
        ly_info_panel_mini.setOnTouchListener(new SwipeListener(100, 50) {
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

            }

            @Override
            public void onSwipeRight() {

            }
        });

        // This order sets the order in which markers receive colours. The icon and the colour at
        // the same index must stay paired, because getUpdatedMarker consumes both lists together.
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

        // Fades from fully visible to invisible in 250 ms and back again, repeating forever, so
        // one blink cycle takes 500 ms.
        blink = new AlphaAnimation(1.0f, 0.0f);
        blink.setDuration(250);
        blink.setInterpolator(new LinearInterpolator());
        blink.setRepeatCount(Animation.INFINITE);
        blink.setRepeatMode(Animation.REVERSE);
    }

    private void initViewModel() {

        // The view model is scoped to this fragment, so its state survives configuration changes
        // but not removal of the fragment.
        viewModel = ViewModelProviders.of(this).get(LiveViewModel.class);

        // Asks for fine location first. The result decides whether the view model runs with phone
        // GPS or without it.
        checkLocationPermissions();

        // The receiver name from preferences is passed to the view model before the repository
        // starts.
        viewModel.setDeviceName(MyFlight.preferences.getReceivername());
        viewModel.startRepository();

        // Receiver status updates the activity's Bluetooth icon or the signal view. For the fixed
        // receiver name, the first CONNECTED also sends the channel and distance configuration,
        // guarded by isFirstBluetoothConfiguracion so it runs once.
        viewModel.getBluetoothStatus().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer status) {
                switch (status) {
                    case ReceiverStatus.CONNECTED:
                        // Bluetooth on
                        try {
                            ((MainActivity) getActivity()).setLiveBluetoothIcon(R.drawable.bluetooth_on_icon);
                            if(MyFlight.preferences.getReceivername().equals("MicroTrainer") && !viewModel.isFirstBluetoothConfiguracion()){
                                viewModel.doFirstBluetoothConfiguracion();
                                viewModel.setChannelAndDistanceMode();

                                Toast.makeText(getContext(), R.string.microtrainer_config, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case ReceiverStatus.NO_SIGNAL:
                        sv_rssi.enableNoSignal();
                        break;
                    case ReceiverStatus.DISCONNECTED:
                        // Bluetooth off
                        try {
                            ((MainActivity) getActivity()).setLiveBluetoothIcon(R.drawable.bluetooth_off_icon);
                        } catch (Exception e) {
                        }
                        break;
                    case ReceiverStatus.NO_FIX_GPS:
                        sv_rssi.enableNoFixGPS();
                        break;
                }
            }
        });

        // Shows the time since the last radio frame. For example, an interval of 800 ms shows
        // 00:00:00; in GSM mode without the stay flag, it also clicks the radio button so the
        // screen returns to radio. An interval of 1500 ms leaves GSM in place.
        viewModel.getTramaInterval().observe(this, new Observer<Date>() {
            @Override
            public void onChanged(Date interval) {
                tv_radio_interval.setText(FORMAT.format(interval));
                if (live_mode == GSM_MODE)
                    if (interval.getTime() <= 1000 && !viewModel.stayInGsmMode())
                        btn_radio.performClick();
            }
        });

        // Changing the selected transmitter reapplies its saved altitude offset. When its service
        // values were fixed by a long press, it also restores them as fixed values. Service data
        // that is not fixed leaves the views as they are.
        viewModel.getSelectedId().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer id) {
                selected_id = id;
                showSetupCommandsPannel();

                int offset = viewModel.getPitchOffset(selected_id);
                mv_pitch.applyOffset(offset);
                mv_maxpitch.applyOffset(offset);
                mv_pitch_mini.applyOffset(offset);

                LiveViewModel.ServiceData service_data = viewModel.getServiceData(selected_id);
                if (service_data.fixed) {
                    mv_servangle.setValue(service_data.angle);
                    mv_servangle.setValueFixed(true);
                    mv_servangle_mini.setValue(service_data.angle);
                    mv_servangle_mini.setValueFixed(true);
                    mv_servpitch.setValue(service_data.pitch);
                    mv_servpitch.setValueFixed(true);
                }
            }
        });

        // Selecting a GSM transmitter only records the id and shows the command icons. The values
        // themselves come from getActiveInfo.
        viewModel.getSelectedGsmId().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer id) {
                selected_gsm_id = id;
                showSetupCommandsPannel();
            }
        });

        viewModel.getFlightInfoPanel().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer info) {
                updateInfoPanel(info);
            }
        });

        // The first update creates the person marker on the map and never moves the camera. Later
        // updates read the position back from that marker and recentre the camera only in person
        // or both mode.
        viewModel.getPersonMarker().observe(this, new Observer<PersonMarker>() {
            @Override
            public void onChanged(PersonMarker person_marker) {
                if (person_marker.marker == null) {
                    person_marker.marker = map.addMarker(
                            new MarkerOptions()
                                    .position(person_marker.getPosition())
                                    .anchor(0.5f, 0.5f)
                                    .flat(true));
                    person_marker.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.person));
                    person_position = person_marker.marker.getPosition();
                } else {
                    person_position = person_marker.marker.getPosition();
                    if (camera_mode == CAMERA_PERSON || camera_mode == CAMERA_BOTH) updateCamera();
                }
            }
        });

        // Every mode change goes through setLiveMode, which resets and reconfigures the whole
        // screen.
        viewModel.getLiveMode().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer id) {
                setLiveMode(id);
            }
        });

        // Stores the mode before calling updateCamera, which both swaps the activity's camera icon
        // and moves the map.
        viewModel.getCameraMode().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer mode) {
                camera_mode = mode;
                updateCamera();
            }
        });

        // updateRecorderMode picks the icons and the blinking from recorder_mode.
        viewModel.getRecorderMode().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer mode) {
                recorder_mode = mode;
                updateRecorderMode();
            }
        });

        // A non-null id means a recording was saved. For example, id 12 shows the saved-flight
        // text followed by 12.
        viewModel.getRecordingId().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer id) {
                if (id != null) {
                    Toast.makeText(getContext(), getString(R.string.flight_saved_name) + " " + id, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Radio session values fill the panel. While the session is still fixing GPS, the distance
        // and service views are reset instead of filled. The signal strength is shown only in the
        // branch where GPS is no longer fixing.
        viewModel.getActiveSession().observe(this, new Observer<FlightSession>() {
            @Override
            public void onChanged(FlightSession session) {
                if (live_mode != RADIO_MODE) return;

                if (session != null) {
                    mv_pitch.setValue(session.getBarometricAltitude());
                    mv_pitch_mini.setValue(session.getBarometricAltitude());
                    mv_speed.setValue(session.getHorizontalSpeed());
                    mv_maxpitch.setValue(session.getMaxBarometricAltitude());
                    mv_maxspeed.setValue(session.getMaxHorizontalSpeed());
                    mv_pitchgps.setValue(session.getGPSAltitude());
                    mv_vspeed.setValue(session.getVerticalSpeed());
                    mv_maxclimb.setValue(session.getMaxClimbMinute());
                    mv_maxstoop.setValue(session.getMaxStoop());
                    cv_compass.setTramaCoordinate(session.getTramaCoordinate());
                    bv_battery.setValue(session.getTXtBattery());
                    mmv_topbar.setValue(session.getFlightLength());
                    if (session.isFixingGPS()) {
                        mv_distance.restart();
                        mv_distance_mini.restart();
                        mv_servangle.restart();
                        mv_servangle_mini.restart();
                        mv_servpitch.restart();
                    } else {
                        setupRssiSignal(session.getRDSI());
                        mv_distance.setValue(session.getDistanceToGPS());
                        mv_distance_mini.setValue(session.getDistanceToGPS());
                        setupServiceAnglePitch();
                    }
                    // Any non-null session counts as the first selection, which stops the
                    // automatic selection in getMarkersList.
                    if (!first_bird_selected) {
                        first_bird_selected = true;
                    }
                }
            }
        });

        // Until a session has arrived, the first marker in the list is selected automatically
        // through selectFirstBird.
        viewModel.getMarkersList().observe(this, new Observer<List<FlightMarker>>() {
            @Override
            public void onChanged(List<FlightMarker> markers) {
                if (live_mode != RADIO_MODE) return;
                rv_flightmarkers_adapter.submitList(markers);
                if (!first_bird_selected) selectFirstBird(markers.get(0).getId());
            }
        });

        // Handles radio marker updates. A new marker gets a map marker, the next icon and colour
        // from the pools, and a polyline of its route. For an existing marker, only the selected
        // one updates bird_position and the camera.
        viewModel.getUpdatedMarker().observe(this, new Observer<FlightMarker>() {
            @Override
            public void onChanged(FlightMarker marker) {
                if (live_mode != RADIO_MODE) return;
                // Markers whose position fails Utils.isValid are skipped entirely and are never
                // drawn.
                if (!Utils.isValid(marker.getPosition())) return;
                // marker.marker holds the map marker, so null means this FlightMarker has not been
                // drawn yet.
                if (marker.marker == null) {
                    marker.marker = map.addMarker(
                            new MarkerOptions()
                                    .position(marker.getPosition())
                                    .anchor(0.5f, 0.5f)
                                    .rotation(marker.getRotation())
                                    .flat(true));
                    marker.setIcon(marker_icons.get(0));
                    marker_icons.remove(0);
                    marker.polyline = map.addPolyline(new PolylineOptions()
                            .addAll(new ArrayList<LatLng>(marker.getRoute()))
                            .width(6)
                            .zIndex(5)
                            .color(marker_colors.get(0)));
                    marker_colors.remove(0);
                    if (marker.getId() == selected_id) bird_position = marker.marker.getPosition();
                } else {
                    if (marker.getId() == selected_id) {
                        bird_position = marker.marker.getPosition();
                        updateCamera();
                    }
                }
            }
        });

//************************************* GSM MODE ******************************************//

        viewModel.getActiveInfo().observe(this, new Observer<GsmFlightInfo>() {
            @Override
            public void onChanged(GsmFlightInfo info) {
                // GSM info fills only some of the views: current altitude, speed, GPS altitude,
                // distance, battery, date, mode and command. The max, climb, stoop and service
                // views are not touched here.
                if (live_mode != GSM_MODE) return;

                if (info != null) {
                    tv_command.setText(info.getActiveCommand());
                    mv_pitch.setValue(info.getBarometricAltitude());
                    mv_pitch_mini.setValue(info.getBarometricAltitude());
                    mv_speed.setValue(info.getHorizontalSpeed());
                    mv_pitchgps.setValue(info.getGPSAltitude());
                    mv_distance.setValue(info.getDistanceToGPS());
                    mv_distance_mini.setValue(info.getDistanceToGPS());

                    bv_battery.setValue(info.getTXtBattery());
                    tv_gsm_date.setText(info.getDate());
                    // Mode numbers 1 to 5 and 7 map to fixed strings. Any other value, including
                    // 6, shows the unknown text.
                    switch (info.getMode()) {
                        case 1:
                            tv_gsm_mode.setText(getResources().getString(R.string.gsm_mode_1));
                            break;
                        case 2:
                            tv_gsm_mode.setText(getResources().getString(R.string.gsm_mode_2));
                            break;
                        case 3:
                            tv_gsm_mode.setText(getResources().getString(R.string.gsm_mode_3));
                            break;
                        case 4:
                            tv_gsm_mode.setText(getResources().getString(R.string.gsm_mode_4));
                            break;
                        case 5:
                            tv_gsm_mode.setText(getResources().getString(R.string.gsm_mode_5));
                            break;
                        case 7:
                            tv_gsm_mode.setText(getResources().getString(R.string.gsm_mode_7));
                            break;
                        default:
                            tv_gsm_mode.setText(getResources().getString(R.string.gsm_mode_unknown));
                    }
                }
            }
        });

        viewModel.getGsmMarkersList().observe(this, new Observer<List<GsmFlightMarker>>() {
            @Override
            public void onChanged(List<GsmFlightMarker> markers) {
                // The spinner and the compass are swapped back before the mode check, so a fetch
                // started in GSM mode ends its spinner even after a switch to radio.
                prg_gsm.setVisibility(View.INVISIBLE);
                cv_compass.setVisibility(View.VISIBLE);
                if (live_mode != GSM_MODE) return;
                if (markers != null) {
                    rv_gsmflightmarkers_adapter.submitList(markers);
                    for (GsmFlightMarker marker : markers) {
                        if (marker.getPosition() != null) {
                            // A new GSM marker gets an orange map marker and route. An existing
                            // marker has its polyline removed and rebuilt from getRoute(), so the
                            // drawn route matches the latest list.
                            if (marker.marker == null) {
                                marker.marker = map.addMarker(
                                        new MarkerOptions()
                                                .position(marker.getPosition())
                                                .rotation(marker.getDirection())
                                                .anchor(0.5f, 0.5f)
                                                .flat(true));
                                marker.setIcon(R.drawable.rivalorange);
                                marker.polyline = map.addPolyline(new PolylineOptions()
                                        .addAll(marker.getRoute())
                                        .width(6)
                                        .zIndex(5)
                                        .color(getResources().getColor(R.color.rivalorange)));
                            } else {
                                marker.polyline.remove();
                                marker.polyline = map.addPolyline(new PolylineOptions()
                                        .addAll(marker.getRoute())
                                        .width(6)
                                        .zIndex(5)
                                        .color(getResources().getColor(R.color.rivalorange)));
                            }
                        }
                    }
                    // Reapplies the selection after the list changes. It uses the GSM id when one
                    // is set, otherwise the radio-mode id, and does nothing if neither is set.
                    if (viewModel.getSelectedGsmId().getValue() == null) {
                        if (viewModel.getSelectedId().getValue() != null) {
                            viewModel.filterGsmSessions(viewModel.getSelectedId().getValue());
                        }
                    } else {
                        viewModel.filterGsmSessions(viewModel.getSelectedGsmId().getValue());
                    }
                }
            }
        });

        // The active GSM marker becomes bird_position, so the camera modes and the navigation
        // intent follow it.
        viewModel.getActiveGsmFlightMarker().observe(this, new Observer<GsmFlightMarker>() {
            @Override
            public void onChanged(GsmFlightMarker active_marker) {
                if (live_mode != GSM_MODE) return;

                if (active_marker != null && active_marker.marker != null) {
                    bird_position = active_marker.marker.getPosition();
                    updateCamera();
                }
            }
        });

        // At zero, if no fetch is in progress (the compass is visible), the compass click starts
        // one. The stay flag is also cleared, so a later radio frame within one second can switch
        // the screen back to radio.
        viewModel.getGsmTimerSeconds().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer seconds) {
                tv_gsmtimerseconds.setText(String.valueOf(seconds));
                if (seconds == 0 && cv_compass.getVisibility() == View.VISIBLE) {
                    cv_compass.performClick();
                    viewModel.setStayInGsmMode(false);
                }
            }
        });

        // A non-null command is shown in tv_command. Null restores the active GSM command, and a
        // failure, such as having no active info, is ignored.
        viewModel.getWakeTimeout().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String command) {
                if (command != null) {
                    tv_command.setText(command);
                } else {
                    try {
                        tv_command.setText(viewModel.getActiveInfo().getValue().getActiveCommand());
                    } catch (Exception ex) {
                    }
                }
            }
        });

        viewModel.getInitMarker().observe(this, new Observer<LatLng>() {
            @Override
            public void onChanged(LatLng position) {
                // Both placing and removing the init marker arrive here through the view model.
                setupInitMarker(position);
            }
        });


    }

    /**
     * While the status is NO_SIGNAL, the signal view keeps the state set by enableNoSignal and is
     * not overwritten with a new value.
     */
    private void setupRssiSignal(Integer rssi) {
        if (viewModel.getBluetoothStatus().getValue() != ReceiverStatus.NO_SIGNAL)
            sv_rssi.setValue(rssi);
    }

    /**
     * Without an init marker, the angle uses the distance shown in mv_distance. With one,
     * setInitMarkerServiceAngleValue measures from the bird to that marker instead. The service
     * pitch always copies the current altitude value, and the int cast drops the fraction, so 37.8
     * becomes 37.
     */
    private void setupServiceAnglePitch() {
        if (init_marker == null) {
            int angle = (int) Utils.getServiceAngle(mv_distance.getValue(), mv_pitch.getValue());
            mv_servangle.setValue(angle);
            mv_servangle_mini.setValue(angle);
            mv_servpitch.setValue(mv_pitch.getValue());
        } else {
            setInitMarkerServiceAngleValue();
        }
    }

    /**
     * Uses the Permissions library with the app-wide options. onGranted switches the view model to
     * GPS mode and onDenied to non-GPS mode.
     */
    private void checkLocationPermissions() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        String rationale = getResources().getString(R.string.gps_permission_rationale);
        Permissions.Options options = MyFlight.permissionsOptions;
        PermissionHandler permissionHandler = new PermissionHandler() {
            @Override
            public void onGranted() {
                setupWithGpsMode();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                setupWithoutGpsMode();
            }
        };
        Permissions.check(getContext(), permissions, rationale, options, permissionHandler);
    }

    /**
     * Observes the application-wide location source with this fragment's lifecycle. Each non-null
     * fix updates both the compass and the view model, and null locations are skipped.
     */
    private void setupWithGpsMode() {
        viewModel.setGpsMode(true);
        CurrentLocationListener provider = CurrentLocationListener.getInstance(getActivity().getApplicationContext());
        provider.observe(this, new Observer<Location>() {
            @Override
            public void onChanged(Location location) {
                if (location != null) {
                    cv_compass.setGpsCoordinate(location);
                    viewModel.setGpsLocation(location);
                }
            }
        });
    }

    private void setupWithoutGpsMode() {
        viewModel.setGpsMode(false);
    }

    /**
     * Runs when a radio transmitter is tapped. It sets the mode labels, clears every measure view
     * so the previous transmitter's values do not linger, and then filters sessions to the id. New
     * values arrive through getActiveSession. The last branch covers any live_mode other than
     * radio or GSM.
     */
    private void selectActivedSession(int id) {
        if (live_mode == RADIO_MODE) {
            btn_radio.setText("");
            tv_radio_interval.setVisibility(View.VISIBLE);
            btn_gsm.setText("GSM");
            tv_gsm_date.setVisibility(View.INVISIBLE);
            sv_rssi.setVisibility(View.VISIBLE);
            tv_gsm_mode.setVisibility(View.INVISIBLE);
        } else if (live_mode == GSM_MODE) {
            btn_radio.setText("RADIO");
            tv_radio_interval.setVisibility(View.INVISIBLE);
            btn_gsm.setText("");
            tv_gsm_date.setVisibility(View.VISIBLE);
            sv_rssi.setVisibility(View.INVISIBLE);
            tv_gsm_mode.setVisibility(View.VISIBLE);
        } else {
            btn_radio.setText("RADIO");
            tv_radio_interval.setVisibility(View.INVISIBLE);
            btn_gsm.setText("GSM");
            tv_gsm_date.setVisibility(View.INVISIBLE);
            sv_rssi.setVisibility(View.VISIBLE);
            tv_gsm_mode.setVisibility(View.INVISIBLE);
        }
        sv_rssi.restart();
        mmv_topbar.restart();
        mv_pitch.restart();
        mv_speed.restart();
        mv_maxpitch.restart();
        mv_maxspeed.restart();
        mv_distance.restart();
        mv_pitchgps.restart();
        mv_vspeed.restart();
        mv_maxclimb.restart();
        mv_servangle.restart();
        mv_servpitch.restart();
        mv_maxstoop.restart();
        mv_pitch_mini.restart();
        mv_distance_mini.restart();
        mv_servangle_mini.restart();
        bv_battery.restart();
        viewModel.filterSessions(id);
    }

    private void selectActivedGsmInfo(int id) {
        // The GSM selection goes straight to the view model, and the new values return through
        // getActiveInfo and getActiveGsmFlightMarker.
        viewModel.filterGsmSessions(id);
    }

    /**
     * Switches the whole screen between radio and GSM: the marker sets, lists, labels, GSM timer
     * and the colour of the current-value views. Every measure view is reset, and the current
     * selection is then reapplied in the new mode.
     */
    private void setLiveMode(int mode) {
        live_mode = mode;
        int color;
        if (live_mode == RADIO_MODE) {
            color = getResources().getColor(R.color.radioMode);
            if (viewModel != null) {
                viewModel.hideGsmModeMarkers();
                viewModel.showRadioModeMarkers();
            }
            tv_gsmtimerseconds.setVisibility(View.INVISIBLE);
            // The GSM countdown runs only in GSM mode, so it is turned off here and on in the
            // other branch.
            viewModel.setupGsmTimer(false);
            rv_gsmflightmarkers.setVisibility(View.GONE);
            rv_flightmarkers.setVisibility(View.VISIBLE);
            tv_command.setVisibility(View.INVISIBLE);
            mmv_topbar.setVisibility(View.VISIBLE);
            tv_gsm_date.setVisibility(View.INVISIBLE);
            btn_gsm.setText("GSM");
            tv_radio_interval.setVisibility(View.VISIBLE);
            btn_radio.setText("");
            sv_rssi.setVisibility(View.VISIBLE);
            tv_gsm_mode.setVisibility(View.INVISIBLE);
        } else {
            color = getResources().getColor(R.color.gsmMode);
            if (viewModel != null) {
                viewModel.hideRadioModeMarkers();
                viewModel.showGsmModeMarkers();
            }
            tv_gsmtimerseconds.setVisibility(View.VISIBLE);
            viewModel.setupGsmTimer(true);
            rv_flightmarkers.setVisibility(View.GONE);
            rv_gsmflightmarkers.setVisibility(View.VISIBLE);
            mmv_topbar.setVisibility(View.INVISIBLE);
            tv_command.setVisibility(View.VISIBLE);
            btn_gsm.setText("");
            tv_gsm_date.setVisibility(View.VISIBLE);
            tv_radio_interval.setVisibility(View.INVISIBLE);
            btn_radio.setText("RADIO");
            sv_rssi.setVisibility(View.INVISIBLE);
            tv_gsm_mode.setVisibility(View.VISIBLE);
            // Entering GSM with no data yet starts a fetch through the compass click.
            if (viewModel.getActiveInfo().getValue() == null) cv_compass.performClick();
        }
        sv_rssi.restart();
        mmv_topbar.restart();
        // Clears the GSM date, so an old date is not shown after a mode change.
        tv_gsm_date.setText("");
        mv_pitch.restart();
        // Only the current-value views take the mode colour. The max views keep theirs.
        mv_pitch.setColor(color);
        mv_speed.restart();
        mv_speed.setColor(color);
        mv_maxpitch.restart();
        mv_maxspeed.restart();
        mv_distance.restart();
        mv_distance.setColor(color);
        mv_pitchgps.restart();
        mv_pitchgps.setColor(color);
        mv_vspeed.restart();
        mv_maxclimb.restart();
        mv_servangle.restart();
        mv_servpitch.restart();
        mv_maxstoop.restart();
        mv_pitch_mini.restart();
        mv_pitch_mini.setColor(color);
        mv_distance_mini.restart();
        mv_distance_mini.setColor(color);
        mv_servangle_mini.restart();
        if (live_mode == RADIO_MODE) {
            if (viewModel.getSelectedId().getValue() != null) {
                viewModel.filterSessions(viewModel.getSelectedId().getValue());
            }
        } else {
            // In GSM mode the radio-mode selected id, not selected_gsm_id, is passed to
            // filterGsmSessions.
            if (viewModel.getSelectedId().getValue() != null) {
                viewModel.filterGsmSessions(viewModel.getSelectedId().getValue());
            }
        }
    }

    private void updateInfoPanel(Integer info) {
        // A value of 0 shows the first panel and any other value shows the second. Views that fade
        // in are made visible first, while views that fade out become GONE only at the end of
        // their 100 ms fade, so they stay drawn while fading.
        if (info == 0) {
            mv_pitch.setVisibility(View.VISIBLE);
            mv_pitch.animate().alpha(1.0f).setDuration(100).start();
            mv_vspeed.setVisibility(View.VISIBLE);
            mv_vspeed.animate().alpha(1.0f).setDuration(100).start();
            mv_distance.setVisibility(View.VISIBLE);
            mv_distance.animate().alpha(1.0f).setDuration(100).start();
            mv_speed.setVisibility(View.VISIBLE);
            mv_speed.animate().alpha(1.0f).setDuration(100).start();

            ly_service_angle_pitch.setVisibility(View.VISIBLE);
            ly_service_angle_pitch.animate().alpha(1.0f).setDuration(100).start();

            mv_maxpitch.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_maxpitch.setVisibility(View.GONE);
                }
            }).start();

            mv_maxclimb.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_maxclimb.setVisibility(View.GONE);
                }
            }).start();

            mv_maxstoop.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_maxstoop.setVisibility(View.GONE);
                }
            }).start();

            mv_maxspeed.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_maxspeed.setVisibility(View.GONE);
                }
            }).start();

            mv_pitchgps.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_pitchgps.setVisibility(View.GONE);
                }
            }).start();

            // The arrow icon flips along with the panel, forward on the first panel and back on
            // the second.
            imb_setup_pannel.setImageResource(R.drawable.ic_arrow_forward);
        } else {
            mv_pitch.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_pitch.setVisibility(View.GONE);
                }
            }).start();
            mv_vspeed.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_vspeed.setVisibility(View.GONE);
                }
            }).start();
            mv_distance.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_distance.setVisibility(View.GONE);
                }
            }).start();
            mv_speed.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_speed.setVisibility(View.GONE);
                }
            }).start();

            ly_service_angle_pitch.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ly_service_angle_pitch.setVisibility(View.GONE);
                }
            }).start();

            mv_maxpitch.setVisibility(View.VISIBLE);
            mv_maxpitch.animate().alpha(1.0f).setDuration(100).start();
            mv_maxclimb.setVisibility(View.VISIBLE);
            mv_maxclimb.animate().alpha(1.0f).setDuration(100).start();
            mv_maxstoop.setVisibility(View.VISIBLE);
            mv_maxstoop.animate().alpha(1.0f).setDuration(100).start();
            mv_maxspeed.setVisibility(View.VISIBLE);
            mv_maxspeed.animate().alpha(1.0f).setDuration(100).start();
            mv_pitchgps.setVisibility(View.VISIBLE);
            mv_pitchgps.animate().alpha(1.0f).setDuration(100).start();

            imb_setup_pannel.setImageResource(R.drawable.ic_arrow_back);
        }
    }

    /**
     * Toggles based on the current visibility of mv_servangle. The view that fades out keeps its
     * place until its 100 ms fade ends.
     */
    private void updateServiceContainer() {
        if (mv_servangle.getVisibility() == View.VISIBLE) {
            mv_servpitch.setVisibility(View.VISIBLE);
            mv_servpitch.animate().alpha(1.0f).setDuration(100).start();
            mv_servangle.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_servangle.setVisibility(View.GONE);
                }
            }).start();
        } else {
            mv_servangle.setVisibility(View.VISIBLE);
            mv_servangle.animate().alpha(1.0f).setDuration(100).start();
            mv_servpitch.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_servpitch.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * Updates the activity's camera icon for every mode and moves the map instantly once the
     * needed positions are known. FREE never moves the camera, and BOTH fits both positions with
     * 200 px of padding.
     */
    private void updateCamera() {
        switch (camera_mode) {
            case CAMERA_FREE:
                try {
                    ((MainActivity) getActivity()).setCameraIcon(R.drawable.free_cam_icon);
                } catch (Exception e) {
                }
                break;
            case CAMERA_BIRD:
                try {
                    ((MainActivity) getActivity()).setCameraIcon(R.drawable.bird_cam_icon);
                } catch (Exception e) {
                }
                if (bird_position != null)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(bird_position, ZOOM));
                break;
            case CAMERA_PERSON:
                try {
                    ((MainActivity) getActivity()).setCameraIcon(R.drawable.person_cam_icon);
                } catch (Exception e) {
                }
                if (person_position != null)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(person_position, ZOOM));
                break;
            case CAMERA_BOTH:
                try {
                    ((MainActivity) getActivity()).setCameraIcon(R.drawable.bounds_cam_icon);
                } catch (Exception e) {
                }
                if (person_position != null && bird_position != null)
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(Utils.getBounds(person_position, bird_position), 200));
                break;
        }
    }

    /**
     * The new mode comes back through getCameraMode into updateCamera. Errors, such as a call
     * before initViewModel, are ignored.
     */
    public void selectCameraItem() {
        try {
            viewModel.switchCameraMode();
        } catch (Exception e) {
        }
    }

    /**
     * Cycles SATELLITE to HYBRID to NORMAL to TERRAIN and back to SATELLITE. NONE goes to NORMAL
     * and an unknown type to HYBRID. Before onMapReady the map is null, and the resulting
     * exception is ignored, so nothing changes.
     */
    public void selectTileItem() {
        try {
            switch (map.getMapType()) {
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
            }

        } catch (Exception e) {
        }
    }

    public void selectNavigatorItem() {
        try {
            // Builds a navigation URI such as google.navigation:q=40.4,-3.7 from the bird's
            // position. A null bird_position throws here and ends in the error toast.
            String geoUri = "google.navigation:q=" + bird_position.latitude + "," + bird_position.longitude;
            Uri gmmIntentUri = Uri.parse(geoUri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Restricts the intent to the Google Maps app, so a device without it throws on
            // startActivity and shows the error toast.
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.navigate_to_bird_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void selectCommandsItem(int selected_command) {
        // Picks the selected id for the current mode. The value is autoboxed from an int field, so
        // in practice only the 0 check can reject it.
        Integer id = live_mode == RADIO_MODE ? selected_id : selected_gsm_id;
        if (id != null && id != 0) {
            CommandsDialog commands_dialog = new CommandsDialog();
            Bundle args = new Bundle();
            args.putInt("transmitter_id", id);
            args.putInt("selected_command", selected_command);
            commands_dialog.setArguments(args);
            // Theme 0 lets the dialog pick a theme to suit STYLE_NO_TITLE.
            commands_dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            // The dialog is shown on the activity's fragment manager, not on this fragment's child
            // manager.
            commands_dialog.show(getActivity().getSupportFragmentManager(), "commands dialog");
        } else {
            Toast.makeText(getContext(), R.string.open_commands_dialog_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reverses hideMainGui. The mini panel slides down out of view and then the full panel slides
     * back; the buttons and compass return to their places, and the mini views slide out to the
     * right before going GONE. Does nothing if the layout is already shown.
     */
    private void showMainGui() {
        if (main_gui_hidden) {
            ly_info_panel_mini.animate().translationY(ly_info_panel_mini.getHeight()).setDuration(HIDE_GUI_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ly_info_panel.animate().translationY(0).setDuration(HIDE_GUI_DURATION).start();
                }
            }).start();
            imb_showhide_pannel.animate().translationY(0).setDuration(250).start();
            imb_setup_pannel.animate().translationY(0).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    imb_setup_pannel.setVisibility(View.VISIBLE);
                }
            }).start();
            img_galsavel_brand.animate().translationY(0).setDuration(250).start();
            ly_setup_mini_icons.animate().translationY(0).setDuration(250).start();
            cv_compass.animate().translationY(0).setDuration(250).start();
            prg_gsm.animate().translationY(0).setDuration(250).start();
            mv_pitch_mini.animate().translationX(mv_pitch_mini.getWidth()).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_pitch_mini.setVisibility(View.GONE);
                }
            }).start();
            mv_distance_mini.animate().translationX(mv_distance_mini.getWidth()).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_distance_mini.setVisibility(View.GONE);
                }
            }).start();
            mv_servangle_mini.animate().translationX(mv_servangle_mini.getWidth()).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mv_servangle_mini.setVisibility(View.GONE);
                }
            }).start();
            imb_showhide_pannel.setImageResource(R.drawable.ic_arrow_downward);
            // The flag changes at once, while the animations are still running, so a quick second
            // tap starts the opposite animation.
            main_gui_hidden = false;
        }
    }

    private void hideMainGui() {
        if (!main_gui_hidden) {
            // A two-stage slide: first the full panel moves down by its own height plus the lists'
            // height, then the mini panel moves up by the lists' height. This takes 2 x 125 ms in
            // total.
            ly_info_panel.animate().translationY(ly_info_panel.getHeight() + ly_lists.getHeight()).setDuration(HIDE_GUI_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ly_info_panel_mini.animate().translationY(-1 * ly_lists.getHeight()).setDuration(HIDE_GUI_DURATION).start();
                }
            }).start();
            // The buttons drop by the panel height minus the compass height and 4 px. For example,
            // a 300 px panel and a 120 px compass give 300 - (120 + 4) = 176 px.
            imb_showhide_pannel.animate().translationY(ly_info_panel.getHeight() - (cv_compass.getHeight() + 4)).setDuration(250).start();
            imb_setup_pannel.animate().translationY(ly_info_panel.getHeight() - (cv_compass.getHeight() + 4)).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    imb_setup_pannel.setVisibility(View.GONE);
                }
            }).start();
            img_galsavel_brand.animate().translationY(ly_info_panel.getHeight() - (cv_compass.getHeight() + 4)).setDuration(250).start();
            ly_setup_mini_icons.animate().translationY(ly_info_panel.getHeight() - (cv_compass.getHeight() + 4)).setDuration(250).start();
            // The compass and spinner drop by a distance view's height, plus 16 px, plus the
            // chronometer's height.
            cv_compass.animate().translationY(mv_distance.getHeight() + 8 + 8 + chrono.getHeight()).setDuration(250).start();
            prg_gsm.animate().translationY(mv_distance.getHeight() + 8 + 8 + chrono.getHeight()).setDuration(250).start();
            // The mini views are made visible before they slide in from their offset to
            // translationX 0.
            mv_pitch_mini.setVisibility(View.VISIBLE);
            mv_pitch_mini.animate().translationX(0).setDuration(250).start();
            mv_distance_mini.setVisibility(View.VISIBLE);
            mv_distance_mini.animate().translationX(0).setDuration(250).start();
            mv_servangle_mini.setVisibility(View.VISIBLE);
            mv_servangle_mini.animate().translationX(0).setDuration(250).start();
            imb_showhide_pannel.setImageResource(R.drawable.ic_arrow_upward);
            main_gui_hidden = true;
        }
    }

    /**
     * Swaps the three panel buttons for the command icons using 500 ms fades. The auto-hide timer
     * is posted only when the icons were not already visible, so repeated calls while they are
     * shown do not add more timers.
     */
    private void showSetupCommandsPannel() {
        if (ly_setup_mini_icons.getVisibility() != View.VISIBLE) {
            imb_showhide_pannel.animate().alpha(0.0f).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    imb_showhide_pannel.setVisibility(View.GONE);
                }
            }).start();
            imb_setup_pannel.animate().alpha(0.0f).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    imb_setup_pannel.setVisibility(View.GONE);
                }
            }).start();
            img_galsavel_brand.animate().alpha(0.0f).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    img_galsavel_brand.setVisibility(View.GONE);
                }
            }).start();
            ly_setup_mini_icons.setVisibility(View.VISIBLE);
            ly_setup_mini_icons.animate().alpha(1.0f).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Hide the command icons again after 10 seconds
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideSetupCommandsPannel();
                        }
                    }, 10000);
                }
            }).start();
        }
    }

    /**
     * Restores the buttons. The setup button comes back only when the main layout is not
     * collapsed, because the collapsed layout keeps it GONE.
     */
    private void hideSetupCommandsPannel() {
        if (ly_setup_mini_icons.getVisibility() != View.GONE) {
            imb_showhide_pannel.setVisibility(View.VISIBLE);
            imb_showhide_pannel.animate().alpha(1.0f).setDuration(500).start();
            if (!main_gui_hidden) {
                imb_setup_pannel.setVisibility(View.VISIBLE);
                imb_setup_pannel.animate().alpha(1.0f).setDuration(500).start();
            }
            img_galsavel_brand.setVisibility(View.VISIBLE);
            img_galsavel_brand.animate().alpha(1.0f).setDuration(500).start();
            ly_setup_mini_icons.animate().alpha(0.0f).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ly_setup_mini_icons.setVisibility(View.GONE);
                }
            }).start();
        }
    }


    /**
     * START blinks the record icons, PAUSE blinks the chronometers and STOP clears both. The
     * record image also changes with each state.
     */
    private void updateRecorderMode() {
        switch (recorder_mode) {
            case RECORDER_STOP:
                img_record.setImageResource(R.drawable.item_record_white);
                img_record_mini.setImageResource(R.drawable.item_record_white);
                img_record.clearAnimation();
                img_record_mini.clearAnimation();
                chrono.clearAnimation();
                chrono_mini.clearAnimation();
                break;
            case RECORDER_START:
                img_record.setImageResource(R.drawable.item_record_red);
                img_record_mini.setImageResource(R.drawable.item_record_red);
                img_record.startAnimation(blink);
                img_record_mini.startAnimation(blink);
                chrono.clearAnimation();
                chrono_mini.clearAnimation();
                break;
            case RECORDER_PAUSE:
                img_record.setImageResource(R.drawable.item_record_pause);
                img_record_mini.setImageResource(R.drawable.item_record_pause);
                img_record.clearAnimation();
                img_record_mini.clearAnimation();
                chrono.startAnimation(blink);
                chrono_mini.startAnimation(blink);
                break;
        }
    }

    /**
     * Setting the base to now makes both chronometers show 00:00 and count up from there.
     */
    public void fromStopToStartRecord() {
        viewModel.startRecorder();
        chrono.setBase(SystemClock.elapsedRealtime());
        chrono_mini.setBase(SystemClock.elapsedRealtime());
        chrono.start();
        chrono_mini.start();
    }

    /**
     * Stops recording with the given name (null when it comes from Cancel) and the length text,
     * then stops both chronometers and resets them.
     */
    public void fromPauseToStopRecord(String name, String length) {
        viewModel.stopRecorder(name, length);
        chrono.stop();
        chrono_mini.stop();
        chrono.setBase(SystemClock.elapsedRealtime());
        chrono_mini.setBase(SystemClock.elapsedRealtime());
    }

    public void fromStartToPauseRecord() {
        viewModel.pauseRecorder();
        // Stores base minus now, which is the negative of the elapsed time. For example, base
        // 10000 ms and now 70000 ms store -60000.
        viewModel.setChronoTime(chrono.getBase() - SystemClock.elapsedRealtime());
        chrono.stop();
        chrono_mini.stop();
    }

    public void fromPauseToStartRecord() {
        viewModel.startRecorder();
        // Adding the stored negative time puts the base 60 s in the past, so the chronometer
        // resumes from 01:00 instead of 00:00.
        chrono.setBase(SystemClock.elapsedRealtime() + viewModel.getChronoTime().getValue());
        chrono_mini.setBase(SystemClock.elapsedRealtime() + viewModel.getChronoTime().getValue());
        chrono.start();
        chrono_mini.start();
    }

    /**
     * Pauses first, so the chronometer stands still while the dialog is open. Save stops with the
     * typed name, Resume continues, and Cancel stops with a null name. Closing the dialog any
     * other way leaves the recording paused.
     */
    private void showDialogToSaveFilght() {
        fromStartToPauseRecord();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final View view = getLayoutInflater().inflate(R.layout.save_flight_dialog, null);
        builder.setView(view)
                .setTitle(R.string.dialog_fligth_save_title)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText flight_name = view.findViewById(R.id.et_flight_name);
                        // The chronometer's text is passed as the flight length, for example
                        // "12:34".
                        fromPauseToStopRecord(flight_name.getText().toString(), chrono.getText().toString());
                    }
                })
                .setNeutralButton(R.string.resume, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fromPauseToStartRecord();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fromPauseToStopRecord(null, chrono.getText().toString());
                    }
                });
        builder.show();
    }

    /**
     * Cycles SILENCE, WHISTLE, SPEECH, BOTH and back to SILENCE, and an unknown value goes to
     * WHISTLE. Only the preference is written; the listener from loadPreferences updates the
     * icons.
     */
    private void switchAudioMode() {
        int mode = MyFlight.preferences.getAudiomode();
        switch (mode) {
            case AUDIO_LEVEL_0:
                MyFlight.preferences.putAudiomode(AUDIO_LEVEL_1);
                break;
            case AUDIO_LEVEL_1:
                MyFlight.preferences.putAudiomode(AUDIO_LEVEL_2);
                break;
            case AUDIO_LEVEL_2:
                MyFlight.preferences.putAudiomode(AUDIO_LEVEL_3);
                break;
            case AUDIO_LEVEL_3:
                MyFlight.preferences.putAudiomode(AUDIO_LEVEL_0);
                break;
            default:
                MyFlight.preferences.putAudiomode(AUDIO_LEVEL_1);
        }
    }

    /**
     * Cached copy of the audio mode preference used by updateAudioMode. It is set in
     * loadPreferences and by the preference listener.
     */
    private int audio_mode = AUDIO_LEVEL_0;

    /**
     * An unknown mode leaves both speaker icons unchanged.
     */
    private void updateAudioMode() {
        switch (audio_mode) {
            case AUDIO_LEVEL_0:
                img_speaker.setImageResource(R.drawable.item_sound_0);
                img_speaker_mini.setImageResource(R.drawable.item_sound_0);
                break;
            case AUDIO_LEVEL_1:
                img_speaker.setImageResource(R.drawable.item_sound_1);
                img_speaker_mini.setImageResource(R.drawable.item_sound_1);
                break;
            case AUDIO_LEVEL_2:
                img_speaker.setImageResource(R.drawable.item_sound_2);
                img_speaker_mini.setImageResource(R.drawable.item_sound_2);
                break;
            case AUDIO_LEVEL_3:
                img_speaker.setImageResource(R.drawable.item_sound_3);
                img_speaker_mini.setImageResource(R.drawable.item_sound_3);
                break;
        }
    }

    private void selectFirstBird(Integer id) {
        // Filtering to the id makes its session arrive through getActiveSession, which then sets
        // first_bird_selected.
        viewModel.filterSessions(id);
    }

    /**
     * Fixes or releases the three service views together and saves that state for the selected
     * transmitter, so the getSelectedId observer can restore fixed values later. Releasing saves
     * an angle and pitch of 0. Any exception while saving is ignored, and the views stay toggled.
     */
    private void pressServiceAnglePitch() {
        mv_servangle.switchFixedValue();
        mv_servangle_mini.switchFixedValue();
        mv_servpitch.switchFixedValue();
        try {
            if (mv_servangle.isValueFixed()) {
                viewModel.setServiceData(viewModel.getSelectedId().getValue(), true, mv_servangle.getValue(), mv_servpitch.getValue());
            } else {
                viewModel.setServiceData(viewModel.getSelectedId().getValue(), false, 0, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A long press places the init marker only when none exists. The position goes through the
     * view model and returns via getInitMarker. To move the marker, the user drags it, which
     * removes it, and then long-presses again.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        if (init_marker == null) viewModel.setupInitMarker(latLng);
    }

    /**
     * Null removes an existing marker, and a position creates one only when none exists, so a
     * second position while a marker is shown is ignored. The position is also copied into
     * init_marker_location for measuring distances.
     */
    private void setupInitMarker(LatLng position) {
        if (position == null && init_marker != null) {
            init_marker.remove();
            init_marker = null;
        }
        if (position != null && init_marker == null) {
            init_marker = map.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.initmarkericon))
                    .anchor(0.5f, 0.5f)
                    .draggable(true)
                    .flat(true));
            init_marker_location.setLatitude(position.latitude);
            init_marker_location.setLongitude(position.longitude);
        }
    }

    private void setInitMarkerServiceAngleValue() {
        // The distance is measured from the bird's current map position to the long-pressed init
        // marker. bird_position is set only by a marker update for the selected transmitter; until
        // then the service values are left as they are.
        if (bird_position == null) return;
        bird_location.setLatitude(bird_position.latitude);
        bird_location.setLongitude(bird_position.longitude);
        // distanceTo gives metres along the Earth's surface between the two points. That distance
        // and the current altitude value go to getServiceAngle, and the result is cast to int.
        int angle = (int) Utils.getServiceAngle(bird_location.distanceTo(init_marker_location), mv_pitch.getValue());
        mv_servangle.setValue(angle);
        mv_servangle_mini.setValue(angle);
        mv_servpitch.setValue(mv_pitch.getValue());
    }


    public void selectMultiflightItem(boolean multiflight_enabled) {
        // Passes the multiflight switch straight to the view model.
        viewModel.setupMultiflight(multiflight_enabled);
    }

    public void selectBluetoothItem() {
        // Links again to the receiver named in the settings.
        viewModel.setDeviceName(MyFlight.preferences.getReceivername());
        viewModel.restartRepository();
    }

    /**
     * Sends the disable command only for the same fixed receiver name that the channel button
     * checks. Any other receiver gets an explanatory toast.
     */
    public void disableDistanceMode() {
        if(MyFlight.preferences.getReceivername().equals("MicroTrainer")){
            viewModel.disableMicroTrainerDistanceMode();
            Toast.makeText(getContext(), R.string.microtrainer_disable_distance, Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getContext(), R.string.only_microtrainer_message, Toast.LENGTH_SHORT).show();
        }
    }


    private void showError(String message, int code) {
        // The toast text is the code, then " LF ", then the message. For example, 3 and "timeout"
        // give "3 LF timeout".
        Toast.makeText(getContext(), code+" LF "+message, Toast.LENGTH_SHORT).show();
    }
}
