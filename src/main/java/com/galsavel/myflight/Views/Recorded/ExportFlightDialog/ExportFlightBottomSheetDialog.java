/*
 * Bottom sheet that lets the user export one transmitter's flight from a session as KML, TXT or
 * both. The fragment arguments supply the session and transmitter ids before initComponents wires
 * the views. The two selection flags drive both the highlight colours and the mode chosen in
 * startExportFiles. That method swaps the selection panel for a progress panel and runs an
 * ExportFlightFile task, and onPostExecuteExportFlightFile then turns the same button into a share
 * or retry action. The running task is kept in a field so a retry or a confirmed dismiss can
 * cancel it first.
 */
package com.galsavel.myflight.Views.Recorded.ExportFlightDialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Views.MainActivity;

import java.io.File;
import java.util.AbstractMap;

public class ExportFlightBottomSheetDialog extends BottomSheetDialogFragment implements ExportFlightFileEvents {

    private final String TAG = "ExportFlightDialog";

    private ImageButton ibtn_dismiss;
    private Button btn_export_flight;
    private LinearLayout ly_kml;
    private LinearLayout ly_txt;
    private LinearLayout ly_export_flight_2, ly_export_flight_1;
    private TextView tv_export_flight_status;
    private ProgressBar prg_export_flight;


    private String session_id=null;
    private Integer transmitter_id=null;

    private boolean kml_selected=false;
    private boolean txt_selected=false;

    /**
     * Set by startExportFiles and read back when the task finishes, so the result is handled for
     * the mode it was started with.
     */
    Integer mode = null;

    public ExportFlightBottomSheetDialog(){
        // Back presses and outside taps do not close the sheet; it closes only through the confirm
        // dialog or after sharing.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottomsheetdialog_export_flight, container, false);
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments bundle must be present or this throws; a missing transmitter_id key reads
        // as 0 through getInt.
        this.session_id = getArguments().getString("session_id");
        this.transmitter_id = getArguments().getInt("transmitter_id");


        // Runs after onCreateView, so getView already returns the inflated layout that
        // initComponents looks up.
        this.initComponents();
    }

