/*
 * Robolectric tests that drive WebViewActivity and check what it loads, shows and does. Each test
 * builds an activity in one of two ways: either through the launcher intent, with the app's
 * resources as they are, or as Flipped, where each of the app's own boolean resources reads the
 * other way round. The WebView's shadow supplies the last loaded URL, the clients set on the
 * WebView, the history and the count of back calls. The tests then compare these with what each
 * set of resources should produce.
 */
package uk.co.mw.android.webviewapplib;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest
{
    /**
     * The launcher-built activity is expected to load exactly this URL first, so its scheme, host
     * and trailing slash matter.
     */
    private static final String WEBSITE = "https://www.example.com/";
    private static final String ABOUT = WEBSITE + "about";

    /** WebViewActivity with each of the app's own bools the other way round. */
    public static class Flipped extends WebViewActivity
    {
        /**
         * Built on the first getResources call and then kept, so every call during setup sees the
         * same flipped values.
         */
        private Resources flipped;

        @Override
        public Resources getResources()
        {
            Resources base = super.getResources();
            if (flipped == null)
                flipped = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
                {
                    @Override
                    public boolean getBoolean(int id)
                    {
                        // Ids whose top byte is 0x7f belong to the app's own package, so only the
                        // app's bools are negated and framework bools keep their value. For
                        // example, an app bool that is true reads false here.
                        return super.getBoolean(id) != (id >>> 24 == 0x7f);
                    }
                };
            return flipped;
        }
    }

    /**
     * The assertion first proves the launcher entry really resolves to WebViewActivity. Setup then
     * drives the activity through create, start and resume, so the WebView is loaded before the
     * checks run.
     */
    private static WebViewActivity launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(WebViewActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, launcher).setup().get();
    }

    private static Flipped flipped()
    {
        return Robolectric.buildActivity(Flipped.class).setup().get();
    }

    private static WebView webView(Activity activity)
    {
        return activity.findViewById(R.id.webview);
    }

    private static ShadowWebView web(Activity activity)
    {
        return shadowOf(webView(activity));
    }

    /**
     * True means the client kept the URL from loading in the WebView, whether it ignored the URL
     * or handed it elsewhere.
     */
    private static boolean blocks(Activity activity, String url)
    {
        return web(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    /**
     * Both the down and the up event are sent, so back is handled whichever half the activity
     * reacts to.
     */
    private static void pressBack(Activity activity)
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launcherLoadsWebsiteWithClientAndActionBar()
    {
        WebViewActivity activity = launch();
        assertEquals(WEBSITE, web(activity).getLastLoadedUrl());
        assertTrue(web(activity).getWebViewClient() instanceof AppWebViewClient);
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
    }

    @Test
    public void fullScreenHasNoActionBar()
    {
        Flipped activity = flipped();
        assertTrue(activity.getActionBar() == null || !activity.getActionBar().isShowing());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
    }

    @Test
    public void onlyAllowedHostsLoadWhenExternalUrlsAreOff()
    {
        WebViewActivity activity = launch();
        assertFalse(blocks(activity, "http://www.example.com/page?q=1"));
        assertTrue(blocks(activity, "https://example.com/"));
        assertTrue(blocks(activity, "tel:0123456789"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void everyLinkLoadsAndTelMailtoOpenOutsideWhenExternalUrlsAreOn()
    {
        Flipped activity = flipped();
        assertFalse(blocks(activity, "https://other.org/"));
        // With the flipped bool, tel and mailto links are still kept from the WebView but are sent
        // out as ACTION_VIEW intents carrying the same URL.
        for (String url : new String[] {"tel:0123456789", "mailto:me@example.com"})
        {
            assertTrue(blocks(activity, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
    }

    @Test
    public void domainNameIsEmptyForNullUnparsableOrOpaque()
    {
        assertEquals("", AppWebViewClient.getDomainName(null));
        // The space makes the URL unparsable.
        assertEquals("", AppWebViewClient.getDomainName("http://bad host/"));
        assertEquals("", AppWebViewClient.getDomainName("mailto:me@example.com"));
    }

    @Test
    public void geolocationPromptAnsweredFromResourceNotRetained()
    {
        List<Object> answer = new ArrayList<>();
        // The callback collects its three arguments, so the test can check that the origin is
        // passed back unchanged, access is allowed and the answer isn't retained.
        web(launch()).getWebChromeClient().onGeolocationPermissionsShowPrompt(WEBSITE,
                (origin, allow, retain) -> answer.addAll(List.of(origin, allow, retain)));
        assertEquals(List.of(WEBSITE, true, false), answer);
    }

    @Test
    public void settingsFollowResources()
    {
        WebSettings settings = webView(launch()).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertNotEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        settings = webView(flipped()).getSettings();
        assertFalse(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
    }

    @Test
    public void backGoesBackInWebViewElseCloses()
    {
        Activity activity = launch();
        Activity webViewBackOff = flipped();
        for (Activity each : new Activity[] {activity, webViewBackOff})
        {
            // Two entries give a page to go back to. With the flipped setting, the first back
            // press closes the activity anyway.
            web(each).pushEntryToHistory(WEBSITE);
            web(each).pushEntryToHistory(ABOUT);
            pressBack(each);
        }
        assertTrue(webViewBackOff.isFinishing());
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // After one go-back, the test expects a second press to close the activity.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreateLoadsLastUrlLoaded()
    {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        controller.recreate();
        assertEquals(WEBSITE, web(controller.get()).getLastLoadedUrl());
        // ABOUT passes the client, but other.org is refused and must not replace it. The next
        // recreate is expected to reload ABOUT, the last allowed URL.
        assertFalse(blocks(controller.get(), ABOUT));
        assertTrue(blocks(controller.get(), "https://other.org/"));
        controller.recreate();
        assertEquals(ABOUT, web(controller.get()).getLastLoadedUrl());
    }
}
