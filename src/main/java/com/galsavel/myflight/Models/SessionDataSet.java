/*
 * Turns recorded positions into chart series and session maxima. Each accepted update appends one
 * entry to every series under the shared counter, so chrono_times and all Entry lists stay aligned
 * by index. The first accepted sample fixes the start time and the altitude offsets that later
 * samples are measured against. calculateNewMaxClimb keeps its own per-second window of barometric
 * altitude to find the largest climb across a full window.
 */
package com.galsavel.myflight.Models;

import com.github.mikephil.charting.data.Entry;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Utils.EvictingArray;
import com.galsavel.myflight.Utils.Speed;
import com.galsavel.myflight.Utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class SessionDataSet {

    public ArrayList<String> chrono_times = new ArrayList<>();
    public ArrayList<Entry> speeds = new ArrayList<>();
    public ArrayList<Entry> pitches_gps = new ArrayList<>();
    public ArrayList<Entry> pitches_offset_gps = new ArrayList<>();
    public ArrayList<Entry> pitches_bar = new ArrayList<>();
    public ArrayList<Entry> pitches_offset_bar = new ArrayList<>();
    public ArrayList<Entry> stoops_gps = new ArrayList<>();
    public ArrayList<Entry> stoops_bar = new ArrayList<>();
    public ArrayList<Entry> accelerometers_x = new ArrayList<>();
    public ArrayList<Entry> accelerometers_y = new ArrayList<>();
    public ArrayList<Entry> accelerometers_z = new ArrayList<>();
    public int max_pitch_ground;
    public int max_pitch_sea;
    public int max_h_speed;
    public int max_climb;
    public int max_stoop;
    private Long first_time = null;
    private Integer pitch_bar = null;
    private Integer pitch_offset_bar = null;
    private Integer pitch_gps = null;
    private Integer pitch_offset_gps = null;
    private String chrono = null;
    private int counter = 0;
    private Date moment;
    private EvictingArray<Integer> max_climb_bar_pitch = new EvictingArray<>(60);
    private Integer bar_pitch=null;
    public Integer new_max_climb=0;


    public SessionDataSet() {
    }

    public void update(Position position) {
        // Skip samples with an implausible vertical speed
        if(position.getvSpeed()>83.3) return;

        // The first accepted sample starts the clock at zero and sets both altitude offsets, so
        // the offset series begin at 0.
        if (first_time == null) {
            first_time = position.getMoment().getTime();
            chrono_times.add("00:00.0");
            pitch_offset_bar = position.getBarAltitude();
            pitch_offset_gps = position.getGpsAltitude();
        } else {
            chrono = Utils.getChrono(position.getMoment().getTime() - first_time);
            // Each label is the time elapsed since the first sample, from Utils.getChrono, with
            // its last two characters dropped.
            chrono_times.add(chrono.substring(0, chrono.length() - 2));
        }
        speeds.add(new Entry(position.gethSpeed(), counter));
        pitches_gps.add(new Entry(position.getGpsAltitude(), counter));
        // The offset series subtract the first sample's altitude: a start at 500 and a later
        // reading of 620 give 120.
        pitches_offset_gps.add(new Entry(position.getGpsAltitude() - pitch_offset_gps.intValue(), counter));

        pitches_bar.add(new Entry(position.getBarAltitude(), counter));
        pitches_offset_bar.add(new Entry(position.getBarAltitude() - pitch_offset_bar.intValue(), counter));

        float stoop;
        // Stoop is non-zero only when altitude fell since the previous accepted sample, and then
        // it is the vertical speed converted with Speed.MetersSecondtoKilometersHour.
        if (pitch_gps == null || pitch_gps.intValue() <= position.getGpsAltitude()) stoop = 0;
        else {
            stoop = Speed.MetersSecondtoKilometersHour(position.getvSpeedGps());
        }
        stoops_gps.add(new Entry(stoop, counter));

        if (pitch_bar == null || pitch_bar.intValue() <= position.getBarAltitude()) stoop = 0;
        else {
            stoop = Speed.MetersSecondtoKilometersHour(position.getvSpeed());
        }
        stoops_bar.add(new Entry(stoop , counter));
        // These are stored only after both stoops are worked out, so the comparisons above see the
        // previous sample's altitudes.
        pitch_gps = position.getGpsAltitude();
        pitch_bar = position.getBarAltitude();

        accelerometers_x.add(new Entry(position.getxAxis(), counter));
        accelerometers_y.add(new Entry(position.getyAxis(), counter));
        accelerometers_z.add(new Entry(position.getzAxis(), counter));


        // These maxima are copied from the running values the position carries, so each call
        // overwrites them; only the ground figure is shifted by the first bar altitude.
        max_pitch_ground = position.getBarAltitudeMax() - pitch_offset_bar.intValue();
        max_pitch_sea = position.getBarAltitudeMax();
        max_h_speed = position.gethSpeedMax();
        max_climb = position.getMaxClimb();
        max_stoop = (int) Speed.MetersSecondtoKilometersHour((position.getMaxStoop()));

        calculateNewMaxClimb(position.getMoment(), position.getBarAltitude());

        counter++;
    }

    /**
     * For each whole elapsed second, records a bar altitude into a window sized 60. Once the
     * window has no room left, it takes last minus first as a climb and keeps the largest; until
     * then new_max_climb is reset to 0.
     */
    private void calculateNewMaxClimb(Date current_moment,int barAltitude){
        if(moment==null){
            moment = current_moment;
            bar_pitch = barAltitude;
            max_climb_bar_pitch.add(bar_pitch);
        }else {
            // Whole seconds only; moment advances by them, so the fraction left over is counted
            // with the next samples (samples under 1 s apart add no slot until a second is full).
            int secondsBetween = (int) Utils.secondsBetween(moment,current_moment).floatValue();
            moment = new Date(moment.getTime() + secondsBetween * 1000L);
            int diff = barAltitude - bar_pitch;
            bar_pitch = barAltitude;
            try{
            // Each elapsed second adds one slot: the new altitude if this sample climbed,
            // otherwise a repeat of the last slot. For example, 3 s elapsed with a rise to 105
            // adds 105 three times.
            for(int i=0;i<secondsBetween;i++){
                int pitch = 0;
                if(max_climb_bar_pitch.size()>0)pitch = max_climb_bar_pitch.last().intValue();
                max_climb_bar_pitch.add( diff > 0 ? bar_pitch : pitch );
            }
            // For a full window whose first slot is 100 and last is 160, the climb is 60, kept
            // only if it beats the best so far.
            if (max_climb_bar_pitch.remainingCapacity()==0){
                int new_climb = max_climb_bar_pitch.last().intValue()-max_climb_bar_pitch.first().intValue();
                new_max_climb = new_climb > new_max_climb ? new_climb : new_max_climb;
            }else{
                new_max_climb=0;
            }
            }catch (Exception e){

            }
        }
    }
}
