/*
 * Inflates the app's XML resources in a plain AppCompatActivity to catch resource errors before
 * any screen is opened. Every layout must yield at least one view, and the menus must hold the
 * items at the positions the code looks them up by. The preference screen must declare exactly the
 * listed keys with the right widget types, and the channel names must end in their number. setUp
 * builds the themed activity, which inflate and menu use as their context.
 */
package com.galsavel.myflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Themed host activity whose inflaters and resources every test uses.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // A FragmentActivity inflater, so the map fragments of the Live and Simulation layouts are created too.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() so it is already in force when the activity is created
        // and its views resolve theme attributes.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        // setup() takes the activity through create, start and resume.
        activity = controller.setup().get();
    }

    private View inflate(int layout) {
        // A real parent lets layout params from each layout's root be applied.
        FrameLayout parent = new FrameLayout(activity);
        activity.getLayoutInflater().inflate(layout, parent, true);
        // The parent is returned, so a layout whose root inflated shows up as one child of it.
        return parent;
    }

    @Test
    public void everyLayoutInflatesWithTheViewsAttachedFromXml() {
        int[] layouts = {R.layout.activity_main, R.layout.activity_splashscreen, R.layout.activity_webview,
                R.layout.bottom_sheet_delete_prompt, R.layout.bottomsheetdialog_app_update, R.layout.bottomsheetdialog_backup,
                R.layout.bottomsheetdialog_export_flight, R.layout.bottomsheetdialog_firmware_update,
                R.layout.bottomsheetdialog_import, R.layout.bottomsheetdialog_setup_channel,
                R.layout.bottomsheetdialog_share_backup, R.layout.dialog_commands, R.layout.diary_fragment,
                R.layout.flightmarker_item_layout, R.layout.home_fragment, R.layout.info_fragment, R.layout.live_fragment,
                R.layout.measure_view_layout, R.layout.mini_measure_view_layout, R.layout.nav_header_main,
                R.layout.new_item_layout, R.layout.realm_item_layout, R.layout.realm_session_item_layout,
                R.layout.recorded_charts_fragment, R.layout.recorded_fragment, R.layout.recorded_list_fragment,
                R.layout.recorded_simulation_fragment, R.layout.remote_fragment, R.layout.rts_version_item_layout,
                R.layout.save_flight_dialog, R.layout.session_id_item_layout, R.layout.session_item_layout,
                R.layout.session_score_layout, R.layout.signal_view_layout, R.layout.storage_fragment,
                R.layout.battery_view_layout, R.layout.chart_measure_view_layout, R.layout.compass_view_layout,
                R.layout.loading_view_layout, R.layout.maxi_measure_view_layout};
        for (int layout : layouts) {
            // The resource entry name is the failure message, so a broken layout is named in the
            // report.
            assertTrue(activity.getResources().getResourceEntryName(layout), ((FrameLayout) inflate(layout)).getChildCount() > 0);
        }

        // The drawer's header and menu, and the Recorded screen's tabs, come from XML attributes.
        NavigationView nav = inflate(R.layout.activity_main).findViewById(R.id.nav_view);
        assertNotNull(nav.getHeaderView(0).findViewById(R.id.tv_login_status));
        // The drawer menu holds exactly eight items; adding or removing one fails here.
        assertEquals(8, nav.getMenu().size());
        assertNotNull(nav.getMenu().findItem(R.id.nav_settings));
        BottomNavigationView tabs = inflate(R.layout.recorded_fragment).findViewById(R.id.recorded_bottom_navigation);
        assertNotNull(tabs.getMenu().findItem(R.id.nav_simulation));
    }

    @Test
    public void menusPutTheItemsWhereTheCodeIndexesThem() {
        int[] menus = {R.menu.recorded_charts_menu, R.menu.recorded_list_menu, R.menu.storage_menu, R.menu.settings_modal_menu};
        for (int menu : menus) {
            assertTrue(menu(menu).size() > 0);
        }
        Menu live = menu(R.menu.live_menu);
        // LiveTest reads item 2 as the Bluetooth item, so these positions must not move.
        assertEquals(R.id.item_live_camera, live.getItem(0).getItemId());
        assertEquals(R.id.item_live_bluetooth, live.getItem(2).getItemId());
        assertEquals(R.id.item_simulation_camera, menu(R.menu.simulation_menu).getItem(0).getItemId());
    }

    private Menu menu(int res) {
        // A PopupMenu is used only to obtain an empty Menu to inflate into.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.getMenuInflater().inflate(res, menu);
        return menu;
    }

    @Test
    public void settingsHoldEveryKeyWithTheTypeSettingsDialogReads() {
        // A null root makes the inflated XML become the returned screen itself.
        PreferenceScreen screen = new PreferenceManager(activity).inflateFromResource(activity, R.xml.fragment_preference, null);
        String[] keys = {"Login", "Unitssystem", "Autoinit", "KmlOffset", "Receivername", "Transmitterid", "Transmitterchannel",
                "Audiomode", "Speechinterval", "Speechaltitudelimmit", "Speakdistance", "Restdays", "Restpositions", "Speechlanguage"};
        for (String key : keys) {
            Preference preference = screen.findPreference(key);
            assertNotNull(key, preference);
            // Only Autoinit and Speakdistance are read with getBoolean; the rest with getString.
            assertEquals(key, key.equals("Autoinit") || key.equals("Speakdistance"), preference instanceof TwoStatePreference);
        }
        // Counts only the screen's direct children, so a category holding keys would count as one
        // and break this check.
        assertEquals(keys.length, screen.getPreferenceCount());
    }

    @Test
    public void channelEntriesEndInTheChannelNumber() {
        // SetupChannelBottomSheetDialog parses the word after the space as the channel.
        String[] channels = activity.getResources().getStringArray(R.array.setup_channels);
        for (int i = 0; i < channels.length; i++) {
            // Entry i must read as a word, one space, then i + 1; a second space would move the
            // number out of index 1.
            assertEquals(i + 1, Integer.parseInt(channels[i].split(" ")[1]));
        }
    }
}
