/*
 * Copies one session out of temp.realm into the default Realm, converting it when it comes from
 * the old schema. The single map argument pairs a schema tag key with the session id. Key 0
 * selects the old module, whose frames and GPS fixes are rebuilt into version one Position
 * objects; any other key copies a version one Session as it is. Both paths refuse a session whose
 * id already exists in the default Realm. The result map holds only the selected id, true only
 * when the commit completed, and is passed to the ImportSelectedSessionEvents listener.
 */
package com.galsavel.myflight.Views.Storage;

import android.location.Location;
import android.os.AsyncTask;

import com.galsavel.myflight.Models.FlightSession;
import com.galsavel.myflight.Models.Trama;
import com.galsavel.myflight.Repository.Database.Entities.Migration.VersionOldSchemaMigration;
import com.galsavel.myflight.Repository.Database.Entities.Migration.VersionOldSchemaModule;
import com.galsavel.myflight.Repository.Database.Entities.Migration.bdSession;
import com.galsavel.myflight.Repository.Database.Entities.Migration.bdString;
import com.galsavel.myflight.Repository.Database.Entities.Migration.bdUserGPS;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Schemas.VersionOneSchemaModule;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Utils.TramaIntervalException;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.util.HashMap;
import java.util.Map;

public class ImportSelectedSession extends AsyncTask<Map<Integer, Long>, Void, Map<Long, Boolean>> {

    private final String TAG = "ImportSelectedSession";
    private ImportSelectedSessionEvents events;
    private RealmConfiguration dbconfig;

    public ImportSelectedSession(ImportSelectedSessionEvents pEvents) {
        events = pEvents;
    }

    @Override
    protected Map<Long, Boolean> doInBackground(Map<Integer, Long>... params) {

        Map<Integer, Long> selectedSession = params[0];
        // Only the first key the key set yields is read, so a map with several entries imports one
        // session.
        Long selectedID = selectedSession.get(selectedSession.keySet().toArray()[0]);
        Map<Long, Boolean> result = new HashMap<>();
        // Starts as failure, so every early return and caught error reports false without further
        // work.
        result.put(selectedID, false);

        Realm realm = null;
        Realm defaultRealm = null;
        try {
            if (params[0].containsKey(0)) {
                dbconfig = new RealmConfiguration.Builder()
                        .name("temp.realm")
                        .modules(new VersionOldSchemaModule())
                        .migration(new VersionOldSchemaMigration())
                        .build();

                realm = Realm.getInstance(dbconfig);
                bdSession oldSession = realm.where(bdSession.class).equalTo("id", selectedID).findFirst();

                // A missing id leaves oldSession null, and the NullPointerException here ends in
                // the general catch as false.
                int idRTS = oldSession.getIdRTS();

                defaultRealm = Realm.getDefaultInstance();

                // Old ids are numbers while version one ids are strings, so the duplicate check
                // compares the string form.
                if (defaultRealm.where(Session.class)
                        .equalTo("id", String.valueOf(oldSession.getId())).count() != 0L) {
                    throw new RealmPrimaryKeyConstraintException("Primary Key already exist...");
                }

                RealmList<bdString> tramasBL = oldSession.getTramasBL();
                RealmList<bdUserGPS> userGPS = oldSession.getUserGPS();

                // Frame i and GPS fix i are paired by index, so lists of different length cannot
                // be matched, and the import fails before anything is written.
                if (tramasBL.size() != userGPS.size()) {
                    result.put(selectedID, false);
                    return result;
                }

                // Keyed by frame id; because only frames matching idRTS pass the filter below, it
                // holds at most one FlightSession, which each matching frame updates.
                HashMap<Integer, FlightSession> flightSessions = new HashMap<>();

                Session session = new Session();
                session.setId(String.valueOf(oldSession.getId()));
                session.setName(oldSession.getNombre());
                session.setDuration(oldSession.getDuration());

                RealmList<Position> positions = new RealmList<>();

                for (int i = 0; i < tramasBL.size(); i++) {
                    try {
                        // Each stored frame is a comma-separated string; with idRTS 7, three
                        // parsable frames with id 7 give one FlightSession created from the first
                        // and updated by the next two, plus three Positions.
                        Trama trama = new Trama(tramasBL.get(i).getName().split(","));
                        if (trama.id == idRTS) {

                            Location location = new Location("");
                            location.setLatitude(userGPS.get(i).getLat());
                            location.setLongitude(userGPS.get(i).getLng());

                            try {
                                if (flightSessions.containsKey(trama.id)) {
                                    flightSessions.get(trama.id).update(trama);
                                    flightSessions.get(trama.id).updateGps(location);
                                } else {
                                    flightSessions.put(trama.id, new FlightSession(trama, location, true));
                                }

                                // A Position is added for every frame accepted, after the
                                // FlightSession has taken it in.
                                Position position = new Position();
                                position.setData(flightSessions.get(trama.id));
                                positions.add(position);

                            } catch (TramaIntervalException e) {
                                // Frames outside the expected interval are skipped
                            }
                        }
                    } catch (Exception ex) {
                        // Frames that cannot be parsed are skipped
                    }
                }

                session.setPositions(positions);

                // copyToRealm writes the session together with its positions; if it throws,
                // finally cancels the open transaction.
                defaultRealm.beginTransaction();
                defaultRealm.copyToRealm(session);
                defaultRealm.commitTransaction();

                if (!defaultRealm.isClosed())
                    defaultRealm.close();

                result.put(selectedID, true);

            } else {

                dbconfig = new RealmConfiguration.Builder()
                        .name("temp.realm")
                        .schemaVersion(1L)
                        .modules(new VersionOneSchemaModule())
                        .build();

                realm = Realm.getInstance(dbconfig);

                // A missing id leaves session null, and the call on it below fails into the
                // general catch.
                Session session = realm.where(Session.class).equalTo("id", String.valueOf(selectedID)).findFirst();

                defaultRealm = Realm.getDefaultInstance();

                if (defaultRealm.where(Session.class)
                        .equalTo("id", session.getId()).count() != 0L) {
                    throw new RealmPrimaryKeyConstraintException("Primary Key already exist...");
                }

                defaultRealm.beginTransaction();
                // The session read from temp.realm is copied into the default Realm; realm is
                // closed only in finally, after this commit.
                defaultRealm.copyToRealm(session);
                defaultRealm.commitTransaction();

                if (!defaultRealm.isClosed())
                    defaultRealm.close();

                result.put(selectedID, true);
            }

        } catch (RealmPrimaryKeyConstraintException rpke) {
            // A duplicate id, a migration error and any other failure all report false the same
            // way.
            result.put(selectedID, false);

        } catch (RealmMigrationNeededException rmne) {
            result.put(selectedID, false);

        } catch (Exception e) {

            result.put(selectedID, false);

        } finally {
            if (realm != null && !realm.isClosed())
                realm.close();
            // A completed import closed the default instance above; any other exit closes it here.
            if (defaultRealm != null && !defaultRealm.isClosed()) {
                // Cancelling first discards a write left open by a failed copy or commit.
                if (defaultRealm.isInTransaction())
                    defaultRealm.cancelTransaction();
                defaultRealm.close();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Map<Long, Boolean> map) {
        super.onPostExecute(map);
        events.onPostExecuteImportSelectedRealmSession(map);
    }

    public interface ImportSelectedSessionEvents {
        void onPostExecuteImportSelectedRealmSession(Map<Long, Boolean> pResult);
    }
}
