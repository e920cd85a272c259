/*
 * Callbacks telling the host which recorded child screen was shown.
 */
package com.galsavel.myflight.Views.Recorded;

public interface RecordedFragmentEvent {
    void onListSelected();
    void onChartsSelected();
    void onSimulationSelected();
}
