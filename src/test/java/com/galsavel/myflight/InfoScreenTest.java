package com.galsavel.myflight;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galsavel.myflight.Views.Info.FrimwareUpdateDialog.FirmwareUpdateBottomSheetDialog;
import com.galsavel.myflight.Views.Info.InfoFragment;
import com.galsavel.myflight.Views.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Info screen as its user works it: updates, receiver check, app update, firmware update, channel setup. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest {

    /**
     * This runs after every test, including failed ones, so open links and screens never reach the
     * next test.
     */
    @After
    public void leaveApp() {
        AppHarness.stop();
    }

    /**
     * Reassigned after AppHarness.recreate, because the old activity is destroyed and its views
     * are no longer the ones shown.
     */
    private MainActivity main;
    private InfoFragment fragment;

    /** Starts the app and opens Info; waits for its update check and, if asked, for the receiver check to end. */
    private View openInfo(boolean receiverChecked) throws Exception {
        main = AppHarness.start();
        go(R.id.nav_info);
        return infoShown(receiverChecked);
    }

    private void go(int screen) throws InterruptedException {
        // Calls the drawer's handler directly with the menu item, as a tap would. The 600 ms run
        // lets the fragment transaction and its first layout happen.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(screen));
        AppHarness.run(600);
    }

    /** The Info screen now shown, once its update check and, if asked, its receiver check have ended. */
    private View infoShown(boolean receiverChecked) throws Exception {
        // After go, the Info fragment is the one in the container. A fresh call is needed after
        // each recreate, since the old instance no longer exists.
        fragment = (InfoFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        View info = fragment.getView();
        AppHarness.waitFor(() -> ((RecyclerView) info.findViewById(R.id.rv_transmitters)).getChildCount() == 3, 10000);
        // The check ends with the link dropped (off icon), which leaves the receiver free for the sheets.
        ImageView icon = info.findViewById(R.id.img_bluetooth);
        // Both conditions are needed: a version text with the link still up would leave the
        // receiver busy when a sheet opens it.
        if (receiverChecked) AppHarness.waitFor(() -> text(info, R.id.tv_rx_version).length() > 0
                && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.bluetooth_off_icon, 15000);
        return info;
    }

    private static int icon(View root, int id) {
        // The Robolectric shadow records which drawable resource an ImageView was given, which
        // makes icon states comparable by id.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void confirmDismiss(View sheet) {
        // The dismiss button first asks for confirmation, and only its positive button closes the
        // sheet.
        sheet.findViewById(R.id.ibtn_dismiss).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void select(View info, int position) throws InterruptedException {
        ((RecyclerView) info.findViewById(R.id.rv_transmitters)).getChildAt(position).performClick();
        AppHarness.run(100);
    }

    private View sheet(View info, int button, String tag) throws InterruptedException {
        // Sheets are DialogFragments found by tag once the 300 ms run has shown them. An unknown
        // tag gives null, and the cast call then throws.
        info.findViewById(button).performClick();
        AppHarness.run(300);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    @Test
    public void updatesShowTheNewAppAndEachTransmittersFirmwareState() throws Exception {
        View info = openInfo(false);
        // Shown because the server's app version, 5.6 in its description, is above
        // MyFlight.version 5.5.
        assertTrue(info.findViewById(R.id.ly_myflight_outdated).isShown());
        assertEquals("MyFlight 5.6: faster live map and GSM tracker commands", text(info, R.id.tv_myflight_new_version_description));
        select(info, 0); // v1.2, the server has 1.3
        assertEquals(main.getString(R.string.a_rts_upd_6), text(info, R.id.tv_transmitter_outdated));
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_transmitter_install).getVisibility());
        select(info, 1); // v1.3: the same firmware can be installed again
        assertEquals(main.getString(R.string.a_rts_upd_7), text(info, R.id.tv_transmitter_outdated));
        select(info, 2); // v1.0, below the bootloader compat 1.1
        assertTrue(info.findViewById(R.id.tv_transmitter_unsupported).isShown());
        // Hidden with INVISIBLE rather than GONE, so the button keeps its place in the layout.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.btn_transmitter_install).getVisibility());
    }

    @Test
    public void receiverCheckShowsSerialAndReleaseAndRefusesTheUnsupportedBootloader() throws Exception {
        View info = openInfo(true);
        assertEquals("310245", text(info, R.id.tv_rx_serialnumber));
        assertEquals("5.3", text(info, R.id.tv_rx_version));
        assertTrue(info.findViewById(R.id.tv_receiver_supported).isShown());
        assertTrue(info.findViewById(R.id.btn_transmitter_install).isEnabled());
        // The handler is called directly with a release number, so 24 shows as "2.4", one decimal
        // per unit of ten.
        fragment.onRxVersionReceived(24); // release 2.4, whose bootloader cannot update transmitters
        AppHarness.run(100);
        assertEquals("2.4", text(info, R.id.tv_rx_version));
        assertTrue(info.findViewById(R.id.tv_receiver_unsupported).isShown());
        assertFalse(info.findViewById(R.id.btn_transmitter_install).isEnabled());
        assertFalse(info.findViewById(R.id.btn_transmitter_setup_channel).isEnabled());
    }

    @Test
    public void appUpdateBacksUpDownloadsOpensTheInstallerAndCancelDeletesBoth() throws Exception {
        View sheet = sheet(openInfo(false), R.id.btn_myflight_install, "appUpdate");
        Button next = sheet.findViewById(R.id.btn_next);
        // Each step's work runs in the background, and waiting for Next to be enabled again marks
        // that step's end.
        next.performClick(); // the backup choice, on by default
        next.performClick();
        AppHarness.waitFor(next::isEnabled, 5000);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File backup = new File(downloads, "myflight_backup.realm");
        File apk = new File(downloads, "myflight_update.apk");
        // With the backup choice left on, the Realm backup is written to Downloads before anything
        // is downloaded.
        assertTrue(backup.exists());
        next.performClick();
        AppHarness.waitFor(next::isEnabled, 5000);
        assertArrayEquals(Files.readAllBytes(new File("../stubs/data/myflight.apk").toPath()), Files.readAllBytes(apk.toPath()));
        next.performClick();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets a content Uri from the app's file provider, which covers Downloads
        // because AppHarness put Downloads inside the external storage.
        assertEquals("com.galsavel.myflight.downloads.provider", install.getData().getAuthority());

        sheet.findViewById(R.id.ibtn_dismiss).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling deletes both files, and not at once, hence the wait.
        AppHarness.waitFor(() -> !backup.exists() && !apk.exists(), 3000);
    }

    @Test
    public void firmwareUpdateFlashesTheHexFileToItsLastStep() throws Exception {
        View info = openInfo(true);
        select(info, 0); // 1234, the transmitter the receiver hears
        View sheet = sheet(info, R.id.btn_transmitter_install, "firmwareUpdate");
        assertEquals("Firmware 1.3 is available", text(sheet, R.id.tv_step1_a));
        Button next = sheet.findViewById(R.id.btn_next);
        next.performClick(); // link and bridge
        AppHarness.waitFor(next::isEnabled, 10000);
        next.performClick(); // download
        AppHarness.waitFor(next::isEnabled, 5000);
        next.performClick();
        // Per the inline comment, the icon click drives the bootloader, erase, lines, jump and
        // finish steps; 15 s bounds the whole run.
        sheet.findViewById(R.id.img_reset_bootloader).performClick(); // bootloader, erase, lines, jump, finish
        AppHarness.waitFor(() -> next.isEnabled() && next.getText().equals(main.getString(R.string.a_rts_upd_5)), 15000);
        // The final text names the selected transmitter and the firmware version from the update
        // check.
        assertEquals("Transmitter 1234 now has firmware 1.3", text(sheet, R.id.tv_update_progress_b));
        assertArrayEquals(new byte[]{2, 1, 0}, AppHarness.receiver.getFlashed(0)); // LJMP 0100h
        assertEquals(0x22, AppHarness.receiver.getFlashed(0x110)[5]); // the last record's RET
    }

    @Test
    public void channelSetupReachesItsFinishAfterTheIconRestartsTheLink() throws Exception {
        View info = openInfo(true);
        select(info, 0);
        View sheet = sheet(info, R.id.btn_transmitter_setup_channel, "setupChannel");
        Button setup = sheet.findViewById(R.id.btn_setup);
        AppHarness.waitFor(setup::isEnabled, 5000);
        // While the link is stopped, the setup button must stay disabled, and it is enabled again
        // only once the link restarts.
        sheet.findViewById(R.id.img_bluetooth).performClick(); // stop
        AppHarness.run(300);
        assertFalse(setup.isEnabled());
        sheet.findViewById(R.id.img_bluetooth).performClick(); // start again
        AppHarness.waitFor(setup::isEnabled, 5000);
        ((Spinner) sheet.findViewById(R.id.spn_channels)).setSelection(2); // "Channel 3"
        setup.performClick();
        AppHarness.waitFor(() -> setup.getText().equals(main.getString(R.string.a_app_upd_4)), 10000);
        assertEquals(main.getString(R.string.a_app_upd_40), text(sheet, R.id.tv_setup_channel_process));
    }

    @Test
    public void leavingInfoEndsItsReceiverCheckAndItsPreferenceListeners() throws Exception {
        View info = openInfo(false);
        // The on icon means the receiver check has linked and now waits for its answer.
        AppHarness.waitFor(() -> icon(info, R.id.img_bluetooth) == R.drawable.bluetooth_on_icon, 10000);
        go(R.id.nav_home); // while the receiver check waits for its answer
        // An unchanged link count after 7 s shows the closed screen neither retries nor
        // reconnects.
        int links = AppHarness.receiver.getLinks();
        AppHarness.run(7000);
        assertEquals(links, AppHarness.receiver.getLinks());

        // Both preferences change after Info has closed, so neither change may reach its detached
        // view: the name stays "MicroF" and the updates button stays enabled.
        MyFlight.preferences.putReceivername("MicroF2");
        MyFlight.preferences.putApitoken("another token");
        AppHarness.run(300);
        assertEquals("MicroF", text(info, R.id.tv_receiver_name));
        assertTrue(info.findViewById(R.id.fab_updates).isEnabled());
    }

    @Test
    public void dismissedSheetsLeaveNoDownloadAndNoLinkBehind() throws Exception {
        View info = openInfo(true);
        View sheet = sheet(info, R.id.btn_myflight_install, "appUpdate");
        Button next = sheet.findViewById(R.id.btn_next);
        next.performClick();
        ((Switch) sheet.findViewById(R.id.sw_create_backup)).setChecked(false);
        next.performClick(); // the download starts
        confirmDismiss(sheet);
        AppHarness.run(3000);
        // The download was cut off by the dismissal, and no APK may remain.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "myflight_update.apk").exists());

        select(info, 0);
        sheet = sheet(info, R.id.btn_transmitter_install, "firmwareUpdate");
        sheet.findViewById(R.id.btn_next).performClick(); // link and bridge
        // A separate local is needed because sheet is reassigned, and the lambda below may capture
        // only an effectively final variable.
        View linking = sheet;
        AppHarness.waitFor(() -> icon(linking, R.id.img_bluetooth) == R.drawable.bluetooth_on_icon, 5000);
        confirmDismiss(sheet);
        int links = AppHarness.receiver.getLinks();
        AppHarness.run(7000);
        // The dismissal must end the firmware sheet's link for good, with no later reconnects
        // counted.
        assertEquals(links, AppHarness.receiver.getLinks());
    }

    @Test
    public void firmwareUpdateRestartsTheTransmitterOnlyWhileItsBootloaderIsSilent() throws Exception {
        View info = openInfo(true);
        select(info, 0);
        View sheet = sheet(info, R.id.btn_transmitter_install, "firmwareUpdate");
        Button next = sheet.findViewById(R.id.btn_next);
        next.performClick();
        AppHarness.waitFor(next::isEnabled, 10000);
        next.performClick();
        AppHarness.waitFor(next::isEnabled, 5000);
        next.performClick();
        // An error from the bootloader, which was never started: the erase asked again goes unanswered, so
        // the transmitter is restarted once; the bootloader then answers, and the update runs to its end.
        byte[] error = {0x46, 0x73, 0x04, (byte) 0xD2, 0x4B, 'E'};
        ((FirmwareUpdateBottomSheetDialog) main.getSupportFragmentManager().findFragmentByTag("firmwareUpdate")).onDataReceived(error, new String(error));
        AppHarness.waitFor(() -> next.isEnabled() && next.getText().equals(main.getString(R.string.a_rts_upd_5)), 15000);
        // The extra 2.5 s gives a late second restart time to be counted before the check for
        // exactly one.
        AppHarness.run(2500);
        assertEquals(1, AppHarness.receiver.getRestarts());
    }

    @Test
    public void sheetsReCreatedWithTheActivityCloseThemselves() throws Exception {
        View info = openInfo(true);
        select(info, 0);
        sheet(info, R.id.btn_transmitter_install, "firmwareUpdate");
        // Recreation restores the sheet from saved state; the sheet must then close itself, so its
        // tag is no longer found.
        main = AppHarness.recreate();
        AppHarness.run(600);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("firmwareUpdate"));

        // The new activity needs Info opened again, and infoShown rather than openInfo is used
        // because the app is already running.
        go(R.id.nav_info);
        info = infoShown(true);
        select(info, 0);
        sheet(info, R.id.btn_transmitter_setup_channel, "setupChannel");
        main = AppHarness.recreate();
        AppHarness.run(600);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("setupChannel"));

        go(R.id.nav_info);
        info = infoShown(false);
        sheet(info, R.id.btn_myflight_install, "appUpdate");
        main = AppHarness.recreate();
        AppHarness.run(600);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("appUpdate"));
    }
}
