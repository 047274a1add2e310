package uk.co.mw.android.webviewapplib;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Application's WebViewClient class
 */
public class AppWebViewClient extends WebViewClient
{
    private final String websiteUrl;
    private final boolean allowExternalUrlLoading;
    private String[] allowedUrls;
    private String lastUrlLoaded;

    /**
     * AppWebViewClient constructor to define the base website URL
     *
     * @param websiteUrl base website URL
     * @param allowExternalUrlLoading allow/disallow loading of external URLs
     */
    public AppWebViewClient(String websiteUrl, boolean allowExternalUrlLoading)
    {
        this.websiteUrl = websiteUrl;
        this.allowExternalUrlLoading = allowExternalUrlLoading;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning true keeps the WebView from loading the URL itself; every branch below that
        // doesn't clear this blocks the load.
        boolean overrideUrlLoading = true;

        // Tel and mailto links go to an external app, and only when external loading is allowed;
        // otherwise they fall through to the domain check.
        if (allowExternalUrlLoading && (url.startsWith(WebView.SCHEME_TEL) || url.startsWith(WebView.SCHEME_MAILTO)))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);
        }
        else
        {
            //If we have an array of allowed URLs then compare the requested URL's domain against them
            if (allowedUrls != null && !allowExternalUrlLoading ) {
                // A match on host name alone, so any path or scheme on an allowed host passes. An
                // unparsable URL gives "", which matches any unparsable allowed entry.
                for (int i = 0; i < allowedUrls.length; i++)
                {
                    if (getDomainName(url).equals(getDomainName(allowedUrls[i])))
                    {
                        overrideUrlLoading = false;
                        lastUrlLoaded = url;
                        return overrideUrlLoading;
                    }
                }
            }

            // With external loading on, every non-tel/mailto URL loads in the WebView and the
            // allowed list is never consulted. Only URLs that load are recorded for a saved state.
            if (allowExternalUrlLoading) {
                overrideUrlLoading = false;
                lastUrlLoaded = url;
            }
        }

        return overrideUrlLoading;
    }

    /**
     * Returns the domain name for a given URL
     *
     * @param url URL to get domain name for
     *
     * @return domain name
     */
    public static String getDomainName(String url)
    {
        // Starts empty so parse failures and null input return "" rather than null.
        String domainName = "";

        try
        {
            domainName = new URI(url).getHost();
        }
        catch (URISyntaxException | NullPointerException e)
        {
            e.printStackTrace();
        }

        // URI.getHost() returns null for relative or opaque URIs such as "mailto:x".
        if (domainName == null)
            domainName = "";

        return domainName;
    }

    /**
     * sets the list of permitted domains which can be loaded within the webView
     *
     * @param allowedUrls list of valid domains to allow
     */
    public void setAllowedUrls(String[] allowedUrls)
    {
        this.allowedUrls = allowedUrls;
    }

    public String getLastUrlLoaded()
    {
        return this.lastUrlLoaded;
    }
}
