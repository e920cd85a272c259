/*
 * Connects the recorded-session simulator screen to SimulationRepository. setSession builds every
 * LiveData the screen observes: most come straight from the repository, while the selected id, the
 * info panel flag and the camera mode are kept here. The first startSimulation call only loads the
 * session's positions off the main thread through ImportSimulation, with this class as its
 * listener. The callback stores the list in the repository, and later calls start playback. Every
 * other action is passed straight on to the repository.
 */
package com.galsavel.myflight.Views.Recorded.Simulation;

import android.app.Application;
import android.location.Location;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.galsavel.myflight.Models.CameraMode;
import com.galsavel.myflight.Models.SimMarker;
import com.galsavel.myflight.Models.SimulationPosition;
import com.galsavel.myflight.Repository.SimulationRepository;

import java.util.ArrayList;

public class SimulationViewModel extends AndroidViewModel implements ImportSimulationEvents{

    private final String TAG = "SimulationViewModel";

    // Identificador da sessão selecionada para simular.
    // Usado para iniciar uma nova busca ao instanciar o simulador pela primeira vez.
    private String selected_session_id;
    /**
     * Created anew in setSession; all repository-backed LiveData below come from this instance.
     */
    private SimulationRepository simulationRepository;
    private MutableLiveData<Integer> selectedId;
    private LiveData<SimulationPosition> activePosition;
    private LiveData<SimMarker> updatedMarker;
    private LiveData<Location> updatedPerson;
    private MutableLiveData<Integer> simulatorStatus;
    private MutableLiveData<Integer> cameraMode;
    private LiveData<String> chrono;
    private LiveData<Integer> speed;

    // # Painel de informações de voo
    private MutableLiveData<Integer> flightInfoPanel;

    /**
     * Fields stay null until setSession runs, so it must be called before any getter or action.
     */
    public SimulationViewModel(Application application) {
        super(application);
    }

    // Inicializa o view model com a sessão selecionada
    public void setSession(String id) {
        selected_session_id = id;
        // Each call replaces the repository and every LiveData field, so observers still holding
        // the previous objects stop receiving updates; observe only after this call.
        simulationRepository = new SimulationRepository();

        selectedId = new MutableLiveData<>();

        flightInfoPanel = new MutableLiveData<>();
        flightInfoPanel.setValue(0);

        // Each new selectedId value makes activePosition follow the repository's LiveData for that
        // id, dropping the source for the previous id; nothing is emitted until an id has been
        // set.
        activePosition = Transformations.switchMap(selectedId,
                new Function<Integer, LiveData<SimulationPosition>>() {
                    @Override
                    public LiveData<SimulationPosition> apply(Integer value) {
                        return simulationRepository.getActivePosition(value);
                    }});

        updatedMarker = simulationRepository.getUpdatedMarker();
        updatedPerson = simulationRepository.getUpdatedPerson();

        simulatorStatus = simulationRepository.getSimulatorStatus();
        cameraMode = new MutableLiveData<>();
        cameraMode.setValue(CameraMode.ON_BIRD);
        chrono = simulationRepository.getChronoTime();
        speed = simulationRepository.getSpeed();
    }

    /**
     * Sets the id that drives activePosition through the switchMap above.
     */
    public void filterSessions(int id) {
        selectedId.setValue(id);
    }
    public LiveData<Integer> getSelectedId() { return selectedId; }

    public void switchInfoPanel() {
        // The Integer is unboxed for the comparison, so the 0 set in setSession must be in place;
        // any value other than 0 flips back to 0.
        if(flightInfoPanel.getValue() == 0)
            flightInfoPanel.setValue(1);
        else
            flightInfoPanel.setValue(0);
    }
    public LiveData<Integer> getFlightInfoPanel() { return flightInfoPanel; }

    public LiveData<SimulationPosition> getActivePosition() { return activePosition; }

    public LiveData<SimMarker> getUpdatedMarker() { return updatedMarker; }
    public LiveData<Location> getUpdatedPerson() { return updatedPerson; }

    // Alterna o modo de câmera em ciclo: 0 -> 1 -> 2 -> 3 -> 0
    public void switchCameraMode() {
        // Unboxes the value, which is set to ON_BIRD in setSession; a null here would throw.
        switch (cameraMode.getValue()) {
            case CameraMode.FREE:
                cameraMode.setValue(CameraMode.ON_BIRD);
                break;
            case CameraMode.ON_BIRD:
                cameraMode.setValue(CameraMode.ON_PERSON);
                break;
            case CameraMode.ON_PERSON:
                cameraMode.setValue(CameraMode.ON_BOTH);
                break;
            case CameraMode.ON_BOTH:
                cameraMode.setValue(CameraMode.FREE);
                break;
            // An unexpected value falls back to FREE, so the cycle always resumes from a known
            // mode.
            default:
                cameraMode.setValue(CameraMode.FREE);
                break;
        }
    }
    public LiveData<Integer> getCameraMode() { return cameraMode; }

    public void startSimulation(Integer cone) {
        // On the first call the import runs and its callback only stores the positions without
        // starting, so playback begins on the next call with the same cone.
        if(simulationRepository.isPositionsEmpty()) {
            // importa as posições da sessão selecionada
            new ImportSimulation(this).execute(selected_session_id);
        } else {
            // Reached once positions are loaded; cone is passed on unchanged.
            simulationRepository.start(cone);
        }
    }
    public void stopSimulation() {
        simulationRepository.stop();
    }
    public void restartSimulator(Integer cone) { simulationRepository.restart(cone); }

    public void increaseSpeed() { simulationRepository.increaseSpeed(); }
    public void decreaseSpeed() { simulationRepository.decreaseSpeed(); }

    public LiveData<Integer> getSimulatorStatus() { return simulatorStatus; }
    public LiveData<String> getChrono() { return chrono; }
    public LiveData<Integer> getSpeed() { return speed; }

    @Override
    public void onPostExecuteImportSimulation(ArrayList<SimulationPosition> simulationPosition) {
        // ImportSimulation returns an empty list rather than null on failure, so an empty list is
        // stored too, and startSimulation would then import again.
        if(simulationPosition != null)
            simulationRepository.setPositions(simulationPosition);
    }
}
