/*
 * Exports one recorded session's positions for a single transmitter as a KML track, a
 * semicolon-separated CSV, or both bundled into a zip, working off the UI thread. The constructor
 * reads an altitude offset from preferences. doInBackground opens a Realm, writes the file headers
 * and walks the session positions once, feeding whichever writers are open. It then finishes the
 * KML document and releases the Realm and streams in finally. Mode 0 then zips both files through
 * zip, while modes 1 and 2 return the single file. onPostExecute hands that file, or null on
 * failure, to the ExportFlightFileEvents listener, and every run overwrites fixed temp names in
 * the app files directory.
 */
package com.galsavel.myflight.Views.Recorded.ExportFlightDialog;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Utils.Speed;
import com.galsavel.myflight.Utils.Utils;

import io.realm.Realm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportFlightFile extends AsyncTask<Map.Entry<String, Integer>, Void, File> {
    private final String TAG = "ExportFlightFile";
    private int mode = 0; //0->Generate Kml and Csv   1->Generate kml    2->Generate Csv
    private ExportFlightFileEvents events;
    private int units_system;
    /**
     * Added to every barometric altitude written into the KML coordinates; CSV rows keep the raw
     * altitude.
     */
    private int pitch_offset = 0;

    /**
     * Preferences are read once here, so changing them after the task is created does not affect
     * this export.
     */
    public ExportFlightFile(ExportFlightFileEvents events, int mode) {
        this.events = events;
        this.mode = mode;
        units_system = MyFlight.preferences.getUnitssystem();
        try {
            // A missing or non-numeric preference falls back to 0; with "15", a stored altitude of
            // 100 is written to the KML as 115.
            pitch_offset = Integer.parseInt(MyFlight.preferences.getKmloffset());
        } catch (Exception e) {
            pitch_offset = 0;
        }

    }

    @Override
    protected File doInBackground(Map.Entry<String, Integer>... entries) {
        Realm realm = null;
        File kmlfile = null, csvfile = null, zipfile = null;
        FileOutputStream fos_kml = null, fos_csv = null;
        BufferedWriter bwk = null, bwc = null;
        try {
            realm = Realm.getDefaultInstance();
            Integer transmitter_id = entries[0].getValue();
            Session session = realm.where(Session.class).equalTo("id", entries[0].getKey()).findFirst();
            if (session == null)
                return null;
            // Accumulates "longitude,latitude,altitude " triples for the main track, which is
            // written in one piece after the loop.
            String coordinates = "";
            // Indexes refer to the full position list, not the filtered rows; if no exported
            // position exceeds 0, both stay 0 and the placemarks use the first stored position.
            int max_altitude_index = 0,max_stoop_index=0;
            Integer max_altitude = 0,max_stoop=0;

            if (mode == 0 || mode == 1) {
                //FILE KMl
                kmlfile = new File(MyFlight.appFilesDir + "/temp.kml");
                try {
                    if (kmlfile.exists()) {
                        kmlfile.delete();
                    }
                    kmlfile.createNewFile();
                    fos_kml = new FileOutputStream(kmlfile);
                    bwk = new BufferedWriter(new OutputStreamWriter(fos_kml));
                    // The session id is parsed as epoch milliseconds to date the snippet, and the
                    // session name is HTML-escaped so it cannot break the XML.
                    bwk.write("<kml xmlns=\"http://earth.google.com/kml/2.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><Document><name>Flight name: " + TextUtils.htmlEncode(String.valueOf(session.getName())) + "</name><Snippet>" + Utils.getStringDate(new Date(Long.parseLong(session.getId()))) + "</Snippet>" +
                            "<Style id=\"waypoint_n\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/paddle/blu-blank.png</href></Icon></IconStyle></Style>" +
                            "<Style id=\"waypoint_h\"><IconStyle><scale>1.2</scale> <Icon><href>http://maps.google.com/mapfiles/kml/paddle/grn-blank.png</href></Icon><name>ID: </name></IconStyle></Style>" +
                            "<StyleMap id=\"waypoint\"><Pair> <key>normal</key> <styleUrl>#waypoint_n</styleUrl></Pair> <Pair> <key>highlight</key> <styleUrl>#waypoint_h</styleUrl></Pair></StyleMap>");
                    bwk.newLine();
                    // This Waypoints folder stays open until the closing tags written after the
                    // loop.
                    bwk.write("<Folder><name>Waypoints</name>");
                    bwk.newLine();
                } catch (Exception ex) {
                    // Returning here still runs the outer finally, which closes whatever was
                    // opened.
                    return null;
                }
            }
            if (mode == 0 || mode == 2) {
                //FILE CSV
                csvfile = new File(MyFlight.appFilesDir + "/temp.csv");
                try {
                    if (csvfile.exists()) {
                        csvfile.delete();
                    }
                    csvfile.createNewFile();
                    fos_csv = new FileOutputStream(csvfile);
                    bwc = new BufferedWriter(new OutputStreamWriter(fos_csv));
                    // The 14 columns must stay in the same order as the fields appended for each
                    // row in the loop.
                    bwc.write("Pointer;ID;Date;Time;Latitude;Longitude;Direction;Speed;Altitude(BAR);Altitude(GPS);Temperature;Accelerometer X;Accelerometer Y;Accelerometer Z");
                    bwc.newLine();
                } catch (Exception ex) {
                    return null;
                }
            }

            //Records loop
            for (int i = 0; i < session.getPositions().size(); i++) {
                Position position = session.getPositions().get(i);
                // Only positions from the chosen transmitter with a positive latitude are
                // exported; all others are skipped in both outputs.
                if (position.getTxId() == transmitter_id.intValue() && position.getTx_latitude() > 0 && position.getTx_latitude() > 0) {
                    // The formatted moment is split on a space, giving the date part for the Date
                    // column and the time part for the Time column.
                    String date[] = Utils.getStringDate(position.getMoment()).split(" ");
                    //generate flight track        <altitudeMode>absolute, relativeToGround, clampToGround, relativeToSeaFloor, clampToSeaFloor</altitudeMode>
                    if (bwk != null) {
                        // KML expects longitude first, then latitude, then altitude.
                        coordinates += position.getTx_longitude() + "," + position.getTx_latitude() + "," + String.valueOf(position.getBarAltitude() + pitch_offset) + " ";
                        // The strict comparison keeps the earliest position when several share the
                        // maximum.
                        if (position.getBarAltitudeMax() > max_altitude) {
                            max_altitude_index = i;
                            max_altitude = position.getBarAltitudeMax();
                        }
                        //get max stoop
                        if (position.getMaxStoop() > max_stoop) {
                            max_stoop_index = i;
                            max_stoop =  position.getMaxStoop();
                        }
                    }

                    if (bwc != null) {
                        StringBuilder sb = new StringBuilder();
                        // The Pointer column is the index in the full list, so filtered-out
                        // positions leave gaps, for example 0, 1, 4.
                        sb.append(i).append(";");
                        sb.append(position.getTxId());
                        sb.append(";");
                        sb.append(date[0]);
                        sb.append(";");
                        sb.append(date[1]);
                        sb.append(";");
                        sb.append(Utils.FIVEDECIMALS.format(position.getTx_latitude()));
                        sb.append(";");
                        sb.append(Utils.FIVEDECIMALS.format(position.getTx_longitude()));
                        sb.append(";");
                        sb.append(position.getTx_rotation());
                        sb.append(";");
                        sb.append(position.gethSpeed());
                        sb.append(";");
                        sb.append(position.getBarAltitude());
                        sb.append(";");
                        sb.append(position.getGpsAltitude());
                        sb.append(";");
                        sb.append(position.getTemperature());
                        sb.append(";");
                        sb.append(position.getxAxis());
                        sb.append(";");
                        sb.append(position.getyAxis());
                        sb.append(";");
                        sb.append(position.getzAxis());
                        bwc.write(sb.toString());
                        bwc.newLine();
                    }
                } //else ERROR in position
            }

            // The two waypoints and their vertical lines reuse the indexes found in the loop.
            if (bwk != null) {
                //Waypoint max altitudes
                bwk.write("<Placemark><name>Max Pitch " + session.getPositions().get(max_altitude_index).getBarAltitudeMax() + "m</name><styleUrl>#waypoint</styleUrl><Point><coordinates>" + session.getPositions().get(max_altitude_index).getTx_longitude() + "," +
                        session.getPositions().get(max_altitude_index).getTx_latitude() + "," + (session.getPositions().get(max_altitude_index).getBarAltitude() + pitch_offset) + "</coordinates></Point></Placemark>");
                bwk.newLine();
                //Waypoint max stoop
                bwk.write("<Placemark><name>Max Stoop " + Speed.MetersSecondtoKilometersHour(session.getPositions().get(max_stoop_index).getMaxStoop()) + "km/h</name><styleUrl>#waypoint</styleUrl><Point><coordinates>" + session.getPositions().get(max_stoop_index).getTx_longitude() + "," +
                        session.getPositions().get(max_stoop_index).getTx_latitude() + "," + (session.getPositions().get(max_stoop_index).getBarAltitude() + pitch_offset) + "</coordinates></Point></Placemark>");
                bwk.newLine();
                // KML colors are hex in alpha, blue, green, red order; "line" styles the flight
                // track and "line2" the vertical markers.
                bwk.write("<Style id=\"line\"><LineStyle><color>FFFF00FF</color><width>3</width></LineStyle></Style>");
                bwk.newLine();
                bwk.write("<Style id=\"line2\"><LineStyle><color>FF00FFFF</color><width>3</width></LineStyle></Style>");
                bwk.newLine();
                bwk.write("<Folder><name>Waypoints</name></Folder>");
                bwk.newLine();
                bwk.write("<Folder><name>Tracks</name>");
                bwk.newLine();
                // With altitudeMode absolute, the offset altitudes are drawn as heights above sea
                // level.
                bwk.write("<Placemark id=\"my_flight\"><name><![CDATA[new track]]></name>" +
                        "<description><![CDATA[]]></description>" +
                        "<visibility>1</visibility>" +
                        "<open>0</open>" +
                        "<styleUrl>#line</styleUrl>" +
                        "<LineString><extrude>0</extrude><tessellate>1</tessellate><altitudeMode>absolute</altitudeMode><coordinates>" +
                        coordinates +
                        "</coordinates>" +
                        "</LineString></Placemark>");
                bwk.newLine();
                //max altitude tracks
                bwk.write("<Placemark><name></name>" +
                        "<visibility>1</visibility>" +
                        "<open>0</open>" +
                        "<styleUrl>#line2</styleUrl>" +
                        "<LineString><extrude>0</extrude><tessellate>1</tessellate><altitudeMode>absolute</altitudeMode><coordinates>" +
                        session.getPositions().get(max_altitude_index).getTx_longitude() + "," + session.getPositions().get(max_altitude_index).getTx_latitude() + "," + (session.getPositions().get(max_altitude_index).getBarAltitude() + pitch_offset) + " " +
                        session.getPositions().get(max_altitude_index).getTx_longitude() + "," + session.getPositions().get(max_altitude_index).getTx_latitude() + ",0 " +
                        "</coordinates>" +
                        "</LineString></Placemark>");
                bwk.newLine();
                //max stoop tracks
                bwk.write("<Placemark><name></name>" +
                        "<visibility>1</visibility>" +
                        "<open>0</open>" +
                        "<styleUrl>#line2</styleUrl>" +
                        "<LineString><extrude>0</extrude><tessellate>1</tessellate><altitudeMode>absolute</altitudeMode><coordinates>" +
                        session.getPositions().get(max_stoop_index).getTx_longitude() + "," + session.getPositions().get(max_stoop_index).getTx_latitude() + "," + (session.getPositions().get(max_stoop_index).getBarAltitude() + pitch_offset) + " " +
                        session.getPositions().get(max_stoop_index).getTx_longitude() + "," + session.getPositions().get(max_stoop_index).getTx_latitude() + ",0 " +
                        "</coordinates>" +
                        "</LineString></Placemark>");
                bwk.newLine();
                // Closes the Tracks folder, then the Waypoints folder opened before the loop, the
                // Document and the kml root.
                bwk.write("</Folder>");
                bwk.newLine();
                bwk.write("</Folder></Document></kml>");
                bwk.newLine();            }

        } catch (Exception exc) {
            return null;
        } finally {
            // Runs on every exit, including the early null returns, so the Realm instance is
            // always released.
            if (realm != null)
                realm.close();
            try {
                // Each close has its own try because either writer may be null when its mode is
                // off. Closing the writer flushes its buffer, which must happen before the files
                // are zipped below.
                bwk.close();
            } catch (Exception ex) {
            }
            ;
            try {
                bwc.close();
            } catch (Exception ex) {
            }
            ;
            try {
                fos_kml.close();
            } catch (Exception ex) {
            }
            ;
            try {
                fos_csv.close();
            } catch (Exception ex) {
            }
            ;
        }
        // Zipping only happens after finally has closed and flushed both files.
        if (mode == 0 && kmlfile != null && csvfile != null) {
            try {
                zipfile = new File(MyFlight.appFilesDir + "/temp.zip");
                String[] s = new String[2];
                s[0] = kmlfile.getAbsolutePath();
                s[1] = csvfile.getAbsolutePath();
                if (zipfile.exists()) zipfile.delete();
                zipfile.createNewFile();
                // zip throws a RuntimeException on failure, which the catch below turns into a
                // null result.
                zip(s, zipfile.getAbsolutePath());
            } catch (Exception ex) {
                zipfile = null;
            }
        }
        if (mode == 1 && kmlfile != null) {
            zipfile = kmlfile;
        }
        if (mode == 2 && csvfile != null) {
            zipfile = csvfile;
        }
        return zipfile;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // Runs on the UI thread and passes the temp file, or null, to the listener.
        events.onPostExecuteExportFlightFile(file);
    }


    // The _files parameter contains the list of files to be added in archive.
    public void zip(String[] _files, String zipFileName) {
        try {
            int BUFFER = 2048;
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < _files.length; i++) {
                File f = new File(_files[i]);
                if (f.exists() && f.canRead()) {
                    FileInputStream fi = new FileInputStream(_files[i]);
                    origin = new BufferedInputStream(fi, BUFFER);

                    // Only the base name is stored, so temp.kml and temp.csv sit at the archive
                    // root.
                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    // Copies in 2048-byte chunks until read returns -1 at end of file.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
            // Closing the zip stream writes the archive's central directory and also closes the
            // underlying file stream.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The caller turns a failed archive into a null result.
            throw new RuntimeException(e);
        }

    }
}
