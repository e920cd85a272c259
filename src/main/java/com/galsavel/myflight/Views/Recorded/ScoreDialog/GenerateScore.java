/*
 * Computes a flight score for one recorded session in an `AsyncTask` and hands it to a listener on
 * the main thread. `doInBackground` takes a transmitter id as its first argument. It loads that
 * transmitter's positions from Realm, with altitudes made relative to the first sample. It then
 * scans them once for peak altitude, maximum stoop, service angle and the best 60-second average
 * climb rate. Finally it walks back from the maximum-stoop sample to find the top and derives the
 * average climb in metres per minute. The result is null when nothing matches or loading fails,
 * and `onPostExecute` forwards it to the listener even then.
 */
package com.galsavel.myflight.Views.Recorded.ScoreDialog;

import android.os.AsyncTask;

import com.google.common.collect.EvictingQueue;
import com.galsavel.myflight.Models.ScorePosition;
import com.galsavel.myflight.Models.SessionScore;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Utils.Utils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class GenerateScore extends AsyncTask<Integer, Integer, SessionScore> {

    // CONST
    private final String TAG = "GenerateScore";
    final String selectedSessionID;
    private GenerateScoreEvents events;

    public interface GenerateScoreEvents {
        void onPostExecuteGenerateScore(SessionScore score);
    }

    public GenerateScore(GenerateScoreEvents eventListener, String session_id) {
        this.selectedSessionID = session_id;
        this.events = eventListener;
    }

    @Override
    protected SessionScore doInBackground(Integer... integers) {
        // load the session's positions for the selected transmitter
        int selectedTxID = integers[0];
        Realm realm = null;
        String dbID = "";
        String dbName = "";
        String dbDuration = "";
        ArrayList<ScorePosition> list_positions = new ArrayList<>();
        try {
            realm = Realm.getDefaultInstance();
            Session selectedSession = realm.where(Session.class).equalTo("id", this.selectedSessionID).findFirst();
            dbID = selectedSession.getId();
            dbName = selectedSession.getName();
            dbDuration = selectedSession.getDuration();
            if (selectedSession != null) {
                // Holds the first matching sample's barometric altitude, which is subtracted from
                // every sample. Example: raw 412, 415, 430 become 0, 3, 18.
                Integer baro = null;
                for (Position position : selectedSession.getPositions()) {
                    if (position.getTxId() == selectedTxID) {
                        if (baro == null) baro = position.getBarAltitude();
                        ScorePosition scorePosition = new ScorePosition();
                        scorePosition.moment = position.getMoment();
                        scorePosition.bar_altitude = position.getBarAltitude() - baro;
                        scorePosition.max_stoop = position.getMaxStoop();
                        scorePosition.distance = position.getDistance();
                        list_positions.add(scorePosition);
                    }
                }
            } else {
                list_positions.clear();
            }
        } catch (Exception e) {
            // Any load failure empties the list, so the task returns null.
            list_positions.clear();
        } finally {
            // The realm is closed before scoring; scoring uses only the values copied into
            // `ScorePosition` objects.
            if (realm != null) realm.close();
        }

        if (list_positions.isEmpty()) return null;

        // GENERATE SCORE
        Date prevDate = list_positions.get(0).moment;
        int prevBaroAlt = list_positions.get(0).bar_altitude;
        int maxBaroAlt = list_positions.get(0).bar_altitude;
        int maxStoop = list_positions.get(0).max_stoop;

        // Keeps the last 60 per-second climb rates; adding to a full queue evicts the oldest
        // entry.
        EvictingQueue<Integer> q = EvictingQueue.create(60);
        float maxAltitudeRate = 0.0f;
        ScorePosition mPositionStart = null;
        ScorePosition mPositionTop = null;
        int startAltitude = list_positions.get(0).bar_altitude;
        float ServiceAngle = 0.0f;

        int index_max_stoop = 0;
        if (list_positions.size() > 0) {
            for(int i=1; i < list_positions.size(); i++) {
                ScorePosition currentPosition =  list_positions.get(i);

                // The rate is the altitude change divided by the seconds elapsed, rounded.
                // Example: +12 m over 4 s gives 3.
                float diff = Utils.secondsBetween(prevDate, currentPosition.moment);
                prevDate = currentPosition.moment;
                int deltaAltitude = currentPosition.bar_altitude - prevBaroAlt;
                int altitudeRate = Math.round((deltaAltitude * (1 / diff)));

                // The start point is the first sample more than 5 above the first altitude. Since
                // that altitude is 0, a sample at 6 qualifies.
                if ((mPositionStart == null) && ((currentPosition.bar_altitude - startAltitude) > 5)) mPositionStart = list_positions.get(i);

                prevBaroAlt = currentPosition.bar_altitude;
                if (prevBaroAlt > maxBaroAlt) maxBaroAlt = prevBaroAlt;
                // The strict comparison keeps the earliest index when several samples share the
                // maximum stoop.
                if (currentPosition.max_stoop > maxStoop) {
                    maxStoop = currentPosition.max_stoop;
                    index_max_stoop = i;
                }

                // Keeps the largest value of `Utils.getServiceAngle` over all samples after the
                // first, computed from distance and relative altitude.
                float new_angle = Utils.getServiceAngle(currentPosition.distance, prevBaroAlt);
                if (new_angle > ServiceAngle) ServiceAngle = new_angle;

                if (new_angle > ServiceAngle) ServiceAngle = new_angle;

                try {
                    // one queue entry per elapsed second, negative rates count as zero
                    boolean isNegativeAltitude = altitudeRate < 0;
                    // `k` counts up to a float, so 2.5 s adds three entries (k = 0, 1, 2).
                    for (int k = 0; k < diff; k++) {
                        q.add(isNegativeAltitude ? 0 : altitudeRate);
                    }
                    // Once full, the queue stays at 60 entries, so the else branch only runs
                    // before the first full window. The result is the best 60-entry average.
                    if (q.remainingCapacity() == 0) {
                        float avg = 0.0f;
                        Iterator it = q.iterator();
                        while (it.hasNext()) avg += (int) it.next();
                        avg /= q.size();
                        if (avg > maxAltitudeRate) maxAltitudeRate = avg;
                    } else {
                        maxAltitudeRate = 0.0f;
                    }
                } catch (Exception e) {}
            }

            // Walks back from the maximum-stoop sample while altitude does not drop. Example:
            // indices 5 to 8 at 40, 50, 50, 45 with maximum stoop at 8 move the top to index 7,
            // then stop at index 5. Index 0 is never checked.
            int first_top_peak_altitude = list_positions.get(index_max_stoop).bar_altitude;
            int iy = index_max_stoop;

            // MAX_STOOP
            mPositionTop = list_positions.get(index_max_stoop);
            while (iy > 0) {
                ScorePosition currentPosition =  list_positions.get(iy);
                if (currentPosition.bar_altitude < first_top_peak_altitude) break;
                if (currentPosition.bar_altitude > first_top_peak_altitude) {
                    first_top_peak_altitude = currentPosition.bar_altitude;
                    mPositionTop = currentPosition;
                }
                iy--;
            }

            float mAverageClimb = 0.f;

            if ((mPositionStart != null) && (mPositionTop != null)) {
                // Converts seconds to minutes. Example: start at 6 m and top at 306 m, 150 s
                // apart, gives 300 / 2.5 = 120 m/min.
                float fSecondsTimeResult = Utils.secondsBetween(mPositionStart.moment, mPositionTop.moment) / 60.f;
                float nAltitudeResult = mPositionTop.bar_altitude - mPositionStart.bar_altitude;
                mAverageClimb = nAltitudeResult / fSecondsTimeResult;
            }

            // Unlike `ServiceAngle`, this angle is taken only at the top sample, and it is the one
            // passed to the score.
            float topAngle = Utils.getServiceAngle(mPositionTop.distance, mPositionTop.bar_altitude);

            SessionScore score = new SessionScore(
                    maxBaroAlt,                     //alt abs
                    maxAltitudeRate,                //vario max
                    mAverageClimb,                  //vario moy ciel (m/min)
                    topAngle,                       //angle moyen sommet
                    maxStoop,                       //max stoop
                    mPositionTop.bar_altitude       //alt top
            );
            // Copies the session's id, name and duration so the listener can label the score.
            score.id = dbID;
            score.name = dbName;
            score.duration = dbDuration;
            return score;
        }
        return null;
    }

    @Override
    protected void onPostExecute(SessionScore sessionScore) {
        super.onPostExecute(sessionScore);
        // Runs on the main thread and passes null to the listener when no score was computed.
        events.onPostExecuteGenerateScore(sessionScore);
    }
}
