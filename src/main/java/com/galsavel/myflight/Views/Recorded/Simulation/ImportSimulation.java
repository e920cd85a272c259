package com.galsavel.myflight.Views.Recorded.Simulation;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight.Models.SimulationPosition;
import com.galsavel.myflight.Models.SimulatorSession;
import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Session;
import com.galsavel.myflight.Utils.Utils;

import io.realm.Realm;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.util.ArrayList;
import java.util.HashMap;

// Responsável por importar posições de uma sessão selecionada
public class ImportSimulation extends AsyncTask<String, Void, ArrayList<SimulationPosition>> {

    private final String TAG = "ImportSimulation";

    private ImportSimulationEvents events;

    public ImportSimulation(ImportSimulationEvents e) {
        events = e;
    }

    /**
     * Only session_id[0] is read; an unknown id or any error yields whatever list was built so
     * far, never null.
     */
    @Override
    protected ArrayList<SimulationPosition> doInBackground(String... session_id) {
        ArrayList<SimulationPosition> array_positions = new ArrayList<>();
        // Usado para traçar o pontilhado entre duas posições.
        HashMap<Integer, LatLng> last_gps_by_tx = new HashMap<Integer, LatLng>();
        // Altitude BAR já zerada da posição anterior de cada piloto, para a cor da descida.
        HashMap<Integer, Integer> last_altitude_by_tx = new HashMap<Integer, Integer>();
        // Usado para zerar BAR no primeiro ponto.
        HashMap<Integer, Integer> first_altitude_by_tx = new HashMap<Integer, Integer>();
        // Usado para zerar GPS no primeiro ponto.
        HashMap<Integer, Integer> first_altitude_gps_by_tx = new HashMap<Integer, Integer>();
        // Sessão do simulador de cada piloto.
        HashMap<Integer, SimulatorSession> simulatorSessions = new HashMap<Integer, SimulatorSession>();

        Realm realm = null;
        try {
            // Recupera sessão selecionada.

            realm = Realm.getDefaultInstance();
            Session session = realm.where(Session.class).equalTo("id", session_id[0]).findFirst();
            Position position;
            if (session != null) {
                for (int i = 0; i < session.getPositions().size(); i++) {
                    position = session.getPositions().get(i);

                    // Every later change is made on this copy, so the stored position stays as it
                    // was.
                    SimulationPosition simPos = new SimulationPosition(position); // Copia para não inserir no BD

                    // Guarda primeira altitude para zerar as demais a seguir.
                    if(!first_altitude_by_tx.containsKey(simPos.txId))
                        first_altitude_by_tx.put(simPos.txId, simPos.barAltitude);
                    // Baro and GPS bases are kept apart per txId, so each pilot starts at 0 on
                    // both scales; e.g. first bar 850 and a later 910 give 60.
                    if(!first_altitude_gps_by_tx.containsKey(simPos.txId))
                        first_altitude_gps_by_tx.put(simPos.txId, simPos.gpsAltitude);

                    // Zera a altitude desta posição de acordo com a altitude inicial.
                    simPos.barAltitude -= first_altitude_by_tx.get(simPos.txId);
                    // The max values use the same base, so max and current stay on one scale.
                    simPos.barAltitudeMax -= first_altitude_by_tx.get(simPos.txId);;
                    simPos.gpsAltitude -= first_altitude_gps_by_tx.get(simPos.txId);
                    simPos.gpsAltitudeMax -= first_altitude_gps_by_tx.get(simPos.txId);;

                    // Guarda atualizações do piloto.
                    if(!simulatorSessions.containsKey(simPos.txId))
                        simulatorSessions.put(simPos.txId, new SimulatorSession(simPos));
                    else
                        simulatorSessions.get(simPos.txId).update(simPos);

                    // ATUALIZA MELHOR SUBIDA NESTE MINUTO
                    simPos.maxClimb = simulatorSessions.get(simPos.txId).getMaxClimbMinute();

                    // Verifica se existe uma posição anterior. Se existir traça um pontilhado até a posição
                    // desta.
                    if(last_gps_by_tx.containsKey(simPos.txId)) {
                        // The current point becomes the far end of this segment and the start of
                        // the next, even when the segment is dropped as invalid.
                        LatLng last_position_by_tx = new LatLng(simPos.tx_latitude, simPos.tx_longitude);
                        simPos.line = new LatLng[]{last_gps_by_tx.get(simPos.txId), last_position_by_tx};
                        // Descarta a linha se alguma das posições for inválida.
                        if(!Utils.isValid(simPos.line[0]) || !Utils.isValid(simPos.line[1]))
                            simPos.line = null;
                        // Atualiza last gps para gerar a próxima linha.
                        last_gps_by_tx.put(simPos.txId, last_position_by_tx);

                        // Green is the default; only a drop in altitude picks a different colour.
                        simPos.color = "green";
                        // Abaixo da posição anterior: cor de acordo com a velocidade vertical
                        if(last_altitude_by_tx.get(simPos.txId) > simPos.barAltitude) {
                            // Bands are lower-inclusive; vSpeed below 8.3 keeps green, and 69.4 or
                            // more gets the last colour.
                            if(simPos.vSpeed >= 8.3 && simPos.vSpeed < 13.8)
                                simPos.color = "#F1FE00";
                            else if(simPos.vSpeed >= 13.8 && simPos.vSpeed < 27.7)
                                simPos.color = "#FBC300";
                            else if(simPos.vSpeed >= 27.7 && simPos.vSpeed < 41.6)
                                simPos.color = "#FEA200";
                            else if(simPos.vSpeed >= 41.6 && simPos.vSpeed < 55.5)
                                simPos.color = "#FE5F1F";
                            else if(simPos.vSpeed >= 55.5 && simPos.vSpeed < 69.4)
                                simPos.color = "#FE3D28";
                            else if(simPos.vSpeed >= 69.4)
                                simPos.color = "#B42522";
                        }
                    } else { // primeira posição deste piloto
                        // The first point of a pilot has no line and no colour set here.
                        LatLng last_position_by_tx = new LatLng(simPos.tx_latitude, simPos.tx_longitude);
                        last_gps_by_tx.put(simPos.txId, last_position_by_tx);
                    }

                    last_altitude_by_tx.put(simPos.txId, simPos.barAltitude);
                    // Positions keep the stored order, with all pilots mixed in one list.
                    array_positions.add(simPos);
                }
            }

        } catch (RealmPrimaryKeyConstraintException primaryKeyException) {
            // Each path closes the Realm on this worker thread before returning, since the
            // instance was opened here.
            if(realm!=null)
                realm.close();
            return array_positions;
        } catch (RealmMigrationNeededException missingMigrationException) {
            if(realm!=null)
                realm.close();
            return array_positions;
        } catch (Throwable t) {
            if(realm!=null)
                realm.close();
            return array_positions;
        }
        if(realm!=null)
            realm.close();
        return array_positions;
    }

    @Override
    protected void onPostExecute(ArrayList<SimulationPosition> simulationPosition) {
        // Runs on the main thread, so the listener may touch LiveData directly.
        events.onPostExecuteImportSimulation(simulationPosition);
    }
}
