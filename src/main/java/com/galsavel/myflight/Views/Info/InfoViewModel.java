/*
 * Holds the info screen's state as LiveData: update data fetched through EulocApi, the
 * transmitters it lists, the selected transmitter, and receiver details supplied by callers.
 * findUpdatesInfo clears the selected id, requests updates with the stored API token, and rebuilds
 * the transmitter list and the id-to-version map that selectTransmitter reads. A selection can
 * therefore report a version only after a successful fetch. The receiver setters only post the
 * given value. Every value is published with postValue, so the setters can be called from any
 * thread.
 */
package com.galsavel.myflight.Views.Info;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galsavel.myflight.Components.Adapters.Models.RTSVersionItem;
import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Repository.Networking.EulocApi;
import com.galsavel.myflight.Repository.Networking.Payloads.TransmitterPayload;
import com.galsavel.myflight.Repository.Networking.Payloads.UpdatesPayload;
import com.galsavel.myflight.Repository.Networking.RetrofitService;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InfoViewModel extends AndroidViewModel {

	// Updates
	private MutableLiveData<UpdatesPayload> updates = new MutableLiveData<>();

	// Transmitters data
	private HashMap<Integer, Integer> transmitters_info = new HashMap<>();
	/**
	 * Holds the same entries as transmitters_info, as RTSVersionItem objects, in the order each id
	 * first appears in the response.
	 */
	private MutableLiveData<ArrayList<RTSVersionItem>> transmitters = new MutableLiveData<>();
	private MutableLiveData<Integer> selectedTransmitterID = new MutableLiveData<>();
	private MutableLiveData<Integer> selectedTransmitterVersion = new MutableLiveData<>();

	// Receiver data
	private MutableLiveData<Long> receiverSerialNumber = new MutableLiveData<>();
	private MutableLiveData<Float> receiverVersion = new MutableLiveData<>();
	private MutableLiveData<Boolean> bootloaderSupported = new MutableLiveData<>();

	private final EulocApi api = RetrofitService.createService(EulocApi.class);
	private final String TAG = "InfoViewModel";

	public InfoViewModel(Application app) {
		super(app);
	}

	public LiveData<UpdatesPayload> getUpdates() {
		return updates;
	}

	public LiveData<ArrayList<RTSVersionItem>> getTransmitters() {
		return transmitters;
	}

	public LiveData<Integer> getSelectedTransmitterID() {
		return selectedTransmitterID;
	}

	public LiveData<Integer> getSelectedTransmitterVersion() {
		return selectedTransmitterVersion;
	}

	public LiveData<Long> getReceiverSerialNumber() {
		return receiverSerialNumber;
	}

	public LiveData<Float> getReceiverVersion() {
		return receiverVersion;
	}

	public LiveData<Boolean> getIsBootloaderSupported() {
		return bootloaderSupported;
	}

	/**
	 * Only the selected id is reset here; selectedTransmitterVersion keeps its last value until
	 * selectTransmitter runs again.
	 */
	public void findUpdatesInfo() {
		// Reset selected transmitter
		selectedTransmitterID.postValue(null);

		api.getUpdates("Bearer " + MyFlight.preferences.getApitoken()).enqueue(new Callback<UpdatesPayload>() {
			@Override
			public void onResponse(Call<UpdatesPayload> call, Response<UpdatesPayload> response) {
				if (response.isSuccessful()) {
					ArrayList<RTSVersionItem> transmitters_local = new ArrayList<>();
					// The map is cleared on each successful response, so only ids from the latest
					// fetch resolve to a version.
					transmitters_info.clear();
					for (TransmitterPayload transmitter : response.body().getTransmitters()) {
						// Only the first entry for each id is kept. For ids 3, 5, 3 with versions
						// 10, 11, 12, the list holds (3,10) and (5,11), and selecting 3 gives 10.
						if (!transmitters_info.containsKey(transmitter.getId())) {
							transmitters_info.put(transmitter.getId(), transmitter.getVersion());
							transmitters_local.add(new RTSVersionItem(transmitter.getId(), transmitter.getVersion()));
						}
					}

					try {
						transmitters.postValue(transmitters_local);
					} catch (Exception e) {
						transmitters.postValue(null);
					}

					updates.postValue(response.body());
				} else {
					// An unsuccessful HTTP response and a network failure are reported the same
					// way: null for both updates and transmitters.
					updates.postValue(null);
					transmitters.postValue(null);
				}
			}

			@Override
			public void onFailure(Call<UpdatesPayload> call, Throwable t) {
				updates.postValue(null);
				transmitters.postValue(null);
			}
		});
	}

	public void selectTransmitter(Integer id) {
		selectedTransmitterID.postValue(id);
		// The version comes from the map built by the last successful fetch. An unknown id, or a
		// selection before any fetch, posts null here while the id itself is still posted.
		selectedTransmitterVersion.postValue(transmitters_info.get(id));
	}

	public void setReceiverSerialNumber(Long serial_number) {
		receiverSerialNumber.postValue(serial_number);
	}

	public void setReceiverVersion(Float version) {
		receiverVersion.postValue(version);
	}

	public void setBootloaderSupported(Boolean supported) {
		bootloaderSupported.postValue(supported);
	}
}
