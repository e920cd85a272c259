/*
 * Fetches the news list asynchronously through the shared Retrofit instance. It returns LiveData
 * that starts empty and later receives the list, or null. The singleton getter creates the
 * instance on first use.
 */
package com.galsavel.myflight.Repository.Networking;

import androidx.lifecycle.MutableLiveData;

import com.galsavel.myflight.Repository.Networking.Payloads.NewsPayload;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsService {

    private static NewsService instance;

    public static NewsService getInstance() {
        if (instance == null) {
            instance = new NewsService();
        }

        return instance;
    }

    private final NewsApi api;

    public NewsService() {
        this.api = RetrofitService.createService(NewsApi.class);
    }

    /**
     * Each call starts a new request and returns a new LiveData, so results reach only observers
     * of that returned object.
     */
    public MutableLiveData<List<NewsPayload>> getNews() {
        final MutableLiveData<List<NewsPayload>> news = new MutableLiveData<>();

        this.api.getNews().enqueue(new Callback<List<NewsPayload>>() {
            @Override
            public void onResponse(Call<List<NewsPayload>> call, Response<List<NewsPayload>> response) {
                // The value is null when the response is not successful, so observers see the same
                // null as on a transport failure.
                news.setValue(response.body());
            }

            @Override
            public void onFailure(Call<List<NewsPayload>> call, Throwable t) {
                news.setValue(null);
            }
        });

        return news;
    }

}
