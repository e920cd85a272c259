/*
 * Bottom sheet that backs up the app's Realm database and hands the file to the host activity for
 * sharing. Once the views are bound, it starts a CreateBackupFile task, which deletes earlier
 * MyFlight- files from the app files directory and writes a fresh copy. While the task runs, the
 * sheet shows a running message and a progress bar, and its close button is disabled. The task's
 * callback hides the progress bar and re-enables closing. It then either shares the file and
 * closes the sheet, or leaves an error message in view.
 */
package com.galsavel.myflight.Views.Recorded.ShareBackupDialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Views.MainActivity;

import java.io.File;

public class ShareBackupSheetDialog extends BottomSheetDialogFragment implements CreateBackupFileEvents{

    /* -------------------------------------------------------
     *
     * DECLARATIONS
     *
     * -------------------------------------------------------*/

    private final String TAG = ShareBackupSheetDialog.class.getSimpleName();

    private ImageButton ibtn_dismiss;
    private TextView tv_share_backup_message;
    private ProgressBar prg_share_backup;

    private CreateBackupFile backup_task;

    /* -------------------------------------------------------
     *
     * CONSTRUCTOR
     *
     * -------------------------------------------------------*/

    public ShareBackupSheetDialog(){
        // Touches outside and the back key don't close the sheet. Only the dismiss button does,
        // and it is disabled while the backup runs.
        setCancelable(false);
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    /* -------------------------------------------------------
     *
     * CREATE VIEW
     *
     * -------------------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Infla la vista para el bottom sheet dialog
        return inflater.inflate(R.layout.bottomsheetdialog_share_backup, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound before the backup starts, because startDatabaseBackup writes to them.
        initComponents();
        startDatabaseBackup();

    }

    private void initComponents(){
        ibtn_dismiss = getView().findViewById(R.id.ibtn_dismiss);
        ibtn_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tv_share_backup_message = getView().findViewById(R.id.tv_share_backup_message);
        prg_share_backup = getView().findViewById(R.id.prg_share_backup);
    }

    private void startDatabaseBackup(){

        tv_share_backup_message.setText(R.string.storage_backup_running);
        prg_share_backup.setVisibility(View.VISIBLE);
        ibtn_dismiss.setEnabled(false);

        // An earlier task is cancelled so that only one backup task reports back.
        if(backup_task!=null){
            backup_task.cancel(true);
        }
        backup_task = new CreateBackupFile(this);
        backup_task.execute();



    }

    /* -------------------------------------------------------
     *
     * BACKUP FILE LISTENER
     *
     * -------------------------------------------------------*/

    @Override
    public void onPostExecuteCreateBackupFile(File value) {

        prg_share_backup.setVisibility(View.GONE);
        ibtn_dismiss.setEnabled(true);
        if(value!=null){
            tv_share_backup_message.setText(R.string.storage_backup_success);
            // The success text is set first, but shareFile dismisses the sheet right after the
            // share call.
            shareFile(value.getAbsolutePath());
        }else{
            // On failure the sheet stays open, with the error text and an enabled close button.
            tv_share_backup_message.setText(R.string.storage_backup_error);
        }

    }

    /* -------------------------------------------------------
     *
     * FILE SHARE METHODS
     *
     * -------------------------------------------------------*/

    private void shareFile(String value){
        try{
            ((MainActivity) getActivity()).openFileShare(value);
            dismiss();
        }catch (Exception e){
            dismiss();
        }
    }

}
