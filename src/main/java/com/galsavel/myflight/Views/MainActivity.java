/*
 * Hosts the app's main screen. A navigation drawer picks one of several fragments, which are
 * swapped into one container while the toolbar's colour, title and action items are reset to
 * match. Drawer taps, back presses and goToLive only write a menu id into the ViewModel; the
 * observer set up in initViewModel does the fragment swap and toolbar setup, and settings is shown
 * as a separate overlay that is toggled rather than replaced. A login runs when the activity is
 * created and again whenever the stored login preference changes; its result fills the drawer
 * header and stores or clears the API token. Toolbar items are forwarded to the last created live,
 * recorded or storage fragment. Public helpers open installers, shares, KML viewers, web pages and
 * screen recording, and recording needs loadRecorder before setupScreenRecording.
 */
package com.galsavel.myflight.Views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.navigation.NavigationView;
import com.galsavel.myflight.Models.Preferences.Preference_MyFlight;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.Networking.LoginService;
import com.galsavel.myflight.Repository.Networking.Payloads.LoginPayload;
import com.galsavel.myflight.Utils.MediaRecorder;
import com.galsavel.myflight.Views.Dialogs.Settings.SettingsDialog;
import com.galsavel.myflight.Views.Diary.DiaryFragment;
import com.galsavel.myflight.Views.Home.HomeFragment;
import com.galsavel.myflight.Views.Info.InfoFragment;
import com.galsavel.myflight.Views.Live.LiveFragment;
import com.galsavel.myflight.Views.Recorded.RecordedFragment;
import com.galsavel.myflight.Views.Recorded.RecordedFragmentEvent;
import com.galsavel.myflight.Views.Remote.RemoteFragment;
import com.galsavel.myflight.Views.Storage.StorageFragment;

import java.io.File;

