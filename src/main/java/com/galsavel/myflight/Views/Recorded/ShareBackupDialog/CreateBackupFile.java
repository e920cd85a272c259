package com.galsavel.myflight.Views.Recorded.ShareBackupDialog;

import android.os.AsyncTask;

import com.galsavel.myflight.MyFlight;

import io.realm.Realm;

import java.io.File;
import java.util.Calendar;

/**
 * Copies the default Realm to a fresh file in MyFlight.appFilesDir and returns it, or null on
 * error.
 */
public class CreateBackupFile extends AsyncTask<Void, Void, File> {

    private final String TAG = CreateBackupFile.class.getSimpleName();
    private CreateBackupFileEvents events;

    public CreateBackupFile(CreateBackupFileEvents events){
        // Referencia a los eventos que implementa CreateBackupFileEvents
        this.events = events;
    }

    @Override
    protected File doInBackground(Void... voids) {

        // Genera un backup de la base de datos Realm en la locación del equipo donde la app tiene acceso

        Realm realm = null;
        File backupFile = null;
        try{
            //TODO ELIMINAR SLEEP
            Thread.sleep(1000);

            // Primero eliminar todos los archivos de bd anteriores
            File storage = new File(MyFlight.appFilesDir);
            if(storage.isDirectory()){
                // listFiles can return null on an I/O error, which would throw here and be caught
                // below, yielding null.
                File[] list = storage.listFiles();
                for(File deleteFile : list){
                    // Earlier backups share the "MyFlight-" prefix, so only one backup file is
                    // kept at a time.
                    if(deleteFile.getName().startsWith("MyFlight-")){
                        deleteFile.delete();
                    }
                }
            }

            // Obtener la base de datos del usuario
            realm = Realm.getDefaultInstance();

            // Crear el archivo de destino
            backupFile = new File(MyFlight.appFilesDir, "MyFlight-" + Calendar.getInstance().getTime().toString() + ".realm");
            // writeCopyTo fails if the destination exists, so any leftover file is removed first.
            if (backupFile.exists()) backupFile.delete(); // por si acaso existe de antes

            // Escribir la información de las tablas
            realm.writeCopyTo(backupFile);
        }catch (Exception e){
            // Null signals failure to the listener.
            backupFile = null;
        }catch (Throwable e){
            return null;
        }finally{
            // The Realm instance is closed on every path, since instances opened on this worker
            // thread are not closed elsewhere.
            if(realm!=null) realm.close();
        }

        return backupFile;

    }

    @Override
    protected void onPostExecute(File value) {
        super.onPostExecute(value);

        // Invoca al listener pasando el archivo creado o el valor nulo si hubo error
        events.onPostExecuteCreateBackupFile(value);

    }
}
