/*
 * Robolectric tests that start MainActivity and check it through shadows: the loaded page and
 * JavaScript interfaces, key and back forwarding, visibility and connectivity messages, UI mode
 * detection, device identifiers, URL opening, window controls, and the asset-serving WebView
 * client. Most checks read the last script the WebView evaluated, so each assertion sees only the
 * newest call. Work the activity posts is run by idling the main looper before its effect is
 * checked.
 */
package com.solmeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solmeren.app.bridge.PlatformBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The origin the activity loads from; it matches the host VWebViewClient serves assets for.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * setup drives the activity through create, start and resume; each call replaces controller
     * and activity, so a test that starts twice sees only the newest instance.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * A call that evaluates nothing leaves the previous value in place, which the key test relies
     * on.
     */
    private String lastScript() {
        return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
    }

    /**
     * Runs tasks posted to the main looper, such as connectivity rechecks and bridge runnables,
     * which otherwise stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launch() {
        // Chrome 56 in the default user agent passes the version check and index.html loads; the
        // second start with Chrome 55 is sent to the outdated-WebView page instead.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Chrome/56.0.2924.87 Mobile");
        start();
        WebView webView = activity.getWebView();
        assertEquals(PAGE + "index.html", shadowOf(webView).getLastLoadedUrl());
        // Each bridge is registered under its own JavaScript interface name.
        assertSame(activity.platformBridge, shadowOf(webView).getJavascriptInterface("VisionixNative"));
        assertSame(activity.playerBridge, shadowOf(webView).getJavascriptInterface("SolmeRen"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // The player surface is child 0 and the WebView child 1, so the page draws over the video.
        ViewGroup root = activity.findViewById(R.id.root);
        assertSame(activity.playerSurface, root.getChildAt(0));
        assertSame(webView, root.getChildAt(1));

        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Chrome/55.0.2883.91 Mobile");
        assertEquals(PAGE + "__app/webview-outdated.html", shadowOf(start().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void mappedKeysReachThePageOnceAndOthersFallThrough() {
        start();
        // Up maps to 38; the blue key, 183+3, maps to 403+3 = 406.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(activity.dispatchKeyEvent(down));
        assertEquals("window.__vx&&__vx.key(38,'keydown')", lastScript());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_BLUE)));
        assertEquals("window.__vx&&__vx.key(406,'keyup')", lastScript());
        // A repeated key-down, with repeat count 1, is consumed but not sent, so the last script
        // stays the blue keyup.
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9), 1, 1)));
        assertEquals("window.__vx&&__vx.key(406,'keyup')", lastScript());
        // An unmapped key such as A evaluates nothing, so the last script is unchanged.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("window.__vx&&__vx.key(406,'keyup')", lastScript());
    }

    @Test
    public void backGoesToThePage() {
        // Back evaluates keydown then keyup, so keyup is the last script, and the activity does
        // not finish on its own.
        start().onBackPressed();
        assertEquals("window.__vx&&__vx.key(10009,'keyup')", lastScript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeTellThePage() {
        start();
        controller.pause();
        assertEquals("window.__vx&&__vx.visibility(true)", lastScript());
        controller.resume();
        assertEquals("window.__vx&&__vx.visibility(false)", lastScript());
    }

    @Test
    public void lostNetworkGoesOfflineAndStopUnregisters() {
        start();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // One callback is registered after setup, as the activity registers in onStart.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The network gets the internet capability before onAvailable fires, because the recheck
        // reads capabilities rather than trusting the callback.
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
        // The recheck is posted to the main looper, so its result shows only after idling.
        idle();
        assertTrue(activity.platformBridge.isOnline());
        assertEquals("window.__vx&&__vx.online(true)", lastScript());
        // With no active network left, the recheck finds no internet capability and goes offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
        idle();
        assertFalse(activity.platformBridge.isOnline());
        assertEquals("window.__vx&&__vx.online(false)", lastScript());
        // Stopping unregisters the callback and starting again registers exactly one, so start and
        // stop cycles do not pile up callbacks.
        controller.pause().stop();
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
        controller.start();
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void uiModeFollowsTvSignalsThenWidth() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each start reads the features and screen width anew: no touchscreen gives tv, then with
        // a touchscreen a smallest width of 600dp gives tablet and 599dp phone, and leanback gives
        // tv even with a touchscreen.
        pm.setSystemFeature("android.hardware.touchscreen", false);
        assertEquals("tv", start().platformBridge.getUiMode());
        pm.setSystemFeature("android.hardware.touchscreen", true);
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals("tablet", start().platformBridge.getUiMode());
        RuntimeEnvironment.setQualifiers("sw599dp");
        assertEquals("phone", start().platformBridge.getUiMode());
        pm.setSystemFeature("android.software.leanback", true);
        assertEquals("tv", start().platformBridge.getUiMode());
    }

    @Test
    public void deviceInfoIdsComeFromOneHash() throws Exception {
        // This android_id is hashed with a colon and the package name below, reproducing the
        // bridge's own derivation.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "5a1e0b1d");
        JSONObject info = new JSONObject(start().platformBridge.getDeviceInfoJson());
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("5a1e0b1d:com.solmeren.app".getBytes(StandardCharsets.UTF_8));
        StringBuilder mac = new StringBuilder("02");
        StringBuilder duid = new StringBuilder("AND-");
        // Indices 0 to 4 append a colon and a hex byte to the MAC, and 5 to 12 append bytes to the
        // DUID, so the MAC has six pairs and the DUID sixteen hex digits after AND-.
        for (int i = 0; i < 13; i++) {
            (i < 5 ? mac.append(':') : duid).append(String.format("%02X", hash[i] & 255));
        }
        assertEquals(mac.toString(), info.getString("pseudoMac"));
        assertEquals(duid.toString(), info.getString("duid"));
        // The uiMode in the JSON must agree with getUiMode.
        assertEquals(activity.platformBridge.getUiMode(), info.getString("uiMode"));
    }

    @Test
    public void openUrlStartsOnlyResolvableWebAndMarketUrls() {
        PlatformBridge bridge = start().platformBridge;
        // Both an https and a market URL start out unopenable and become openable once an activity
        // resolves their VIEW intent.
        for (String url : new String[]{"https://example.org/a", "market://details?id=x"}) {
            assertFalse(bridge.canOpenUrl(url));
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "org.viewer";
            info.activityInfo.name = "org.viewer.View";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
            // Surrounding spaces are tolerated, so the URL is trimmed before it is resolved.
            assertTrue(bridge.canOpenUrl(" " + url + " "));
            // openUrl returns true at once and starts the activity from a posted runnable, hence
            // the idle before the started intent is checked.
            assertTrue(bridge.openUrl(url));
            idle();
            assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());
        }
        // Blank, null and javascript: URLs are refused.
        assertFalse(bridge.openUrl("  "));
        assertFalse(bridge.openUrl(null));
        assertFalse(bridge.canOpenUrl("javascript:alert(1)"));
    }

    @Test
    public void windowControls() {
        PlatformBridge bridge = start().platformBridge;
        String[] orientations = {"landscape", "Portrait", "auto", null};
        // 6 and 7 are ActivityInfo's sensor landscape and sensor portrait, -1 is unspecified;
        // orientation names match without regard to case, and null falls back like auto.
        int[] expected = {6, 7, -1, -1};
        for (int i = 0; i < orientations.length; i++) {
            bridge.setOrientation(orientations[i]);
            idle();
            assertEquals(expected[i], activity.getRequestedOrientation());
        }
        bridge.setKeepScreenOn(true);
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.setKeepScreenOn(false);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Each window change is posted to the UI thread, so the looper is idled before every
        // check.
        bridge.setImmersive(false);
        idle();
        assertFalse(activity.immersive);
        bridge.setImmersive(true);
        idle();
        assertTrue(activity.immersive);
        // Immersive mode lets the system bars reappear for a moment on swipe.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        // exit also runs from a posted runnable and finishes the activity.
        bridge.exit();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webClientServesAssetsAndSurvivesRendererCrash() throws Exception {
        start();
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The MIME type is guessed from .html, and the bundled page contains the window.__vx hook
        // the other scripts call.
        WebResourceResponse page = client.shouldInterceptRequest(webView, request(PAGE + "index.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page.getData()).contains("window.__vx"));
        // A missing asset gives a 404 response; another host gives null so the WebView loads it
        // itself.
        assertEquals(404, client.shouldInterceptRequest(webView, request(PAGE + "missing.js")).getStatusCode());
        assertNull(client.shouldInterceptRequest(webView, request("https://example.org/index.html")));

        client.onPageFinished(webView, PAGE + "index.html");
        // Page-finished pushes the current online value to the page.
        assertEquals("window.__vx&&__vx.online(" + activity.platformBridge.isOnline() + ")", lastScript());

        // A null detail is enough because the callback ignores it and recreates; after idle the
        // controller holds a new activity that loads index.html again.
        assertTrue(client.onRenderProcessGone(webView, null));
        idle();
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals(PAGE + "index.html", shadowOf(recreated.getWebView()).getLastLoadedUrl());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /**
     * A minimal main-frame GET request; the client reads only getUrl.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
