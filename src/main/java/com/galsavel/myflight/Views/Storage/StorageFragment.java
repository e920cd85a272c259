/*
 * Drives the storage screen: it lists realm files found in the Downloads folder, shows the
 * sessions held by a tapped file, and opens an import sheet for a tapped session. It also offers
 * public entry points for making a backup and compacting the database. onActivityCreated builds
 * the two lists and their adapters, subscribes to the view model's two LiveData streams and asks
 * for storage permissions, and only a grant starts the folder search. Results arrive through the
 * observers, which copy them into the fragment's own lists and refresh the adapters. selectedRealm
 * records which file's sessions are on screen, so a repeated tap does not reload them.
 */
package com.galsavel.myflight.Views.Storage;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.galsavel.myflight.Components.Adapters.Models.bdSessionItem;
import com.galsavel.myflight.Components.Adapters.Models.realmFileItem;
import com.galsavel.myflight.Components.Adapters.RealmFile.NewRealmFilesAdapter;
import com.galsavel.myflight.Components.Adapters.RealmFile.OnRealmFilesAdapterClickListener;
import com.galsavel.myflight.Components.Adapters.RealmSession.NewRealmSessionsAdapter;
import com.galsavel.myflight.Components.Adapters.RealmSession.OnRealmSessionsAdapterClickListener;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Views.MainActivity;
import com.galsavel.myflight.Views.Storage.BackupDialog.BackupBottomSheetDialog;
import com.galsavel.myflight.Views.Storage.ImportDialog.ImportBottomSheetDialog;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;

public class StorageFragment extends Fragment implements OnRealmFilesAdapterClickListener, OnRealmSessionsAdapterClickListener {
    private final String TAG = "StorageFragment";

    private StorageViewModel viewModel;

    //REALM FILES ELEMENTS
    private ListView lv_realms;
    private ProgressBar prg_find_realms;
    private NewRealmFilesAdapter lv_realms_adapter;
    /**
     * Owned by the fragment and shared with the adapter, so results are copied into this same list
     * and the adapter is notified, rather than the list being replaced.
     */
    private ArrayList<realmFileItem> realms;

    //REALM SESSIONS ELEMENTS
    private ListView lv_realm_sessions;
    private TextView tv_realm_name;
    private TextView tv_realm_size;
    private ProgressBar prg_find_sessions;
    private TextView tv_unsupported_realm;
    private NewRealmSessionsAdapter lv_realm_sessions_adapter;
    private ArrayList<bdSessionItem> sessions;

    /**
     * Absolute path of the file whose sessions are listed, or empty when none is, such as after an
     * unsupported file is tapped.
     */
    private String selectedRealm = "";



    public static StorageFragment newInstance() {
        return new StorageFragment();
    }





    /**
     * ANDROID LIFECYCLE
     */

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.storage_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initComponents has to run first: the observers registered in initViewModel can fire at
        // once with a value the view model already holds, and they touch the lists, adapters and
        // progress bars set up here.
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
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * INIT VIEW MODEL AND PIN COMPONENTS
     */

    private void initComponents() {
        configListViewRealms();
        prg_find_realms = getView().findViewById(R.id.prg_find_realms);

        configListViewSessions();
        tv_realm_name = getView().findViewById(R.id.tv_realm_name);
        tv_realm_size = getView().findViewById(R.id.tv_realm_size);
        prg_find_sessions = getView().findViewById(R.id.prg_find_sessions);
        tv_unsupported_realm = getView().findViewById(R.id.tv_unsupported_realm);
    }

    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(StorageViewModel.class);

        viewModel.getFoundRealms().observe(this, new Observer<ArrayList<realmFileItem>>() {
            @Override
            public void onChanged(ArrayList<realmFileItem> realmsFiles) {
                prg_find_realms.setVisibility(View.GONE);

                // An empty result clears the list; a non-empty one is added to the items already
                // there.
                if(realmsFiles.isEmpty()) {
                    realms.clear();
                    lv_realms_adapter.notifyDataSetChanged();
                }
                else {
                    realms.addAll(realmsFiles);
                    lv_realms_adapter.notifyDataSetChanged();
                }
            }
        });

