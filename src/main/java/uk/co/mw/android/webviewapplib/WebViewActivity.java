/*
 * Shows the configured website in a WebView, optionally fullscreen, and filters link navigation
 * through AppWebViewClient, which is built from resource flags and an allowed-URL array. onCreate
 * chooses the start URL, preferring one saved by onSaveInstanceState over the website_url
 * resource, and configureWebView loads it and attaches the clients and settings. On save, the
 * client's last loaded URL is stored so a recreated activity resumes there. Back steps through
 * WebView history when the flag allows.
 */
package uk.co.mw.android.webviewapplib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Main activity displaying the website within a webview
 */
public class WebViewActivity extends AppCompatActivity
{
    private static final String LAST_URL_LOADED_KEY = "LAST_URL_LOADED";

    private WebView appWebView;
    private AppWebViewClient appWebViewClient;
    private String urlToLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean showWebsiteFullScreen = getResources().getBoolean(R.bool.use_fullscreen_mode);
        if (showWebsiteFullScreen) {
            // Window features must be requested before setContentView below, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
        setContentView(R.layout.webview);
        appWebView = findViewById(R.id.webview);

        urlToLoad = getString(R.string.website_url); // fallback URL
        // restore the last URL loaded from a saved state
        if(savedInstanceState!=null && savedInstanceState.containsKey(LAST_URL_LOADED_KEY)) {
            urlToLoad = savedInstanceState.getString(LAST_URL_LOADED_KEY);
        }
        configureWebView(urlToLoad);
    }

    private void configureWebView(String url)
    {
        if (appWebView != null)
        {
            // WebView does not pass loadUrl calls through shouldOverrideUrlLoading, so this start
            // URL never becomes the client's lastUrlLoaded.
            appWebView.loadUrl(url);

            // With external loading off, a link whose host matches no allowed entry returns true
            // and nothing opens.
            appWebViewClient = new AppWebViewClient(getString(R.string.website_url), getResources().getBoolean(R.bool.allow_external_urls));
            appWebViewClient.setAllowedUrls(getResources().getStringArray(R.array.allowed_urls));
            appWebView.setWebViewClient(appWebViewClient);

            appWebView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
                {
                    // Every origin gets the same answer from the flag, and passing false for
                    // retain means the choice is not remembered, so later requests ask again.
                    callback.invoke(origin, getResources().getBoolean(R.bool.allow_location_access), false);
                }
            });

            WebSettings webSettings = appWebView.getSettings();
            webSettings.setJavaScriptEnabled(getResources().getBoolean(R.bool.enable_javascript));

            if (!getResources().getBoolean(R.bool.enable_offline_access))
            {
                // Without offline access every resource is fetched from the network; otherwise the
                // default cache mode stays.
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
        }
    }

    /*
     * Override key handling so we control back button behaviour
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean useBackInWebView = getResources().getBoolean(R.bool.allow_back_webview);

        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                {
                    // Back is consumed only when the WebView goes back; otherwise Android's back
                    // closes the activity.
                    if (useBackInWebView && appWebView.canGoBack())
                    {
                        appWebView.goBack();
                        return (true);
                    }
                }
            }
        }

        return (super.onKeyDown(keyCode, event));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        String lastUrlLoaded = appWebViewClient.getLastUrlLoaded();
        // fallback...
        if(lastUrlLoaded==null) {
            lastUrlLoaded=urlToLoad;
        }
        outState.putString(LAST_URL_LOADED_KEY,lastUrlLoaded);
    }

}
