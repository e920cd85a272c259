/*
 * Callback that receives the generated KML file, or null, on the UI thread.
 */
package com.galsavel.myflight.Views.Recorded;

import java.io.File;

interface GenerateFlightKmlEvents {

    void onPostExecuteGenerateFlightKml(File result);
}
