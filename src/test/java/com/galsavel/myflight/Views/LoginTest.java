/*
 * Drives MainActivity's drawer header through each login outcome by writing the Login preference
 * and waiting for the status text the answer brings. The header listens to that preference, so
 * each putLogin starts a new attempt without touching the header. After each answer the test reads
 * the stored API token, which must be non-empty only after a granted login. The header view is
 * looked up once and shared by both helpers, so it has to be set before either is called.
 */
package com.galsavel.myflight.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galsavel.myflight.AppHarness;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login as MainActivity's drawer header shows it, and the page a denied account is sent to. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Stops the app that AppHarness started, so each test begins with a fresh activity and app
     * state.
     */
    @After
    public void leaveApp() {
        AppHarness.stop();
    }

    /**
     * Set by the test right after the activity starts; waitForStatus and visibility read through
     * it and fail if it is still null.
     */
    private View header;

    /**
     * Resolves the expected text once, outside the lambda, then polls for up to 5 seconds until
     * the header's status line shows exactly that string.
     */
    private void waitForStatus(int text) throws Exception {
        final String expected = header.getContext().getString(text);
        AppHarness.waitFor(() -> expected.equals(((TextView) header.findViewById(R.id.tv_login_status)).getText().toString()), 5000);
    }

    private int visibility(int id) {
        return header.findViewById(id).getVisibility();
    }

    @Test
    public void headerShowsGrantedDeniedUnknownAndErrorWithTheTokenKeptOnlyWhenGranted() throws Exception {
        MainActivity main = AppHarness.start();
        header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        waitForStatus(R.string.access_granted_text);
        assertEquals("demo", ((TextView) header.findViewById(R.id.tv_login_value)).getText().toString());
        // A granted login leaves a token in the preferences; the denied and error cases below
        // expect it to be blank.
        assertFalse(MyFlight.preferences.getApitoken().isEmpty());
        assertEquals(View.GONE, visibility(R.id.ly_login_retry));

        // Denied: the token goes, and the page the server names opens with Back held.
        MyFlight.preferences.putLogin("club.wings7");
        // The connecting text is already showing right after putLogin, with no wait, so the header
        // reacts to the change at once and only the server's answer arrives later.
        assertEquals(main.getString(R.string.access_connecting), ((TextView) header.findViewById(R.id.tv_login_status)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.prg_login_retry));
        waitForStatus(R.string.access_denied_text);
        assertEquals("", MyFlight.preferences.getApitoken());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.access_denied)));
        // The denied page is started for a result, so it is taken from the queue of activities
        // started for result rather than the plain start queue.
        Intent page = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        // The loaded address ends with the part of the login before the dot, here club from
        // club.wings7.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.wv_browser)).getLastLoadedUrl().endsWith("denied/club"));
        web.onBackPressed();
        assertFalse(web.isFinishing());

        // An account the server answers without granting or denying gives the unknown status, and
        // the retry row stays hidden as it does after a grant.
        MyFlight.preferences.putLogin("demo.wrong");
        waitForStatus(R.string.access_unknown_text);
        assertEquals(View.GONE, visibility(R.id.ly_login_retry));

        // No answer (the placeholder account is never sent): the retry icon shows and logs in again.
        MyFlight.preferences.putLogin("ejemplo.x");
        waitForStatus(R.string.access_error_text);
        assertEquals(View.VISIBLE, visibility(R.id.iv_login_retry));
        assertEquals("", MyFlight.preferences.getApitoken());
        MyFlight.preferences.clearLoginOnChangedListeners(); // the account is mended without the header hearing of it
        MyFlight.preferences.putLogin(AppHarness.LOGIN);
        // With the header no longer listening, only this click can start the attempt that turns
        // the status back to granted and stores a new token.
        header.findViewById(R.id.iv_login_retry).performClick();
        waitForStatus(R.string.access_granted_text);
        assertFalse(MyFlight.preferences.getApitoken().isEmpty());
    }
}
