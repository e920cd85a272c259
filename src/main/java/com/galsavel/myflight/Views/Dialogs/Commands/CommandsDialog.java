/*
 * Shows a dialog for one transmitter where the user picks one of three command icons, may type a
 * value, and sends or clears the command through the API. The caller passes the transmitter id and
 * the starting command as arguments. onCreateDialog reads them before building the views, then
 * replays a click on the matching icon so the highlight, description and input row match it.
 * Sending and clearing both disable the controls, enqueue an asynchronous request and re-enable
 * the controls in the callback, reporting the outcome in a toast through the application context
 * kept in onAttach.
 */
package com.galsavel.myflight.Views.Dialogs.Commands;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.Networking.EulocApi;
import com.galsavel.myflight.Repository.Networking.RetrofitService;
import com.galsavel.myflight.Utils.InputFilterNumericRange;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommandsDialog extends AppCompatDialogFragment {

    private final String TAG = "CommandsDialog";
    //Transmitter selected
    private Integer id = null;
    //Selected command
    private Integer selectedCommand = 1;


    //API
    private final EulocApi api = RetrofitService.createService(EulocApi.class);

    //Application context: the answer of a request may come after the dialog is dismissed
    private Context context;

    //Views
    private ImageButton ibtn_dismiss;
    private TextView tv_command_selected_id;
    private TextView tv_command_description;
    private LinearLayout ly_command_input;
    private TextView edtext_input_label;
    private EditText command_edtext_input;
    private Button btn_clear_command, btn_send_command;
    private ImageView iv_command_sleep;
    private ImageView iv_command_batterysave;
    private ImageView iv_command_track;

    public CommandsDialog() {
        // With cancelation off, the back key and touches outside the dialog do not dismiss it, so
        // the dismiss image button, through closeDialog, is the way to close it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_commands, null);

        builder.setView(view);

        // Both values come from the arguments bundle, which must be set before the dialog is
        // shown; getInt yields 0 for a missing key. They are read before initComponents because it
        // displays id and uses selectedCommand to pick the starting icon.
        id = getArguments().getInt("transmitter_id");
        selectedCommand = getArguments().getInt("selected_command");

        initComponents(view);





        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context.getApplicationContext();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initComponents(View view) {
        tv_command_selected_id = view.findViewById(R.id.tv_command_selected_id);
        tv_command_selected_id.setText(String.valueOf(id));
        ibtn_dismiss = view.findViewById(R.id.ibtn_dismiss);
        ibtn_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });
        tv_command_description = view.findViewById(R.id.tv_command_description);
        ly_command_input = view.findViewById(R.id.ly_command_input);
        edtext_input_label = view.findViewById(R.id.edtext_input_label);
        command_edtext_input = view.findViewById(R.id.command_edtext_input);
        command_edtext_input.setFilters(new InputFilter[]{new InputFilterNumericRange("1", "12")});
        btn_send_command = view.findViewById(R.id.btn_send_command);
        btn_send_command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommand();
            }
        });
        btn_clear_command = view.findViewById(R.id.btn_clear_command);
        btn_clear_command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearCommand();
            }
        });
        iv_command_sleep = view.findViewById(R.id.iv_command_sleep);
        iv_command_sleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetImageViewBackgrounds();
                iv_command_sleep.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                selectedCommand = 1;
                tv_command_description.setText(getResources().getString(R.string.command_sleep_info));
                // Only the sleep command takes a user value, so only it shows the input row; the
                // other two use INVISIBLE, which hides the row but keeps its space so the layout
                // does not shift.
                ly_command_input.setVisibility(View.VISIBLE);
            }
        });
        iv_command_batterysave = view.findViewById(R.id.iv_command_batterysave);
        iv_command_batterysave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetImageViewBackgrounds();
                iv_command_batterysave.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                selectedCommand = 3;
                tv_command_description.setText(getResources().getString(R.string.command_batterysave_info));
                ly_command_input.setVisibility(View.INVISIBLE);
            }
        });

        iv_command_track = view.findViewById(R.id.iv_command_track);
        iv_command_track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetImageViewBackgrounds();
                iv_command_track.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                selectedCommand = 4;
                tv_command_description.setText(getResources().getString(R.string.command_track_info));
                ly_command_input.setVisibility(View.INVISIBLE);
            }
        });






        // performClick runs the icon's listener, which itself sets the highlight, the description,
        // the input row and selectedCommand; a value outside 1 to 3 leaves no icon highlighted and
        // selectedCommand as received.
        if(selectedCommand == 1) {
            iv_command_sleep.performClick();
        } else if(selectedCommand == 2) {
            iv_command_batterysave.performClick();
        } else if(selectedCommand == 3) {
            iv_command_track.performClick();
        }
    }


    private void closeDialog() {
        dismiss();
    }

    private void sendCommand() {
        //Mode
        Integer mode = 1;

        //Sleep command takes its value from the input field
        if(selectedCommand == 1) {
            // For sleep, mode starts as null so that a blank or non-numeric field, where parseInt
            // throws and the exception is swallowed, is stopped by the check below; for example
            // the text "7" gives mode 7. The other commands keep the default mode 1.
            mode = null;
            try {
                mode = Integer.parseInt(command_edtext_input.getText().toString());
            } catch (Exception e) {
            }
        }

        //Validate input
        if (mode == null && selectedCommand == 1) {
            // Returns before setupButtons, so the controls stay enabled and no request is made.
            showMessage((getResources().getString(R.string.command_dialog_input_message)));
            return;
        }

        //Send command
        //Disable buttons to wait for request result
        setupButtons(false);

        //Send command to the transmitter and wait for server response (fail or success)
        api.setCommand("Bearer " + MyFlight.preferences.getApitoken(), id, selectedCommand, mode).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                // Both callbacks re-enable the controls, so the dialog does not stay locked after
                // a success, a rejection or a failed request.
                setupButtons(true);

                // && short-circuits, so the Boolean body is read only for a successful HTTP
                // status; a successful response whose body is false still shows the failure
                // message.
                if (response.isSuccessful() && response.body()) {
                    //Data changed
                    showMessage(context.getResources().getString(R.string.command_send_setted));

                } else {
                    //data not changed or some error
                    showMessage(context.getResources().getString(R.string.command_send_failure));
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {

                // Retrofit calls onFailure when no HTTP response arrived at all, such as on a
                // network error; error statuses reach onResponse instead.
                setupButtons(true);

                //Failed request
                showMessage(context.getResources().getString(R.string.command_send_failure));
            }
        });
    }

    /**
     * Sends command 0 with mode 1 for the same transmitter, whatever icon is selected and whatever
     * the input holds, so nothing is validated first; the outcome uses the deleted messages rather
     * than the send ones.
     */
    private void clearCommand() {
        //Disable buttons to wait for request result
        setupButtons(false);

        //Clear transmitter command and wait for server response (fail or success)
        api.setCommand("Bearer " + MyFlight.preferences.getApitoken(), id, 0, 1).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                setupButtons(true);

                if (response.isSuccessful() && response.body()) {
                    //Data changed
                    showMessage(context.getResources().getString(R.string.command_send_deleted));

                } else {
                    //data not changed or some error
                    showMessage(context.getResources().getString(R.string.command_send_deleted_failure));
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {

                setupButtons(true);

                //Failed request
                showMessage(context.getResources().getString(R.string.command_send_deleted_failure));
            }
        });
    }

    /**
     * Uses the application context, which a late network callback still has after the fragment
     * is detached.
     */
    private void showMessage(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Locks or unlocks the three icons and both action buttons together, so no second request or
     * change of command can start while one is pending. The dismiss button is not touched, so the
     * dialog can still be closed during a request.
     */
    private void setupButtons(boolean enable) {


        //Buttons enable
        btn_clear_command.setEnabled(enable);
        btn_send_command.setEnabled(enable);
        iv_command_sleep.setEnabled(enable);
        iv_command_batterysave.setEnabled(enable);
        iv_command_track.setEnabled(enable);



        //Buttons alpha
        if (enable) {
            btn_clear_command.setAlpha(1.0f);
            btn_send_command.setAlpha(1.0f);
            iv_command_sleep.setAlpha(1.0f);
            iv_command_batterysave.setAlpha(1.0f);
            iv_command_track.setAlpha(1.0f);


        } else {
            // A quarter alpha dims the disabled controls as the visual cue; 1.0 restores full
            // opacity.
            btn_clear_command.setAlpha(0.25f);
            btn_send_command.setAlpha(0.25f);

            iv_command_sleep.setAlpha(0.25f);
            iv_command_batterysave.setAlpha(0.25f);
            iv_command_track.setAlpha(0.25f);
        }
    }

    /**
     * Each icon listener calls this before coloring its own background, so at most one icon shows
     * the highlight at a time.
     */
    private void resetImageViewBackgrounds() {
        iv_command_sleep.setBackgroundColor(Color.TRANSPARENT);
        iv_command_batterysave.setBackgroundColor(Color.TRANSPARENT);
        iv_command_track.setBackgroundColor(Color.TRANSPARENT);
    }
}
