/*
 * Writes a KML file for one recorded flight on a background thread and returns it through a
 * GenerateFlightKmlEvents listener. As with the JSON export, the map entry's key is the session id
 * and its value is the transmitter group id. Positions of that group with a positive latitude are
 * joined into one absolute-altitude track line. The positions with the highest maximum altitude
 * and the highest maximum stoop are marked with placemarks and with vertical lines down to
 * altitude 0. The output always goes to temp.kml in the app files directory, replacing any earlier
 * file, and on any exception the listener gets null.
 */
package com.galsavel.myflight.Views.Recorded;

import android.os.AsyncTask;

import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Utils.Speed;
import com.galsavel.myflight.Utils.Utils;

import io.realm.Realm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Map;

public class GenerateFlightKml extends AsyncTask<Map.Entry<String,Integer>, Void, File>
{
    private final String TAG = "GenerateFlightKml";

    private int pitch_offset=0;


    private GenerateFlightKmlEvents events;
    private int units_system;


    public GenerateFlightKml(GenerateFlightKmlEvents events)
    {
        this.events = events;
        this.units_system = MyFlight.preferences.getUnitssystem();
        try
        {
            // Any exception while reading or parsing the stored offset string leaves the offset at
            // 0; the offset is added to every altitude written below.
            this.pitch_offset = Integer.parseInt(MyFlight.preferences.getKmloffset());
        }
        catch (Exception ex)
        {
            this.pitch_offset = 0;
        }
    }


    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected File doInBackground(Map.Entry<String,Integer>... param) {
        File file = null;
        Realm realm =null;
        BufferedWriter bw=null;
        FileOutputStream fos=null;
        try{

            realm = Realm.getDefaultInstance();

                //read the session from the realm database
                Integer groupID = param[0].getValue();

                    // Returning null here still runs the finally block, which closes the Realm
                    // instance.
                    final Session session = realm.where(Session.class).equalTo("id",param[0].getKey()).findFirst();

                    if (session==null)
                    {
                        return null;
                    }
                        String Str = "";
                        Str+="<kml xmlns=\"http://earth.google.com/kml/2.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><Document>";
                        // The snippet date is built by parsing the session id as epoch
                        // milliseconds, so a non-numeric id throws and the task returns null.
                        Str+="<name>Flight name: "+session.getName()+"</name>"+"<Snippet>"+Utils.getStringDate(new Date(Long.parseLong(session.getId())))+"</Snippet>";
                        Str+="<Style id=\"waypoint_n\"><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/paddle/blu-blank.png</href></Icon></IconStyle></Style>" +
                                "<Style id=\"waypoint_h\"><IconStyle><scale>1.2</scale> <Icon><href>http://maps.google.com/mapfiles/kml/paddle/grn-blank.png</href></Icon><name>ID: </name></IconStyle></Style>" +
                                "<StyleMap id=\"waypoint\"><Pair> <key>normal</key> <styleUrl>#waypoint_n</styleUrl></Pair> <Pair> <key>highlight</key> <styleUrl>#waypoint_h</styleUrl></Pair></StyleMap>";
                        String coordinates="";

                        // The maxima start at 0 and their indexes at 0. If no matching position
                        // exceeds 0, both markers fall back to the session's first position; a
                        // session with no positions throws on get(0), which makes the result null.
                        Integer maxAlt=0;
                        Integer idMaxAlt=0;

                        Integer maxStoop=0;
                        Integer idMaxStoop=0;

                        //TODO ter atencao para ver se as alturas e velocidades sao convertidas em funcao do sistema de medida...que normalmente e metros e kmh, mas em freedom units use milhas/pes/...

                        file = new File(MyFlight.appFilesDir+"/"+"temp.kml");
                        // Deleting and recreating the file means each run starts from an empty
                        // temp.kml.
                        if (file.exists())
                        {
                            file.delete();
                        }
                        file.createNewFile();

                        fos = new FileOutputStream(file);

                        // OutputStreamWriter without a charset uses the platform default encoding.
                        bw = new BufferedWriter(new OutputStreamWriter(fos));

                        bw.write (Str);
                        bw.newLine();



                            //Folder Waypoints
                            bw.write ("<Folder><name>Waypoints</name>");bw.newLine();
                            for(int i=0;i<session.getPositions().size();i++)
                            {
                                Position position = session.getPositions().get(i);

                                if ((position.getTxId() == groupID) && (position.getTx_latitude()>0.00 && position.getTx_latitude()>0.00))
                                {
                                    String moment = Utils.getStringDate(position.getMoment());
                                    String SplitInfo[] = moment.split(" ");


                                    // KML coordinate tuples are lon,lat,alt separated by
                                    // whitespace. For example, lon -8.6, lat 41.1, altitude 120
                                    // and offset 15 append "-8.6,41.1,135 ".
                                    coordinates+= position.getTx_longitude()+","+position.getTx_latitude()+","+(position.getBarAltitude()+this.pitch_offset)+" ";


                                    // The strict comparison keeps the earliest position when
                                    // values tie. The stored index points into the full positions
                                    // list, not the filtered one.
                                    if (position.getBarAltitudeMax() > maxAlt)
                                    {
                                        maxAlt = position.getBarAltitudeMax();
                                        idMaxAlt=i;

                                    }

                                    if (position.getMaxStoop() > maxStoop)
                                    {
                                        maxStoop = position.getMaxStoop();
                                        idMaxStoop=i;
                                    }
                                }
                            }
                            // The label shows the raw maximum altitude in metres, while the point
                            // is placed at barAltitude plus the offset.
                            bw.write ("<Placemark><name>Max Pitch "+session.getPositions().get(idMaxAlt).getBarAltitudeMax()+"m"+"</name><styleUrl>#waypoint</styleUrl><Point><coordinates>"
                                +session.getPositions().get(idMaxAlt).getTx_longitude()+","+session.getPositions().get(idMaxAlt).getTx_latitude()
                                +","+ (session.getPositions().get(idMaxAlt).getBarAltitude()+this.pitch_offset)+"</coordinates></Point></Placemark>");
                            bw.newLine();

                            // The stoop value is passed through Speed.MetersSecondtoKilometersHour
                            // and labelled km/h. The point uses the same altitude rule as the Max
                            // Pitch marker.
                            bw.write ("<Placemark><name>Max Stoop "+ Speed.MetersSecondtoKilometersHour(session.getPositions().get(idMaxStoop).getMaxStoop())+"km/h"+"</name><styleUrl>#waypoint</styleUrl><Point><coordinates>"
                                +session.getPositions().get(idMaxStoop).getTx_longitude()+","+session.getPositions().get(idMaxStoop).getTx_latitude()
                                +","+ (session.getPositions().get(idMaxStoop).getBarAltitude()+this.pitch_offset)+"</coordinates></Point></Placemark>");
                            bw.newLine();

                            // The styles "line" and "line2" are referenced through #line by the
                            // track and through #line2 by the two vertical marker lines.
                            bw.write("<Style id=\"line\"><LineStyle><color>FFFF00FF</color><width>3</width></LineStyle></Style>");
                            bw.newLine();

                            bw.write("<Style id=\"line2\"><LineStyle><color>FF00FFFF</color><width>3</width></LineStyle></Style>");
                            bw.newLine();
                            //Empty nested Waypoints folder
                            bw.write ("<Folder><name>Waypoints</name></Folder>");
                            bw.newLine();





                            //Folder Tracks
                            bw.write ("<Folder><name>Tracks</name>");bw.newLine();
                            // altitudeMode absolute makes the altitudes read as heights above sea
                            // level. The coordinates are the string accumulated in the loop and
                            // stay empty if no position matched.
                            bw.write ("<Placemark id=\"my_flight\"><name><![CDATA[new track]]></name><description><![CDATA[" +""+"]]></description><visibility>1</visibility><open>0</open><styleUrl>#line</styleUrl><LineString><extrude>0</extrude><tessellate>1</tessellate><altitudeMode>absolute</altitudeMode><coordinates>" +
                                   coordinates+ "</coordinates></LineString></Placemark>");

                            // The next two placemarks each draw a two-point line from a marked
                            // position down to the same longitude and latitude at altitude 0.
                            bw.newLine();

                            //High Line
                            bw.write ("<Placemark><name></name><visibility>1</visibility><open>0</open><styleUrl>#line2</styleUrl><LineString><extrude>0</extrude><tessellate>1</tessellate><altitudeMode>absolute</altitudeMode><coordinates>"+
                                        session.getPositions().get(idMaxAlt).getTx_longitude()+","+session.getPositions().get(idMaxAlt).getTx_latitude() +","+ (session.getPositions().get(idMaxAlt).getBarAltitude()+this.pitch_offset)+" "+
                                        session.getPositions().get(idMaxAlt).getTx_longitude()+","+session.getPositions().get(idMaxAlt).getTx_latitude()+","+0+" "+"</coordinates></LineString></Placemark>");
                            bw.newLine();

                            //Higher Stoop
                            bw.write ("<Placemark><name></name><visibility>1</visibility><open>0</open><styleUrl>#line2</styleUrl><LineString><extrude>0</extrude><tessellate>1</tessellate><altitudeMode>absolute</altitudeMode><coordinates>"+
                                        session.getPositions().get(idMaxStoop).getTx_longitude()+","+session.getPositions().get(idMaxStoop).getTx_latitude() +","+ (session.getPositions().get(idMaxStoop).getBarAltitude()+this.pitch_offset)+" "+
                                        session.getPositions().get(idMaxStoop).getTx_longitude()+","+session.getPositions().get(idMaxStoop).getTx_latitude()+","+0+" "+"</coordinates></LineString></Placemark>");
                            bw.newLine();

                            //Closes folder Tracks
                            bw.write ("</Folder>");bw.newLine();




                            //Closes folder Waypoints, writes footer
                            bw.write("</Folder></Document></kml>");
                            // The final write closes the Waypoints folder opened at the start,
                            // then the Document and kml elements.
                            bw.newLine();

        }
        catch(Exception ex)
        {
            // Any failure returns null instead of the file, although a partly written temp.kml may
            // remain on disk.
            file = null;
        }
        finally
        {
            if (realm!=null)
                realm.close();
            // Each close has its own try block, so a writer that is still null after an early
            // return cannot throw out of finally. Closing bw flushes and closes fos, so the second
            // close is redundant.
            try{ bw.close(); }catch (Exception ex2) {}
            try{ fos.close(); }catch (Exception ex2) {}
        }


        return file;
    }


    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        // The listener receives the written file, or null on failure or when no session is found.
        this.events.onPostExecuteGenerateFlightKml(result);
    }
}
