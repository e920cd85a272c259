/*
 * Lists the sessions stored in one chosen Realm file so one can be picked for import. The file is
 * first copied byte for byte into temp.realm under the app files folder, and that copy, not the
 * original, is opened with the configuration matching the item's schema tag: the old module with
 * its migration for 0, version one for 1. Each stored session becomes a bdSessionItem in the
 * shared sessions list, which is returned and passed to the GetRealmSessionsEvents listener on the
 * main thread. ImportSelectedSession opens the same temp.realm name, so the copy made here is what
 * a later import reads.
 */
package com.galsavel.myflight.Views.Storage;

import android.os.AsyncTask;

import com.galsavel.myflight.Components.Adapters.Models.bdSessionItem;
import com.galsavel.myflight.Components.Adapters.Models.realmFileItem;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Repository.Database.Entities.Migration.VersionOldSchemaMigration;
import com.galsavel.myflight.Repository.Database.Entities.Migration.VersionOldSchemaModule;
import com.galsavel.myflight.Repository.Database.Entities.Migration.bdSession;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Schemas.VersionOneSchemaModule;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Utils.Utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GetRealmSessions extends AsyncTask<realmFileItem, Void, ArrayList<bdSessionItem>> {

    private GetRealmSessionsEvents events;
    /**
     * Filled inside the Realm transactions; a failure while opening or reading replaces it with
     * null, and a copy failure empties it.
     */
    private ArrayList<bdSessionItem> sessions = new ArrayList<>();

    public GetRealmSessions(GetRealmSessionsEvents events) {
        this.events = events;
    }

    @Override
    protected ArrayList<bdSessionItem> doInBackground(realmFileItem... realms) {
        try {
            // Any leftover temp.realm from an earlier scan or listing is deleted so the copy
            // starts from an empty file.
            File temp = new File(MyFlight.appFilesDir + "/temp.realm");
            if (temp.exists()) temp.delete();

            temp.createNewFile();

            // Only the first argument is used; the copy runs in 1024-byte blocks until read
            // returns -1 at end of file, and both streams close on exit.
            try (InputStream in = new FileInputStream(realms[0].file);
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buf = new byte[1024];
                int len;
                while((len = in.read(buf))>0){
                    out.write(buf,0,len);
                }
            }

            // A schema tag other than 0 or 1, such as -1 from GetRealms, opens nothing, and the
            // list comes back empty.
            if (realms[0].schema == 0) {
                Realm realm = null;
                try {
                    RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                            .name("temp.realm")
                            .modules(new VersionOldSchemaModule())
                            .migration(new VersionOldSchemaMigration())
                            .build();

                    realm = Realm.getInstance(realmConfiguration);
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Old sessions are listed newest id first, with the frame count taken
                            // from the size of tramasBL; the final constructor argument carries
                            // the schema tag, 0 here and 1 in the version one branch.
                            RealmResults<bdSession> realmResults = realm.where(bdSession.class).sort("id", Sort.DESCENDING).findAll();
                            for (bdSession item : realmResults) {
                                sessions.add(new bdSessionItem(
                                        item.getId(),
                                        Utils.getStringDate(item.getFecha()),
                                        item.getDuration(),
                                        item.getNombre(),
                                        item.getTramasBL().size(),
                                        0, 0
                                ));
                            }
                        }
                    });

                } catch (Exception e) {
                    sessions = null;
                } finally {
                    if (realm != null)
                        realm.close();
                }

            }
            else if (realms[0].schema == 1) {
                Realm realm = null;
                try {
                    RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                            .name("temp.realm")
                            .schemaVersion(1L)
                            .modules(new VersionOneSchemaModule())
                            .build();

                    realm = Realm.getInstance(realmConfiguration);
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Version one sessions are read unsorted, and the date comes from the
                            // first position's moment, or is empty when there are no positions.
                            // The id string is parsed to a long, so a non-numeric id throws and
                            // the whole list becomes null.
                            RealmResults<Session> realmResults = realm.where(Session.class).findAll();
                            for (Session item : realmResults) {
                                sessions.add(new bdSessionItem(
                                        Long.parseLong(item.getId()),
                                        item.getPositions().isEmpty() ? "" : Utils.getStringDate(((Position) item.getPositions().get(0)).getMoment()),
                                        item.getDuration(),
                                        item.getName(),
                                        item.getPositions().size(),
                                        0, 1
                                ));
                            }
                        }
                    });

                } catch (Exception e) {
                    sessions = null;
                } finally {
                    if (realm != null)
                        realm.close();
                }

            }

        } catch (FileNotFoundException e) {
            sessions.clear();
        } catch (IOException e) {
            sessions.clear();
        }

        return sessions;
    }

    @Override
    protected void onPostExecute(ArrayList<bdSessionItem> bdSessionItems) {
        super.onPostExecute(bdSessionItems);
        events.onPostExecuteGetRealmSessions(bdSessionItems);
    }

    public interface GetRealmSessionsEvents {
        void onPostExecuteGetRealmSessions(ArrayList<bdSessionItem> pSessions);
    }
}
