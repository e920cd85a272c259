// Stand-in for the nabinbhandari Android permissions library: checks the permissions as they stand
// and calls onGranted when all are granted, else onDenied with the missing ones. It shows no
// rationale and asks nothing; the user grants permissions in the system settings.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                denied.add(permission);
        }
        if (denied.isEmpty())
            handler.onGranted();
        else
            handler.onDenied(context, denied);
    }

    /**
     * How a permission request is shown. The stand-in starts no request screen, so the flag is
     * only kept.
     */
    public static class Options {
        private boolean createNewTask;

        public Options setCreateNewTask(boolean createNewTask) {
            this.createNewTask = createNewTask;
            return this;
        }
    }
}
