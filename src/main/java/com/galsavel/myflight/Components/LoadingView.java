package com.galsavel.myflight.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.galsavel.myflight.R;

/**
 * A spinner with a message while something is being checked, or an error message instead.
 */
public class LoadingView extends LinearLayoutCompat {
    private ProgressBar prg_loading;
    private TextView tv_loading_message;
    /**
     * This holds the last loading message. showLoading(null) reuses it, and it is kept while an
     * error shows.
     */
    private String loadingMessage;

    public LoadingView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.loading_view_layout, this);
        prg_loading = findViewById(R.id.prg_loading);
        tv_loading_message = findViewById(R.id.tv_loading_message);
        // This is the default text until a caller sets another.
        loadingMessage = context.getString(R.string.loading_view_message);
        // Starts loading.
        showLoading(null);
    }

    /**
     * A null message keeps the last loading message.
     */
    public void showLoading(String message){
        if(message != null)
            loadingMessage = message;
        prg_loading.setVisibility(View.VISIBLE);
        // This always restores the stored loading message, replacing any error text.
        tv_loading_message.setText(loadingMessage);
    }

    /**
     * A null message shows the default error text.
     */
    public void showError(String message){
        prg_loading.setVisibility(View.GONE);
        // The stored loading message is left untouched, so the next showLoading(null) brings it
        // back.
        tv_loading_message.setText(message != null ? message : getContext().getString(R.string.loading_view_error));
    }

    public void setLoadingMessage(String message){
        loadingMessage = message;
        // An error stays on screen until the next showLoading.
        if(prg_loading.getVisibility() == View.VISIBLE)
            tv_loading_message.setText(loadingMessage);
    }
}
