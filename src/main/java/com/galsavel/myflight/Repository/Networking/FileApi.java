/*
 * Declares a streamed GET of any URL given at call time, so a large body is read as it arrives
 * instead of being buffered whole.
 */
package com.galsavel.myflight.Repository.Networking;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FileApi {

    @Streaming
    @GET
    Call<ResponseBody> downloadFileByUrl(@Url String fileUrl);

}
