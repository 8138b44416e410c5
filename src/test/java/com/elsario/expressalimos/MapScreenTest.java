/*
 * Tests of the map screen, which is reached by storing a login before launch so that MainActivity
 * starts on MapFragment. They read the WebView's state through Robolectric shadows: the last
 * loaded url, its WebViewClient and WebChromeClient, and the object registered as AndroidFunction.
 * They also read the intents the fragment starts on the activity.
 */
package com.elsario.expressalimos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.elsario.expressalimos.fragments.MapFragment;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BackendStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapScreenTest extends AppTest {

    private static final String NUMBER = "306900000001";

    /**
     * Every client page is loaded with the same query: the stored number and pin, the agent
     * string, the locale's language, the app version and the platform. Here en and 1.0 are what
     * the test environment reports.
     */
    private static String pageUrl(String page) {
        return "https://backend.example/develop/scripts/elsario2/client/" + page + "?number=" + NUMBER
                + "&userpin=1234&agent=limousine&language=en&version=1.0&platform=android";
    }

    private WebView launchMap() {
        storeLogin(NUMBER, "1234");
        launch();
        return view(R.id.webview);
    }

    private String loadedUrl() {
        // Null when nothing has been loaded.
        return shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl();
    }

    private Intent startedIntent() {
        // Each call takes the next started intent off the queue, so once all have been read it
        // returns null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private MapFragment.MyJavaScriptInterface bridge() {
        return (MapFragment.MyJavaScriptInterface) shadowOf((WebView) view(R.id.webview)).getJavascriptInterface("AndroidFunction");
    }

    /**
     * Steps the drawer's slide in 16 ms frames, up to 200 of them, calling computeScroll so the
     * drag animation advances, until the drawer reaches the wanted state.
     */
    private static void settle(DrawerLayout drawer, boolean open) {
        for (int i = 0; i < 200 && drawer.isDrawerOpen(GravityCompat.START) != open; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertEquals(open, drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void theMapPageLoadsWithTheLoginAndReloadsInTheForeground() {
        WebView webView = launchMap();
        assertEquals(pageUrl("map"), loadedUrl());
        // A full stop and restart runs MainActivity.onRestart, which reloads the WebView exactly
        // once.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void offlineTheMapShowsTheToastAndLoadsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, DetectConnection reports offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launchMap();
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(loadedUrl());
    }

    @Test
    public void linksGoToTheirAppsAndLocationOnlyToTheBackend() {
        WebView webView = launchMap();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A tel: link opens the dialler and a mailto: link opens a send intent.
        client.shouldOverrideUrlLoading(webView, "tel:2101234567");
        assertEquals(Intent.ACTION_DIAL, startedIntent().getAction());
        client.shouldOverrideUrlLoading(webView, "mailto:info@example.com");
        assertEquals(Intent.ACTION_SENDTO, startedIntent().getAction());
        // An https url on the backend loads inside the WebView and starts nothing.
        client.shouldOverrideUrlLoading(webView, "https://backend.example/develop/page");
        assertEquals("https://backend.example/develop/page", loadedUrl());
        assertNull(startedIntent());
        // The same host over plain http goes to an external ACTION_VIEW instead.
        client.shouldOverrideUrlLoading(webView, "http://backend.example/develop/page");
        Intent browser = startedIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://backend.example/develop/page", browser.getDataString());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Boolean> grants = new ArrayList<>();
        // Geolocation is granted only to the https backend origin. Both the http origin and a host
        // that merely begins with the backend's name are refused, which gives true, false, false.
        for (String origin : new String[] {"https://backend.example/", "http://backend.example/", "https://backend.example.org/"})
            chrome.onGeolocationPermissionsShowPrompt(origin, (granted, allow, retain) -> grants.add(allow));
        assertEquals(Arrays.asList(true, false, false), grants);

        // With checkActivities on, Robolectric finds no app for these intents, yet both calls
        // still return true, so such links are consumed even when nothing can open them.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:2101234567"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
    }

    @Test
    public void theCoverSlidesAway1500msAfterAPageFinishes() {
        WebView webView = launchMap();
        ImageView cover = view(R.id.cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertNotNull(cover.getBackground());
        // Calling onPageFinished directly starts the cover's delay.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, pageUrl("map"));
        // At 1400 ms the cover is still visible; 100 ms later, at 1500 ms, it is gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(View.VISIBLE, cover.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void theBridgeOpensTheBrowserTheAppOrItsStorePage() {
        launchMap();
        bridge().openUrlInBrowser("https://example.org/");
        assertEquals("https://example.org/", startedIntent().getDataString());

        // With activity checks still off, the market: intent starts as it is.
        bridge().openPlaystoreApp("org.example.app");
        assertEquals("market://details?id=org.example.app", startedIntent().getDataString());

        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        String store = "https://play.google.com/store/apps/details?id=org.example.app";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        // Once activities are checked, the market: intent has no handler, so the call falls back
        // to the https store page, which the browser registered above resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge().openPlaystoreApp("org.example.app");
        assertEquals(store, startedIntent().getDataString());

        PackageInfo app = new PackageInfo();
        app.packageName = "org.example.app";
        packageManager.installPackage(app);
        ComponentName main = new ComponentName("org.example.app", "org.example.app.Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
        // Once the app is installed with a launcher activity, that activity is started by its
        // component instead of any store page.
        bridge().openPlaystoreApp("org.example.app");
        assertEquals(main, startedIntent().getComponent());
    }

    @Test
    public void theBridgesChangeMenuSelectsThatEntryAndLoadsItsPage() {
        launchMap();
        // The position arrives as a string; "1" checks row 1 and loads the history page.
        bridge().changeMenu("1");
        ListView list = activity.findViewById(R.id.left_drawer);
        assertEquals(1, list.getCheckedItemPosition());
        assertTrue(list.getChildAt(1).isActivated());
        assertEquals(pageUrl("history"), loadedUrl());
    }

    @Test
    public void theMenuOpensTheDrawerAndAnEntryLoadsItsPage() {
        launchMap();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        view(R.id.bt_menu).performClick();
        settle(drawer, true);
        ListView list = activity.findViewById(R.id.left_drawer);
        // performItemClick runs the list's click listener, and in single choice mode it also
        // checks the row.
        list.performItemClick(list.getChildAt(2), 2, 2);
        settle(drawer, false);
        // Entry 2 maps to the info page, the same page the info button loads.
        assertTrue(list.getChildAt(2).isActivated());
        assertEquals(pageUrl("info"), loadedUrl());
    }

    @Test
    public void theInfoButtonLoadsTheInfoPage() {
        launchMap();
        view(R.id.bt_info).performClick();
        assertEquals(pageUrl("info"), loadedUrl());
    }

    @Test
    public void theMapScreenLeavesTheDevicesPushTokenWithTheBackend() throws Exception {
        BackendStandIn.User user = registeredUser(NUMBER, "maria@example.com", "1234");
        launchMap();
        // Registration happens after the token arrives and goes over the network, so the test
        // waits until the backend has recorded a token.
        waitFor(() -> user.token != null);
        String[] token = new String[1];
        // The token is fetched again here to compare it with the one the backend stored.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(result -> token[0] = result);
        assertEquals(token[0], user.token);
    }
}
