/*
 * Runs a bottom-sheet wizard that downloads a firmware file, turns each text line into a binary
 * frame, and writes the frames to a radio transmitter over Bluetooth through a receiver. The
 * visible panel moves through step values 1, 2, 4 and 5 on each Next press. update_status is a
 * separate state machine that only incoming replies advance, through onDataReceived and
 * updateFirmware. Each reply is checked and answered at once, usually by sending the next frame or
 * resending the last one. Bluetooth state callbacks, a Handler with delayed retries and a static
 * Timer share these fields with the UI.
 */
package com.galsavel.myflight.Views.Info.FrimwareUpdateDialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galsavel.myflight.Bluetooth.BluetoothInstaller;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.Networking.FileService;
import com.galsavel.myflight.Repository.Networking.Payloads.UpdatesPayload;
import com.galsavel.myflight.Utils.Utils;
import com.galsavel.myflight.Views.Info.CustomBottomSheetEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own Bluetooth state listener, data listener and download-task callback, so every
 * asynchronous result arrives in one of the overriding methods below and updates the shared fields
 * directly.
 */
public class FirmwareUpdateBottomSheetDialog extends BottomSheetDialogFragment implements BluetoothInstaller.BluetoothStateListener, BluetoothInstaller.OnDataReceivedListener, DownloadFrimwareUpdate.DownloadFrimwareUpdateEvents
{
    private final String TAG = "FrimUpdateSheetDialog";
    /*
     * STEP 1 indicacions previes.
     * STEP 2 indicacions de actualització Bluetooth
     * STEP 4 descàrrega de l'arxiu de firmware.
     * STEP 5 actualització del firmware.
     */
    private int step = 1;

    /**
     * Short click tone for the reset-bootloader button, played on the alarm stream at maximum
     * generator volume; created per instance and released in onDestroy.
     */
    private final  ToneGenerator beep;
    /**
     * Endless fade (alpha 0 to 1 over 500 ms, reversing) used on the step 2 hint until a matching
     * bridge reply hides it.
     */
    private final Animation blink;

    private final CustomBottomSheetEvents events;

    /**
     * Last decimal digit of transmitter_id, with 0 mapped to 10; used as till_tx only when opening
     * the bridge for the reset path.
     */
    private final int transmitter_channel;
    private final int transmitter_id;
    /**
     * Kept so status 11 can compare the two id bytes of a reply; as in every outgoing frame,
     * element 1 is compared before element 0.
     */
    private final byte[] transmitter_id_lsbmsb;
    private final UpdatesPayload updates;
    private String receiver_name;

    /**
     * Non-null only between initBluetooth and stopBluetooth; the Bluetooth icon's click handler
     * uses the null check to choose between starting and stopping.
     */
    private BluetoothInstaller bluetooth;
    /**
     * Runs the 2 s delayed bridge configuration and reconnect steps; onDestroy clears it so no
     * delayed initBluetooth fires after teardown.
     */
    private final Handler handler = new Handler();

    private ImageView img_bluetooth;
    private ImageView img_bt_send;
    private ImageView img_bt_ok;
    private ImageView img_bt_err;
    private ImageButton ibtn_dismiss;
    private TextView tv_firmware_update_id;
    private NestedScrollView sv_firmware_update;

    private Button btn_next;

    private ConstraintLayout ly_step1;
    private TextView tv_step1_a;
    private TextView tv_step1_b;
    private TextView tv_step1_c;

    private ConstraintLayout ly_step2;
    private TextView tv_step2_a;
    private TextView tv_step2_b;
    private TextView tv_step2_c;

    private ConstraintLayout ly_step4;
    private TextView tv_download_progress;
    private ProgressBar prg_download_progress;
    private Button btn_download_retry;

    private ConstraintLayout ly_step5;
    private LinearLayout ly_update_progress_a;
    private LinearLayout ly_update_progress_b;
    private ImageView img_reset_bootloader;
    private FrameLayout ly_update_progress;

    private TextView tv_update_progress_a;
    private TextView tv_update_progress_b;
    private TextView tv_update_progress;

    private ProgressBar prg_update_progress;
    private Button btn_update_retry;

    /**
     * Only one parse task is kept; a new download cancels the previous task before starting its
     * own.
     */
    private DownloadFrimwareUpdate download_task;
    /**
     * Held so a repeated download from the retry button can cancel the earlier call before
     * enqueuing a new one.
     */
    private Call<ResponseBody> downloadCall;

    // Hex binari del firmware a carregar.
    private List<byte[]> firmware_data = new ArrayList<>();  // Llista dels valors byte de cada línia a gravar
    private ArrayList<String> memos = new ArrayList<>(); // Llista dels memos de cada linia a gravar. No es la adrecera real de la linia
    private byte[] vector_de_salto = null; // Un array de tipus byte que defineix el vector de salto del firmware del transmissor a actualitzar.
    private int current_line = 0; // La línea que s'està processant correntment
    private int update_status = 0; // 0 actualització Bluetooth només 10 reseteig transmisor. 1 seleccio de linia -> 2 finalitzacio linia...

    // Bufadors per a la comprovació del canvi de bootloader a programador
    private static Timer comprobadorBootloader;
    /**
     * Set by every incoming reply and cleared when the bootloader checker starts; the checker
     * reads it 2 s later to decide whether to resend the reset frame. The checker Timer above is
     * static, so all instances of this dialog share it.
     */
    private boolean respuesta_bootloader;

    public FirmwareUpdateBottomSheetDialog(CustomBottomSheetEvents events, int transmitter_id, UpdatesPayload updates)
    {
        this.events = events;
        setCancelable(false);
        this.transmitter_id = transmitter_id;
        String sItemp = String.valueOf(transmitter_id);
        // Takes the last digit of the decimal id: 1234 gives 4, 1230 gives 10, and id 0 from the
        // no-argument constructor also gives 10.
        this.transmitter_channel = (Integer.valueOf(sItemp.substring(sItemp.length()-1,sItemp.length())) == 0) ? 10 : Integer.valueOf(sItemp.substring(sItemp.length()-1,sItemp.length()));
        this.transmitter_id_lsbmsb = Utils.lsbmsb(transmitter_id);
        this.updates = updates;
        // Read once for the step texts; initBluetooth reads the preference again when it
        // auto-connects.
        this.receiver_name = MyFlight.preferences.getReceivername();

        beep = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        blink = new AlphaAnimation(0.0f, 1.0f);
        blink.setDuration(500);
        blink.setStartOffset(20);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
    }

