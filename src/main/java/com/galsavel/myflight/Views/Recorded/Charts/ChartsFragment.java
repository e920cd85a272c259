/*
 * Shows a recorded session's charts: a horizontal list of transmitter ids, a top and a bottom line
 * chart, and measure views with peak values. onActivityCreated reads the session id and name from
 * the arguments, registers a unit-system listener, wires the views, then binds ChartsViewModel and
 * asks it to load the session. When the id list arrives, its observer selects the first id, which
 * makes the view model publish the chart data and peak values that the other observers draw. Taps
 * on ids or measure views call back into the view model, and each selected id is also reported
 * through SelectedTransmitterEvent.
 */
package com.galsavel.myflight.Views.Recorded.Charts;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.LineData;
import com.galsavel.myflight.Components.Adapters.SessionIDAdapter;
import com.galsavel.myflight.Components.ChartMeasureView;
import com.galsavel.myflight.Models.Preferences.Preference_MyFlight;
import com.galsavel.myflight.Models.SessionChartValues;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Views.Recorded.ScoreDialog.ScoreDialog;

import java.util.ArrayList;

public class ChartsFragment extends Fragment {

    // View Model
    private ChartsViewModel viewModel;

    // Components
    private RecyclerView rv_session_ids;
    /**
     * Filled from the view model's id list; a click selects that id in the view model and reports
     * it to events.
     */
    private SessionIDAdapter rv_session_ids_adapter;
    private TextView tv_session_name;
    private LineChart lc_top_chart;
    private LineChart lc_bottom_chart;
    private ChartMeasureView mv_charts_maxpitch_ground;
    private ChartMeasureView mv_charts_maxpitch_sea;
    private ChartMeasureView mv_charts_maxspeed;
    private ChartMeasureView mv_charts_maxstoop;
    private ChartMeasureView mv_charts_maxclimb;
    private Button btn_calculate_score;

    // Variables
    private final String TAG = "ChartsFragment";
    /**
     * Read from the "session_id" and "session_name" arguments; each stays null if its key is
     * missing, and the score dialog is not opened unless both are set.
     */
    private String selected_session_id;
    private String selected_session_name;
    /**
     * Receives each transmitter id that becomes selected, whether by a list click or by the
     * automatic pick of the first id after loading.
     */
    private SelectedTransmitterEvent events;
    /**
     * Kept so onDestroyView can unregister the same instance from the shared preferences object.
     */
    private Preference_MyFlight.UnitssystemOnChangedListener unitssystemListener;

    /**
     * The listener is passed through the constructor, not through arguments; a fragment the
     * system re-creates with the no-argument constructor reports to its parent, the screen that
     * created it.
     */
    @SuppressLint("ValidFragment")
    public ChartsFragment(SelectedTransmitterEvent events) {
        this.events = events;
    }

