/*
 * Shows the score of one recorded flight session in a full-screen dialog that cannot be closed by
 * touching outside it. After the views are bound, the session and id from the fragment arguments
 * start a GenerateScore background task. Its result arrives in onPostExecuteGenerateScore, which
 * stores it in my_score, applies the current capture spinner and recovery switch to it and draws
 * the whole sheet. Later changes to those two controls update my_score and redraw only the
 * conditional scores and the total. The dismiss button stays disabled while a task runs, and a
 * running task is cancelled when the view is destroyed.
 */
package com.galsavel.myflight.Views.Recorded.ScoreDialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galsavel.myflight.Models.SessionScore;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScoreDialog extends DialogFragment implements GenerateScore.GenerateScoreEvents {

    /* -------------------------------------------------------
     *
     * DECLARATIONS
     *
     * -------------------------------------------------------*/

    private final String TAG = ScoreDialog.class.getSimpleName();

    /**
     * Bound in initComponents. No listener or draw call can reach them before then, since the
     * listeners are attached there and drawing waits for the task result.
     */
    private ImageButton ibtn_dismiss;
    private TextView tv_descalificacion, tv_total_score, tv_techo_value, tv_remontada_value, tv_servicio_value, tv_ataque_value;
    private TextView tv_techo_score, tv_remontada_score, tv_servicio_score, tv_ataque_score, tv_captura_score, tv_recuperacion_score;
    private TextView tv_flightname, tv_flightdate, tv_flightduration;
    private ImageView img_cup;
    private ProgressBar prg_techo, prg_remontada, prg_servicio, prg_ataque, prg_captura, prg_recuperacion;
    private Spinner spn_captura;
    private ArrayAdapter<CharSequence> spn_captura_adapter;
    private Switch sw_recuperacion;

    /**
     * Read from the fragment arguments. The score task starts only when both are non-null.
     */
    private String selected_session = null;
    private Integer selected_id = null;
    private GenerateScore score_task;
    /**
     * Result of the last finished task, or null until one arrives. The spinner and switch
     * listeners do nothing while it is null.
     */
    private SessionScore my_score = null;

    /* -------------------------------------------------------
     *
     * CONSTRUCTOR
     *
     * -------------------------------------------------------*/

    public ScoreDialog(){
        // Stops a touch outside from closing the dialog. The back key is handled by the dialog
        // built in onCreateDialog.
        setCancelable(false);
    }

    /* -------------------------------------------------------
     *
     * CREATE VIEW
     *
     * -------------------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Infla la vista del diálogo

        return inflater.inflate(R.layout.session_score_layout, container, false);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the content

        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Back calls dismiss directly instead of the default cancel, which the non-cancelable
        // setting would block, so the back key still closes the dialog.
        Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The empty root only fills the dialog until DialogFragment sets the view from
        // onCreateView as its content.
        dialog.setContentView(root);
        // A transparent window that fills the screen lets the inflated layout alone decide what
        // the dialog looks like.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments must be non-null. getInt gives 0 when the key is missing, so selected_id is
        // never null after this, and only a missing session_id keeps the task from starting.
        selected_session = getArguments().getString("session_id");
        selected_id = getArguments().getInt("selected_id");

        // Views must be bound first, because startScoretask disables the dismiss button.
        initComponents();
        startScoretask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A score still being generated is dropped with the dialog's views.
        if(score_task!=null){
            score_task.cancel(true);
        }
    }

    private void initComponents(){
        ibtn_dismiss = getView().findViewById(R.id.ibtn_dismiss);
        ibtn_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //Banner
        img_cup = getView().findViewById(R.id.img_cup);
        tv_descalificacion = getView().findViewById(R.id.tv_descalificacion);
        tv_flightname = getView().findViewById(R.id.tv_flightname);
        tv_flightdate = getView().findViewById(R.id.tv_flightdate);
        tv_flightduration = getView().findViewById(R.id.tv_flightduration);

        //Scores
        tv_total_score = getView().findViewById(R.id.tv_total_score);
        tv_techo_value = getView().findViewById(R.id.tv_techo_value);
        tv_techo_score = getView().findViewById(R.id.tv_techo_score);
        tv_remontada_value = getView().findViewById(R.id.tv_remontada_value);
        tv_remontada_score = getView().findViewById(R.id.tv_remontada_score);
        tv_servicio_value = getView().findViewById(R.id.tv_servicio_value);
        tv_servicio_score = getView().findViewById(R.id.tv_servicio_score);
        tv_ataque_value = getView().findViewById(R.id.tv_ataque_value);
        tv_ataque_score = getView().findViewById(R.id.tv_ataque_score);
        tv_captura_score = getView().findViewById(R.id.tv_captura_score);
        tv_recuperacion_score = getView().findViewById(R.id.tv_recuperacion_score);

        prg_techo = getView().findViewById(R.id.prg_techo);
        prg_remontada = getView().findViewById(R.id.prg_remontada);
        prg_servicio = getView().findViewById(R.id.prg_servicio);
        prg_ataque = getView().findViewById(R.id.prg_ataque);
        prg_captura = getView().findViewById(R.id.prg_captura);
        prg_recuperacion = getView().findViewById(R.id.prg_recuperacion);

        //Condicionales
        spn_captura = getView().findViewById(R.id.spn_captura);
        spn_captura_adapter = ArrayAdapter.createFromResource(getContext(), R.array.score_capturas, android.R.layout.simple_spinner_item);
        spn_captura_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn_captura.setAdapter(spn_captura_adapter);
        spn_captura.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The item's position is the value stored as capture; for example, the third entry
                // of score_capturas gives 2.
                updateCaptura(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sw_recuperacion = getView().findViewById(R.id.sw_recuperacion);
        sw_recuperacion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateRecuperacion(isChecked);
            }
        });
    }

    private void startScoretask(){
        if(selected_session!=null && selected_id!=null){

            // The dialog can't be closed by its button until the result arrives.
            // onPostExecuteGenerateScore enables it again whether or not a score came back.
            ibtn_dismiss.setEnabled(false);

            // Only one task runs at a time: an earlier one is cancelled before the new one
            // replaces it.
            if(score_task!=null){
                score_task.cancel(true);
            }

            score_task = new GenerateScore(this, selected_session);
            score_task.execute(selected_id);

        }
    }

    /**
     * Changes made before the score loads are not applied here; the result applies the controls'
     * state when it arrives.
     */
    private void updateCaptura(int value){
        if(my_score!=null){
            my_score.setCaptura(value);
            drawScores(true);
        }
    }

    private void updateRecuperacion(boolean value){
        if(my_score!=null){
            my_score.setRecuperado(value);
            drawScores(true);
        }
    }

    /**
     * Requires my_score to be non-null. With condicionalesOnly true, only the capture and recovery
     * rows and the total are redrawn, because the other rows don't depend on the two controls.
     */
    private void drawScores(boolean condicionalesOnly){

        if(!condicionalesOnly) {
            if (my_score.id != null) {
                // id must hold a millisecond timestamp written as digits, otherwise Long.parseLong
                // throws NumberFormatException.
                Date titleDate = new Date(Long.parseLong(my_score.id));
                tv_flightdate.setText(Utils.getFormattedShortDate(titleDate));
            }

            if (my_score.name != null) {
                tv_flightname.setText(my_score.name);
            }

            if (my_score.duration != null) {
                tv_flightduration.setText(my_score.duration);

                //Show badge
                Date flightDuration = Utils.getDateFromChronoSim(my_score.duration);
                Calendar gc = GregorianCalendar.getInstance();
                gc.setTime(flightDuration);

                // The chronometer shows hours as "H:MM:SS", which this "mm:ss" parse misreads, so
                // a duration with an hour field is at least an hour and never gets the cup.
                int minutes = gc.get(Calendar.MINUTE);
                // For "07:45" the split gives two parts, so the cup shows when the parsed minute
                // field is below 10. A value with three parts always shows the disqualification
                // text.
                if(minutes<10 && my_score.duration.split(":").length < 3){
                    img_cup.setVisibility(View.VISIBLE);
                    tv_descalificacion.setVisibility(View.GONE);
                }else{
                    tv_descalificacion.setVisibility(View.VISIBLE);
                    img_cup.setVisibility(View.GONE);
                }


            }

            tv_techo_value.setText(my_score.techo_value + " m");
            tv_techo_score.setText(Utils.ONEDECIMAL.format(my_score.techo) + " / 20");

            tv_remontada_value.setText(Utils.ONEDECIMAL.format(my_score.remontada_value) + " m/min");
            tv_remontada_score.setText(Utils.ONEDECIMAL.format(my_score.remontada) + " / 11,3");

            tv_servicio_value.setText(Utils.ONEDECIMAL.format(my_score.servicio_value) + " º");
            tv_servicio_score.setText(Utils.ONEDECIMAL.format(my_score.servicio) + " / 10");

            tv_ataque_value.setText(Math.round(my_score.ataque_value) + " km/h");
            tv_ataque_score.setText(Utils.ONEDECIMAL.format(my_score.ataque) + " / 10");

            // The animated setProgress overload exists only from API 24 (N). Older devices set the
            // value without animation.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                prg_techo.setProgress(Math.round(my_score.techo), true);
                prg_remontada.setProgress(Math.round(my_score.remontada), true);
                prg_servicio.setProgress(Math.round(my_score.servicio), true);
                prg_ataque.setProgress(Math.round(my_score.ataque), true);
            }else{
                prg_techo.setProgress(Math.round(my_score.techo));
                prg_remontada.setProgress(Math.round(my_score.remontada));
                prg_servicio.setProgress(Math.round(my_score.servicio));
                prg_ataque.setProgress(Math.round(my_score.ataque));
            }

        }

        tv_captura_score.setText(Utils.ONEDECIMAL.format(my_score.captura) + " / " + Math.round(my_score.captura_max));
        // The max is set before the progress because setProgress clamps to the current max. With a
        // captura_max of 15.4 the bar gets a max of 15.
        prg_captura.setMax(Math.round(my_score.captura_max));

        // Math.floor returns a double, so a recovery of 12.7 prints as "12.0 / 20".
        tv_recuperacion_score.setText(Math.floor(my_score.recuperacion)  + " / 20");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            prg_captura.setProgress(Math.round(my_score.captura), true);
            prg_recuperacion.setProgress(Math.round(my_score.recuperacion), true);
        }else{
            prg_captura.setProgress(Math.round(my_score.captura));
            prg_recuperacion.setProgress(Math.round(my_score.recuperacion));
        }

        // Redrawn on every call, since a new capture or recovery value changes the total.
        tv_total_score.setText(Utils.ONEDECIMAL.format(my_score.getTotal()));

    }

    /* -------------------------------------------------------
     *
     * SCORE EVENTS
     *
     * -------------------------------------------------------*/

    @Override
    public void onPostExecuteGenerateScore(SessionScore value) {
        // Enabled even when value is null, so a failed generation still leaves a way to close the
        // dialog.
        ibtn_dismiss.setEnabled(true);

        if(value!=null) {
            my_score = value;
            // Choices made while the score was generated apply now.
            my_score.setCaptura(spn_captura.getSelectedItemPosition());
            my_score.setRecuperado(sw_recuperacion.isChecked());
            drawScores(false);
        }


    }
}
