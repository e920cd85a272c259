/*
 * Checks the plain model classes without Android: how SessionScore splits a flight into capped
 * parts and a total, how SimulatorSession and SessionDataSet find the best one-minute climb from
 * timed positions, and that SimulationPosition copies a stored Position. The helpers at the end
 * build positions that carry only a time and a barometric altitude, which is all the climb code
 * reads.
 */
package com.galsavel.myflight.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galsavel.myflight.Repository.Database.Entities.Position;

import org.junit.Test;

import java.util.Date;

public class ModelsTest {

    @Test
    public void scorePartsAreProportionalCappedAndAddUp() {
        // 300 m, 56.5 m/min, 45 deg, 50 m/s = 180 km/h
        SessionScore score = new SessionScore(300, 1.2f, 56.5f, 45f, 50, 280);
        // Attack is judged on 50 m/s converted to km/h: 50 × 3.6 = 180.
        assertEquals(180f, score.ataque_value, 0.01f);
        // Each part is proportional to its input: 300 m gives 15 here, 56.5 m/min gives 5.65, 45
        // degrees gives 5 and 180 km/h gives 9.
        assertEquals(15f, score.techo, 0.01f);
        assertEquals(5.65f, score.remontada, 0.01f);
        assertEquals(5f, score.servicio, 0.01f);
        assertEquals(9f, score.ataque, 0.01f);
        score.setCaptura(1);
        score.setRecuperado(true);
        assertEquals(15 + 5.65f + 5 + 9 + 28.7f + 20, score.getTotal(), 0.01f);
        score.setRecuperado(false);
        score.setCaptura(0);
        // Without capture and recovery only the four measured parts remain: 15 + 5.65 + 5 + 9 =
        // 34.65.
        assertEquals(34.65f, score.getTotal(), 0.01f);

        // Beyond the printed maxima every part is capped; a descent to the top scores nothing.
        SessionScore best = new SessionScore(2000, 9f, 400f, 90f, 120, 1900);
        best.setCaptura(7);
        best.setRecuperado(true);
        // Every part is at or past its cap here, so the capped parts add up to exactly 100.
        assertEquals(100f, best.getTotal(), 0.01f);
        // A negative climb rate scores zero rather than subtracting points.
        assertEquals(0f, new SessionScore(0, 0f, -30f, 10f, 0, 0).remontada, 0f);
    }

    @Test
    public void bestClimbIsTheMetersGainedInAFullMinute() {
        SimulatorSession session = new SimulatorSession(position(0, 0));
        int altitude = 0;
        for (int s = 1; s <= 60; s++) {
            altitude += 2;
            // One sample per second, each 2 m higher, so a full 60 s window gains 60 × 2 = 120 m.
            session.update(position(s, altitude));
            // Nothing until the window holds a whole minute.
            if (s == 59) assertEquals(0, session.getMaxClimbMinute());
        }
        assertEquals(120, session.getMaxClimbMinute());
        // A 10 s gap spreads its 50 m over 10 seconds: 50 s x 2 + 10 s x 5.
        session.update(position(70, altitude + 50));
        assertEquals(150, session.getMaxClimbMinute());
        // A descent counts as no climb, and the best minute is kept.
        session.update(position(100, altitude - 200));
        assertEquals(150, session.getMaxClimbMinute());
        // From second 100 to 160 the altitude rises 200 m over exactly one minute, which beats the
        // earlier 150.
        session.update(position(160, altitude));
        assertEquals(200, session.getMaxClimbMinute());
    }

    @Test
    public void chartBestClimbCountsWholeSecondsOfPositionsNotOneSecondApart() {
        // 2 m/s recorded every half second, then every second and a half, for 70 s each.
        SessionDataSet half = new SessionDataSet();
        // Samples every 0.5 s, each 1 m higher, which is 2 m/s.
        for (int i = 0; i <= 140; i++) half.update(stored(i * 500L, 1000 + i));
        assertEquals(118, half.new_max_climb.intValue()); // 59 s of a 60-slot window at 2 m/s
        SessionDataSet slow = new SessionDataSet();
        // Samples every 1.5 s, each 3 m higher, again 2 m/s; the window sees this spacing
        // differently, hence the tolerance of 2.
        for (int i = 0; i <= 46; i++) slow.update(stored(i * 1500L, 1000 + 3 * i));
        assertEquals(118, slow.new_max_climb, 2);
    }

    @Test
    public void simulationPositionIsADetachedCopyOfTheStoredOne() {
        Position stored = new Position();
        stored.setTxId(7);
        stored.setMoment(new Date(5000));
        stored.setBarAltitude(850);
        stored.setvSpeed(30);
        stored.setTxBattery(87.5f);
        stored.setTx_latitude(40.1);
        stored.setTx_longitude(-3.2);
        stored.setTx_rotation(45f);
        stored.setRx_latitude(40.0);

        SimulationPosition copy = new SimulationPosition(stored);
        // The change to the copy must not reach the stored Position, as the next two asserts
        // check.
        copy.barAltitude -= 850;
        assertEquals(850, stored.getBarAltitude());
        assertEquals(0, copy.barAltitude);
        assertEquals(7, copy.txId);
        assertEquals(30, copy.vSpeed);
        assertEquals(87.5f, copy.txBattery, 0f);
        // No line is set on a fresh copy.
        assertNull(copy.line);

        // The marker takes its coordinate from the transmitter latitude and longitude and its
        // rotation from the transmitter rotation, not from the receiver position.
        SimMarker marker = new SimMarker(copy);
        assertEquals(40.1, marker.coordinate.latitude, 0);
        assertEquals(-3.2, marker.coordinate.longitude, 0);
        assertEquals(45f, marker.rotation, 0f);
    }

    private static Position stored(long millis, int barAltitude) {
        Position p = new Position();
        p.setMoment(new Date(millis));
        p.setBarAltitude(barAltitude);
        return p;
    }

    private static SimulationPosition position(int second, int barAltitude) {
        // Seconds become milliseconds for the stored moment.
        return new SimulationPosition(stored(second * 1000L, barAltitude));
    }
}