/**
 * Implements the drawer listener itself, and RecordedFragmentEvent so the recorded screen's mode
 * changes can replace the toolbar menu.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, RecordedFragmentEvent {

    private final String TAG = "MainActivity";


    /**
     * Holds the selected screen as a LiveData of drawer menu ids. It is obtained in initViewModel
     * and kept across activity re-creation, which lets the chosen screen come back after a
     * rotation.
     */
    private MainActivityViewModel viewModel;


    private NavigationView navigationView;

    private Toolbar toolbar;

    /**
     * Toolbar of the settings overlay. Its close item hides ly_modal, and its title and menu are
     * filled only after the settings fragment has been committed.
     */
    private Toolbar toolbar_modal;


    /**
     * Full-screen cover faded in while a drawer screen change is pending, and faded out by
     * hideLoadingScreen.
     */
    private FrameLayout ly_loading_screen;


    /**
     * Drawer header label that shows the login up to its first dot.
     */
    private TextView tv_login_value;

    /**
     * Header row that holds the retry spinner and retry icon. It is visible while a login runs or
     * after one fails, and hidden once a non-null payload arrives.
     */
    private FrameLayout ly_login_retry;

    private ProgressBar prg_login_retry;

    private ImageView iv_login_retry;

    private TextView tv_login_status;


    /**
     * Options menu captured in onCreateOptionsMenu. It stays null until the framework calls that
     * method; the live and storage branches inflate their items into it.
     */
    private Menu menu;


    /**
     * Last created screen fragments, kept so toolbar actions can be forwarded to them. Each one is
     * replaced by a new instance every time its screen is selected.
     */
    private LiveFragment live_fragment = null;

    private RecordedFragment recorded_fragment = null;

    private StorageFragment storage_fragment = null;



    /**
     * Request code that ties the screen-capture permission intent to its answer in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_CAPTURE_PERM = 1234;

    /**
     * Screen recorder from the app's Utils package, not android.media. It is null until
     * loadRecorder runs, and setupScreenRecording and onActivityResult dereference it.
     */
    private MediaRecorder recorder;

    /**
     * Public toggle state for screen recording, read and written by setupScreenRecording and
     * onActivityResult.
     */
    public boolean isRecording = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Registers the login listener, which stays registered until onDestroy.
        loadPreferences();

        initComponents();


        // Runs last because its screen observer and doLogin write to the toolbar, navigation view
        // and header views that initComponents looks up.
        initViewModel();
    }


    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Removes the same listener instance that loadPreferences added. MyFlight.preferences is
        // reached statically, so without this it would keep calling into a destroyed activity.
        MyFlight.preferences.removeLoginOnChangedListener( loginListener );
    }


    /**
     * Kept in a field only so onDestroy can remove the exact instance that was added.
     */
    private Preference_MyFlight.LoginOnChangedListener loginListener;

    private void loadPreferences()
    {
        // Sempre que le alteración no Login
        MyFlight.preferences.addLoginOnChangedListener( loginListener = new Preference_MyFlight.LoginOnChangedListener()
        {
            @Override
            public void onChanged(String value)
            {
                // Shows only the text before the first dot, so "pilot.01" becomes "pilot". If that
                // throws, as for "..." which splits into an empty array, the whole value is shown
                // instead.
                try{ tv_login_value.setText( value.split("\\.")[0] ); }catch(Exception e){ tv_login_value.setText( value ); }

                // Volve a lanzar login
                doLogin();
            }
        });
    }

    private void initComponents() {

        toolbar = findViewById(R.id.toolbar);
        // Starts with the home colour and title so the bar looks right before the first screen is
        // selected.
        toolbar.setBackgroundColor( getResources().getColor(R.color.colorPrimary ) );
        toolbar.setTitle( getResources().getString(R.string.menu_home) );

        // Makes this toolbar the action bar, so onCreateOptionsMenu and onOptionsItemSelected
        // serve its menu.
        setSupportActionBar(toolbar);

        ly_loading_screen = findViewById(R.id.ly_loading_screen);


        // ly_modal is assigned here, before the close listener below that uses it.
        ly_modal = findViewById(R.id.ly_modal);

        toolbar_modal = findViewById(R.id.toolbar_modal);
        toolbar_modal.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick( MenuItem item )
            {
                // The close item hides the overlay at once, without the fade that hideModalScreen
                // uses. The settings fragment stays attached, so selecting settings again only
                // toggles visibility. Returning false reports the click as not consumed.
                if ( item.getItemId() == R.id.item_settings_modal_close )
                { ly_modal.setVisibility( View.GONE ); }

                return false;
            }
        });


        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);

        // The drawer header is header view 0, and all login widgets live there.
        tv_login_value = navigationView.getHeaderView(0).findViewById(R.id.tv_login_value);
        // Same display rule as the preference listener: the text before the first dot, or the
        // whole stored login if that fails.
        try{ tv_login_value.setText( MyFlight.preferences.getLogin().split("\\.")[0] ); }catch(Exception e){ tv_login_value.setText( MyFlight.preferences.getLogin() ); }

        ly_login_retry = navigationView.getHeaderView(0).findViewById(R.id.ly_login_retry);
        iv_login_retry = navigationView.getHeaderView(0).findViewById(R.id.iv_login_retry);
        iv_login_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // The retry icon is shown only after a failed login; tapping it runs the whole
                // login again.
                doLogin();
            }
        });
        prg_login_retry = navigationView.getHeaderView(0).findViewById(R.id.prg_login_retry);

        tv_login_status = navigationView.getHeaderView(0).findViewById(R.id.tv_login_status);

        // The toggle ties the toolbar's navigation icon to the drawer, and syncState sets that
        // icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Drawer taps arrive in onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);


    }

    private void initViewModel() {

        // ViewModelProviders.of(this) returns the same MainActivityViewModel after a re-creation,
        // so a screen chosen earlier is still held in getSelectedScreen.
        viewModel = ViewModelProviders.of(this).get(MainActivityViewModel.class);


        // Every change of the selected id rebuilds that screen. The chain below compares the id
        // with each drawer item and, for all but settings, replaces the fragment in
        // R.id.container.
        viewModel.getSelectedScreen().observe(MainActivity.this, new Observer<Integer>()
        {
            @Override
            public void onChanged(Integer screen)
            {
                // Keeps the drawer's highlighted item in step with the screen, including
                // selections made from code such as onBackPressed or goToLive.
                navigationView.setCheckedItem(screen);


                if ( screen == R.id.nav_home )
                {
                    toolbar.setBackgroundColor( getResources().getColor(R.color.colorPrimary) );
                    toolbar.setTitle( getResources().getString(R.string.menu_home) );
                    // Clearing removes the previous screen's action items; screens without a menu
                    // of their own leave the bar empty.
                    toolbar.getMenu().clear();

                    // commitNow swaps the fragment synchronously, so the new screen is in place
                    // when onChanged returns.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, HomeFragment.newInstance())
                            .commitNow();
                }
                else
                    if ( screen == R.id.nav_live )
                    {
                        try
                        {
                            // Live uses a transparent, untitled toolbar and inflates its items
                            // into the captured options menu. If any step throws, the rest of the
                            // block, including the fragment swap, is skipped silently.
                            toolbar.setBackgroundColor( getResources().getColor(R.color.colorTransparent) );
                            toolbar.setTitle( "" );
                            toolbar.getMenu().clear();
                            getMenuInflater().inflate(R.menu.live_menu, menu);

                            // Stored so the toolbar item handlers and askForSetupMultiflight can
                            // reach this instance.
                            live_fragment = LiveFragment.newInstance();
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.container, live_fragment)
                                    .commitNow();

                        }catch( Exception e ){}
                    }
                    else
                        if ( screen == R.id.nav_recorded )
                        {
                            // The recorded screen receives this activity, which implements
                            // RecordedFragmentEvent. This branch leaves the toolbar as the
                            // previous screen set it; onListSelected, onChartsSelected and
                            // onSimulationSelected below replace its colour, title and menu.
                            recorded_fragment = new RecordedFragment(MainActivity.this);

                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.container, recorded_fragment)
                                    .commitNow();
                        }
                        else
                            if ( screen == R.id.nav_diary )
                            {
                                toolbar.setBackgroundColor( getResources().getColor(R.color.colorPrimary) );
                                toolbar.setTitle( getResources().getString(R.string.menu_diary) );
                                toolbar.getMenu().clear();

                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.container, DiaryFragment.newInstance())
                                        .commitNow();
                            }
                            else
                                if ( screen == R.id.nav_storage )
                                {
                                    try
                                    {
                                        // Same pattern as live: the storage items go into the
                                        // captured options menu, and any exception skips the rest
                                        // silently.
                                        toolbar.setBackgroundColor( getResources().getColor(R.color.colorPrimary) );
                                        toolbar.setTitle( getResources().getString(R.string.menu_storage) );
                                        toolbar.getMenu().clear();
                                        getMenuInflater().inflate(R.menu.storage_menu, menu);

                                        storage_fragment = StorageFragment.newInstance();
                                        getSupportFragmentManager()
                                                .beginTransaction()
                                                .replace(R.id.container, storage_fragment)
                                                .commitNow();

                                    }catch( Exception e ){}
                                }
                                else
                                    if ( screen == R.id.nav_remote )
                                    {
                                        toolbar.setBackgroundColor( getResources().getColor(R.color.colorPrimary) );
                                        toolbar.setTitle( getResources().getString(R.string.menu_remote) );
                                        toolbar.getMenu().clear();

                                        getSupportFragmentManager()
                                                .beginTransaction()
                                                .replace(R.id.container, RemoteFragment.newInstance())
                                                .commitNow();
                                    }
                                    else
                                        if ( screen == R.id.nav_info )
                                        {
                                            toolbar.setBackgroundColor( getResources().getColor(R.color.colorPrimary) );
                                            toolbar.setTitle( getResources().getString(R.string.menu_info) );
                                            toolbar.getMenu().clear();

                                            getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .replace(R.id.container, InfoFragment.newInstance())
                                                    .commitNow();

                                        }
                                        else
                                            if ( screen == R.id.nav_settings )
                                            {
                                                // The tag "settings" marks the overlay fragment. It
                                                // is created only on the first selection and reused
                                                // after that.
                                                if( getSupportFragmentManager().findFragmentByTag("settings") == null )
                                                {
                                                    toolbar_modal.setTitle( "" );
                                                    toolbar_modal.getMenu().clear();

                                                    // The overlay goes into R.id.modal, not
                                                    // R.id.container, so the current screen stays
                                                    // underneath. The modal toolbar's title and menu are
                                                    // filled in runOnCommit, after the fragment is
                                                    // added, and the overlay fades in only if it is not
                                                    // already visible.
                                                    getSupportFragmentManager()
                                                            .beginTransaction()
                                                            .replace(R.id.modal, SettingsDialog.newInstance(), "settings")
                                                            .runOnCommit(new Runnable() {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    toolbar_modal.setTitle( R.string.menu_settings );
                                                                    toolbar_modal.inflateMenu(R.menu.settings_modal_menu);

                                                                    if( ly_modal.getVisibility() != View.VISIBLE ){ showModalScreen(); }
                                                                }
                                                            })

                                                            .commit();
                                                }
                                                else
                                                {
                                                    // Later selections toggle the overlay: a visible one
                                                    // fades out and a hidden one fades in.
                                                    if( ly_modal.getVisibility() == View.VISIBLE ){ hideModalScreen(); }else{ showModalScreen(); }
                                                }
                                            }
            }
        });




        // Login starts once per activity creation, after the header views exist.
        doLogin();


        // El fragmento inicial depende de la preferencia! A screen kept by the ViewModel (the
        // activity was re-created) is selected again instead, now with its toolbar menu in place;
        // the settings overlay already came back with it.
        final Integer kept_screen = viewModel.getSelectedScreen().getValue();
        // kept_screen is read before the delay, so it holds the value the ViewModel kept through
        // re-creation rather than any selection made during the 400 ms.
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run()
            {
                // Settings is not selected again, because that would toggle the restored overlay
                // shut.
                if ( kept_screen != null )
                { if ( kept_screen != R.id.nav_settings ) { viewModel.selectScreen( kept_screen ); } }
                else if (MyFlight.preferences.getAutoinit())
                { viewModel.selectScreen( R.id.nav_live ); }
                else
                { viewModel.selectScreen( R.id.nav_home ); }
            }

        }, 400 );

    }



    // Proceso de Login
    private void doLogin()
    {
        // Puts the header into its connecting state: the spinner is shown and the retry icon
        // hidden, inside a visible retry row.
        tv_login_status.setText( R.string.access_connecting );
        iv_login_retry.setVisibility( View.GONE );
        prg_login_retry.setVisibility( View.VISIBLE );
        ly_login_retry.setVisibility( View.VISIBLE );


        // Observes the LiveData that LoginService returns for this activity; the callback runs for
        // each value it emits while the activity is at least started.
        LoginService.getInstance().login( MainActivity.this ).observe( MainActivity.this, new Observer<LoginPayload>()
        {
            @Override
            public void onChanged( LoginPayload payload)
            {

                // There are four outcomes. A null payload is a failure with retry; an empty token
                // is an unknown user; a token with granted access is stored; a token without
                // access is cleared and may open a web page.
                if ( payload != null )
                {

                    // An empty token clears the stored one and hides the retry row, so no retry is
                    // offered.
                    if ( payload.getToken().isEmpty() )
                    {
                        ly_login_retry.setVisibility( View.GONE );


                        MyFlight.preferences.putApitoken( "" );


                        tv_login_status.setText( getString( R.string.access_unknown_text ) );
                        Toast.makeText( getApplicationContext(), getString(R.string.access_unknown), Toast.LENGTH_SHORT ).show();

                    }
                    else
                    {
                        // The token is stored before the granted check, and the denied branch
                        // below overwrites it with an empty string.
                        MyFlight.preferences.putApitoken( payload.getToken() );


                        if ( payload.getGranted() )
                        {
                            ly_login_retry.setVisibility( View.GONE );

                            tv_login_status.setText( getString( R.string.access_granted_text ) );
                            Toast.makeText( getApplicationContext(), getString(R.string.access_granted), Toast.LENGTH_SHORT ).show();
                        }
                        else
                        {
                            ly_login_retry.setVisibility( View.GONE );


                            MyFlight.preferences.putApitoken( "" );


                            tv_login_status.setText( getString( R.string.access_denied_text ) );
                            Toast.makeText( getApplicationContext(), getString(R.string.access_denied), Toast.LENGTH_SHORT ).show();

                            // A non-empty URL from the payload opens in WebviewActivity with the
                            // restriction flag set.
                            if (payload.getUrl().length() > 0)
                            {
                                openWebView( payload.getUrl(), true );
                            }
                        }
                    }

                }
                else
                {
                    // On failure the row stays visible and the spinner is swapped for the retry
                    // icon, which calls doLogin again.
                    prg_login_retry.setVisibility( View.GONE );
                    iv_login_retry.setVisibility( View.VISIBLE );


                    MyFlight.preferences.putApitoken( "" );


                    tv_login_status.setText( getString( R.string.access_error_text ) );
                    Toast.makeText( getApplicationContext(), getString(R.string.access_error), Toast.LENGTH_SHORT ).show();

                }
            }
        });
    }



    private void askBeforeCloseApplication()
    {
        // Both buttons dismiss the dialog, and only the positive one closes the app.
        new AlertDialog.Builder(this)
                .setTitle( getString(R.string.exit_app_title) )
                .setMessage( getString(R.string.exit_app_message) )
                .setPositiveButton( getString(R.string.exit_app_positive), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // From Lollipop, finishAndRemoveTask also drops the task from recent apps.
                        // Earlier versions finish this activity and the activities below it in the
                        // task that share its affinity.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                        { finishAndRemoveTask(); }
                        else
                        { finishAffinity(); }
                    }})
                .setNegativeButton( getString(R.string.exit_app_negative), new DialogInterface.OnClickListener() { public void onClick( DialogInterface dialog, int whichButton ) {} })
                .show();
    }

    @Override
    public void onBackPressed()
    {
        // Back works in three levels: close an open drawer, else return to home, else ask before
        // exiting.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if ( drawer.isDrawerOpen(GravityCompat.START) ) { drawer.closeDrawer(GravityCompat.START); }
        else
        {
            try{
                // If no screen is selected yet, getValue() is null and comparing it with an int
                // throws. The catch turns that into a toast that begins "304 MA".
                if ( viewModel.getSelectedScreen() != null && viewModel.getSelectedScreen().getValue() != R.id.nav_home  )
                { viewModel.selectScreen( R.id.nav_home ); }else{ askBeforeCloseApplication(); }
            }catch(Exception e) { showError(e.getLocalizedMessage(), 304); }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Keeps the menu that the live and storage branches inflate into. It returns true without
        // adding items, so the bar starts with no items until a screen adds its own.
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Each known item returns true, meaning handled, even when its fragment is null and
        // nothing happens. Unknown ids go to the superclass.
        if( item.getItemId() == R.id.item_live_camera )
        {
            if ( live_fragment != null )
            { live_fragment.selectCameraItem(); }

            return true;
        }
        else
            if( item.getItemId() == R.id.item_live_tile )
            {
                if ( live_fragment != null )
                { live_fragment.selectTileItem(); }

                return true;
            }
            else
                if( item.getItemId() == R.id.item_live_bluetooth )
                {
                    if( live_fragment != null )
                    { live_fragment.selectBluetoothItem(); }

                    return true;
                }
                else
                    if( item.getItemId() == R.id.item_live_navigator )
                    {
                        if( live_fragment != null )
                        { live_fragment.selectNavigatorItem(); }

                        return true;
                    }
                    else
                        if( item.getItemId() == R.id.item_live_commands )
                        {
                            if( live_fragment != null )
                            { live_fragment.selectCommandsItem( 1 ); }

                            return true;
                        }
                        else
                            if( item.getItemId() == R.id.item_live_multiflight )
                            {
                                // live_fragment, recorded_fragment and storage_fragment are only
                                // ever assigned, never cleared. These checks
                                // pass once that screen has been opened at least once.
                                if ( live_fragment != null )
                                { askForSetupMultiflight(); }

                                return true;
                            }
                            else
                                if( item.getItemId() == R.id.item_live_disabledistancemode )
                                {
                                    if( live_fragment != null )
                                    { live_fragment.disableDistanceMode(); }

                                    return true;
                                }
                                else
                                    if ( item.getItemId() == R.id.item_simulation_camera )
                                    {
                                        // The simulation, export, map, flight simulator, share and
                                        // clear items all act on recorded_fragment.
                                        if ( recorded_fragment != null )
                                        { recorded_fragment.selectCameraItem(); }

                                        return true;
                                    }
                                    else
                                        if( item.getItemId() == R.id.item_simulation_tile )
                                        {
                                            if ( recorded_fragment != null )
                                            { recorded_fragment.selectTileItem(); }

                                            return true;
                                        }
                                        else
                                            if ( item.getItemId() == R.id.item_recorded_export )
                                            {
                                                if ( recorded_fragment != null )
                                                { recorded_fragment.selectExportFilghtItem(); }

                                                return true;
                                            }
                                            else
                                                if ( item.getItemId() == R.id.item_recorded_googleearth )
                                                {
                                                    if ( recorded_fragment != null )
                                                    { recorded_fragment.selectOpenOnGoogleEarthItem(); }

                                                    return true;
                                                }
                                                else
                                                    if ( item.getItemId() == R.id.item_recorded_flightsimulator )
                                                    {
                                                        if ( recorded_fragment != null )
                                                        { recorded_fragment.selectOpenCesium3DFlightSimulatorItem(); }

                                                        return true;
                                                    }
                                                    else
                                                        if ( item.getItemId() == R.id.item_backup_share )
                                                        {
                                                            if ( recorded_fragment != null )
                                                            { recorded_fragment.selectShareBackup(); }

                                                            return true;
                                                        }
                                                        else
                                                            if ( item.getItemId() == R.id.item_clear_database )
                                                            {
                                                                // Clearing asks for confirmation first, and
                                                                // askForClearDatabase then calls recorded_fragment.
                                                                if ( recorded_fragment != null )
                                                                { askForClearDatabase(); }

                                                                return true;
                                                            }
                                                            else
                                                                if ( item.getItemId() == R.id.item_compact_database )
                                                            {
                                                                // Compact and backup act on storage_fragment; only
                                                                // compacting asks for confirmation first.
                                                                if ( storage_fragment != null )
                                                                { askForCompactDatabase(); }

                                                                return true;
                                                            }
                                                                else
                                                                    if ( item.getItemId() == R.id.item_backup_database )
                                                                    {
                                                                        if ( storage_fragment != null )
                                                                        { storage_fragment.createABackup(); }

                                                                        return true;
                                                                    }
                                                                    else{ return super.onOptionsItemSelected(item); }
    }

    private void askForSetupMultiflight()
    {
        // Both buttons act: activate passes true and deactivate passes false to the live fragment.
        // Closing the dialog any other way changes nothing.
        new AlertDialog.Builder( MainActivity.this )
                .setMessage( getString(R.string.setup_multiflight) )
                .setPositiveButton( getString(R.string.activate), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    { live_fragment.selectMultiflightItem( true ); }
                })
                .setNegativeButton( getString(R.string.deactivate), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    { live_fragment.selectMultiflightItem( false ); }
                })
                .show();
    }

    private void askForCompactDatabase()
    {
        // Only the positive button compacts; the negative button has a null listener and just
        // dismisses.
        new AlertDialog.Builder( MainActivity.this )
                .setMessage( getString(R.string.compactdb_question) )
                .setPositiveButton( getString(R.string.a_app_upd_19), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    { storage_fragment.compactDatabase(); }
                })
                .setNegativeButton(  getString(R.string.a_app_upd_20), null )
                .show();
    }

    private void askForClearDatabase()
    {
        // Confirmation before clearing; the null negative listener means that button only closes
        // the dialog.
        new AlertDialog.Builder( MainActivity.this )
                .setMessage( getString(R.string.cleardb_question) )
                .setPositiveButton( getString(R.string.a_app_upd_19), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int i )
                    { recorded_fragment.selectClearDatabase(); }
                })
                .setNegativeButton( getString(R.string.a_app_upd_20), null )
                .show();
    }

    @Override
    public boolean onNavigationItemSelected( MenuItem item )
    {
        // Declared final so the delayed Runnable below can read it.
        final int id = item.getItemId();

        // Settings is applied at once with no loading cover, since it only shows or hides an
        // overlay over the current screen.
        if ( id == R.id.nav_settings )
        {
            ( (DrawerLayout) findViewById(R.id.drawer_layout) ).closeDrawer( GravityCompat.START );

            viewModel.selectScreen( id );
        }
        else
        {
            // Other screens fade in the loading cover and close the drawer, then select the screen
            // 400 ms later, after the 300 ms fade-in has finished.
            showLoadingScreen();


            ( (DrawerLayout) findViewById(R.id.drawer_layout) ).closeDrawer( GravityCompat.START );

            new Handler().postDelayed( new Runnable()
            {
                @Override
                public void run()
                { viewModel.selectScreen( id ); }
            }, 400 );
        }

        // Returning true shows the tapped item as selected in the drawer.
        return true;
    }


    public void showLoadingScreen()
    {
        // The cover is made visible before the animation, or the fade would not be seen. If alpha
        // is already 1, nothing visibly changes.
        ly_loading_screen.setVisibility( View.VISIBLE );

        ly_loading_screen.animate()
            .alpha( 1f )
            .setDuration( 300 )
                .start();
    }

    public void hideLoadingScreen()
    {
        // Fades out over 300 ms and sets GONE only at the end, so the cover stays in the layout
        // until it is fully transparent.
        ly_loading_screen.animate()
                .alpha( 0f )
                .setDuration( 300 )
                .withEndAction(new Runnable() {
                    @Override
                    public void run()
                    { ly_loading_screen.setVisibility( View.GONE ); }
                }).start();
    }


    /**
     * Root of the settings overlay, looked up in initComponents.
     */
    private ConstraintLayout ly_modal;

    public void showModalScreen()
    {
        // Same pattern as the loading cover, over 500 ms.
        ly_modal.setVisibility( View.VISIBLE );

        ly_modal.animate()
                .alpha( 1f )
                .setDuration( 500 )
                .start();
    }

    public void hideModalScreen()
    {
        // GONE is set only at the end of the 500 ms fade, and the settings fragment stays
        // attached.
        ly_modal.animate()
                .alpha( 0f )
                .setDuration( 500 )
                .withEndAction( new Runnable() { @Override public void run()
                { ly_modal.setVisibility( View.GONE ); }}).start();
    }


    /**
     * Both methods address fixed positions in the captured options menu, the first and third
     * items. menu must be non-null and hold that many items, or the call fails.
     */
    public void setCameraIcon( int resource ){ menu.getItem( 0 ).setIcon( resource ); }

    public void setLiveBluetoothIcon( int resource ){ menu.getItem( 2 ).setIcon( resource ); }

    @Override
    public void onListSelected()
    {
        toolbar.setBackgroundColor( getResources().getColor(R.color.colorPrimary) );
        toolbar.setTitle( getResources().getString(R.string.menu_recorded) );
        toolbar.getMenu().clear();
        // Unlike the drawer branches, these three callbacks inflate into toolbar.getMenu() rather
        // than the captured menu.
        getMenuInflater().inflate( R.menu.recorded_list_menu, toolbar.getMenu() );
    }

    @Override
    public void onChartsSelected()
    {
        toolbar.setBackgroundColor( getResources().getColor(R.color.colorPrimary) );
        toolbar.setTitle( getResources().getString(R.string.menu_recorded) );
        toolbar.getMenu().clear();
        getMenuInflater().inflate( R.menu.recorded_charts_menu, toolbar.getMenu() );
    }

    @Override
    public void onSimulationSelected()
    {
        // Simulation mode uses the same transparent, untitled bar as the live screen.
        toolbar.setBackgroundColor( getResources().getColor(R.color.colorTransparent) );
        toolbar.setTitle( "" );
        toolbar.getMenu().clear();
        getMenuInflater().inflate( R.menu.simulation_menu, toolbar.getMenu() );
    }


    public void openAppInstaller( String filePath )
    {
        final File appFilePath = new File( filePath );


        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        {
            Uri contentUri = FileProvider.getUriForFile(getApplication().getApplicationContext(), "com.galsavel.myflight.downloads.provider", appFilePath);


            Intent open_install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            open_install.setData(contentUri);
            // setFlags replaces all flags with the read grant, which lets the installer open the
            // content URI.
            open_install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            startActivity(open_install);
        }
        else
        {
            // Otras versiones
            Uri uri = Uri.fromFile( appFilePath );


            // Older versions open the raw file URI with the APK MIME type, and NEW_TASK is set as
            // the only flag.
            Intent open_install = new Intent(Intent.ACTION_VIEW);
            open_install.setDataAndType( uri, "application/vnd.android.package-archive" );
            open_install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            startActivity(open_install);
        }
    }


    public void openFileShare( String filePath )
    {
        File file = new File( filePath );

        Uri contentUri = null;

        // Same provider choice as in openAppInstaller.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        { contentUri = FileProvider.getUriForFile( this, "com.galsavel.myflight.downloads.provider", file ); }
        else
        { contentUri = Uri.fromFile( file ); }


        if( contentUri != null )
        {
            Intent open_file_share = new Intent( Intent.ACTION_SEND );

            open_file_share.putExtra(Intent.EXTRA_STREAM, contentUri );

            open_file_share.setType("text/*");
            startActivity( Intent.createChooser(open_file_share, "") );
        }
    }

    public void openKMLOnGoogleEarth( File kml )
    {
        try
        {
            // A missing file does nothing and shows no message.
            if( kml.exists() )
            {
                kml.setReadable( true, false );


                Uri contentUri = null;

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                { contentUri = FileProvider.getUriForFile(getApplication().getApplicationContext(), "com.galsavel.myflight.downloads.provider", kml ); }
                else
                { contentUri = Uri.fromFile( kml ); }


                if( contentUri != null )
                {
                    Intent kmlIntent = new Intent( Intent.ACTION_VIEW );
                    // Passes the KML MIME type and an extra naming the tour feature "my_flight" to
                    // the viewer; the read grant covers the content URI.
                    kmlIntent.setDataAndType( contentUri, "application/vnd.google-earth.kml+xml" );
                    kmlIntent.putExtra( "com.google.earth.EXTRA.tour_feature_id", "my_flight" );
                    kmlIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );


                    startActivity( kmlIntent );
                }
            }
        }
        catch( ActivityNotFoundException noGoogleEarth )
        {
            // With no app for the KML type, a short toast is shown; any other exception is
            // swallowed without notice.
            Toast.makeText( getApplicationContext(), getResources().getText(R.string.noGoogleEarthApp), Toast.LENGTH_SHORT ).show();
        }
        catch( Exception e ){}
    }


    public void goToLive()
    {
        // Selects live only when another screen is current, so an open live view is not rebuilt.
        if ( viewModel.getSelectedScreen().getValue() != R.id.nav_live )
        { viewModel.selectScreen( R.id.nav_live ); }
    }

    public void openUrl( String url )
    {
        try
        {
            // Uri.parse does not validate the string. Only a missing handler is caught here, shown
            // as a toast plus a stack trace.
            Uri openUrl = Uri.parse( url );

            startActivity( new Intent(Intent.ACTION_VIEW, openUrl) );
        }
        catch( ActivityNotFoundException e )
        {
            Toast.makeText(this, getString( R.string.open_url_exception ), Toast.LENGTH_SHORT).show();

            e.printStackTrace();
        }
    }

    public void openWebView( String url, boolean forRestriction )
    {
        // The restriction flag and the URL go as extras, and doLogin passes true when access is
        // denied. Request code 1 is not handled in onActivityResult, so any result is ignored.
        Intent webViewIntent = new Intent( this, WebviewActivity.class );
        webViewIntent.putExtra( "restriction", forRestriction );
        webViewIntent.putExtra( "selected_url", url );
        startActivityForResult( webViewIntent, 1 );
    }









    // Gravador de video
    public void loadRecorder()
    {
        // Resets the toggle and replaces any earlier recorder. It must run before
        // setupScreenRecording or onActivityResult, which use recorder without a null check.
        isRecording = false;

        recorder = new MediaRecorder( this );
    }

    public void setupScreenRecording()
    {
        // Media projection exists from Lollipop, and older versions only get a toast. The
        // projection manager is set once and reused for every later toggle.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            // call for the projection manager
            if ( recorder.getmMediaProjectionManager() == null )
            { recorder.setmMediaProjectionManager( (MediaProjectionManager) getSystemService( Context.MEDIA_PROJECTION_SERVICE ) ); }


            // Acts as a toggle. isRecording turns true as soon as capture permission is requested,
            // before the user answers; a refusal or a failed start turns it false again.
            if ( isRecording )
            {
                // Stopping releases the recorder's encoders.
                recorder.releaseEncoders();

                isRecording = false;
            }
            else
            {
                // Starting only asks for capture permission; recording itself begins in
                // onActivityResult once the user accepts.
                startActivityForResult( recorder.getmMediaProjectionManager().createScreenCaptureIntent(), REQUEST_CODE_CAPTURE_PERM );

                isRecording = true;
            }
        }
        else
        { Toast.makeText( getApplicationContext(), "This functionality is not supported in Android versions prior to 5.0", Toast.LENGTH_SHORT ).show(); }
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        // Get the response from the video stream dialog
        if ( requestCode == REQUEST_CODE_CAPTURE_PERM && resultCode == Activity.RESULT_OK )
        {
            // The projection is taken from the permission result only while the recorder holds
            // none, so later grants reuse the first one.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            {
                // call for the projection manager
                if ( recorder.getmMediaProjection() == null )
                { recorder.setmMediaProjection( recorder.getmMediaProjectionManager().getMediaProjection( resultCode, data ) ); }


                // A RuntimeException from startRecording resets the toggle and shows its message
                // in a non-cancelable dialog that only OK dismisses.
                try
                { recorder.startRecording(); }
                catch( RuntimeException e )
                {
                    isRecording = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder( this );
                    builder
                        .setMessage( e.getMessage() )
                        .setTitle( "Sorry." )
                        .setCancelable( false )
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        { public void onClick(DialogInterface dialog, int id) {} });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            else
            { Toast.makeText( getApplicationContext(), "This functionality is not supported in Android versions prior to 5.0", Toast.LENGTH_SHORT ).show(); }
        }
        else
            if ( requestCode == REQUEST_CODE_CAPTURE_PERM )
            { isRecording = false; }
    }



    /**
     * Formats the toast as the code, " MA ", then the message; for example, 304 and "boom" give
     * "304 MA boom".
     */
    private void showError( String message, int errorCode )
    { Toast.makeText( this, errorCode + " MA " + message, Toast.LENGTH_SHORT ).show(); }
}
