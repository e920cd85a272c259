/*
 * Walks the user through an app update inside a bottom sheet that cannot be closed by tapping
 * outside it. The step counter reveals one layout at a time: version info, a choice about backing
 * up, an optional database backup, then the download. The download first fetches the update URL
 * through a Retrofit call, then hands the response body to DownloadAppUpdate, which writes it to
 * disk and reports the saved path. The last tap passes that path to MainActivity's installer.
 * Dismissing through the confirmation dialog cancels any running work, runs CancelAppUpdate to
 * delete the files, and only then notifies the events listener.
 */
package com.galsavel.myflight.Views.Info.AppUpdateDialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.Networking.FileService;
import com.galsavel.myflight.Repository.Networking.Payloads.UpdatesPayload;
import com.galsavel.myflight.Views.Info.CustomBottomSheetEvents;
import com.galsavel.myflight.Views.MainActivity;
import com.galsavel.myflight.Views.Storage.CreateDatabaseBackup;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements both task callbacks so the backup and download tasks report their results straight
 * back to this sheet.
 */
public class AppUpdateBottomSheetDialog extends BottomSheetDialogFragment
        implements
        CreateDatabaseBackup.CreateDatabaseBackupEvents,
        DownloadAppUpdate.DownloadAppUpdateEvents
{
    private final String TAG = "AppUpdateSheetDialog";
    private final CustomBottomSheetEvents events;
    /**
     * Tracks the last revealed step: 0 shows version info, 1 the backup choice, 2 the backup, 3
     * the download. nextStep advances it as 0→1→2→3 or 0→1→3, and it stays at 3, where the next
     * button starts the install.
     */
    private int step = 0;
    /**
     * Supplies the version text, its description and the download URL; it is null only when the
     * no-argument constructor is used.
     */
    private UpdatesPayload updates;

    private ImageButton ibtn_dismiss;
    private NestedScrollView sv_app_update;
    private Button btn_next;
    private ConstraintLayout ly_step0;
    private TextView tv_step0_a;
    private TextView tv_step0_b;
    private ConstraintLayout ly_step1;
    private Switch sw_create_backup;
    private ConstraintLayout ly_step2;
    private TextView tv_backup_progress;
    private ProgressBar prg_backup_progress;
    private Button btn_backup_retry;
    private ConstraintLayout ly_step3;
    private TextView tv_download_progress;
    private ProgressBar prg_download_progress;
    private Button btn_download_retry;

    /**
     * Each running job is kept in a field so that a retry or a cancel can stop the earlier one
     * before replacing it.
     */
    private CreateDatabaseBackup backup_task;
    private DownloadAppUpdate download_task;
    private CancelAppUpdate cancel_task;
    private Call<ResponseBody> downloadCall;
    /**
     * Set by onPostExecuteDownloadAppUpdate; it is null after a failed download.
     */
    private String update_file_path;

    public AppUpdateBottomSheetDialog(CustomBottomSheetEvents events, UpdatesPayload updates) {
        this.events = events;
        this.setCancelable(false); //esto debe evitar que se cierre por el cancel al presionar afuera
        this.updates = updates;
    }

    /**
     * For the framework, which re-creates the sheet after a rotation or a process restore; without
     * the events and updates it was given, that sheet dismisses itself.
     */
    public AppUpdateBottomSheetDialog() {
        this(null, null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bottomsheetdialog_app_update, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null listener means the framework rebuilt the sheet without its arguments, so it
        // closes before initComponents would read the null updates.
        if (events == null) {
            dismiss();
            return;
        }

        initComponents();
    }

    ////INIT

    private void initComponents(){
        ibtn_dismiss = getView().findViewById(R.id.ibtn_dismiss);
        ibtn_dismiss.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            askForDismiss();
        }});

        sv_app_update = getView().findViewById(R.id.sv_app_update);
        // Keeps the scroll view from passing its scrolls up as nested scrolls to the sheet around
        // it.
        sv_app_update.setNestedScrollingEnabled(false);

        btn_next = getView().findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            nextStep();
        }});

        ly_step0 = getView().findViewById(R.id.ly_step0);
        tv_step0_a = getView().findViewById(R.id.tv_step0_a);
        // The string resource must hold a placeholder that takes the version.
        tv_step0_a.setText(String.format(getString(R.string.a_app_upd_8), updates.getApp_version()));
        tv_step0_b = getView().findViewById(R.id.tv_step0_b);
        // Shows the text between the first and second colon, so "2.0:Bug fixes" shows "Bug fixes".
        // The description must contain at least one colon.
        tv_step0_b.setText(updates.getApp_version_desc().split(":")[1]);

        ly_step1 = getView().findViewById(R.id.ly_step1);
        sw_create_backup = getView().findViewById(R.id.sw_create_backup);

        ly_step2 = getView().findViewById(R.id.ly_step2);
        tv_backup_progress = getView().findViewById(R.id.tv_backup_progress);
        prg_backup_progress = getView().findViewById(R.id.prg_backup_progress);
        btn_backup_retry = getView().findViewById(R.id.btn_backup_retry);
        btn_backup_retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startDatabaseBackup();
        }});

        ly_step3 = getView().findViewById(R.id.ly_step3);
        tv_download_progress = getView().findViewById(R.id.tv_download_progress);
        prg_download_progress = getView().findViewById(R.id.prg_download_progress);
        btn_download_retry = getView().findViewById(R.id.btn_download_retry);
        btn_download_retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startAppUpdateDownload();
        }});
    }

    private void scrollToBottom(){
        // Posted so the scroll runs after the layout pass has measured the step that was just made
        // visible.
        sv_app_update.post(new Runnable() { public void run() {
            sv_app_update.fullScroll(View.FOCUS_DOWN);
        }});
    }

    private void nextStep(){
        switch (step){
            case 0://->1
                ly_step1.setVisibility(View.VISIBLE);
                scrollToBottom();
                step = 1;
                break;
            case 1://->2 | 3
                // With the switch on, the backup runs first. With it off, the flow goes straight
                // to the download.
                if (sw_create_backup.isChecked()){
                    //->2(backup)->3(download)
                    ly_step2.setVisibility(View.VISIBLE);
                    scrollToBottom();
                    startDatabaseBackup();
                    step = 2;
                }else{
                    //->3(download)
                    ly_step3.setVisibility(View.VISIBLE);
                    scrollToBottom();
                    // The button is relabelled and disabled until onPostExecuteDownloadAppUpdate
                    // enables it after a successful download.
                    btn_next.setText(getResources().getString(R.string.a_app_upd_4));
                    btn_next.setEnabled(false);
                    btn_next.setAlpha(0.25f);
                    startAppUpdateDownload();
                    step = 3;
                }
                break;
            // Reached once the backup has reported back, whether it succeeded or not, because both
            // outcomes re-enable the button.
            case 2://->3
                ly_step3.setVisibility(View.VISIBLE);
                scrollToBottom();
                btn_next.setText(getResources().getString(R.string.a_app_upd_4));
                btn_next.setEnabled(false);
                btn_next.setAlpha(0.25f);
                startAppUpdateDownload();
                step = 3;
                break;
            // Only reachable while the button is enabled, which after step 3 means a download path
            // has been stored.
            case 3:
                finalizeUpdate();
                break;
        }
    }

    ////BACKUP

    private void startDatabaseBackup(){//backup th
        // The next button stays disabled until onPostExecuteCreateDatabaseBackup runs.
        btn_next.setEnabled(false);
        btn_next.setAlpha(0.25f);
        tv_backup_progress.setText(getResources().getString(R.string.a_app_upd_11));
        prg_backup_progress.setVisibility(View.VISIBLE);

        // A retry cancels the running backup before replacing the reference, so only the newest
        // task is tracked.
        if (backup_task != null) backup_task.cancel(true);
        backup_task = new CreateDatabaseBackup(this);
        backup_task.execute();
    }

    @Override
    public void onPostExecuteCreateDatabaseBackup(boolean success) {
        // Enabled on both outcomes, so the user can continue to the download even after a failed
        // backup.
        btn_next.setEnabled(true);
        btn_next.setAlpha(1f);
        prg_backup_progress.setVisibility(View.GONE);
        if (success){
            tv_backup_progress.setText(getResources().getString(R.string.a_app_upd_12));
            btn_backup_retry.setVisibility(View.GONE);
        }else{
            tv_backup_progress.setText(getResources().getString(R.string.a_app_upd_13));
            btn_backup_retry.setVisibility(View.VISIBLE);
        }
    }

    ////DOWNLOAD

    private void startAppUpdateDownload(){//update files download th
        btn_next.setEnabled(false);
        btn_next.setAlpha(0.25f);
        tv_download_progress.setText(getResources().getString(R.string.a_app_upd_14));
        prg_download_progress.setProgress(0);
        prg_download_progress.setVisibility(View.VISIBLE);

        // Cancelling an earlier call makes its onFailure fire as cancelled, and that callback
        // ignores it.
        if (downloadCall != null && downloadCall.isExecuted()) downloadCall.cancel();
        downloadCall = FileService.getInstance().getApi().downloadFileByUrl(updates.getApp_version_url());
        downloadCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The body is not read here. DownloadAppUpdate streams it to disk in the
                    // background.
                    createDownloadAppUpdateTask(response.body());
                }else{
                    // A non-2xx response is treated the same as a failed write.
                    onPostExecuteDownloadAppUpdate(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A cancelled call (a retry or the update cancelled) reports nothing.
                if (!call.isCanceled()) onPostExecuteDownloadAppUpdate(null);
            }
        });
    }

    private void createDownloadAppUpdateTask(ResponseBody body) {
        // A retry that reaches this point cancels the write task still running before starting a
        // new one.
        if (download_task != null) download_task.cancel(true);
        download_task = new DownloadAppUpdate(this);
        download_task.execute(body);
    }

    @Override
    public void onProgressUpdateDownloadAppUpdate(int progress) {
        // Receives a percentage from 0 to 100 that DownloadAppUpdate has already computed.
        prg_download_progress.setProgress(progress);
    }

    @Override
    public void onPostExecuteDownloadAppUpdate(String file_path) {
        // Stored even when null, so a failed retry clears the path left by an earlier attempt.
        this.update_file_path = file_path;

        prg_download_progress.setVisibility(View.GONE);
        if (file_path != null){
            btn_next.setEnabled(true);
            btn_next.setAlpha(1f);
            tv_download_progress.setText(getResources().getString(R.string.a_app_upd_15));
            btn_download_retry.setVisibility(View.GONE);
        }else{
            btn_next.setEnabled(false);
            btn_next.setAlpha(0.25f);
            tv_download_progress.setText(getResources().getString(R.string.a_app_upd_16));
            btn_download_retry.setVisibility(View.VISIBLE);
        }
    }

    ////FINISH

    private void finalizeUpdate() {
        // If the host is not MainActivity or the installer call throws, the sheet simply closes.
        try{
            ((MainActivity)getActivity()).openAppInstaller(update_file_path);
        }catch (Exception e){dismiss();}
    }

    ////DISMISS & CANCEL

    private void askForDismiss() {
        // Confirms before cancelling. The negative button does nothing and leaves the update flow
        // where it was.
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.a_app_upd_17))
                .setMessage(getString(R.string.a_app_upd_18))
                .setPositiveButton(getString(R.string.a_app_upd_19), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialogInterface, int i) {
                    createCancelAppUpdateTask();
                }})
                .setNegativeButton(getString(R.string.a_app_upd_20), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialogInterface, int i) {
                }}).show();
    }

    /**
     * Stops the backup, the network call and the write task, and replaces any earlier cancel task.
     * The sheet is dismissed only after the files have been deleted in the background.
     */
    private void createCancelAppUpdateTask() {
        if (backup_task != null) backup_task.cancel(true);
        if (downloadCall != null) downloadCall.cancel();
        if (download_task != null) download_task.cancel(true);
        if (cancel_task != null) cancel_task.cancel(true);
        cancel_task = new CancelAppUpdate(new CancelAppUpdate.CancelAppUpdateEvents() {
            @Override
            public void onPostExecuteCancelAppUpdate() {
                dismissBeforeFinish();
            }
        });
        cancel_task.execute();
    }

    private void dismissBeforeFinish(){
        // The listener is told first, before dismiss, while the sheet is still attached.
        events.onDismiss();
        dismiss();
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }
}
