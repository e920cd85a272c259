package com.galsavel.myflight.Models;

import com.galsavel.myflight.Utils.Speed;

/**
 * Score of one flight, with the measured values and the points ScoreDialog shows for them.
 * Points grow in proportion to the value, from 0 up to the maximum ScoreDialog prints: techo 1 per
 * 20 m (20 at 400 m), remontada 1 per 10 m/min (11.3 at 113 m/min), servicio 1 per 9 degrees (10
 * straight overhead), ataque 1 per 20 km/h (10 at 200 km/h), recuperacion all 20 or nothing, and
 * captura all 28.7 or nothing by the score_capturas index (0 no capture), so the total is at most
 * 100.
 */
public class SessionScore {

    public String id;
    public String name;
    public String duration;

    public int techo_value;
    public float remontada_value;
    public float servicio_value;
    public float ataque_value;

    public float techo;
    public float remontada;
    public float servicio;
    public float ataque;
    public float captura = 0;
    public float captura_max = 28.7f;
    public float recuperacion = 0;

    /**
     * Arguments as GenerateScore measures them: maximum altitude (m), best one-minute vario (m/s),
     * average climb from start to top (m/min), service angle at the top (degrees), maximum stoop
     * (m/s) and altitude at the top (m). The vario and the top altitude are not scored.
     */
    public SessionScore(int maxAltitude, float maxAltitudeRate, float averageClimb, float topAngle, int maxStoop, int topAltitude) {
        techo_value = maxAltitude;
        remontada_value = averageClimb;
        servicio_value = topAngle;
        // The stoop is converted to km/h for scoring. E.g. 200 km/h gives 10 points, the cap, and
        // faster stoops add nothing.
        ataque_value = Speed.MetersSecondtoKilometersHour(maxStoop);

        // Each value is scaled, then clamped to 0..max. E.g. 250 m gives 12.5, and 500 m gives 20.
        techo = points(techo_value / 20f, 20f);
        // E.g. an average climb of 113 m/min gives the full 11.3.
        remontada = points(remontada_value / 10f, 11.3f);
        servicio = points(servicio_value / 9f, 10f);
        ataque = points(ataque_value / 20f, 10f);
    }

    public void setCaptura(int index) {
        // This is all or nothing: index 0 gives 0, any index from 1 up gives the full 28.7 after
        // the cap, and negative indexes clamp to 0.
        captura = points(index * captura_max, captura_max);
    }

    public void setRecuperado(boolean recuperado) {
        recuperacion = recuperado ? 20f : 0f;
    }

    public float getTotal() {
        // The total is at most 20 + 11.3 + 10 + 10 + 28.7 + 20 = 100.
        return techo + remontada + servicio + ataque + captura + recuperacion;
    }

    private static float points(float value, float max) {
        return Math.max(0f, Math.min(max, value));
    }
}
