package com.galsavel.myflight.Repository;

import android.location.Location;

import androidx.lifecycle.MutableLiveData;

import com.galsavel.myflight.Models.SimMarker;
import com.galsavel.myflight.Models.SimulationPosition;
import com.galsavel.myflight.Utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays back a list of recorded positions on a java.util.Timer, publishing one position per tick
 * through LiveData. Ticks run on the timer's background thread, which is why playNextPosition uses
 * postValue rather than setValue, and why the methods that change the timer or current_line are
 * synchronized.
 */
public class SimulationRepository {

	private final String TAG = "SimulationRepository";

	// 0 = stopped, 1 = running, 2 = finished
	private MutableLiveData<Integer> simulatorStatus = new MutableLiveData<>();
	private ArrayList<SimulationPosition> positions = new ArrayList<>();
	private MutableLiveData<SimulationPosition> activePosition = new MutableLiveData<>();
	private MutableLiveData<SimMarker> updatedMarker = new MutableLiveData<>();
	private MutableLiveData<Location> updatedPerson = new MutableLiveData<>();
	private Location gps = new Location("");
	private MutableLiveData<String> chronoTime = new MutableLiveData<>();
	/**
	 * Timestamp of the first position; each tick's chrono text is measured from it. Null until
	 * setPositions runs, so a tick before then cannot compute elapsed time.
	 */
	private Long first_time = null;
	private MutableLiveData<Integer> currentSpeed = new MutableLiveData<>();
	private int current_line = 0;
	private int selected_id = 0;
	/**
	 * A cancelled Timer cannot be scheduled again, so every cancel below is followed by creating a
	 * new Timer.
	 */
	private Timer timer = new Timer();

	public SimulationRepository() {
		//initialize default value
		simulatorStatus.postValue(0);
		chronoTime.setValue("00:00");
		currentSpeed.setValue(1000);
	}

	/**
	 * Start the simulation session loop
	 * by default turn to 1000ms/s
	 * @param speed
	 */
	public void start(Integer speed) {
		// The speed is the tick period in milliseconds, not a multiplier: 1000 gives one position
		// per second and 100 gives ten.
		int temp_speed = (speed != null) ? speed : 1000;
		currentSpeed.setValue(temp_speed);
		restartTimer(currentSpeed.getValue());
		simulatorStatus.postValue(1);
	}

	/**
	 * increment the current speed of simulation
	 * min speed is 1 1000ms/s
	 * max speed is 10 100ms/s
	 */
	public void increaseSpeed() {
		// Only the exact periods 1000, 500, 200 and 100 are stepped; any other value falls through
		// the switch and changes nothing.
		if (positions.isEmpty()) return;
		int speed = currentSpeed.getValue();
		switch (speed) {
			case 1000:
				restartTimer(500);
				break;
			case 500:
				restartTimer(200);
				break;
			case 200:
				restartTimer(100);
				break;
			case 100:
				break;
		}
	}

	/**
	 * decrease the current speed of simulation
	 * min speed is 1 1000ms/s
	 * max speed is 10 100ms/s
	 */
	public void decreaseSpeed() {
		if (positions.isEmpty()) return;
		int speed = currentSpeed.getValue();
		switch (speed) {
			case 100:
				restartTimer(200);
				break;
			case 200:
				restartTimer(500);
				break;
			case 500:
				restartTimer(1000);
				break;
			case 1000:
				break;
		}
	}

	/**
	 * stop the timer and update state
	 */
	public synchronized void stop() {
		timer.cancel();
		timer = new Timer();
		simulatorStatus.postValue(0);
	}

	/**
	 * turn timer off and rewind to the first position
	 */
	@Override
	public synchronized void finalize() {
		timer.cancel();
		timer = new Timer();
		// Status 2 marks that the last position was played; current_line is reset so a later start
		// replays from the first position.
		simulatorStatus.postValue(2);
		current_line = 0;
	}

	/**
	 * Restart the simulation session loop from the first position
	 * by default turn to 1000ms/s
	 * @param speed
	 */
	public synchronized void restart(Integer speed) {
		int temp_speed = (speed != null) ? speed : 1000;
		currentSpeed.setValue(temp_speed);
		current_line = 0;
		restartTimer(currentSpeed.getValue());
		simulatorStatus.postValue(1);
	}

	private synchronized void restartTimer(int speed) {
		timer.cancel();
		timer = new Timer();
		// Delay 0 makes the first position publish at once, then one more every speed
		// milliseconds.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				playNextPosition();
			}
		}, 0, speed);
		// Stores the new period so that increaseSpeed and decreaseSpeed read the step they are on.
		currentSpeed.setValue(speed);
	}

	private synchronized void playNextPosition() {
		// Throws IndexOutOfBoundsException when positions is empty, since current_line starts at
		// 0.
		SimulationPosition current_position = positions.get(current_line);
		chronoTime.postValue(Utils.getChronoSim(current_position.moment.getTime() - first_time));
		//update value for main marker
		updatedMarker.postValue(new SimMarker(current_position));
		// One Location instance is reused and posted every tick, so observers see the same object
		// with its coordinates overwritten.
		gps.setLatitude(current_position.rx_latitude);
		gps.setLongitude(current_position.rx_longitude);
		updatedPerson.postValue(gps);
		//update data to active spyWindow
		if (selected_id == current_position.txId) {
			activePosition.postValue(current_position);
		}
		// After the last index the timer is cancelled instead of advancing, so current_line never
		// goes past size - 1.
		if (current_line == positions.size() - 1) {
			//change state to finished
			finalize();
		} else {
			current_line++;
		}
	}

	public MutableLiveData<Integer> getSimulatorStatus() {
		return simulatorStatus;
	}

	/**
	 * get the position of a tx for active spy window.
	 */
	public MutableLiveData<SimulationPosition> getActivePosition(int selected_id) {
		// Registering a new id redirects all later activePosition updates to that tx.
		this.selected_id = selected_id;
		return activePosition;
	}

	/**
	 * get the marker of the current position
	 */
	public MutableLiveData<SimMarker> getUpdatedMarker() {
		return updatedMarker;
	}

	/**
	 * get the position of the logged user
	 */
	public MutableLiveData<Location> getUpdatedPerson() {
		return updatedPerson;
	}

	public MutableLiveData<String> getChronoTime() {
		return chronoTime;
	}

	public MutableLiveData<Integer> getSpeed() {
		return currentSpeed;
	}

	public boolean isPositionsEmpty() {
		return positions.isEmpty();
	}

	/**
	 * set new data position to perform simulation
	 * also can be used to update current filtered data
	 * @param pos List with filtered data in the simulation
	 */
	public synchronized void setPositions(ArrayList<SimulationPosition> pos) {
		this.positions = pos;
		// The list must hold at least one position, or get(0) throws. Setting positions starts
		// playback at once at the current speed, keeping current_line where it was, or at the
		// last position when the new list is shorter.
		if (current_line >= positions.size()) current_line = positions.size() - 1;
		first_time = positions.get(0).moment.getTime();
		start(currentSpeed.getValue());
	}

}
