/*
 * Declares an unauthenticated GET of the news endpoint, which decodes the JSON array into a list
 * of NewsPayload.
 */
package com.galsavel.myflight.Repository.Networking;

import com.galsavel.myflight.Repository.Networking.Payloads.NewsPayload;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface NewsApi {

    @GET("news")
    Call<List<NewsPayload>> getNews();

}
