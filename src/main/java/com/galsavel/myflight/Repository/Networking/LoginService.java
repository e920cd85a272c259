/*
 * Runs the login request asynchronously and returns its outcome as LiveData. The stored login
 * string is split on a dot into organization code and password. A malformed login or the example
 * code resolves to null at once, with no network call. Otherwise the callback later sets the
 * decoded body, or null on failure.
 */
package com.galsavel.myflight.Repository.Networking;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.galsavel.myflight.MyFlight;
import com.galsavel.myflight.Repository.Networking.Payloads.LoginPayload;
import com.galsavel.myflight.Utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginService {

    private static LoginService instance;

    public static LoginService getInstance() {
        if (instance == null) {
            instance = new LoginService();
        }
        return instance;
    }

    private final LoginApi api;

    private LoginService() { this.api = RetrofitService.createService(LoginApi.class); }

    public MutableLiveData<LoginPayload> login(Context context) {
        final MutableLiveData<LoginPayload> payload = new MutableLiveData<>();

        // A login such as "abc.secret" gives ["abc", "secret"]. With no dot, a trailing dot
        // ("abc." gives ["abc"]) or two dots, the length is not two.
        String[] loginParts = MyFlight.preferences.getLogin().split("\\.");
        if (loginParts.length != 2) {
            payload.setValue(null);
            return payload;
        }

        // The example organization code is refused locally, before any request is made.
        if (loginParts[0].equals("ejemplo")) {
            payload.setValue(null);
            return payload;
        }


        api.login(loginParts[0], loginParts[1], Utils.getInfo(context)).enqueue(new Callback<LoginPayload>() {
            @Override
            public void onResponse(Call<LoginPayload> call, Response<LoginPayload> response) {
                // body() is null for a non-2xx response, so HTTP errors also set null, the same as
                // a transport failure.
                payload.setValue(response.body());
            }

            @Override
            public void onFailure(Call<LoginPayload> call, Throwable t) {
                payload.setValue(null);
            }
        });

        // The returned LiveData is still empty here unless a check above already set null, so
        // observers must attach to it and wait for the callback.
        return payload;
    }
}
