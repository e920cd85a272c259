/*
 * Hands out one lazily created FileService whose FileApi is built from the shared Retrofit
 * instance, so downloads reuse its converter and base URL.
 */
package com.galsavel.myflight.Repository.Networking;

public class FileService {

    private static FileService instance;

    public static FileService getInstance() {
        if (instance == null) {
            instance = new FileService();
        }
        return instance;
    }

    private final FileApi api;

    public FileService() {
        this.api = RetrofitService.createService(FileApi.class);
    }

    public FileApi getApi() {
        return this.api;
    }

}
