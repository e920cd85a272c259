/*
 * Home screen that lists news items fetched through HomeViewModel and links to the live view.
 * onActivityCreated wires the views before creating the view model, because the observer and the
 * first findNews call use the progress bar, the button and the list. Each fetch, whether at
 * startup or from the floating button, shows the progress bar and disables the button. The
 * LiveData observer then re-enables the button and fills a new adapter with the received list.
 * Clicks on news items and on the autolive image are forwarded to MainActivity.
 */
package com.galsavel.myflight.Views.Home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galsavel.myflight.Components.Adapters.NewAdapter;
import com.galsavel.myflight.R;
import com.galsavel.myflight.Repository.Networking.Payloads.NewsPayload;
import com.galsavel.myflight.Views.MainActivity;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

    private HomeViewModel viewModel;
    private final String TAG = "HomeFragment";

    private ImageView iv_autolive;
    private RecyclerView rv_news;
    private NewAdapter rv_news_adapter;
    private ProgressBar prg_find_news;
    private FloatingActionButton fab_find_news;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadPreferences();
        // initComponents must run before initViewModel, since initViewModel immediately calls
        // showFindNewsProgress and the observer uses rv_news and the adapter fields set here.
        initComponents();
        initViewModel();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    private void loadPreferences() {

    }

    private void initComponents() {
        iv_autolive = getView().findViewById(R.id.iv_autolive);
        iv_autolive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is dropped silently if the host is not MainActivity or the fragment is
                // detached.
                try {
                    ((MainActivity) getActivity()).goToLive();
                } catch (Exception ignore) {
                }
            }
        });

        rv_news = getView().findViewById(R.id.rv_news);
        // An empty adapter is attached before any data arrives, so the list has an adapter from
        // the start.
        setupAdapter();
        rv_news.setLayoutManager(new LinearLayoutManager(getContext()));

        prg_find_news = getView().findViewById(R.id.prg_find_news);
        fab_find_news = getView().findViewById(R.id.fab_find_news);
        fab_find_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFindNewsProgress();
                // The button stays disabled until the observer receives a result, so it cannot
                // start a second request while one is pending.
                viewModel.findNews();
            }
        });
    }

    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(HomeViewModel.class);

        // Find news
        viewModel.getFoundNews().observe(this, new Observer<ArrayList<NewsPayload>>() {
            @Override
            public void onChanged(ArrayList<NewsPayload> newsPayloads) {
                // HomeViewModel posts an empty list when a fetch fails, so a failed fetch still
                // hides the progress and clears the shown news.
                hideFindNewsProgress();
                if (newsPayloads != null) {
                    // A new adapter is built for each result before submitList, so every result
                    // starts from a fresh adapter instead of updating the previous one's list.
                    setupAdapter();
                    rv_news_adapter.submitList(newsPayloads);
                }
            }
        });

        // Hide loading screen
        try {
            ((MainActivity) getActivity()).hideLoadingScreen();
        } catch (Exception ignore) {
        }

        // The first fetch starts as soon as the screen is set up and uses the same progress
        // handling as the button.
        showFindNewsProgress();
        viewModel.findNews();
    }

    private void setupAdapter() {
        rv_news_adapter = new NewAdapter();
        rv_news_adapter.setOnItemClickListener(new NewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String url) {
                try {
                    ((MainActivity) getActivity()).openUrl(url);
                } catch (Exception ignore) {
                }
            }
        });
        rv_news.setAdapter(rv_news_adapter);
    }

    private void showFindNewsProgress() {
        prg_find_news.setVisibility(View.VISIBLE);
        // Visibility is restored before fading in, because hideFindNewsProgress leaves the bar
        // GONE at alpha 0. The 200 ms fade matches the fade-out.
        prg_find_news.animate().alpha(1).setDuration(200).start();

        fab_find_news.setAlpha(0.2f);
        fab_find_news.setEnabled(false);
    }

    private void hideFindNewsProgress() {
        prg_find_news.animate()
                .alpha(0)
                .setDuration(200)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // GONE is applied only after the fade-out ends, so the bar stays in the
                        // layout while it fades.
                        prg_find_news.setVisibility(View.GONE);
                    }
                })
                .start();

        // The button is restored at once, while the bar is still fading out.
        fab_find_news.setAlpha(1f);
        fab_find_news.setEnabled(true);
    }
}
