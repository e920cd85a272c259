/*
 * Holds the chart state for one recorded session. loadSelectedFlight runs a GenerateSessionDataset
 * task with this object as listener; its result, a map from transmitter id to SessionDataSet, is
 * stored and its keys are published as the id list. selectID builds a styled LineDataSet for each
 * series of one transmitter, publishes that transmitter's peak values and fills both charts. The
 * top chart shows one of eight series combinations chosen by topChartDatasetsMode, which the
 * update methods change; the bottom chart always shows the three accelerometer axes. Every
 * LiveData here is set with setValue, so these methods must run on the main thread.
 */
package com.galsavel.myflight.Views.Recorded.Charts;

import android.app.Application;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.galsavel.myflight.Models.BottomChartDatasetsMode;
import com.galsavel.myflight.Models.SessionChartValues;
import com.galsavel.myflight.Models.SessionDataSet;
import com.galsavel.myflight.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChartsViewModel extends AndroidViewModel implements GenerateSessionDataset.GenerateSessionDatasetEvents {

    // Variables
    private final String TAG = "ChartsViewModel";
    /**
     * Maps each transmitter id to its data; empty until loading completes, so selectID ignores
     * every id before then.
     */
    private HashMap<Integer, SessionDataSet> datasets;
    /**
     * Top chart mode, 0 to 7 as listed in setupTopChartDatasets; starts at 1, all series with
     * offset altitudes.
     */
    private Integer topChartDatasetsMode = 1;
    private Integer bottomChartDatasetsMode = BottomChartDatasetsMode.XA_YA_ZA;
    /**
     * Public so ChartsFragment can check, before opening the score dialog, that a transmitter and
     * its timeline are loaded.
     */
    public Integer selectedID = null;
    public String flight_duration = null;
    /**
     * X-axis labels shared by every series of the selected transmitter, taken from its
     * chrono_times.
     */
    public ArrayList<String> timeline;
    /**
     * These series are rebuilt on each selectID and stay null until the first selection, so the
     * setup methods are only meaningful after one.
     */
    private LineDataSet h_speed;
    private LineDataSet gps_altitude;
    private LineDataSet gps_altitude_offset;
    private LineDataSet bar_altitude;
    private LineDataSet bar_altitude_offset;
    private LineDataSet stoop_gps;
    private LineDataSet stoop_bar;
    private LineDataSet x_axis;
    private LineDataSet y_axis;
    private LineDataSet z_axis;

    // Components
    private MutableLiveData<ArrayList<Integer>> datasetsIds;
    private MutableLiveData<LineData> topLineData;
    private MutableLiveData<LineData> bottomLineData;
    private MutableLiveData<SessionChartValues> sessionChartValues;

    public ChartsViewModel(@NonNull Application application) {
        super(application);
        datasets = new HashMap<>();
        datasetsIds = new MutableLiveData<>();
        topLineData = new MutableLiveData<>();
        bottomLineData = new MutableLiveData<>();
        sessionChartValues = new MutableLiveData<>();
    }

    public void loadSelectedFlight(String session_id) {
        // The result comes back through onPostExecuteGenerateSessionDataset; progress callbacks
        // are ignored.
        new GenerateSessionDataset(this).execute(session_id);
    }

    public void selectID(Integer id) {
        // An unknown id leaves the current selection and both charts unchanged.
        if(datasets.containsKey(id)) {
            selectedID = id;
            timeline = datasets.get(selectedID).chrono_times;

            // Each series is drawn as a plain line with no point circles or value labels; the
            // absolute and offset GPS altitudes share one colour and the two barometric ones share
            // another, so a series looks the same across modes.
            h_speed = new LineDataSet(datasets.get(selectedID).speeds, "");
            h_speed.setDrawCircles(false);
            h_speed.setDrawValues(false);
            h_speed.setColor(Color.parseColor("#4CAF50"));
            h_speed.setLabel(getApplication().getResources().getString(R.string.chart_label_h_speed));

            gps_altitude = new LineDataSet(datasets.get(selectedID).pitches_gps, "");
            gps_altitude.setDrawCircles(false);
            gps_altitude.setDrawValues(false);
            gps_altitude.setColor(Color.parseColor("#FFD607"));
            gps_altitude.setLabel(getApplication().getResources().getString(R.string.chart_label_gps_altitude));

            gps_altitude_offset = new LineDataSet(datasets.get(selectedID).pitches_offset_gps, "");
            gps_altitude_offset.setDrawCircles(false);
            gps_altitude_offset.setDrawValues(false);
            gps_altitude_offset.setColor(Color.parseColor("#FFD607"));
            gps_altitude_offset.setLabel(getApplication().getResources().getString(R.string.chart_label_gps_altitude_offset));

            bar_altitude = new LineDataSet(datasets.get(selectedID).pitches_bar, "");
            bar_altitude.setDrawCircles(false);
            bar_altitude.setDrawValues(false);
            bar_altitude.setColor(Color.parseColor("#03A9F4"));
            bar_altitude.setLabel(getApplication().getResources().getString(R.string.chart_label_bar_altitude));

            bar_altitude_offset = new LineDataSet(datasets.get(selectedID).pitches_offset_bar, "");
            bar_altitude_offset.setDrawCircles(false);
            bar_altitude_offset.setDrawValues(false);
            bar_altitude_offset.setColor(Color.parseColor("#03A9F4"));
            bar_altitude_offset.setLabel(getApplication().getResources().getString(R.string.chart_label_bar_altitude_offset));

            stoop_gps = new LineDataSet(datasets.get(selectedID).stoops_gps, "");
            stoop_gps.setDrawCircles(false);
            stoop_gps.setDrawValues(false);
            stoop_gps.setColor(Color.parseColor("#FF8500"));
            stoop_gps.setLabel(getApplication().getResources().getString(R.string.chart_label_stoop_gps));

            stoop_bar = new LineDataSet(datasets.get(selectedID).stoops_bar, "");
            stoop_bar.setDrawCircles(false);
            stoop_bar.setDrawValues(false);
            stoop_bar.setColor(Color.parseColor("#FF0000"));
            stoop_bar.setLabel(getApplication().getResources().getString(R.string.chart_label_stoop_bar));

            x_axis = new LineDataSet(datasets.get(selectedID).accelerometers_x, "");
            x_axis.setDrawCircles(false);
            x_axis.setDrawValues(false);
            x_axis.setColor(Color.parseColor("#FF5000"));
            x_axis.setLabel(getApplication().getResources().getString(R.string.chart_label_x_axis));

            y_axis = new LineDataSet(datasets.get(selectedID).accelerometers_y, "");
            y_axis.setDrawCircles(false);
            y_axis.setDrawValues(false);
            y_axis.setColor(Color.parseColor("#00AEFF"));
            y_axis.setLabel(getApplication().getResources().getString(R.string.chart_label_y_axis));

            z_axis = new LineDataSet(datasets.get(selectedID).accelerometers_z, "");
            z_axis.setDrawCircles(false);
            z_axis.setDrawValues(false);
            z_axis.setColor(Color.parseColor("#10C200"));
            z_axis.setLabel(getApplication().getResources().getString(R.string.chart_label_z_axis));

            // Arguments are passed positionally, so their order must match the SessionChartValues
            // constructor; new_max_climb is passed as well as max_climb.
            sessionChartValues.setValue(new SessionChartValues(
                    datasets.get(selectedID).max_pitch_ground,
                    datasets.get(selectedID).max_pitch_sea,
                    datasets.get(selectedID).max_h_speed,
                    datasets.get(selectedID).max_climb,
                    datasets.get(selectedID).max_stoop,
                    datasets.get(selectedID).new_max_climb
            ));

            // Both charts are rebuilt for the new transmitter while the top chart keeps its
            // current mode.
            setupTopChartDatasets();
            setupBottomChartDatasets();
        }
    }

    public void updateAllDatasets() {
        // Long press: from offset altitudes (3) go to all series with offsets (1); from any other
        // mode go to all series with absolute altitudes (0), so for example mode 5 becomes 0.
        topChartDatasetsMode = topChartDatasetsMode == 3 ? 1 : 0;
        setupTopChartDatasets();
    }

    public void updateAltitudeDatasets() {
        // Toggles between 2 and 3; any other mode enters at 2, so after mode 4 the first altitude
        // tap gives 2.
        switch (topChartDatasetsMode) {
            case 2 : topChartDatasetsMode = 3; break;
            case 3 : topChartDatasetsMode = 2; break;
            default : topChartDatasetsMode = 2; break;
        }
        setupTopChartDatasets();
    }

    public void updateHorizontalSpeedDatasets() {
        topChartDatasetsMode = 4;
        setupTopChartDatasets();
    }

    public void updateVerticalSpeedDatasets() {
        // Cycles 5, 6, 7 and back to 5; any other mode enters at 5.
        switch (topChartDatasetsMode) {
            case 5 : topChartDatasetsMode = 6; break;
            case 6 : topChartDatasetsMode = 7; break;
            case 7 : topChartDatasetsMode = 5; break;
            default : topChartDatasetsMode = 5; break;
        }
        setupTopChartDatasets();
    }

    /**
     * Modes: 0 speed, absolute altitudes and both stoops; 1 the same with offset altitudes; 2
     * absolute altitudes; 3 offset altitudes; 4 speed only; 5 both stoops; 6 barometric stoop; 7
     * GPS stoop. The first dataset goes into the LineData constructor with the timeline as x
     * labels and the rest are added after it.
     */
    public void setupTopChartDatasets() {
        LineData lineData = null;

        switch (topChartDatasetsMode) {
            case 0 :
                lineData = new LineData(timeline, h_speed);
                lineData.addDataSet(bar_altitude);
                lineData.addDataSet(gps_altitude);
                lineData.addDataSet(stoop_bar);
                lineData.addDataSet(stoop_gps);
                break;
            case 1 :
                lineData = new LineData(timeline, h_speed);
                lineData.addDataSet(bar_altitude_offset);
                lineData.addDataSet(gps_altitude_offset);
                lineData.addDataSet(stoop_bar);
                lineData.addDataSet(stoop_gps);
                break;
            case 2 :
                lineData = new LineData(timeline, bar_altitude);
                lineData.addDataSet(gps_altitude);
                break;
            case 3 :
                lineData = new LineData(timeline, bar_altitude_offset);
                lineData.addDataSet(gps_altitude_offset);
                break;
            case 4 :
                lineData = new LineData(timeline, h_speed);
                break;
            case 5 :
                lineData = new LineData(timeline, stoop_bar);
                lineData.addDataSet(stoop_gps);
                break;
            case 6 :
                lineData = new LineData(timeline, stoop_bar);
                break;
            case 7 :
                lineData = new LineData(timeline, stoop_gps);
                break;
        }

        // Publishing triggers the top chart observer in ChartsFragment, which redraws and replays
        // its entry animation.
        topLineData.setValue(lineData);
    }

    public void setupBottomChartDatasets() {
        // Always the three accelerometer axes, whatever the top chart's mode.
        LineData lineData = new LineData(timeline, x_axis);
        lineData.addDataSet(y_axis);
        lineData.addDataSet(z_axis);

        bottomLineData.setValue(lineData);
    }

    public LiveData<ArrayList<Integer>> getDatasetsIds() {
        return datasetsIds;
    }

    public LiveData<LineData> getTopLineData() {
        return topLineData;
    }

    public LiveData<LineData> getBottomLineData() {
        return bottomLineData;
    }

    public LiveData<SessionChartValues> getSessionChartValues() {
        return sessionChartValues;
    }

    @Override
    public void onProgressUpdateGenerateSessionDataset(Integer progress) {

    }

    @Override
    public void onPostExecuteGenerateSessionDataset(HashMap<Integer, SessionDataSet> datasets) {
        // A missing session (or a failed load) gives null: nothing is shown.
        if (datasets == null) return;
        this.datasets = datasets;
        // Keys are copied in HashMap iteration order, not sorted, and the fragment auto-selects
        // whichever id comes first.
        datasetsIds.setValue(new ArrayList<>(this.datasets.keySet()));
    }
}
