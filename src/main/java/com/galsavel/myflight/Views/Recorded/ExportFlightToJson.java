/*
 * Uploads one recorded flight track to a remote service and returns a link built from the reply,
 * running on a background thread through AsyncTask. The caller passes a single map entry whose key
 * is the session id and whose value is the transmitter group id. doInBackground reads that session
 * from Realm and builds a JSON body from the positions of that group. It POSTs the body to the
 * "track" endpoint and hands the result to the ExportFlightToJsonEvents listener on the UI thread.
 * The result is null when the session is not found, building the JSON fails, or the request fails.
 */
package com.galsavel.myflight.Views.Recorded;

import android.os.AsyncTask;

import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Utils.Constants;
import com.galsavel.myflight.Utils.Utils;

import io.realm.Realm;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class ExportFlightToJson extends AsyncTask<Map.Entry<String,Integer>, Void, String>
{
    private final String TAG = "ExportFlightToJson";
    private ExportFlightToJsonEvents events;
    private int pitch_offset=0;
    private String login;


    public ExportFlightToJson(ExportFlightToJsonEvents events)
    {
        this.events = events;
        try
        {
            // The offset is stored as a string preference, so any exception while reading or
            // parsing it leaves the offset at 0.
            this.pitch_offset = Integer.parseInt(MyFlight.preferences.getKmloffset());
        }
        catch (Exception ex)
        {
            this.pitch_offset = 0;
        }

        try {
            // On failure the login falls back to an empty string, which is still quoted into the
            // JSON as "".
            this.login = MyFlight.preferences.getLogin();
        }
        catch (Exception ex)
        {
            this.login = "";
        }
    }


    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected String doInBackground(Map.Entry<String,Integer>... param) {
        StringBuilder builder = new StringBuilder();
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // Only the first entry is used; any further entries are ignored.
            Integer groupID = param[0].getValue();
            final Session session = realm.where(Session.class).equalTo("id", param[0].getKey()).findFirst();

            if (session != null) {
                // Only the login goes through JSONObject.quote for escaping. track_id and
                // pitch_offset are inserted raw between quotes, so an offset of 15 is sent as the
                // string "15".
                builder.append("{\"login\": "+JSONObject.quote(login)+",");
                builder.append(" \"track_id\": \""+param[0].getKey()+"\",");
                builder.append(" \"pitch_offset\": \""+this.pitch_offset+"\",");

                builder.append(" \"track\": [ ");
                for (int i = 0; i < session.getPositions().size(); i++) {
                    Position position = session.getPositions().get(i);

                    // Keeps only positions from the requested group with a positive latitude. Each
                    // kept point becomes [lon, lat, barAltitude + offset, date]; for example, an
                    // altitude of 120 with an offset of 15 is sent as 135.
                    if (position.getTxId() == groupID && position.getTx_latitude() > 0.00 && position.getTx_latitude() > 0.00) {
                        builder.append(" " + "[" + position.getTx_longitude() + "," + position.getTx_latitude() + "," + (position.getBarAltitude() + this.pitch_offset ) + "," + "\"" + Utils.getStringDate(position.getMoment()) + "\"" + "],");
                    }
                }
                // drop the trailing comma (or the space after the opening bracket)
                builder.delete(builder.length()-1,builder.length());
                builder.append(" ]");
                builder.append(" }");
            }
        } catch (Exception ex) {
            // Any exception discards the partial JSON, so the empty builder skips the upload below
            // and the method returns null.
            builder.delete(0,builder.length());
        } finally {
            if (realm != null)
                realm.close();
        }


        URL url=null;
        HttpURLConnection urlConnection = null;


        try {
            String URL=Constants.GALSAVEL_FLIGHTS_SIMULATOR_BASE_URL;

            // An empty builder means no session was found or the build failed, so no request is
            // made.
            if (builder.length()>0) {
                url = new URL(URL + "track");

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                // The body is encoded as UTF-8 to match the charset declared in the Content-Type
                // header.
                wr.write(builder.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // HttpURLConnection throws here on an error status, which lands in the empty catch
                // and yields null.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Only the first line of the reply is read, and it is appended to the base URL to
                // form the returned value.
                String line1 = URL + br.readLine();
                br.close();

                return line1;
            }
        }
        catch (Exception ex)
        {

        }
        finally {
            // The connection is released on both the success and the failure paths.
            if (urlConnection!=null)
                urlConnection.disconnect();
        }
        return null;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The listener receives the base URL plus the reply line, or null.
        this.events.onPostExecuteExportFlightToJson(result);
    }
}
