/*
 * Application-scoped view model for the diary screen that holds no state of its own.
 */
package com.galsavel.myflight.Views.Diary;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class DiaryViewModel extends AndroidViewModel {

	private final String TAG = "DiaryViewModel";

	public DiaryViewModel(Application app) {
		super(app);
	}
}
