package com.galsavel.myflight.Views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Views.Storage.LoadDatabaseBackup;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity implements LoadDatabaseBackup.LoadDatabaseBackupEvents {

    private final String TAG = "SplashActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);


        ///Pass app version in text view
        ((TextView) findViewById(R.id.tv_splash_app_version)).setText("5.5");

        //Check storage permissions and restore database backup
        checkStoragePermissions();
    }

    private void checkStoragePermissions() {
        //Request required permissions
        String[] storage_permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both callbacks end in startApp, either directly or after the backup load finishes, so
        // the splash screen always moves on whatever the user answers.
        Permissions.check(getApplicationContext(), storage_permissions, getResources().getString(R.string.storage_load_backup_permission_rationale), MyFlight.permissionsOptions, new PermissionHandler() {
            @Override
            public void onGranted() {
                loadDatabaseBackup();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                //Launch main activity
                startApp();
            }
        });
    }

    /**
     * The load runs asynchronously and reports back through onPostExecuteLoadDatabaseBackup,
     * which then launches the main activity.
     */
    private void loadDatabaseBackup() {

        LoadDatabaseBackup loadDatabaseBackup = new LoadDatabaseBackup(this);
        loadDatabaseBackup.execute();
    }


    /**
     * finish removes the splash screen from the back stack, so Back from MainActivity does not
     * return here.
     */
    private void startApp() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    /**
     * Called once the backup load ends; success picks which toast is shown before the app starts.
     */
    @Override
    public void onPostExecuteLoadDatabaseBackup(boolean success) {
        if (success) {
            Toast.makeText(this, getString(R.string.load_backup_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.load_backup_error), Toast.LENGTH_SHORT).show();
        }

        //Wait to show database load backup result message
        // The main activity starts 1.5 seconds later, so the toast stays visible before the
        // splash screen closes, without holding up the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //Launch main activity
                startApp();
            }
        }, 1500);
    }
}