        viewModel.getFoundRealmSessions().observe(this, new Observer<ArrayList<bdSessionItem>>() {
            @Override
            public void onChanged(ArrayList<bdSessionItem> realmsSessions) {
                prg_find_sessions.setVisibility(View.GONE);
                // A null list only shows the unsupported-file notice and leaves the current
                // sessions in place; any other list replaces them.
                if(realmsSessions == null)
                    tv_unsupported_realm.setVisibility(View.VISIBLE);
                else{
                    if(realmsSessions.isEmpty()) {
                        sessions.clear();
                        lv_realm_sessions_adapter.notifyDataSetChanged();
                    }
                    else {
                        sessions.clear();
                        sessions.addAll(realmsSessions);
                        lv_realm_sessions_adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Any failure here, including a host activity that is not a MainActivity, is ignored so
        // the screen still sets up.
        try {
            ((MainActivity) getActivity()).hideLoadingScreen();
        }
        catch (Exception ex) {}

        // The folder search starts only from onGranted; on denial no search runs and the realm
        // list stays empty.
        checkStoragePermissions();
    }





    /**
     * LIST VIEW FILES
     */

    private void configListViewRealms() {
        lv_realms = getView().findViewById(R.id.lv_realms);
        realms = new ArrayList<>();
        lv_realms_adapter = new NewRealmFilesAdapter(getContext(), realms, this);
        lv_realms.setAdapter(lv_realms_adapter);
    }

    @Override
    public void OnRealmFilesAdapterClick(realmFileItem rfi) {
        // A schema of -1 marks a file whose sessions can't be listed: the session list is emptied,
        // the notice is shown and the selection is cleared.
        if(rfi.schema != -1) {
            // Tapping the already selected file again, with paths compared without regard to case,
            // does nothing, so its sessions are not reloaded.
            if(!selectedRealm.equalsIgnoreCase(rfi.file.getAbsolutePath())) {
                sessions.clear();
                lv_realm_sessions_adapter.notifyDataSetChanged();

                selectedRealm = rfi.file.getAbsolutePath();
                tv_realm_name.setText(rfi.file.getName());

                // Size is shown with integer division: 500,000 bytes gives 488 KB, while 3,000,000
                // bytes gives 2929 KB, which is at least 1024 and so is shown as 2 MB.
                long size_kb = rfi.file.length() / 1024;
                if(size_kb < 1024)
                    tv_realm_size.setText(size_kb + " KB");
                else
                    tv_realm_size.setText((size_kb / 1024) + " MB");

                // Any notice left from an earlier unsupported file is hidden, and the progress bar
                // stays up until the sessions observer hides it.
                tv_unsupported_realm.setVisibility(View.GONE);
                prg_find_sessions.setVisibility(View.VISIBLE);
                viewModel.findRealmSessions(rfi);
            }
        }
        else {
            sessions.clear();
            lv_realm_sessions_adapter.notifyDataSetChanged();
            tv_unsupported_realm.setVisibility(View.VISIBLE);
            selectedRealm = "";
        }
    }





    /**
     * LIST VIEW SESSIONS
     */

    private void configListViewSessions() {
        lv_realm_sessions = getView().findViewById(R.id.lv_realm_sessions);
        sessions = new ArrayList<>();
        lv_realm_sessions_adapter = new NewRealmSessionsAdapter(getContext(), sessions, this);
        lv_realm_sessions.setAdapter(lv_realm_sessions_adapter);
    }

    @Override
    public void OnRealmSessionsAdapterClick(bdSessionItem sessionItem) {
        showImportFlightDialog(sessionItem);
    }





    /**
     * PERMISSIONS
     */

    //[ REQUEST STORAGE PERMISSIONS ]
    private void checkStoragePermissions() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        Permissions.check(getContext(), permissions, getResources().getString(R.string.storage_permission_rationale), MyFlight.permissionsOptions, new PermissionHandler() {
            @Override
            public void onGranted() {
                prg_find_realms.setVisibility(View.VISIBLE);
                viewModel.searchRealmsOnDownloadFolder();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {

            }
        });
    }

    public void createABackup() {
        BackupBottomSheetDialog fragment = new BackupBottomSheetDialog();
        fragment.show(getFragmentManager(), "backup");
    }

    private void showImportFlightDialog(bdSessionItem session) {
        ImportBottomSheetDialog importDialog = new ImportBottomSheetDialog();

        //TRANSMIT CHOSEN SESSION ID AND SCHEME
        Bundle arguments = new Bundle();
        // The values travel in the dialog's arguments Bundle, which the fragment manager keeps
        // when it recreates the dialog.
        arguments.putLong("session_id",  session.id);
        arguments.putInt("session_scheme",  session.schema);
        importDialog.setArguments(arguments);

        importDialog.show(getFragmentManager(), "import");
    }

    public void compactDatabase() {
        // Sizes are taken in KB from this file before and after compaction for the toast, for
        // example [ COMPACTED : true ] [ 2048 > 1500 ].
        File file = new File(MyFlight.appFilesDir + "/current.realm");
        long before = file.length() / 1024;
        boolean compacted = false;

        try {
            // Realm.compactRealm works only when no instance of the configuration is open and
            // returns false otherwise; this opens and at once closes a default instance before
            // trying.
            Realm.getDefaultInstance().close();
            compacted = Realm.compactRealm(MyFlight.current_realm_config);
            long after = file.length() / 1024;
            Toast.makeText(getContext(), "[ COMPACTED : " + compacted + " ] [ " + before + " > " + after + " ]", Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {
            // If the exception came before compactRealm returned, the flag is still false, and the
            // exception message is shown in place of the sizes.
            Toast.makeText(getContext(), "[ COMPACTED : " + compacted + " ] " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