    /*
     * Per al framework, que recrea el diàleg després d'una rotació o d'una restauració del procés;
     * sense els events, el transmissor i les actualitzacions que se li van donar, es tanca sol.
     */
    public FirmwareUpdateBottomSheetDialog()
    {
        this(null, 0, null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.bottomsheetdialog_firmware_update, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A recreated instance has no events callback, so it closes before initComponents, which
        // would otherwise dereference the null updates.
        if (events == null)
        {
            dismiss();
            return;
        }
        initComponents();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Delayed handler work is removed before Bluetooth is stopped, so a pending restart cannot
        // call initBluetooth after the connection is closed; the tone generator is released last.
        handler.removeCallbacksAndMessages(null);
        stopBluetooth();
        beep.release();
    }

    private void initComponents()
    {
        // Looks up the views of all step panels once; only step 1 starts visible and nextStep
        // reveals the others, so panels pile up down the scroll view instead of replacing each
        // other.
        this.img_bluetooth = getView().findViewById(R.id.img_bluetooth);
        this.img_bluetooth.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the link: connects when none exists, otherwise tears it down.
                // onServiceStateChanged later replaces or removes this listener as the state
                // changes.
                if(bluetooth == null)
                {
                    initBluetooth();
                }
                else
                {
                    stopBluetooth();
                }
            }
        });
        this.img_bt_send = getView().findViewById(R.id.img_bt_send);
        this.img_bt_ok = getView().findViewById(R.id.img_bt_ok);
        this.img_bt_err= getView().findViewById(R.id.img_bt_err);

        this.ibtn_dismiss = getView().findViewById(R.id.ibtn_dismiss);
        this.ibtn_dismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                askForDismiss();
            }
        });
        this.tv_firmware_update_id = getView().findViewById(R.id.tv_firmware_update_id);
        this.tv_firmware_update_id.setText(String.valueOf(this.transmitter_id));

        this.sv_firmware_update = getView().findViewById(R.id.sv_firmware_update);
        this.sv_firmware_update.setNestedScrollingEnabled(false);

        this.btn_next = getView().findViewById(R.id.btn_next);
        this.btn_next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                nextStep();
            }
        });
        /*
         * STEP 1 avisos previs.
         */
        this.ly_step1 = getView().findViewById(R.id.ly_step1);
        this.ly_step1.setVisibility(View.VISIBLE);
        this.tv_step1_a = getView().findViewById(R.id.tv_step1_a);
        this.tv_step1_a.setText(String.format(getString(R.string.a_rts_upd_9), updates.getRts_firmware() / 10));
        this.tv_step1_b = getView().findViewById(R.id.tv_step1_b);
        this.tv_step1_b.setText(String.format(getString(R.string.a_rts_upd_10), receiver_name));
        this.tv_step1_c = getView().findViewById(R.id.tv_step1_c);
        this.tv_step1_c.setText(String.format(getString(R.string.a_rts_upd_11), this.transmitter_id));
        /*
         * STEP 2 indicacions de actualització Bluetooth
         */
        this.ly_step2 = getView().findViewById(R.id.ly_step2);
        this.ly_step2.setVisibility(View.GONE);
        this.tv_step2_a = getView().findViewById(R.id.tv_step2_a);
        this.tv_step2_a.setText(String.format(getString(R.string.a_rts_upd_12), receiver_name));
        this.tv_step2_b = getView().findViewById(R.id.tv_step2_b);
        this.tv_step2_b.setText(String.format(getString(R.string.a_rts_upd_13), this.transmitter_id));
        this.tv_step2_c = getView().findViewById(R.id.tv_step2_c);
        this.tv_step2_c.setText(String.format(getString(R.string.a_rts_upd_32), this.transmitter_id));
        // The blinking keeps running until a matching bridge reply hides the view in
        // updateFirmware status 0.
        this.tv_step2_c.startAnimation(blink);
        /*
         * STEP 4 descàrrega de l'arxiu del firmware
         */
        this.ly_step4 = getView().findViewById(R.id.ly_step4);
        this.ly_step4.setVisibility(View.GONE);
        this.tv_download_progress = getView().findViewById(R.id.tv_download_progress);
        this.prg_download_progress = getView().findViewById(R.id.prg_download_progress);
        this.btn_download_retry = getView().findViewById(R.id.btn_download_retry);
        this.btn_download_retry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                 // Reruns the whole download, cancelling any earlier call and restarting from the
                 // network request.
                 startFirmwareUpdateDownload();
            }
        });
        /*
         * STEP 5 actualització de l'arxiu del firmware
         */
        this.ly_step5 = getView().findViewById(R.id.ly_step5);
        this.ly_step5.setVisibility(View.GONE);
        this.ly_update_progress_a = getView().findViewById(R.id.ly_update_progress_a);
        this.ly_update_progress_b = getView().findViewById(R.id.ly_update_progress_b);
        this.img_reset_bootloader = getView().findViewById(R.id.img_reset_bootloader);
        this.img_reset_bootloader.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Starts the reset path: status 10 makes the next reply count as the bridge
                // confirmation on the transmitter's own channel, after which the reset frame is
                // sent (see updateFirmware cases 10 and 11).
                animateResetBootloaderButton();
                update_status = 10;
                configRadioTransparentBridge(1,transmitter_channel);
            }
        });
        /*ly_update_progress_a*/
        this.tv_update_progress_a = getView().findViewById(R.id.tv_update_progress_a);
        this.tv_update_progress_a.setText(String.format(getString(R.string.a_rts_upd_19),transmitter_id));
        this.tv_update_progress_b = getView().findViewById(R.id.tv_update_progress_b);
        this.tv_update_progress_b.setText(String.format(getString(R.string.a_rts_upd_20),transmitter_id));
        /*ly_update_progress*/
        this.ly_update_progress = getView().findViewById(R.id.ly_update_progress);
        this.tv_update_progress = getView().findViewById(R.id.tv_update_progress);
        this.prg_update_progress = getView().findViewById(R.id.prg_update_progress);
        this.btn_update_retry = getView().findViewById(R.id.btn_update_retry);
        this.btn_update_retry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                retryFirmwareUpdate();
            }
        });
    }
    /**
     * Beeps and bounces the reset button (scale up 100 ms, back 100 ms); the button is disabled
     * for those 200 ms, so taps during the bounce are ignored.
     */
    private void animateResetBootloaderButton()
    {
        beep.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
        img_reset_bootloader.setEnabled(false);

        img_reset_bootloader.animate()
                .scaleX(1.2f)
                .scaleY(1.2f)
                .withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        img_reset_bootloader.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .withEndAction(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        img_reset_bootloader.setEnabled(true);
                                    }
                                })
                                .setDuration(100)
                                .start();
                    }
                })
                .setDuration(100)
                .start();
    }

    /**
     * Posting defers the scroll until the panel just made visible has been laid out, so FOCUS_DOWN
     * reaches the real bottom.
     */
    private void scrollToBottom()
    {
        sv_firmware_update.post(new Runnable()
        {
            @Override
            public void run()
            {
                sv_firmware_update.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Advances the visible panel once per Next press: 1, 2, 4, 5, then dismiss. Each move disables
     * Next; it is re-enabled by the event that completes the new stage, such as a bridge
     * confirmation, a successful download or a finished update.
     */
    private void nextStep()
    {
        switch(step)
        {
            case 1:
                /*
                 * A la finalització del step 1 sempre es passa a l'estat 2.
                 */
                this.ly_step2.setVisibility(View.VISIBLE);
                // Connecting here is what moves step 2 forward: once connected,
                // onServiceStateChanged opens the bridge, and a matching reply re-enables Next.
                scrollToBottom();
                this.btn_next.setEnabled(false);
                this.btn_next.setAlpha(0.2f);
                initBluetooth();
                step = 2;
                break;
            // By now updateFirmware status 0 has already moved to 1 and sent the
            // bootloader-and-erase frame, so the transmitter's answer may arrive while the file
            // downloads.
            case 2:
                this.ly_step4.setVisibility(View.VISIBLE);
                scrollToBottom();
                this.btn_next.setEnabled(false);
                this.btn_next.setAlpha(0.2f);
                startFirmwareUpdateDownload();
                step = 4;
                break;
            // Only reveals the update panel; the write is driven from that panel's buttons and
            // from replies handled in updateFirmware.
            case 4:
                this.ly_step5.setVisibility(View.VISIBLE);
                scrollToBottom();
                this.btn_next.setEnabled(false);
                this.btn_next.setAlpha(0.2f);
                step = 5;
                break;
            // Closes the dialog through the common cleanup path in dismissBeforeFinish.
            case 5:
                dismissBeforeFinish();
                break;
        }
    }

    /**
     * Puts the download panel into its busy state, then fetches the firmware URL from updates. A
     * non-2xx response and a network failure both end in onDownloadError; a successful body goes
     * to the parse task.
     */
    private void startFirmwareUpdateDownload()
    {
        this.btn_download_retry.setVisibility(View.GONE);
        this.btn_next.setEnabled(false);
        this.btn_next.setAlpha(0.2f);
        this.tv_download_progress.setText(getString(R.string.a_rts_upd_16));
        this.prg_download_progress.setVisibility(View.VISIBLE);
        // Si ja hi ha una descàrrega en curs es cancel·la abans de començar-ne una de nova.
        if (downloadCall != null && downloadCall.isExecuted()) {
            // isExecuted is true once a call has been enqueued, so any earlier call, finished or
            // not, is cancelled before the field is replaced.
            downloadCall.cancel();
        }
        downloadCall = FileService.getInstance().getApi().downloadFileByUrl(updates.getRts_firmware_url());
        downloadCall.enqueue(new Callback<ResponseBody>()
        {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                if(response.isSuccessful())
                {
                    createDownloadFirmUpdateTask(response.body());
                }
                else
                {
                    onDownloadError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                onDownloadError();
            }
        });
    }

    /**
     * Parses the body through DownloadFrimwareUpdate, which reports back via
     * onPostExecuteDownloadFrimwareUpdate; an earlier task is cancelled with interruption first.
     */
    private void createDownloadFirmUpdateTask(ResponseBody body)
    {
        if(download_task != null)
        {
            download_task.cancel(true);
        }
        download_task = new DownloadFrimwareUpdate(this);
        download_task.execute(body);
    }

    @Override
    public void onPostExecuteDownloadFrimwareUpdate(ArrayList<String> lines)
    {
        // A null or empty line list counts as a failed download, so the retry button is shown
        // instead of an empty update.
        if (lines != null && !lines.isEmpty())
        {
            onDownloadSuccess(lines);
        }
        else
        {
            onDownloadError();
        }
    }

    /**
     * Converts each line into a ready-to-send frame and its memo, appending both to firmware_data
     * and memos in the same order, so current_line selects matching entries in each list.
     */
    private void onDownloadSuccess(ArrayList<String> lines)
    {
        try
        {
            for (String line :  lines)
            {
                // The memo is the four characters at positions 3 to 6 of the raw line; status 3
                // compares it, ignoring case, with the two bytes the transmitter echoes.
                memos.add(line.substring(3, 7));
                // The first character of the line is dropped before conversion; hexToBinary wraps
                // the data with the id, the 'FsG' header, the segment markers and the trailer.
                byte [] line_bytes = hexToBinary(line.substring(1), transmitter_id);
                // Frame index 5 is the first data byte after the 5-byte header, so this tests the
                // line's first three data bytes: the first positive (1 to 127 as a signed byte),
                // the next two zero. If several lines match, the last one wins.
                if (line_bytes[5] > 0 && line_bytes[6] == 0 && line_bytes[7] == 0)
                    vector_de_salto = line_bytes;
                firmware_data.add(line_bytes);
            }

            current_line = 0; // La línea que s'està processant correntment
            // Whatever status the bridge and erase exchange reached is reset to 0, so the next
            // reply is read as a bridge confirmation again; from step 5 the reset button (10) or
            // the retry button (1) moves it on.
            update_status = 0; // Passem estat de reseteig del transmissor.
            prg_update_progress.setProgress(0);
            // The maximum is size−2 because status 3 treats current_line == size−2 as the last
            // line: with 10 lines, indices 0 to 8 are written and the bar runs from 0 to 8.
            prg_update_progress.setMax(firmware_data.size()-2);
            this.prg_download_progress.setVisibility(View.GONE);
            this.tv_download_progress.setText(getString(R.string.a_rts_upd_17));
            this.btn_next.setEnabled(true);
            this.btn_next.setAlpha(1);
        }
        catch (NumberFormatException ef)
        {
            // Next stays disabled and the retry button stays hidden, so after this message only
            // dismissing the dialog is possible.
            Toast.makeText(getContext(),getString(R.string.unsupported_firmware_file),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves the wizard blocked at step 4 with only retry and dismiss available.
     */
    private void onDownloadError()
    {
        this.ibtn_dismiss.setEnabled(true);
        this.btn_next.setEnabled(false);
        this.btn_next.setAlpha(0.2f);
        this.prg_download_progress.setVisibility(View.GONE);
        this.tv_download_progress.setText(getString(R.string.a_rts_upd_18));
        this.btn_download_retry.setVisibility(View.VISIBLE);
    }

    /*
    * Aquesta funció transforma una línia hexadecimal en la trama binària que s'envia al transmissor,
    * amb la id del transmissor al davant i la marca de final al darrere.
     */
    public byte[] hexToBinary(String strHex,int id){
        // Records where the first two adjacent '3F' bytes begin (segment_number) and where the
        // next such pair begins (byte_number), rewriting each of those pairs to '3E3E'. Example:
        // 0A3F3F0B3F3F becomes 0A3E3E0B3E3E, with segment_number 1 and byte_number 4.
        int byte_number = 0;
        int segment_number=0;
        //Funció per comprobar els DOBLES terminadors de segment.
        //Si hi ha doble terminadors de segment de canvia per DOBLES terminadors de llista.
        for(int i=0;i<strHex.length();i=i+2){
            // The index steps by two characters, so only pairs aligned on byte boundaries match;
            // the first match sets segment_number and switches the loop to the second branch.
            if(segment_number==0) {
                if (strHex.substring(i, i + 2).equals("3F")) {
                    if (strHex.substring(i - 2, i).equals("3F")) {
                        strHex = strHex.substring(0, i - 2) + "3E3E" + strHex.substring(i + 2);
                        // i/2 is the byte index of the second '3F', so subtracting one gives the
                        // byte where the pair starts.
                        segment_number = i / 2 - 1;
                    }
                }
            }else{
                if (strHex.substring(i, i + 2).equals("3F")) {
                    if (strHex.substring(i - 2, i).equals("3F")) {
                        strHex = strHex.substring(0, i - 2) + "3E3E" + strHex.substring(i + 2);
                        byte_number = i / 2 - 1;
                        // Stops after the second pair; any later '3F3F' in the line is left
                        // unchanged.
                        break;
                    }
                }
            }
        }
        byte[] Bytes = hexStringToByteArray(strHex);
        byte[] BytesEnd;

        // Adds 13 bytes around the data: 2 id, 3 header ('F', 's', 'G'), segment_number,
        // byte_number, four digit bytes and two '?' terminators. A 6-byte line gives a 19-byte
        // frame with data at indices 5 to 10.
        BytesEnd = new byte[Bytes.length + 2 + 11];// id_Tx + lsb/msb + (F s G) + segment end +byte_end + T 1 9 6 7? ?
        byte [] id_byte=Utils.lsbmsb(id);
        // The id bytes go in reverse order of the lsbmsb result; every frame builder in this class
        // uses the same order.
        BytesEnd[0]=id_byte[1]; //Transmission id for 2 bytes.
        BytesEnd[1]=id_byte[0];
        BytesEnd[2]=0x46; // F
        BytesEnd[3]=0x73; // s
        BytesEnd[4]=0x47; // G
        int j = 5;
        for(int i=0;i<strHex.length()&&j<BytesEnd.length-6;i=i+2){
            // The j bound is length−6 = data+7, but data ends at index data+4, so the strHex
            // length ends the loop first and every data byte is copied.
            BytesEnd[j]=Bytes[j-5];
            j=j+1;
        }
        // Both markers sit right after the data; each stays 0 when its pair was not found.
        BytesEnd[BytesEnd.length-8]= (byte) segment_number;
        BytesEnd[BytesEnd.length-7]= (byte) byte_number;
        BytesEnd[BytesEnd.length-6]=0x31;//1
        BytesEnd[BytesEnd.length-5]=0x39;//9
        BytesEnd[BytesEnd.length-4]=0x36;//6
        BytesEnd[BytesEnd.length-3]=0x37;//7
        BytesEnd[BytesEnd.length-2]=0x3F;//?
        BytesEnd[BytesEnd.length-1]=0x3F;//?

        return BytesEnd;
    }

    /**
     * Packs two hex digits per byte, high nibble first, in either letter case: "3E0a" gives {0x3E,
     * 0x0A}.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * State 3 is treated as connected, 0 as no connection, and any other value as off. Any
     * Exception raised by the UI updates in these branches is caught and ignored.
     */
    @Override
    public void onServiceStateChanged(int state)
    {
        try
        {
            if(state==3) // connectat
            {
                this.img_bluetooth.setImageResource(R.drawable.bluetooth_on_icon);
                // Once connected, the icon is no longer a toggle; it becomes clickable again only
                // when the state drops to 0.
                this.img_bluetooth.setOnClickListener(null);
                if (step == 2)
                {
                    this.tv_step2_a.setText(String.format(getString(R.string.a_rts_upd_14), receiver_name));
                    // Replies reach updateFirmware only after this registration, which happens
                    // only when a connection is made while the wizard is at step 2.
                    bluetooth.setOnDataReceivedListener(this);
                    // After connecting: wait 2 s, open the bridge with till_tx 15, wait 2 s more;
                    // if no reply has moved update_status off 0, stop and, 2 s later, restart the
                    // connection, which repeats the cycle.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            configRadioTransparentBridge(1,15);
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (update_status == 0)
                                    {
                                        /*
                                         * Si en acabar el delay la variable segueix a status 0, vol dir que no s'ha rebut resposta al Transparent Bridge per la qual cosa tornem a realitzar la connexió.
                                         */
                                        restartBluetoothConnection();
                                    }
                                }
                            }, 2000);
                        }
                    },2000);
                }
            }
            else if(state==0) // sense connexió
            {
                // After losing the connection the icon becomes a manual toggle again, so the user
                // can restart the link.
                this.img_bluetooth.setImageResource(R.drawable.bluetooth_restart_icon);
                this.img_bluetooth.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(bluetooth == null)
                        {
                            initBluetooth();
                        }
                        else
                        {
                            stopBluetooth();
                        }
                    }
                });
                if(step == 2)
                {
                    // A pending bootloader request (status 1) is rolled back to 0 so the next
                    // connection starts again from the bridge confirmation; later statuses are
                    // kept.
                    if(update_status == 1) update_status = 0;
                    this.tv_step2_a.setText(String.format(getString(R.string.a_rts_upd_12), receiver_name));
                    this.btn_next.setEnabled(false);
                    this.btn_next.setAlpha(0.2f);
                }
            }
            else
            {
                // Same rollback as for state 0, but here the icon is not clickable.
                this.img_bluetooth.setImageResource(R.drawable.bluetooth_off_icon);
                this.img_bluetooth.setOnClickListener(null);
                if(step == 2)
                {
                    if(update_status == 1) update_status = 0;
                    this.tv_step2_a.setText(String.format(getString(R.string.a_rts_upd_12), receiver_name));
                    this.btn_next.setEnabled(false);
                    this.btn_next.setAlpha(0.2f);
                }
            }
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public void onDataReceived(byte[] buffer, String message) {
        // Any reply, whatever its content, counts as a bootloader response for a pending checker.
        respuesta_bootloader = true;
        updateFirmware(buffer,message);
    }

    /**
     * Creates a new BluetoothInstaller on each call. The service is set up, started and
     * auto-connected to the stored receiver name only when it is not already available.
     */
    public void initBluetooth()
    {
        this.img_bluetooth.setImageResource(R.drawable.bluetooth_restart_icon);
        this.bluetooth = new BluetoothInstaller(getContext());
        this.bluetooth.setBluetoothStateListener(this);
        if (!this.bluetooth.isBluetoothEnabled()) this.bluetooth.enable();
        if(!this.bluetooth.isServiceAvailable())
        {
            this.bluetooth.setupService();
            this.bluetooth.startService(false);
            this.bluetooth.autoConnect(MyFlight.preferences.getReceivername());
        }
    }

    /**
     * Nulling the field is what the icon toggles on, and it makes a second call do nothing.
     */
    public void stopBluetooth()
    {
        if(bluetooth != null)
        {
            bluetooth.stopAutoConnect();
            bluetooth.disconnect();
            bluetooth.stopService();
            bluetooth = null;
        }
    }
    /*
     * restartBluetoothConnection:
     * Es fa un stopBluetooth i deprés d'un temps es fa un initBluetooth. A la funció se li anomena restart per a indicar que es reinicia l'autoConnect.
     */
    private void restartBluetoothConnection()
    {
        stopBluetooth();
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                initBluetooth();
            }
        }, 2000);
    }

    /**
     * Starts the write from scratch: progress back to 0 of size−2 and a new bootloader-and-erase
     * frame, whose answer updateFirmware status 1 reads.
     */
    private void retryFirmwareUpdate()
    {
        update_status = 1;
        current_line = 0;
        prg_update_progress.setProgress(0);
        tv_update_progress.setText("0/"+(this.firmware_data.size()-2)+" ... 0%");
        enableBootLoaderModeAndErase();
    }

    /**
     * Sends the 5-byte bridge configuration through the receiver. Nothing is sent when the service
     * is unavailable, and any exception, including one from a null bluetooth, is caught here, so
     * callers make no checks.
     */
    private void configRadioTransparentBridge(int type, int till_tx)
    {
        /*
         * Status  Mode    Till_tx
         * [79]   [0/1]   [till_tx]   [1]   [1]
         * Type = 0 (Broadcast)
         * Type = 1 (Transparent Bridge)
         */
        try
        {
            // Example: configRadioTransparentBridge(1, 15) sends {79, 1, 15, 1, 1}.
            byte[] message = new byte[]{79, (byte) type, (byte) till_tx, 1, 1};
            if(bluetooth.isServiceAvailable())
            {
                bluetooth.send(message, true);
                blinkSEND();
            }
        }
        catch(Exception e)
        {
            /* En el cas de que hi hagi algún problema de connexió al intentar enviar simple i no es trenquin els bufadors. */
        }
    }

    /**
     * Builds a 35-byte frame: swapped id, 'F', 'S', 0x25, zero bytes at indices 5 to 28, four
     * fixed bytes and the two '?' terminators. updateFirmware status 1 reads the reply ('P', '!',
     * '`' or an error).
     */
    private void enableBootLoaderModeAndErase()
    {
        /*
         * Ident.  Command Order       Reset Mode    CPU  serial num.   end
         * [2B]       [70]               [83]      [37]  [-------5B------]  [3F][3F]
         */
        try
        {
            byte[] id = Utils.lsbmsb(transmitter_id);
            byte[] config = new byte[35];
            config[0] = id[1];
            config[1] = id[0];
            config[2] = 0x46;
            config[3] = 0x53;
            config[4] = 0x25;
            config[29] = 0x01;
            config[30] = 0x09;
            config[31] = 0x06;
            config[32] = 0x07;
            config[33] = 0x3F;
            config[34] = 0x3F;
            if(bluetooth.isServiceAvailable())
            {
                bluetooth.send(config, true);
                blinkSEND();
            }
        }
        catch(Exception e)
        {
            /* En el cas de que hi hagi algún problema de connexió al intentar enviar simple i no es trenquin els bufadors. */
        }
    }

    /**
     * Uses the same 35-byte layout as enableBootLoaderModeAndErase, but with a lowercase 's' and
     * command 0x24. Each call also cancels and clears the static checker, so any reset attempt
     * ends a pending check.
     */
    private void enviarResetBootloader()
    {
        /*
         * Ident.  Command Order       Reset Mode    CPU  serial num.   end
         * [2B]       [70]               [115]      [36]  [-------5B------]  [3F][3F]
         */
        try
        {
            byte[] config = new byte[35];
            byte[] id = Utils.lsbmsb(transmitter_id);
            config[0] = id[1];
            config[1] = id[0];
            config[2] = 0x46;
            config[3] = 0x73;
            config[4] = 0x24; // 0x24- reseteig
            config[29] = 0x01;
            config[30] = 0x09;
            config[31] = 0x06;
            config[32] = 0x07;
            config[33] = 0x3F;
            config[34] = 0x3F;
            if(bluetooth.isServiceAvailable())
            {
                bluetooth.send(config, true);
                blinkSEND();
            }
        }
        catch(Exception e)
        {
            /* En el cas de que hi hagi algún problema de connexió al intentar enviar simple i no es trenquin els bufadors. */
        }

        // This also runs when the checker's own TimerTask calls this method, so the Timer that
        // fired is cancelled from inside its task.
        if (comprobadorBootloader != null)
        {
            comprobadorBootloader.cancel();
            comprobadorBootloader = null;
        }
    }

    /**
     * Sends firmware_data[current_line] as it is; the same call advances (after current_line is
     * incremented) and retries the current line.
     */
    private void enviarLinea()
    {
        try
        {
            if(bluetooth.isServiceAvailable())
            {
                bluetooth.send(firmware_data.get(current_line), true);
                blinkSEND();
            }
        }
        catch(Exception e)
        {
            /* En el cas de que hi hagi algún problema de connexió al intentar enviar simple i no es trenquin els bufadors. */
        }
    }

    /**
     * Sends a 9-byte frame with the two bytes that follow the first 0x02 found in vector_de_salto
     * from index 9 onward; if none is found those two bytes stay 0.
     */
    private void enviarVectorSalto()
    {
        try
        {
            // <ID>; F ; s ; F ; [mem H] [mem L] ; 3F 3F
            byte[] vector;
            byte[] id = Utils.lsbmsb(transmitter_id);
            vector = new byte[9];
            vector[0] = id[1];
            vector[1] = id[0];
            vector[2] = 0x46;//F
            vector[3] = 0x73;//s
            vector[4] = 0x46;//F
            // Agafem la posició on es troba el vector de salto
            for(int i=9; i<vector_de_salto.length; i++)
            {
                if (vector_de_salto[i] == 0x02)
                {
                    vector[5] = vector_de_salto[i + 1];
                    vector[6] = vector_de_salto[i + 2];
                    break;
                }
            }
            vector[7] = 0x3F;
            vector[8] = 0x3F;
            if(bluetooth.isServiceAvailable())
            {
                bluetooth.send(vector, true);
                blinkSEND();
            }
        }
        catch(Exception e)
        {
            /* En el cas de que hi hagi algún problema de connexió al intentar enviar simple i no es trenquin els bufadors. */
        }
    }

    /**
     * Sends a 7-byte closing frame: swapped id, 'F', 's', '=', then the two '?' terminators;
     * status 5 checks its acknowledgement.
     */
    private void enviarFinal()
    {
        try
        {
            // <ID>; F ; s ; =
            byte[] finish;
            byte[] id = Utils.lsbmsb(transmitter_id);
            finish = new byte[7];
            finish[0] = id[1];
            finish[1] = id[0];
            finish[2] = 0x46;//F
            finish[3] = 0x73;//s
            finish[4] = 0x3D;//=
            finish[5] = 0x3F;
            finish[6] = 0x3F;
            if(bluetooth.isServiceAvailable())
            {
                bluetooth.send(finish, true);
                blinkSEND();
            }
        }
        catch(Exception e)
        {
            /* En el cas de que hi hagi algún problema de connexió al intentar enviar simple i no es trenquin els bufadors. */
        }
    }

    /*
     * iniciarComprobadorRespuestaBootloader:
     * Saltado al Bootloader y Reset mediante comando <SDSN,Fs$><SDMM,<data>><SDMM,<end>>
     * Si no se recibe respuesta en 2 segundos repite el <SDSN,Fs$><SDMM,<data>><SDMM,<end>>
     */
    private void iniciarComprobadorRespuestaBootloader()
    {
        // Clearing the flag first means only replies after this point count. A Timer is created
        // only when none is pending, so repeated errors do not stack checkers; its single task
        // runs once, 2000 ms later.
        respuesta_bootloader = false;
        if (comprobadorBootloader ==null)
        {
            // java.util.Timer runs the task on its own background thread, not on the main thread.
            comprobadorBootloader = new Timer("bootloader checker");
            comprobadorBootloader.schedule(new TimerTask()
            {
                @Override
                public void run()
                {

                    // No reply within 2 s: resend the reset frame, which also cancels and nulls
                    // this Timer, so a later error can arm a new one.
                    if (!respuesta_bootloader)
                    {
                        enviarResetBootloader();
                    }
                    else
                    {
                        // A reply came in time; cancelling from inside the task ends the Timer
                        // thread, and nulling lets the next error start a new checker.
                        comprobadorBootloader.cancel();
                        comprobadorBootloader = null;
                    }
                }
            }, 2000);
        }
    }

    /**
     * Halts the flow on a non-cancelable dialog whose only button ends the whole wizard through
     * dismissBeforeFinish.
     */
    private void mostrarMensajeBajaBateria()
    {
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.a_rts_upd_29))
                .setMessage(getString(R.string.a_rts_upd_30))
                .setPositiveButton(getString(R.string.a_rts_upd_31), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dismissBeforeFinish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Reads each reply according to update_status and answers it at once: success advances the
     * status and usually sends the next frame; failure blinks the error icon and resends. Main
     * path: 0, 1, then 2 or straight to 3, 3 per line, 4, 5, 6, 7. The reset button runs 10, then
     * 11, then back to 0.
     */
    private void updateFirmware(byte [] serial_message, String message)
    {
        //update_status 0 actualització Bluetooth només, 10 reseteig transmisor. 1 seleccio de linia, 2 finalitzacio linia...
        switch (update_status){
            case 0: // Confirmació del Transparent Bridge amb el transmissor
                try{
                    // Bridge replies are comma-separated, read from the end: the third-last field
                    // must equal transmitter_id and the last must be "K". Example: "...,1234,0,K"
                    // confirms transmitter 1234.
                    String [] fields = message.split(",");
                    if(transmitter_id == Integer.parseInt(fields[fields.length - 3])){
                        if(fields[fields.length - 1].equals("K")){
                            blinkOK();
                            tv_step2_c.setVisibility(View.GONE);
                            this.btn_next.setEnabled(true);
                            this.btn_next.setAlpha(1);
                            // The status moves to 1 before the erase frame is sent, so the answer
                            // to that frame is read by case 1.
                            update_status = 1;
                            enableBootLoaderModeAndErase();
                        }else{
                            // A reply from this transmitter without "K" resends the bridge
                            // request; a wrong id also shows the blinking hint again. Replies that
                            // fail to parse or have too few fields take the same resend path
                            // through the catch.
                            blinkERR();
                            configRadioTransparentBridge(1,15);
                        }
                    }else{
                        tv_step2_c.setVisibility(View.VISIBLE);
                        blinkERR();
                        configRadioTransparentBridge(1,15);
                    }
                }catch (Exception e){
                    blinkERR();
                    configRadioTransparentBridge(1,15);
                }
                break;
            case 1: // Seleccio de la l'informació de la linia a gravar
                try{
                    // The status code is the first character after the first "K": "xK!" gives '!'.
                    // A reply with no "K", or nothing after it, throws and is handled as an error.
                    message=message.split("K")[1];
                    char ret_char;
                    ret_char=message.charAt(0);
                    // 'P' waits in status 2 for a separate '!' before writing; '!' starts writing
                    // at current_line at once.
                    if(ret_char=='P'){
                        blinkOK();
                        this.btn_next.setEnabled(false);
                        this.btn_next.setAlpha(0.2f);
                        ly_update_progress_a.setVisibility(View.GONE);
                        update_status = 2;
                    }else if(ret_char=='!'){ // Factor extern per a continuar. Esperem a ! per a continuar.
                        blinkOK();
                        this.btn_next.setEnabled(false);
                        this.btn_next.setAlpha(0.2f);
                        ly_update_progress_a.setVisibility(View.GONE);
                        update_status = 3;
                        prg_update_progress.setProgress(0);
                        tv_update_progress.setText("0/"+(this.firmware_data.size()-2)+" ... 0%");
                        ly_update_progress.setVisibility(View.VISIBLE);
                        enviarLinea(); // S'inicia automàticament el enviament de la linia.
                    } else if(ret_char=='`') { // Bateria baixa
                        blinkOK();
                        ly_update_progress_a.setVisibility(View.GONE);
                        //Avisar amb missatge que la bateria és baixa
                        mostrarMensajeBajaBateria();
                    }else{ // Es produeix un error. Reactivem l'estat de Bootloader
                        // Any other code asks for bootloader mode again and arms the 2 s checker,
                        // which sends the reset frame if the transmitter stays silent.
                        blinkERR();
                        enableBootLoaderModeAndErase();
                        iniciarComprobadorRespuestaBootloader();
                    }
                }catch (Exception e){
                    blinkERR();
                    enableBootLoaderModeAndErase();
                    iniciarComprobadorRespuestaBootloader();
                }
                break;
            case 2: // línea inicial
                try{
                    message=message.split("K")[1];
                    char ret_char;
                    ret_char=message.charAt(0);
                    // Only '!' is accepted here; from now on the reset button is disabled and
                    // dimmed.
                    if (ret_char=='!'){
                        blinkOK();
                        update_status = 3;
                        prg_update_progress.setProgress(0);
                        tv_update_progress.setText("0/"+(this.firmware_data.size()-2)+" ... 0%");
                        ly_update_progress.setVisibility(View.VISIBLE);
                        img_reset_bootloader.setEnabled(false);
                        img_reset_bootloader.setAlpha(0.25f);
                        enviarLinea(); // S'inicia automàticament el enviament de la linia.
                    }else{ // Es produeix un error. Reactivem l'estat de Bootloader
                        blinkERR();
                        enableBootLoaderModeAndErase();
                        iniciarComprobadorRespuestaBootloader();
                    }
                }catch (Exception e){
                    blinkERR();
                    enableBootLoaderModeAndErase();
                    iniciarComprobadorRespuestaBootloader();
                }
                break;
            case 3: // validació del memo. Longitud byte ha de correspondre a l'amb señal del memo ASCII
                try {
                    // A line acknowledgement is checked on raw bytes: byte 4 must be 'K' (75) and
                    // byte 5 must be 17; anything else resends the same line.
                    if (serial_message[4] == 75 && serial_message[5] == 17) { // El byte K = 75 0x4B en mode ASCII i el byte serial_message[5] = 17 en mode string numero.
                        String s_bt_memo = "";
                        String s_memoPosat = "";
                        int b1 = 0;
                        int b2 = 0;
                        // Bytes 6 to 8 and 9 to 11 each hold three ASCII decimal digits (48 is
                        // '0'). Example: "018" and "255" give b1 = 18 and b2 = 255.
                        b1 = (int) (100 * (serial_message[6] - 48) + 10 * (serial_message[7] - 48) + 1 * (serial_message[8] - 48));
                        b2 = (int) (100 * (serial_message[9] - 48) + 10 * (serial_message[10] - 48) + 1 * (serial_message[11] - 48));
                        // Each value becomes at least two lowercase hex digits, so 18 and 255 give
                        // "12ff", which equalsIgnoreCase matches against a memo of "12FF".
                        s_bt_memo = (b1 <= 15 ? "0" + Integer.toHexString(b1) : Integer.toHexString(b1)) + (b2 <= 15 ? "0" + Integer.toHexString(b2) : Integer.toHexString(b2));
                        s_memoPosat = memos.get(current_line);
                        if (s_memoPosat.equalsIgnoreCase(s_bt_memo)){
                            // Indices 0 to size−3 advance to the next line; the acknowledgement of
                            // index size−2 ends the loop and moves on to the jump vector.
                            if (current_line < firmware_data.size() - 2) {
                                blinkOK();
                                // Integer division happens before Math.round: with size−2 = 8 and
                                // current_line 3, 300/8 gives 37, not 38.
                                int progress = Math.round( (current_line*100) / (firmware_data.size() - 2) );
                                tv_update_progress.setText(current_line+"/"+(firmware_data.size()-2)+" ... "+progress+"%" );
                                prg_update_progress.setProgress(current_line);
                                // The increment comes before enviarLinea because that method sends
                                // firmware_data[current_line].
                                current_line = current_line + 1;
                                enviarLinea(); // S'inicia automàticament el enviament de la linia.
                            }else{ //Última línia
                                blinkOK();
                                int progress = Math.round( (current_line*100) / (firmware_data.size() - 2) );
                                tv_update_progress.setText(current_line+"/"+(firmware_data.size()-2)+" ... "+progress+"%" );
                                prg_update_progress.setProgress(current_line);
                                update_status = 4;
                                enviarVectorSalto(); // S'inicia automàticament el enviament de el vector de salto.
                            }
                        }
                        else{ // Error amb la correspondencia del memo enviat i el rebut. Repetim el memo fins que ens el confirmi.
                            // On a memo mismatch current_line stays put, so the same line is
                            // resent until the transmitter echoes the expected memo.
                            blinkERR();
                            enviarLinea(); // torna a introduir els parametres de la línea anterior.
                        }
                    }else{ // Error. Es torna a repetir l'enviament fins que sigui correcte el rebut.
                        blinkERR();
                        enviarLinea(); // S'inicia automàticament el enviament de la linia.
                    }
                }catch (Exception e){
                    blinkERR();
                    enviarLinea();
                }
                break;
            case 4: // vector de salto
                try{
                    message=message.split("K")[1];
                    char ret_char;
                    ret_char=message.charAt(0);
                    // 'A' accepts the jump vector and sends the closing frame; any other code
                    // resends the vector.
                    if (ret_char=='A'){
                        blinkOK();
                        update_status = 5;
                        tv_update_progress.setText(getString(R.string.a_rts_upd_21));
                        enviarFinal(); // S'inicia automàticament el enviament de el final de de salto.
                    }else{ // Error. Es torna a repetir l'enviament fins que sigui correcte el rebut.
                        blinkERR();
                        enviarVectorSalto(); // S'inicia automàticament el enviament de el vector de salto.
                    }
                }catch (Exception e){
                    blinkERR();
                    enviarVectorSalto();
                }
                break;
            case 5: // confirmació del final
                try{
                    // The end acknowledgement is byte 5 of the raw reply equal to 0x80; on success
                    // the radio is switched back to broadcast (type 0), and case 6 checks that
                    // reply.
                    if (serial_message[5]==(byte)0x80){
                        blinkOK();
                        update_status = 6;
                        tv_update_progress.setText(getString(R.string.a_rts_upd_22));
                        // Tornem al mode Broadcast
                        configRadioTransparentBridge(0,15);
                    }else{ // Error ...
                        blinkERR();
                        enviarFinal(); // torna a introduir els parametres de lo anterior
                    }
                }catch (Exception e){
                    blinkERR();
                    enviarFinal();
                }
                break;
            case 6:
                try{
                    // Uses the same field layout as case 0, but a pass also needs the second-last
                    // field, parsed into v_bateria, to be 0; otherwise broadcast mode is requested
                    // again.
                    String [] fields = message.split(",");
                    if(transmitter_id == Integer.parseInt(fields[fields.length - 3])){
                        if(fields[fields.length - 1].equals("K")){
                            int v_bateria = Integer.parseInt(fields[fields.length - 2]);
                            if(v_bateria == 0){
                                blinkOK();
                                tv_update_progress_b.setText(String.format(getString(R.string.a_rts_upd_23),transmitter_id,updates.getRts_firmware() / 10));
                                tv_update_progress.setText(getString(R.string.a_rts_upd_24));
                                // Status 7 has no case, so later replies fall to default and are
                                // ignored; Next now shows the finish text and, at step 5, closes
                                // the dialog.
                                update_status = 7;
                                btn_next.setText(R.string.a_rts_upd_5);
                                ibtn_dismiss.setEnabled(true);
                                btn_next.setEnabled(true);
                                btn_next.setAlpha(1);
                            }else{
                                blinkERR();
                                configRadioTransparentBridge(0,15);
                            }
                        }else{ // Error
                            blinkERR();
                            configRadioTransparentBridge(0,15);
                        }
                    }else{ // Error
                        blinkERR();
                        configRadioTransparentBridge(0,15);
                    }
                }catch (Exception e){
                    blinkERR();
                    configRadioTransparentBridge(0,15);
                }
                break;
            case 10:
                try{
                    String [] fields = message.split(",");
                    if(transmitter_id == Integer.parseInt(fields[fields.length - 3])){
                        if(fields[fields.length - 1].equals("K")){
                            blinkOK();
                            // Reset path: a bridge confirmation for this transmitter moves to 11
                            // and sends the reset frame; failures ask for the bridge again on
                            // transmitter_channel, not 15.
                            update_status = 11;
                            enviarResetBootloader();
                        }else{ // Error reseteig
                            blinkERR();
                            configRadioTransparentBridge(1,transmitter_channel);
                        }
                    }else{
                        blinkERR();
                        configRadioTransparentBridge(1,transmitter_channel);
                    }
                }catch (Exception e){
                    blinkERR();
                    configRadioTransparentBridge(1,transmitter_channel);
                }
                break;
            case 11:
                try{
                    // The reset acknowledgement is matched byte by byte: 'F', 's', the two id
                    // bytes in the stored order, then 0x24. Success returns to status 0 and
                    // reopens the bridge with till_tx 15, so the normal bootloader sequence
                    // follows.
                    if (serial_message[0] == 0x46 && serial_message[1] == 0x73 && serial_message[2]==transmitter_id_lsbmsb[1] && serial_message[3]==transmitter_id_lsbmsb[0] && serial_message[4]==0x24) {
                        blinkOK();
                        update_status = 0;
                        configRadioTransparentBridge(1,15);
                    } else { // Error reseteig
                        blinkERR();
                        enviarResetBootloader();
                    }
                }catch (Exception e){
                    blinkERR();
                    enviarResetBootloader();
                }
                break;
            default:
        }
    }

    /**
     * Flashes the send icon: fades to full alpha over 100 ms, then hides it at once in
     * onAnimationEnd. blinkOK and blinkERR do the same for their own icons.
     */
    private void blinkSEND()
    {
        this.img_bt_send.animate()
                .alpha(1.0f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        img_bt_send.setAlpha(0f);
                    }
                });
    }

    private void blinkOK()
    {
        this.img_bt_ok.animate()
                .alpha(1.0f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        img_bt_ok.setAlpha(0f);
                    }
                });
    }

    private void blinkERR()
    {
        this.img_bt_err.animate()
                .alpha(1.0f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        img_bt_err.setAlpha(0f);
                    }
                });
    }

    /**
     * Asks before quitting mid-update; only the positive button runs dismissBeforeFinish, and the
     * negative one just closes the prompt.
     */
    private void askForDismiss()
    {
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.tv_export_flight_5))
                .setMessage(getString(R.string.a_rts_upd_26))
                .setPositiveButton(getString(R.string.a_rts_upd_27), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dismissBeforeFinish();
                    }
                })
                .setNegativeButton(getString(R.string.a_rts_upd_28), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .show();
    }

    /**
     * Common exit for every close path: stop the parse task, put the radio back into broadcast
     * mode, notify events, then dismiss. The broadcast frame is sent while bluetooth is still set,
     * since onDestroy stops it afterwards.
     */
    private void dismissBeforeFinish()
    {
        if(download_task != null)
        {
            download_task.cancel(true);
        }
        configRadioTransparentBridge(0,15);
        events.onDismiss();
        dismiss();
    }

    @Override
    public int getTheme()
    {
        return R.style.BottomSheetDialogTheme;
    }
}
