/*
 * Listener that receives the exported file, or null when export fails.
 */
package com.galsavel.myflight.Views.Recorded.ExportFlightDialog;

import java.io.File;

interface ExportFlightFileEvents {
    void onPostExecuteExportFlightFile(File file);
}
