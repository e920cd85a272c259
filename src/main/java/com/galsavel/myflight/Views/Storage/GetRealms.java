/*
 * Builds the list of Realm files that can be imported, each tagged with the schema it opens under.
 * The scan of Downloads only runs after a recursive search of the app files folder finds a file
 * named current.realm; otherwise the list is empty. Each candidate is copied over temp.realm. That
 * copy is opened first with the old module and migration, then, on any other error, with version
 * one, and the tag records which one succeeded. The result is handed to the GetRealmsEvents
 * listener on the main thread.
 */
package com.galsavel.myflight.Views.Storage;

import android.os.AsyncTask;
import android.os.Environment;

import com.galsavel.myflight.Components.Adapters.Models.realmFileItem;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Repository.Database.Entities.Migration.VersionOldSchemaMigration;
import com.galsavel.myflight.Repository.Database.Entities.Migration.VersionOldSchemaModule;
import com.galsavel.myflight.Repository.Database.Entities.Schemas.VersionOneSchemaModule;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Scans the Downloads folder for .realm files and tags each with the schema it opens under: 0 old,
 * 1 version one, -1 needing migration or not readable.
 */
public class GetRealms extends AsyncTask<Void, Void, ArrayList<realmFileItem>> {

    private final String TAG = "GetRealms";
    private GetRealmsEvents events;
    /**
     * Every .realm file found under Downloads, in listing order; findRealms fills it before
     * getImportables reads it.
     */
    private ArrayList<File> realms = new ArrayList<>();
    /**
     * Parent folder of the last current.realm found; it stays null when there is none, which skips
     * the whole scan.
     */
    private String realmDatabasesPath;

    public GetRealms(GetRealmsEvents pEvents) {
        events = pEvents;
    }

    @Override
    protected ArrayList<realmFileItem> doInBackground(Void... params) {

        File databasesFolder = getRealmDatabasesFolder();
        if (databasesFolder != null) {
            // The folder found above only gates the scan; the files are always looked for under
            // public Downloads.
            findRealms(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        }

        return getImportables();
    }

    @Override
    protected void onPostExecute(ArrayList<realmFileItem> items) {

        super.onPostExecute(items);
        events.onPostExecuteGetRealms(items);
    }

    private File getRealmDatabasesFolder() {
        findDefaultRealmFile(new File(MyFlight.appFilesDir));
        return realmDatabasesPath != null ? new File(realmDatabasesPath) : null;
    }

    /**
     * Walks the tree depth first; if several current.realm files exist, the last one visited sets
     * the path.
     */
    private void findDefaultRealmFile(File folder) {
        if (folder.isDirectory()) {
            for (File child : folder.listFiles()) {
                findDefaultRealmFile(child);
            }
        }
        else {
            if (folder.getName().equals("current.realm")) {
                realmDatabasesPath = folder.getParent();
            }
        }
    }

    /**
     * Recurses into every subfolder, so Downloads/a.realm and Downloads/x/b.realm are both
     * collected, while a name such as b.realm.lock, which does not end in .realm, is not.
     */
    private void findRealms(File folder) {
        if (folder.isDirectory()) {
            for (File child : folder.listFiles()) {
                findRealms(child);
            }
        }
        else {
            if (folder.getName().endsWith(".realm")) {
                realms.add(folder);
            }
        }
    }

    private ArrayList<realmFileItem> getImportables() {
        ArrayList<realmFileItem> result = new ArrayList<>();

        if (!realms.isEmpty()) {

            for (File realm : realms) {
                try {

                    // Every candidate reuses the same temp.realm, so after the loop it holds a
                    // copy of the last file scanned.
                    File temp = new File(MyFlight.appFilesDir + "/temp.realm");
                    if (temp.exists()) temp.delete();

                    temp.createNewFile();
                    try (InputStream in = new FileInputStream(realm);
                         OutputStream out = new FileOutputStream(temp)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while((len = in.read(buf))>0){
                            out.write(buf,0,len);
                        }
                    }

                    Realm realmDatabase = null;
                    try {
                        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                                .name("temp.realm")
                                .modules(new VersionOldSchemaModule())
                                .migration(new VersionOldSchemaMigration())
                                .build();

                        // Opening is the test: a file whose copy opens under the old module is
                        // tagged 0, and the instance is closed in finally.
                        realmDatabase = Realm.getInstance(realmConfiguration);

                        result.add(new realmFileItem(realm, 0));


                    } catch (RealmMigrationNeededException ex) {
                        // A migration-needed error tags the file -1 directly, without the version
                        // one attempt.
                        result.add(new realmFileItem(realm, -1));

                    } catch (Exception ex) {
                        // Any other failure is retried as version one; a file that opens under
                        // neither is marked -1 as well.
                        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                                .name("temp.realm")
                                .schemaVersion(1L)
                                .modules(new VersionOneSchemaModule())
                                .build();

                        try {
                            realmDatabase = Realm.getInstance(realmConfiguration);
                        } catch (Exception unreadable) {
                            result.add(new realmFileItem(realm, -1));
                            // continue still runs finally, which closes nothing here since
                            // realmDatabase stayed null.
                            continue;
                        }
                        result.add(new realmFileItem(realm, 1));

                    } finally {
                        if (realmDatabase != null)
                            realmDatabase.close();
                    }

                } catch (IOException e) {
                    // Files that cannot be copied are skipped
                }
            }
        }

        return result;
    }

    public interface GetRealmsEvents {
        void onPostExecuteGetRealms(ArrayList<realmFileItem> pReturnedData);
    }
}
