/*
 * Shows the settings screen built from the fragment_preference XML and, while the fragment is
 * resumed, copies each changed preference into the app-wide MyFlight.preferences object through
 * the matching put method. The listener is registered in onResume and removed in onPause, so
 * changes made while the screen is paused are not forwarded. Most values are read as strings and
 * converted to Integer here before being handed on; the rest pass through as strings or booleans.
 */
package com.galsavel.myflight.Views.Dialogs.Settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.R;

public class SettingsDialog extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static SettingsDialog newInstance() {
		return new SettingsDialog();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.fragment_preference);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registering here and unregistering in onPause means this fragment listens only while it
		// is resumed.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The switch runs on the key of the Preference found in this screen, and keys that match
		// no case below are ignored.
		Preference preference = findPreference(key);
		switch (preference.getKey()) {
			case "Login":
				MyFlight.preferences.putLogin(sharedPreferences.getString(key, "org.password"));
				break;
			case "Unitssystem":
				// Integer-valued settings are read as strings, so the stored text must parse as a
				// decimal integer: "2" becomes 2. The fallback string is used only when the key
				// holds no value.
				MyFlight.preferences.putUnitssystem(Integer.valueOf(sharedPreferences.getString(key, "0")));
				break;
			case "Autoinit":
				MyFlight.preferences.putAutoinit(sharedPreferences.getBoolean(key, false));
				break;
			case "KmlOffset":
				MyFlight.preferences.putKmloffset(sharedPreferences.getString(key, "0"));
				break;
			case "Receivername":
				MyFlight.preferences.putReceivername(sharedPreferences.getString(key, "MicroF"));
				break;
			case "Transmitterid":
				MyFlight.preferences.putTransmitterid(Integer.valueOf(sharedPreferences.getString(key, "0")));
				break;
			case "Transmitterchannel":
				MyFlight.preferences.putTransmitterchannel(Integer.valueOf(sharedPreferences.getString(key, "0")));
				break;
			case "Audiomode":
				MyFlight.preferences.putAudiomode(Integer.valueOf(sharedPreferences.getString(key, "0")));
				break;
			case "Speechinterval":
				// Speech interval falls back to 5 when unset; Restdays falls back to 1 and
				// Restpositions to 5, while the other integer settings fall back to 0.
				MyFlight.preferences.putSpeechinterval(Integer.valueOf(sharedPreferences.getString(key, "5")));
				break;
			case "Speechaltitudelimmit":
				MyFlight.preferences.putSpeechaltitudelimmit(Integer.valueOf(sharedPreferences.getString(key, "0")));
				break;
			case "Speakdistance":
				MyFlight.preferences.putSpeakdistance(sharedPreferences.getBoolean(key, true));
				break;
			case "Restdays":
				MyFlight.preferences.putRestdays(Integer.valueOf(sharedPreferences.getString(key, "1")));
				break;
			case "Restpositions":
				MyFlight.preferences.putRestpositions(Integer.valueOf(sharedPreferences.getString(key, "5")));
				break;
			case "Speechlanguage":
				MyFlight.preferences.putSpeechlanguage(sharedPreferences.getString(key, "English"));
				break;
		}
	}
}
