/*
 * Shows a single web page in a WebView with JavaScript on and the screen kept awake. The URL and
 * an optional restriction flag arrive as intent extras and are copied into a ViewModel, and the
 * page is loaded from the ViewModel's URL. When restricted, the back key is ignored, so the user
 * cannot leave the activity that way.
 */
package com.galsavel.myflight.Views;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.galsavel.myflight.R;

public class WebviewActivity extends AppCompatActivity {

    private final String TAG = "WebviewActivity";
    //Views
    private WebView wv_browser;
    //ViewModel
    private WebviewActivityViewModel viewModel;

    private String selected_url = "";
    private boolean restriction = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);


        //FLAG to keep screen always turned on
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }

        try {
            selected_url = getIntent().getStringExtra("selected_url");
        } catch (Exception e) {
            selected_url = "";
        }

        try {
            // The false default applies when the extra is missing, which leaves back navigation
            // enabled.
            restriction = getIntent().getBooleanExtra("restriction", false);
        } catch (Exception e) {
            restriction = false;
        }


        // initComponents must run before initViewModel, because initViewModel ends by loading the
        // URL into wv_browser, which initComponents looks up.
        loadPreferences();
        initComponents();
        initViewModel();


    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Clear flag to keep screen always turned on
        try {
            // The keep-awake flag added in onCreate is cleared here, ending the request when the
            // activity is destroyed.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
    }

    private void loadPreferences() {
    }

    private void initComponents() {
        wv_browser = findViewById(R.id.wv_browser);

        // The client and chrome fields are built by their initializers when the activity object is
        // created, so they already exist when onCreate reaches this point.
        wv_browser.setWebChromeClient(chrome);
        wv_browser.setWebViewClient(client);

        wv_browser.getSettings().setJavaScriptEnabled(true);

    }

    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(WebviewActivityViewModel.class);
        // ViewModelProviders returns the same ViewModel across configuration changes; on
        // recreation the intent values are written again, and the restriction, once set, is never
        // cleared.
        viewModel.setSelectedURL(selected_url);
        if (restriction) {
            viewModel.setRestriction();
        }

        openURL();
    }

    @Override
    public void onBackPressed() {
        // When restricted, super is not called, so the back press is consumed and the activity
        // stays open.
        if (!viewModel.isRestricted()) {
            super.onBackPressed();
        }
    }

    private void openURL() {
        wv_browser.loadUrl(viewModel.getSelectedURL());
    }


    /**
     * Both this client and the chrome client below only delegate to super, so page errors and
     * console messages get the default WebView handling.
     */
    private final WebViewClient client = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            }
        }
    };


    private final WebChromeClient chrome = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            return super.onConsoleMessage(consoleMessage);
        }


    };
}
