/*
 * Shows a bottom sheet that imports one session named in its arguments, compacts the Realm
 * database when the import succeeds, and closes itself after a short delay. onActivityCreated
 * looks up the views, puts session_scheme and session_id into selected_session, and starts an
 * ImportSelectedSession task, passing this dialog as the listener. The task's callback reads one
 * Boolean result. True leads to compactDatabase and false to an error text. Both paths end in
 * autoDismiss, which closes the sheet two seconds later.
 */
package com.galsavel.myflight.Views.Storage.ImportDialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Views.Storage.ImportSelectedSession;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

public class ImportBottomSheetDialog extends BottomSheetDialogFragment implements ImportSelectedSession.ImportSelectedSessionEvents{
    private final String TAG = "ImportBottomSheetDialog";

    private ImageButton ibtn_dismiss;
    private TextView tv_import_message;

    /**
     * Maps a scheme to a session id and is handed whole to the import task; each onActivityCreated
     * adds one entry, and a second put with the same scheme replaces the id.
     */
    private final Map<Integer, Long> selected_session = new HashMap<>();

    private ImportSelectedSession import_task;

    public ImportBottomSheetDialog() {
        // With cancel turned off, the sheet closes only through the dismiss button or autoDismiss.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottomsheetdialog_import, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views must be found before startFlightImport, which writes the status text and
        // disables the button.
        initComponents();
        // The caller must set arguments on this fragment; under Bundle's defaults, a missing key
        // reads as 0 for both getLong and getInt.
        Long session_id = getArguments().getLong("session_id");
        Integer session_scheme = getArguments().getInt("session_scheme");
        selected_session.put(session_scheme, session_id);

        startFlightImport();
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
        tv_import_message = getView().findViewById(R.id.tv_import_message);
    }





    /* ------------ SESSION IMPORT ------------ */

    private void startFlightImport(){
        tv_import_message.setText(R.string.import_session_message);
        // The dismiss button stays disabled while the import runs and is turned back on only
        // inside compactDatabase.
        ibtn_dismiss.setEnabled(false);

        if(import_task != null){
            import_task.cancel(true);
        }

        import_task = new ImportSelectedSession(this);
        import_task.execute(selected_session);
    }

    @Override
    public void onPostExecuteImportSelectedRealmSession(Map<Long, Boolean> session_imported) {
        // Only the first key from the map's key set is checked; its Boolean value chooses between
        // compaction and the error text.
        if(session_imported.get(session_imported.keySet().toArray()[0])){
            compactDatabase();
        }

        else{
            tv_import_message.setText(R.string.import_session_error);
            // On this path the button stays disabled, so only the delayed dismiss closes the
            // sheet.
            autoDismiss();
        }
    }

    private void compactDatabase(){
        // The status text changes before compaction starts, since compaction runs on this thread
        // inside the callback.
        tv_import_message.setText(R.string.import_session_compacting);

        try{
            // A default Realm instance is obtained and closed at once, and then compactRealm runs
            // on the configuration held in a static field of the application class.
            Realm.getDefaultInstance().close();
            Realm.compactRealm(MyFlight.current_realm_config);
        } catch (Exception e){

        } finally {
            // The finally block runs whether close or compaction throws, so the button is turned
            // back on and dismissal is scheduled in every case; if an exception is caught, the
            // text keeps the compacting message.
            ibtn_dismiss.setEnabled(true);
            autoDismiss();
        }
    }

    private void autoDismiss(){
        // The runnable is posted on the calling thread's looper with a 2000 ms delay, one second
        // shorter than the backup sheet's delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 2000);
    }


    /* ------------ OVERRIDDEN METHODS ------------ */

    @Override
    public int getTheme(){ return R.style.BottomSheetDialogTheme; }


}
