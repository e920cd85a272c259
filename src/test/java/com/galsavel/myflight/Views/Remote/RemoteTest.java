/*
 * Drives the Remote screen of MainActivity under Robolectric. Each test starts the app through
 * AppHarness and sets the version the receiver reports. It then opens the remote item of the
 * navigation drawer and polls views until an expected drawable or visibility appears. Taps go as
 * raw touch events to the motion-handler view. The info requests and clicks the receiver records
 * show what the screen sent.
 */
package com.galsavel.myflight.Views.Remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.galsavel.myflight.AppHarness;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Views.MainActivity;
import com.galsavel.myflight.stubs.ReceiverStandIn;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Remote screen with the receiver stand-in: the link, the version gate, the mirror's images and taps. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    @After
    public void leaveApp() {
        AppHarness.stop();
    }

    private MainActivity main;

    private View open(int version) throws Exception {
        main = AppHarness.start();
        AppHarness.receiver.version = version;
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_remote));
        AppHarness.run(600);
        return main.findViewById(R.id.ly_rtx_container);
    }

    /** The user leaves the screen: its link closes and cannot reach the next test's receiver. */
    private int image(int id) {
        // The Robolectric shadow gives the drawable's resource id, so tests compare ids such as
        // R.drawable.bluetooth_on_icon rather than bitmaps.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void waitForImage(final int id, final int drawable) throws Exception {
        AppHarness.waitFor(() -> image(id) == drawable, 5000);
    }

    @Test
    public void openingConnectsToTheReceiverAndTheIconTogglesTheLink() throws Exception {
        View mirror = open(ReceiverStandIn.VERSION);
        waitForImage(R.id.img_bluetooth, R.drawable.bluetooth_on_icon);
        assertEquals(View.VISIBLE, mirror.getVisibility());

        // A click on the Bluetooth icon drops the link and hides the mirror as INVISIBLE, which
        // keeps its layout space; a second click brings the link back.
        main.findViewById(R.id.img_bluetooth).performClick();
        waitForImage(R.id.img_bluetooth, R.drawable.bluetooth_off_icon);
        assertEquals(View.INVISIBLE, mirror.getVisibility());
        main.findViewById(R.id.img_bluetooth).performClick();
        waitForImage(R.id.img_bluetooth, R.drawable.bluetooth_on_icon);
    }

    @Test
    public void aReceiverBefore52AnswersInfoAndTheMirrorStaysHidden() throws Exception {
        final View mirror = open(51);
        // A version 51 receiver gets one info request and the mirror stays hidden; the extra run
        // below checks that it stays hidden.
        AppHarness.waitFor(() -> AppHarness.receiver.getInfoRequests() == 1 && mirror.getVisibility() == View.INVISIBLE, 5000);
        AppHarness.run(300);
        assertEquals(View.INVISIBLE, mirror.getVisibility());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aTapSendsItsPointInDpAndTheReceiversScreenPicksTheImages() throws Exception {
        open(ReceiverStandIn.VERSION);
        waitForImage(R.id.img_bluetooth, R.drawable.bluetooth_on_icon);
        // At xhdpi one dp is two pixels, so this tap at pixels (300, 100) reaches the receiver as
        // {150, 50, 0}; the last value is 0 because the long-click box is unchecked.
        tap(300, 100);
        AppHarness.waitFor(() -> AppHarness.receiver.getClicks().size() == 1, 3000);
        assertArrayEquals(new int[]{150, 50, 0}, AppHarness.receiver.getClicks().get(0));
        waitForImage(R.id.img_submenu, R.drawable.rtx_sub_1);

        ((CheckBox) main.findViewById(R.id.check_longclick)).setChecked(true);
        // With the long-click box checked, pixels (40, 400) are sent as {20, 200, 1}.
        tap(40, 400);
        waitForImage(R.id.img_menu, R.drawable.rtx_menu_1);
        assertArrayEquals(new int[]{20, 200, 1}, AppHarness.receiver.getClicks().get(1));
        assertEquals(R.drawable.rtx_sub_0, image(R.id.img_submenu));
    }

    private void tap(float x, float y) {
        View handler = main.findViewById(R.id.img_rtx_motion_handler);
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, make one short tap; the final 0 is the meta
        // state.
        handler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        handler.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
