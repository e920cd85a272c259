/*
 * Declares the Retrofit calls for three endpoints under the shared base URL: flight info, updates,
 * and a command post. Each method takes the Authorization header value as a raw string and returns
 * an unexecuted Call, which the caller must execute or enqueue.
 */
package com.galsavel.myflight.Repository.Networking;

import com.galsavel.myflight.Repository.Networking.Payloads.FlightInfoPayload;
import com.galsavel.myflight.Repository.Networking.Payloads.UpdatesPayload;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface EulocApi {

    /**
     * days and positions are sent as query parameters, for example days=3 and positions=10 give
     * api/info?days=3&positions=10.
     */
    @GET("api/info")
    Call<List<FlightInfoPayload>> getFlightInfo(
            @Header("Authorization") String authorization,
            @Query("days") int days,
            @Query("positions") int positions
    );

    @GET("api/updates")
    Call<UpdatesPayload> getUpdates(
            @Header("Authorization") String authorization
    );

    /**
     * The fields are boxed Integers, and Retrofit leaves a form field out of the body when its
     * value is null.
     */
    @POST("api/command")
    @FormUrlEncoded
    Call<Boolean> setCommand(
            @Header("Authorization") String authorization,
            @Field("id") Integer id,
            @Field("command") Integer command,
            @Field("timeout") Integer timeout
    );

}
