/*
 * Callback through which the backup task returns its file, or null on failure.
 */
package com.galsavel.myflight.Views.Recorded.ShareBackupDialog;

import java.io.File;

interface CreateBackupFileEvents {

    void onPostExecuteCreateBackupFile(File value);

}
