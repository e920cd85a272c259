/*
 * Callback that receives the upload result string, or null, on the UI thread.
 */
package com.galsavel.myflight.Views.Recorded;

interface ExportFlightToJsonEvents {

    void onPostExecuteExportFlightToJson(String result);

}
