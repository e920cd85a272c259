/*
 * Builds one shared Retrofit instance with a Gson converter and creates API implementations from
 * it.
 */
package com.galsavel.myflight.Repository.Networking;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitService {

    /**
     * The base URL comes from the myflight.server system property, with a fixed default. It must
     * end with a slash, or the build throws.
     */
    private static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("myflight.server", "https://www.service.example/myflight/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    public static <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }

}
