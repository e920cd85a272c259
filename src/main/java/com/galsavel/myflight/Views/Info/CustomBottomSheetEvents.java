/*
 * Single-method callback for reporting that a bottom sheet was dismissed.
 */
package com.galsavel.myflight.Views.Info;

public interface CustomBottomSheetEvents {
	void onDismiss();
}
