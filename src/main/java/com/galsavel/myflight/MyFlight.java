package com.galsavel.myflight;

import android.app.Application;

import com.galsavel.myflight.Models.Preferences.Preference_MyFlight;
import com.galsavel.myflight.Repository.Database.Entities.Schemas.VersionOneSchemaModule;
import com.nabinbhandari.android.permissions.Permissions;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The application: app-wide settings, permission options, version and the default Realm.
 */
public class MyFlight extends Application {

    /**
     * Null until onCreate runs; static readers that run before the application is created see
     * null.
     */
    public static Preference_MyFlight preferences;
    // Splash checks permissions with the application context, so a request screen needs a new task.
    public static Permissions.Options permissionsOptions = new Permissions.Options().setCreateNewTask(true);
    // Keep equal to the version text of the splash screen.
    public static float version = 5.5f;
    public static String appFilesDir;
    public static RealmConfiguration current_realm_config;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = Preference_MyFlight.getInstance(this);
        appFilesDir = getFilesDir().getAbsolutePath();

        // Realm keeps files opened by name in getFilesDir(), next to current.realm
        Realm.init(this);
        // Schema version 1 with this one module: if the module's classes change and the version
        // stays, Realm will not open the existing current.realm.
        current_realm_config = new RealmConfiguration.Builder()
                .name("current.realm")
                .schemaVersion(1)
                .modules(new VersionOneSchemaModule())
                .build();
        // From here on, Realm.getDefaultInstance() opens current.realm.
        Realm.setDefaultConfiguration(current_realm_config);
    }
}
