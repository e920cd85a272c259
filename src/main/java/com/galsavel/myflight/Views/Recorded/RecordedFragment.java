/*
 * Shows recorded flights through a bottom navigation bar that swaps one child container between
 * list, charts and simulation screens, and runs storage actions on the chosen flight. A
 * RecordedViewModel holds the chosen screen mode, session and transmitter as LiveData. Tapping a
 * tab writes the mode to the view model, and its observer replaces the child fragment. Picking a
 * session in the list stores its id and name in a bundle, enables the other tabs and jumps to
 * charts. Export, KML, JSON, clear and backup actions each first ask for external storage
 * permission. onCreateView must run before the observers in onActivityCreated, because they touch
 * the menu items it looks up.
 */
package com.galsavel.myflight.Views.Recorded;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.galsavel.myflight.Components.Adapters.Models.SessionItem;
import com.galsavel.myflight.Models.RecordedFragmentMode;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Views.MainActivity;
import com.galsavel.myflight.Views.Recorded.Charts.ChartsFragment;
import com.galsavel.myflight.Views.Recorded.Charts.SelectedTransmitterEvent;
import com.galsavel.myflight.Views.Recorded.ExportFlightDialog.ExportFlightBottomSheetDialog;
import com.galsavel.myflight.Views.Recorded.List.ListFragment;
import com.galsavel.myflight.Views.Recorded.List.SelectedFlightEvent;
import com.galsavel.myflight.Views.Recorded.ShareBackupDialog.ShareBackupSheetDialog;
import com.galsavel.myflight.Views.Recorded.Simulation.SimulationFragment;
import com.galsavel.myflight.Views.Storage.ClearDatabase;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import io.realm.Realm;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Acts as the callback target for its own child screens, for the background KML, JSON and
 * clear-database jobs, and for bottom navigation taps.
 */
