/*
 * Diary screen: it inflates diary_fragment, gets a DiaryViewModel scoped to this fragment, and
 * then asks MainActivity to hide its loading screen. loadPreferences and initComponents are empty,
 * so fetching the view model and hiding the loading screen are the only work done once the
 * activity is created.
 */
package com.galsavel.myflight.Views.Diary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.galsavel.myflight.R;
import com.galsavel.myflight.Views.MainActivity;

public class DiaryFragment extends Fragment {

    private DiaryViewModel viewModel;
    private final String TAG = "DiaryFragment";

    public static DiaryFragment newInstance() {
        return new DiaryFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diary_fragment, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadPreferences();
        initComponents();
        initViewModel();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    private void loadPreferences() {

    }

    private void initComponents() {

    }

    private void initViewModel() {
        // ViewModelProviders.of(this) returns the same DiaryViewModel for this fragment across
        // configuration changes. The loading-screen call below is skipped silently if the host is
        // not MainActivity or the fragment has no activity.
        viewModel = ViewModelProviders.of(this).get(DiaryViewModel.class);

        // Hide loading screen
        try {
            ((MainActivity) getActivity()).hideLoadingScreen();
        } catch (Exception ignored) {
        }
    }
}
