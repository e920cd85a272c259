/*
 * Shows a bottom sheet that starts a database backup as soon as its view is ready, shows how the
 * backup ended, and then closes itself. onActivityCreated looks up the views and then starts a
 * CreateDatabaseBackup task, passing this dialog as the listener. The task reports back through
 * onPostExecuteCreateDatabaseBackup, which hides the progress bar, turns the dismiss button back
 * on, shows a success or error text and schedules dismissal three seconds later. The views must be
 * looked up before the task starts, because both the start step and the callback write to them.
 */
package com.galsavel.myflight.Views.Storage.BackupDialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Views.Storage.CreateDatabaseBackup;

import java.util.Calendar;

public class BackupBottomSheetDialog extends BottomSheetDialogFragment implements CreateDatabaseBackup.CreateDatabaseBackupEvents{
    private final String TAG = "BackupBottomSheetDialog";


    private ProgressBar prg_backup;
    private TextView tv_backup_message;
    private ImageButton ibtn_dismiss;
    /**
     * Holds the most recent backup task; each start replaces it, so only the latest task is kept.
     */
    private CreateDatabaseBackup backup_task;

    public BackupBottomSheetDialog() {
        // With cancel turned off, the back key and taps outside the sheet do not close it; only
        // the dismiss button or the delayed dismiss can.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottomsheetdialog_backup, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initComponents must run before startDatabaseBackup, since the backup step writes to the
        // views it looks up; by this point getView() returns the layout inflated in onCreateView.
        initComponents();
        startDatabaseBackup();
    }

    /* ------------ INIT COMPONENTS ------------ */

    private void initComponents(){
        /* --------- ImageButtons --------- */
        ibtn_dismiss = getView().findViewById(R.id.ibtn_dismiss);
        ibtn_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        /* --------- TextViews --------- */
        tv_backup_message = getView().findViewById(R.id.tv_backup_message);

        /* --------- ProgressBars --------- */
        prg_backup = getView().findViewById(R.id.prg_backup);
    }





    /* ------------ DATABASE BACKUP ------------ */

    private void startDatabaseBackup(){
        tv_backup_message.setText(R.string.storage_backup_running);
        prg_backup.setVisibility(View.VISIBLE);
        // The button stays disabled until the callback runs, so the sheet cannot be closed while
        // the backup is in progress.
        ibtn_dismiss.setEnabled(false);

        // Any earlier task held by this dialog is cancelled before it is replaced, so the field
        // only ever refers to one running task.
        if(backup_task != null){
            backup_task.cancel(true);
        }

        backup_task = new CreateDatabaseBackup(this);
        // The argument joins a fixed prefix with Date.toString() of the current time: weekday,
        // month, day, hh:mm:ss, zone and year, separated by spaces.
        backup_task.execute("MyFlight-" + Calendar.getInstance().getTime().toString());
    }

    @Override
    public void onPostExecuteCreateDatabaseBackup(boolean backup_successfully) {
        prg_backup.setVisibility(View.GONE);
        ibtn_dismiss.setEnabled(true);

        if(backup_successfully)     tv_backup_message.setText(R.string.storage_backup_success);
        else                        tv_backup_message.setText(R.string.storage_backup_error);;

        // The no-argument Handler posts to the looper of the thread running this callback; after
        // 3000 ms the sheet closes even if the user never presses the button.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 3000);
    }




    /* ------------ OVERRIDDEN METHODS ------------ */

    @Override
    public int getTheme(){ return R.style.BottomSheetDialogTheme; }
    
    
}