public class RecordedFragment extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener,
        SelectedFlightEvent, GenerateFlightKmlEvents, ExportFlightToJsonEvents, ClearDatabase.ClearDatabaseEvents, SelectedTransmitterEvent {
    private final String TAG = "RecordedFragment";

    private BottomNavigationView recorded_bottom_navigation;
    private Menu menu;
    private MenuItem charts_item;
    private MenuItem simulation_item;

    private RecordedViewModel viewModel;
    private RecordedFragmentEvent events;
    private Bundle args = new Bundle();
    private ListFragment list_fragment = null;
    private ChartsFragment charts_fragment = null;
    private SimulationFragment simulation_fragment = null;
    private GenerateFlightKml kmlTask = null;
    private ClearDatabase clear_task = null;
    private ExportFlightToJson jsonTask = null;

    /**
     * The given listener receives the list, charts and simulation notifications from
     * switchFragment.
     */
    public RecordedFragment(RecordedFragmentEvent events) {
        this.events = events;
    }

    /** For the system's re-creation: the fragment then reports to its host activity. */
    public RecordedFragment() {
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.recorded_fragment, container, false);
        recorded_bottom_navigation = view.findViewById(R.id.recorded_bottom_navigation);
        recorded_bottom_navigation.setOnNavigationItemSelectedListener(this);
        menu = recorded_bottom_navigation.getMenu();
        charts_item = menu.findItem(R.id.nav_charts);
        // Charts and simulation need a chosen session, so they stay disabled until the session
        // observer enables them.
        charts_item.setEnabled(false);
        simulation_item = menu.findItem(R.id.nav_simulation);
        simulation_item.setEnabled(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After the system re-creates the fragment through the no-arg constructor, events is null,
        // so the host activity is cast instead; a host that does not implement
        // RecordedFragmentEvent throws ClassCastException here.
        if (events == null) events = (RecordedFragmentEvent) getActivity();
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
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViewModel() {
        // The view model is scoped to this fragment, so its selections outlive a configuration
        // change of this fragment.
        viewModel = ViewModelProviders.of(this).get(RecordedViewModel.class);
        // LiveData hands its current value to a new active observer, so the stored mode is applied
        // again on start and a fresh child fragment is built for it.
        viewModel.getSelectedFragment().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer index) {
                switchFragment(index);
            }
        });
        viewModel.getSelectedSession().observe(this, new Observer<SessionItem>() {
            @Override
            public void onChanged(SessionItem item) {
                // A null session, set by onRemovedFlight, only disables the two tabs and leaves
                // the current child screen in place.
                if(item != null) {
                    charts_item.setEnabled(true);
                    simulation_item.setEnabled(true);
                    // A new bundle is built rather than edited, because the previous one was
                    // already handed to child fragments through setArguments.
                    args = new Bundle();
                    args.putString("session_id", item.id);
                    args.putString("session_name", item.name);
                    // Selecting the item fires onNavigationItemSelected, which switches the mode
                    // to CHARTS if it is not already.
                    recorded_bottom_navigation.setSelectedItemId(R.id.nav_charts);
                } else {
                    charts_item.setEnabled(false);
                    simulation_item.setEnabled(false);
                }
            }
        });

        // Any failure, including a host that is not a MainActivity, is swallowed.
        try { ((MainActivity) getActivity()).hideLoadingScreen(); } catch (Exception ignored) {}
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Each case writes the mode only when it differs, because setValue notifies the observer
        // even for an equal value and would rebuild the same screen; returning true marks the
        // tapped item as selected.
        switch (item.getItemId()){
            case R.id.nav_list: {
                if (viewModel.getSelectedFragment().getValue() != RecordedFragmentMode.LIST)
                    viewModel.selectFragment(RecordedFragmentMode.LIST);
                break;
            }
            case R.id.nav_charts: {
                if (viewModel.getSelectedFragment().getValue() != RecordedFragmentMode.CHARTS)
                    viewModel.selectFragment(RecordedFragmentMode.CHARTS);
                break;
            }
            case R.id.nav_simulation: {
                if (viewModel.getSelectedFragment().getValue() != RecordedFragmentMode.SIMULATION)
                    viewModel.selectFragment(RecordedFragmentMode.SIMULATION);
                break;
            }
        }
        return true;
    }

    @Override
    public void onSelectedTransmitter(Integer transmitterId) {
        viewModel.selectTransmitter(transmitterId);
    }

    @Override
    public void onSelectedFlight(SessionItem item) {
        // The list screen reports a tapped flight here, and the session observer then reacts to
        // it.
        viewModel.setlectSession(item);
    }

    @Override
    public void onRemovedFlight(String id) {
        // The selection is cleared only when the removed id matches the chosen session, compared
        // ignoring case, which disables charts and simulation.
        if(viewModel.getSelectedSession().getValue() != null) {
            if(viewModel.getSelectedSession().getValue().id.equalsIgnoreCase(id)) {
                viewModel.setlectSession(null);
            }
        }
    }

    // 0 = list, 1 = charts, 2 = simulation
    private void switchFragment(Integer index) {
        // Each mode builds a new child fragment with the current args, tells the host, and commits
        // with commitNow so the swap is done before returning; any other value does nothing, and a
        // null index throws when unboxed.
        switch(index) {
            case RecordedFragmentMode.LIST: {
                list_fragment = new ListFragment(this);
                list_fragment.setArguments(args);
                events.onListSelected();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.recorded_fragment_container, list_fragment)
                        .commitNow();
                break;
            }
            case RecordedFragmentMode.CHARTS: {
                charts_fragment = new ChartsFragment(this);
                charts_fragment.setArguments(args);
                events.onChartsSelected();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.recorded_fragment_container, charts_fragment)
                        .commitNow();
                break;
            }
            case RecordedFragmentMode.SIMULATION: {
                // Kept in a field so selectCameraItem and selectTileItem can forward to it.
                simulation_fragment = new SimulationFragment();
                simulation_fragment.setArguments(args);
                events.onSimulationSelected();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.recorded_fragment_container, simulation_fragment)
                        .commitNow();
                break;
            }
        }
    }

    /**
     * Does nothing until a simulation screen has been created.
     */
    public void selectCameraItem() {
        if(simulation_fragment != null) {
            simulation_fragment.selectCameraItem();
        }
    }

    public void selectTileItem() {
        if(simulation_fragment != null) {
            simulation_fragment.selectTileItem();
        }
    }

    public void selectExportFilghtItem() {
        // Asks for external storage read and write access with a rationale text; the dialog opens
        // only on grant.
        String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        Permissions.check(getContext(), permissions,
                getResources().getString(R.string.storage_permission_export_rationale),  MyFlight.permissionsOptions, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        openExportFilghtDialog();
                    }
                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {};
                });
    }

    public void selectOpenOnGoogleEarthItem() {
        String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        Permissions.check(getContext(), permissions,
                getResources().getString(R.string.storage_permission_export_rationale),  MyFlight.permissionsOptions, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        startGenerateKmlTask();
                    }
                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {};
                });
    }

    private void openExportFilghtDialog() {
        // Needs both a chosen session and a chosen transmitter; otherwise nothing happens.
        if(viewModel.getSelectedSession().getValue() != null && viewModel.getSelectedTransmitter().getValue() != null) {
            ExportFlightBottomSheetDialog dialog = new ExportFlightBottomSheetDialog();
            // A local bundle, kept apart from the args field given to child screens.
            Bundle args = new Bundle();
            args.putString("session_id", viewModel.getSelectedSession().getValue().id);
            args.putInt("transmitter_id", viewModel.getSelectedTransmitter().getValue());
            dialog.setArguments(args);
            // Shown through this fragment's own fragment manager rather than the child manager
            // used for the tab screens.
            dialog.show(getFragmentManager(), "export");
        }
    }

    public void selectClearDatabase() {
        String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        Permissions.check(getContext(), permissions,
                getResources().getString(R.string.storage_permission_export_rationale),  MyFlight.permissionsOptions, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        clearDatabase();
                    }
                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {};
                });
    }

    public void clearDatabase() {
        // A non-null clear_task marks a clear already in progress, so a second request only shows
        // a toast.
        if(clear_task == null) {
            Toast.makeText(getContext(), R.string.cleardb_task_execute, Toast.LENGTH_SHORT).show();
            clear_task = new ClearDatabase(this);
            clear_task.execute();
        } else {
            Toast.makeText(getContext(), R.string.cleardb_task_executing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPostExecuteClearDatabase(boolean result) {
        // On success the database file is compacted straight away.
        if(result) {
            Toast.makeText(getContext(), R.string.cleardb_task_success, Toast.LENGTH_SHORT).show();
            compactDatabase();
        } else Toast.makeText(getContext(), R.string.cleardb_task_error, Toast.LENGTH_SHORT).show();
        if(!clear_task.isCancelled()) {
            clear_task.cancel(true);
            clear_task = null;
        }
        // Reloads the list, if that screen has been created, so it shows the cleared data.
        if(list_fragment != null) list_fragment.reloadList();
    }

    public void compactDatabase() {
        File database = new  File(MyFlight.appFilesDir + "/current.realm");
        // Sizes are whole KiB by integer division, e.g. 5000 bytes gives 4.
        long size_before = (database.length() / 1024);
        boolean result = false;
        try {
            Realm realm = Realm.getDefaultInstance();
            realm.close();
            // Realm.compactRealm returns false when an instance of that configuration is still
            // open.
            result = Realm.compactRealm(MyFlight.current_realm_config);
            long size_after = (database.length() / 1024);
            Toast.makeText(getContext(), "[ COMPACTED : " + result + " ] [ " + size_before + " > " + size_after + " ]", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // result keeps whatever compactRealm returned, or false if it threw.
            Toast.makeText(getContext(), "[ COMPACTED : " + result + " ] " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void selectShareBackup() {
        // Opens the backup sheet only when storage access is granted.
        String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        Permissions.check(getContext(), permissions,
                getResources().getString(R.string.storage_permission_export_rationale),  MyFlight.permissionsOptions, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        openCreateAndShareBackupDialog();
                    }
                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {};
                });
    }

    private void openCreateAndShareBackupDialog() {
        ShareBackupSheetDialog dialog = new ShareBackupSheetDialog();
        dialog.show(getFragmentManager(), "sharebackup");
    }

    private void startGenerateKmlTask() {
        // Needs a chosen session and transmitter; any earlier KML job is cancelled before a new
        // one starts with the session id and transmitter id as a pair.
        if(viewModel.getSelectedSession().getValue() != null && viewModel.getSelectedTransmitter().getValue() != null) {
            if (kmlTask != null) kmlTask.cancel(true);
            kmlTask = new GenerateFlightKml(this);
            kmlTask.execute(new AbstractMap.SimpleEntry<String,Integer>(viewModel.getSelectedSession().getValue().id, viewModel.getSelectedTransmitter().getValue()));
        }
    }

    @Override
    public void onPostExecuteGenerateFlightKml(File file) {
        // Hands the generated file to the host to open in Google Earth; any failure is ignored.
        try { ((MainActivity) getActivity()).openKMLOnGoogleEarth(file); } catch (Exception ignored) {}
    }

    public void selectOpenCesium3DFlightSimulatorItem() {
        // Starts the JSON export only when storage access is granted.
        String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        Permissions.check(getContext(), permissions,
                getResources().getString(R.string.storage_permission_export_rationale),  MyFlight.permissionsOptions, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        startExportFlightToJsonTask();
                    }
                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {};
                });
    }

    private void startExportFlightToJsonTask() {
        // Works like startGenerateKmlTask: both selections are required, and an earlier job is
        // cancelled first.
        if(viewModel.getSelectedSession().getValue() != null && viewModel.getSelectedTransmitter().getValue() != null) {
            if (jsonTask != null) jsonTask.cancel(true);
            jsonTask = new ExportFlightToJson(this);
            jsonTask.execute(new AbstractMap.SimpleEntry<String,Integer>(viewModel.getSelectedSession().getValue().id, viewModel.getSelectedTransmitter().getValue()));
        }
    }

    @Override
    public void onPostExecuteExportFlightToJson(String json) {
        // Passes the JSON text to the host's web view; any failure is ignored.
        try { ((MainActivity) getActivity()).openWebView(json, false); } catch (Exception ignored) {}
    }
}
