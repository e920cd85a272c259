/*
 * Declares the form-encoded login post, which sends the organization code, password and device
 * info as the fields organismo, password and info and decodes the JSON reply into a LoginPayload.
 */
package com.galsavel.myflight.Repository.Networking;

import com.galsavel.myflight.Repository.Networking.Payloads.LoginPayload;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LoginApi {

    @POST("login")
    @FormUrlEncoded
    Call<LoginPayload> login(
            @Field("organismo") String organizationCode,
            @Field("password") String password,
            @Field("info") String info
    );

}
