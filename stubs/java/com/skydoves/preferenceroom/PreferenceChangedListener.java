// Stand-in for the preferenceroom library: common type of the per-key change listeners of the
// checked-in Preference_MyFlight.
package com.skydoves.preferenceroom;

public interface PreferenceChangedListener {
}
