/*
 * Fetches news items asynchronously through a Retrofit NewsApi and publishes them in foundNews for
 * HomeFragment to observe. Each outcome posts a non-null list: a copy of the response body, or an
 * empty list when the body is absent or the call fails. postValue delivers the value to observers
 * on the main thread, whichever thread the callback runs on.
 */
package com.galsavel.myflight.Views.Home;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galsavel.myflight.Repository.Networking.NewsApi;
import com.galsavel.myflight.Repository.Networking.Payloads.NewsPayload;
import com.galsavel.myflight.Repository.Networking.RetrofitService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeViewModel extends AndroidViewModel {

    private MutableLiveData<ArrayList<NewsPayload>> foundNews = new MutableLiveData<>();
    private final NewsApi api = RetrofitService.createService(NewsApi.class);
    private final String TAG = "HomeViewModel";

    public HomeViewModel(Application app) {
        super(app);
    }

    public void findNews() {
        // Each call starts an independent request, so overlapping calls post in completion order
        // and the last one to finish sets the shown list.
        api.getNews().enqueue(new Callback<List<NewsPayload>>() {
            @Override
            public void onResponse(Call<List<NewsPayload>> call, Response<List<NewsPayload>> response) {
                // Error responses carry no body
                List<NewsPayload> body = response.body();
                foundNews.postValue(body != null ? new ArrayList<NewsPayload>(body) : new ArrayList<NewsPayload>());
            }

            @Override
            public void onFailure(Call<List<NewsPayload>> call, Throwable t) {
                // A failure posts an empty list rather than null, so observers handle it like an
                // empty response.
                foundNews.postValue(new ArrayList<NewsPayload>());
            }
        });
    }

    public LiveData<ArrayList<NewsPayload>> getFoundNews() {
        return foundNews;
    }
}