    private void initComponents(){

        this.ibtn_dismiss = getView().findViewById(R.id.ibtn_dismiss);
        this.ibtn_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askForDismiss();
            }
        });

        this.btn_export_flight = getView().findViewById(R.id.btn_export_flight);
        this.btn_export_flight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startExportFiles();
            }
        });

        this.ly_export_flight_1 = getView().findViewById(R.id.ly_export_flight_1);

        this.ly_kml = getView().findViewById(R.id.ly_kml);
        this.ly_kml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap toggles the flag, and the colours are repainted to match.
                kml_selected=!kml_selected;
                updateSelectedFiles();
            }
        });

        this.ly_txt = getView().findViewById(R.id.ly_txt);
        this.ly_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txt_selected=!txt_selected;
                updateSelectedFiles();
            }
        });

        this.ly_export_flight_2 = getView().findViewById(R.id.ly_export_flight_2);
        this.tv_export_flight_status = getView().findViewById(R.id.tv_export_flight_status);
        this.prg_export_flight = getView().findViewById(R.id.prg_export_flight);

        // Paints the initial state, with both formats unselected.
        updateSelectedFiles();
    }

    private void updateSelectedFiles(){
        if(kml_selected)
            this.ly_kml.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        else
            this.ly_kml.setBackgroundColor(getResources().getColor(R.color.colorSemiTransparent));

        if(txt_selected)
            this.ly_txt.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        else
            this.ly_txt.setBackgroundColor(getResources().getColor(R.color.colorSemiTransparent));
    }

    private void startExportFiles(){

        // 0: kml and txt, 1: kml only, 2: txt only, null: nothing selected
        mode = (kml_selected&&txt_selected)?Integer.valueOf(0): (kml_selected&&!txt_selected)?Integer.valueOf(1): (!kml_selected&&txt_selected)?2:null;
        // With nothing selected the click is ignored and the UI is left unchanged.
        if(mode == null)
            return;

        // Disabled and dimmed so the export cannot be started again while a task runs.
        this.btn_export_flight.setEnabled(false);
        this.btn_export_flight.setAlpha(0.25f);

        // Hides the selection panel and shows the progress spinner with an in-progress message.
        this.ly_export_flight_1.setVisibility(View.GONE);
        this.prg_export_flight.setVisibility(View.VISIBLE);
        this.tv_export_flight_status.setText(getResources().getString(R.string.tv_export_flight_2));
        this.ly_export_flight_2.setVisibility(View.VISIBLE);

        // A previous task, for example from a retry, is cancelled before a new one replaces it.
        if(this.export_task!=null ){
            export_task.cancel(true);
        }
        this.export_task = new ExportFlightFile(this, mode);
        // The session id and transmitter id are passed together as a single key-value pair.
        this.export_task.execute(new AbstractMap.SimpleEntry<>(this.session_id, this.transmitter_id));
    }

    /**
     * Holds the latest task so that a retry or a dismiss can cancel it.
     */
    ExportFlightFile export_task=null;

    @Override
    public void onPostExecuteExportFlightFile(final File exported_file) {
        this.prg_export_flight.setVisibility(View.GONE);

        // The three branches for modes 0, 1 and 2 handle a result in the same way.
        if(mode==0){
            if(exported_file!=null){
                this.tv_export_flight_status.setText(getResources().getString(R.string.tv_export_flight_3));
                this.btn_export_flight.setText(getResources().getString(R.string.btn_export_flight_finish));
                // The export button's listener is replaced, so the next tap shares the file rather
                // than exporting again.
                this.btn_export_flight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareFile(exported_file.getAbsolutePath());
                    }
                });
            }else{
                this.tv_export_flight_status.setText(getResources().getString(R.string.tv_export_flight_4));
                this.btn_export_flight.setText(getResources().getString(R.string.btn_export_flight_retry));
                // On failure the button becomes a retry that reruns startExportFiles with the
                // current selection flags.
                this.btn_export_flight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startExportFiles();
                    }
                });
            }

        }else if(mode==1){
            if(exported_file!=null){
                this.tv_export_flight_status.setText(getResources().getString(R.string.tv_export_flight_3));
                this.btn_export_flight.setText(getResources().getString(R.string.btn_export_flight_finish));
                this.btn_export_flight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareFile(exported_file.getAbsolutePath());
                    }
                });
            }else{
                this.tv_export_flight_status.setText(getResources().getString(R.string.tv_export_flight_4));
                this.btn_export_flight.setText(getResources().getString(R.string.btn_export_flight_retry));
                this.btn_export_flight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startExportFiles();
                    }
                });
            }

        }else if(mode==2){
            if(exported_file!=null){
                this.tv_export_flight_status.setText(getResources().getString(R.string.tv_export_flight_3));
                this.btn_export_flight.setText(getResources().getString(R.string.btn_export_flight_finish));
                this.btn_export_flight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareFile(exported_file.getAbsolutePath());
                    }
                });
            }else{
                this.tv_export_flight_status.setText(getResources().getString(R.string.tv_export_flight_4));
                this.btn_export_flight.setText(getResources().getString(R.string.btn_export_flight_retry));
                this.btn_export_flight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startExportFiles();
                    }
                });
            }

        }

        // The button is re-enabled after either outcome so the share or retry action can be used.
        this.btn_export_flight.setEnabled(true);
        this.btn_export_flight.setAlpha(1f);

    }

    /**
     * The sheet is dismissed whether or not opening the share succeeds, for example when the host
     * activity is not a MainActivity.
     */
    private void shareFile(String file_path){
        try{
            ((MainActivity)getActivity()).openFileShare(file_path);
            dismiss();
        }catch (Exception ex){
            dismiss();
        }
    }

    /**
     * Asks before closing mid-export; the negative button does nothing and leaves the sheet open.
     */
    private void askForDismiss(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.tv_export_flight_5))
                .setMessage(getString(R.string.tv_export_flight_6))
                .setPositiveButton(getString(R.string.tv_export_flight_7), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissBeforeFinish();
                    }
                })
                .setNegativeButton(getString(R.string.tv_export_flight_8), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.show();
    }

    /**
     * Cancelling with AsyncTask.cancel means onPostExecute is not delivered for that task, so the
     * callback does not update views of a dismissed sheet.
     */
    private void dismissBeforeFinish(){
        if(this.export_task!=null ){
            export_task.cancel(true);
        }

        this.dismiss();
    }

}