    public ChartsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.recorded_charts_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle.containsKey("session_id"))
            selected_session_id = bundle.getString("session_id");

        if(bundle.containsKey("session_name"))
            selected_session_name = bundle.getString("session_name");

        // When the fragment was built with the no-argument constructor, the parent fragment must
        // implement SelectedTransmitterEvent, or this cast throws ClassCastException.
        if (events == null) events = (SelectedTransmitterEvent) getParentFragment();

        // The click listeners made in initComponents read viewModel only when tapped, so assigning
        // it afterwards in initViewModel is enough; initViewModel runs last because its observers
        // draw into the views that initComponents looks up.
        loadPreferences();
        initComponents();
        initViewModel();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the add in loadPreferences; without it the static preferences holder would
        // keep this listener and keep calling into the measure views of a destroyed layout.
        MyFlight.preferences.removeUnitssystemOnChangedListener(unitssystemListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadPreferences() {
        // Units system
        MyFlight.preferences.addUnitssystemOnChangedListener(unitssystemListener = new Preference_MyFlight.UnitssystemOnChangedListener() {
            @Override
            public void onChanged(int metric_system) {
                mv_charts_maxpitch_ground.setMetricSystem(metric_system);
                mv_charts_maxpitch_sea.setMetricSystem(metric_system);
                mv_charts_maxspeed.setMetricSystem(metric_system);
                mv_charts_maxstoop.setMetricSystem(metric_system);
                mv_charts_maxclimb.setMetricSystem(metric_system);
            }
        });
    }

    private void initComponents() {
        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        tv_session_name = getView().findViewById(R.id.tv_session_name);
        // Null if no "session_name" argument was given.
        tv_session_name.setText(selected_session_name);

        LinearLayoutManager llm_session_ids = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rv_session_ids = getView().findViewById(R.id.rv_session_ids);
        rv_session_ids_adapter = new SessionIDAdapter();
        rv_session_ids_adapter.setOnItemClickListener(new SessionIDAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Integer itemID) {
                viewModel.selectID(itemID);
                // selectID ignores ids it does not hold, but events is notified regardless.
                events.onSelectedTransmitter(itemID);
            }
        });
        rv_session_ids.setAdapter(rv_session_ids_adapter);
        rv_session_ids.setLayoutManager(llm_session_ids);

        lc_top_chart = getView().findViewById(R.id.lc_top_chart);
        lc_top_chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lc_top_chart.getXAxis().setDrawGridLines(false);
        // The left axis fits the data range instead of starting at zero, with 5 percent of spare
        // room above the highest value.
        lc_top_chart.getAxisLeft().setStartAtZero(false);
        lc_top_chart.getAxisLeft().setSpaceTop(5);
        lc_top_chart.getAxisLeft().setDrawGridLines(false);
        lc_top_chart.getAxisLeft().setValueFormatter(new IntegerValueFormatter());
        lc_top_chart.getAxisRight().setEnabled(false);
        lc_top_chart.setPinchZoom(false);
        lc_top_chart.setDescription("");
        lc_top_chart.setDragEnabled(true);
        lc_top_chart.setScaleEnabled(true);
        lc_top_chart.setDrawGridBackground(false);
        // Only the top chart enables highlight-by-drag and an integer formatter on its left axis;
        // the bottom chart keeps the library defaults for both.
        lc_top_chart.setHighlightPerDragEnabled(true);
        lc_top_chart.setPinchZoom(false);

        lc_bottom_chart = getView().findViewById(R.id.lc_bottom_chart);
        lc_bottom_chart.getXAxis().setDrawGridLines(false);
        lc_bottom_chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lc_bottom_chart.getAxisLeft().setDrawGridLines(false);
        lc_bottom_chart.getAxisLeft().setStartAtZero(false);
        lc_bottom_chart.getAxisRight().setEnabled(false);
        lc_bottom_chart.setPinchZoom(false);
        lc_bottom_chart.setDescription("");
        lc_bottom_chart.setDragEnabled(true);
        lc_bottom_chart.setScaleEnabled(true);
        lc_bottom_chart.setDrawGridBackground(false);

        mv_charts_maxpitch_ground = getView().findViewById(R.id.mv_charts_maxpitch_ground);
        // Tapping either altitude view swaps which of the two is shown: the other fades in over
        // 100 ms and the tapped one fades out, becoming GONE only when its fade ends, so it stops
        // taking taps and layout space.
        mv_charts_maxpitch_ground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap changes the top chart between the absolute altitude mode (2) and the
                // offset altitude mode (3); see updateAltitudeDatasets.
                viewModel.updateAltitudeDatasets();

                // VISIBLE is set before fading in because this view may be GONE from an earlier
                // tap, and a GONE view stays hidden however its alpha changes.
                mv_charts_maxpitch_sea.setVisibility(View.VISIBLE);
                mv_charts_maxpitch_sea.animate()
                        .alpha(1)
                        .setDuration(100)
                        .start();
                mv_charts_maxpitch_ground.animate()
                        .alpha(0)
                        .setDuration(100)
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                mv_charts_maxpitch_ground.setVisibility(View.GONE);
                            }
                        })
                        .start();
            }
        });

        // Same handler as the ground view's, with the roles of the two views swapped.
        mv_charts_maxpitch_sea = getView().findViewById(R.id.mv_charts_maxpitch_sea);
        mv_charts_maxpitch_sea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.updateAltitudeDatasets();

                mv_charts_maxpitch_ground.setVisibility(View.VISIBLE);
                mv_charts_maxpitch_ground.animate()
                        .alpha(1)
                        .setDuration(100)
                        .start();
                mv_charts_maxpitch_sea.animate()
                        .alpha(0)
                        .setDuration(100)
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                mv_charts_maxpitch_sea.setVisibility(View.GONE);
                            }
                        })
                        .start();
            }
        });

        mv_charts_maxspeed = getView().findViewById(R.id.mv_charts_maxspeed);
        // Shows only horizontal speed in the top chart.
        mv_charts_maxspeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.updateHorizontalSpeedDatasets();
            }
        });

        mv_charts_maxstoop = getView().findViewById(R.id.mv_charts_maxstoop);
        // Repeated taps step the top chart through both stoop series, barometric only, GPS only,
        // then both again.
        mv_charts_maxstoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.updateVerticalSpeedDatasets();
            }
        });

        // The climb view gets no click handler; it only reacts to the long press set below.
        mv_charts_maxclimb = getView().findViewById(R.id.mv_charts_maxclimb);

        btn_calculate_score = getView().findViewById(R.id.btn_calculate_score);
        btn_calculate_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSessionScoreDialog();
            }
        });

        // A long press on any of the five measure views returns the top chart to a combined view
        // of all series; returning true consumes the press so the click handler does not fire as
        // well.
        mv_charts_maxpitch_ground.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                viewModel.updateAllDatasets();
                return true;
            }
        });
        mv_charts_maxpitch_sea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                viewModel.updateAllDatasets();
                return true;
            }
        });
        mv_charts_maxspeed.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                viewModel.updateAllDatasets();
                return true;
            }
        });
        mv_charts_maxstoop.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                viewModel.updateAllDatasets();
                return true;
            }
        });
        mv_charts_maxclimb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                viewModel.updateAllDatasets();
                return true;
            }
        });
    }

    private void initViewModel() {
        // Scoped to this fragment, so the instance and its loaded datasets survive configuration
        // changes while the fragment's scope lives.
        viewModel = ViewModelProviders.of(this).get(ChartsViewModel.class);
        viewModel.getDatasetsIds().observe(this, new Observer<ArrayList<Integer>>() {
            @Override
            public void onChanged(@Nullable ArrayList<Integer> ids) {
                // Reset to 0 because the first id is selected just below, keeping the list's
                // remembered click position in line with the selection.
                SessionIDAdapter.lastClickedPosition = 0;
                rv_session_ids_adapter.submitList(ids);

                // Selecting the first id makes the view model publish both charts and the peak
                // values; the list must hold at least one id.
                viewModel.selectID(ids.get(0));
                events.onSelectedTransmitter(ids.get(0));
            }
        });
        viewModel.getTopLineData().observe(this, new Observer<LineData>() {
            @Override
            public void onChanged(@Nullable LineData lineData) {
                // animateX replays the left-to-right draw over 1000 ms on every new LineData,
                // including mode changes from taps; the chart is made visible only once it has
                // data.
                lc_top_chart.setData(lineData);
                lc_top_chart.animateX(1000);
                lc_top_chart.invalidate();
                lc_top_chart.setVisibility(View.VISIBLE);
            }
        });
        viewModel.getBottomLineData().observe(this, new Observer<LineData>() {
            @Override
            public void onChanged(@Nullable LineData lineData) {
                lc_bottom_chart.setData(lineData);
                lc_bottom_chart.animateX(1000);
                lc_bottom_chart.invalidate();
                lc_bottom_chart.setVisibility(View.VISIBLE);
            }
        });
        viewModel.getSessionChartValues().observe(this, new Observer<SessionChartValues>() {
            @Override
            public void onChanged(@Nullable SessionChartValues sessionChartValues) {
                mv_charts_maxpitch_ground.setValue(sessionChartValues.max_altitude_ground);
                mv_charts_maxpitch_sea.setValue(sessionChartValues.max_altitude_sea);
                mv_charts_maxspeed.setValue(sessionChartValues.max_h_speed);
                mv_charts_maxstoop.setValue(sessionChartValues.max_stoop);
                // The climb view takes its value through setMetersPerMinuteValue rather than
                // setValue and is fed the new_max_climb field.
                mv_charts_maxclimb.setMetersPerMinuteValue(sessionChartValues.max_climb_new);
            }
        });

        // Loading starts only after all observers are registered; the id list it produces drives
        // everything else.
        viewModel.loadSelectedFlight(selected_session_id);
    }

    private void showSessionScoreDialog() {
        // Opens the score dialog only when a session, a selected transmitter and a non-empty
        // timeline all exist, so a tap before the data has loaded does nothing.
        if(selected_session_id != null && selected_session_name != null && viewModel.selectedID != null
                && viewModel.timeline != null && !viewModel.timeline.isEmpty()) {

            ScoreDialog fragment_score = new ScoreDialog();
            Bundle bundle = new Bundle();
            bundle.putString("session_id", selected_session_id);
            // Passes the selected transmitter id, so the dialog works on the transmitter currently
            // shown in the charts.
            bundle.putInt("selected_id", viewModel.selectedID);
            fragment_score.setArguments(bundle);
            fragment_score.show(getFragmentManager(), "score");
        }
    }
}
