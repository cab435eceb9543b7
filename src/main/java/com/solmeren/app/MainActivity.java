/*
 * Hosts a full-screen WebView that loads the bundled web UI from the appassets host, with a native
 * video surface placed beneath it and two JavaScript bridges exposed to the page. onCreate sets up
 * the window, the surface, the bridges and the WebView settings in that order, then picks the
 * start page from the system WebView's Chrome major version. The lifecycle callbacks keep the
 * page, the player bridge and the connectivity tracker in step. Pause and resume notify the page
 * through window.__vx, start and stop register and unregister the network callback, and destroy
 * releases the player and the WebView. Mapped remote-control keys become keydown and keyup calls
 * on the page, and immersive mode shows or hides the system bars by API level.
 */
package com.solmeren.app;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.media3.ui.PlayerView;

import com.solmeren.app.bridge.PlatformBridge;
import com.solmeren.app.player.PlayerBridge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppCompatContextListener;
import unnamed.AppCompatStateProvider;
import unnamed.BackPressCallback;
import unnamed.CompatActivity;
import unnamed.ConnectivityState;
import unnamed.DecorLayout;
import unnamed.InsetsControllerApi26;
import unnamed.InsetsControllerApi35;
import unnamed.InsetsControllerBase;
import unnamed.KeyCodeMap;
import unnamed.LayoutParamsApi28;
import unnamed.MainCallback;
import unnamed.SoftKeyboardController;
import unnamed.VChromeClient;
import unnamed.VWebViewClient;

public final class MainActivity extends CompatActivity {
    public static final int DEFAULT_STATE = 0;

    /**
     * The bridge and connectivity fields are assigned in onCreate, so every lifecycle method below
     * that uses them assumes onCreate has already run.
     */
    public PlayerBridge playerBridge;
    public PlatformBridge platformBridge;
    public ConnectivityState connectivity;
    public PlayerView playerSurface;
    /**
     * Remembers the last state passed to setImmersiveMode, so onWindowFocusChanged can apply it
     * again.
     */
    public boolean immersive;

    /**
     * Registers the saved-state provider and the context listener in the constructor, before
     * onCreate runs, so both exist when state is restored.
     */
    public MainActivity() {
        savedStateController.registry.registerProvider("androidx:appcompat", new AppCompatStateProvider(this));
        addContextListener(new AppCompatContextListener(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Each API level gets its own decor setup. Below R, the legacy layout flags let content
        // draw behind the status and navigation bars without hiding them.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            DecorLayout.applyApi35(window);
        } else if (sdk >= Build.VERSION_CODES.R) {
            DecorLayout.applyApi30(window);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (sdk >= Build.VERSION_CODES.P) {
            // The attributes are changed on the fetched object and then written back, because the
            // window only picks up the change through setAttributes.
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            LayoutParamsApi28.apply(attributes);
            getWindow().setAttributes(attributes);
        }

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        ViewGroup root = findViewById(R.id.root);

        // Spelarytan läggs under WebView:n
        PlayerView view = (PlayerView) LayoutInflater.from(this).inflate(R.layout.vx_player_surface, root, false);
        // Inflating with attachToRoot false and then adding at index 0 makes the player draw
        // first, behind the WebView. The transparent WebView background set below is what lets the
        // video show through.
        root.addView(view, 0);
        view.setUseController(false);
        View subtitleView = view.getSubtitleView();
        if (subtitleView != null) {
            subtitleView.setVisibility(View.GONE);
        }
        // With this off, the last video frame is cleared when the player is reset instead of
        // staying on screen.
        view.setKeepContentOnPlayerReset(false);
        Log.i("VisionixMain", "player surface: SurfaceView");
        playerSurface = view;

        // The three MainCallback instances here and in the WebViewClient differ only by their byte
        // argument.
        connectivity = new ConnectivityState(this, new MainCallback(this, (byte) 0));
        playerBridge = new PlayerBridge(this, "1.3.1");
        platformBridge = new PlatformBridge(this, connectivity);

        WebView.setWebContentsDebuggingEnabled(false);

        getWebView().setBackgroundColor(android.graphics.Color.TRANSPARENT);
        getWebView().setFocusable(true);
        getWebView().setFocusableInTouchMode(true);
        getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        getWebView().setVerticalScrollBarEnabled(false);
        getWebView().setHorizontalScrollBarEnabled(false);

        WebSettings s = getWebView().getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Mixed content, file access and content access are all turned off, so the page can load
        // only what the WebView fetches over its normal scheme.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Fast 100 — systemets font-scale ignoreras.
        s.setTextZoom(100);
        // UA-suffix med appversion
        s.setUserAgentString(s.getUserAgentString() + " Visionix/1.3.1 Android");

        // The page reaches these objects by the names VisionixNative and SolmeRen. onDestroy
        // removes the same two names, so a rename must change both places.
        getWebView().addJavascriptInterface(platformBridge, "VisionixNative");
        getWebView().addJavascriptInterface(playerBridge, "SolmeRen");

        getWebView().setWebViewClient(new VWebViewClient(this, new MainCallback(this, (byte) 1), new MainCallback(this, (byte) 2)));
        getWebView().setWebChromeClient(new VChromeClient());

        // Back-knapp
        backDispatcherLazy.getValue().addCallback(new BackPressCallback(this), this);

        // Auto immersive i TV-läge. Mobile får system bars på.
        setImmersiveMode("tv".equals(platformBridge.getDetectedUiMode()));

        // Kolla WebView:ns Chrome-version
        if (savedInstanceState == null) {
            String ua = "";
            // If the default user agent throws, ua stays empty, no match is found, and the normal
            // index page loads.
            try { ua = WebSettings.getDefaultUserAgent(this); } catch (Exception ignored) {}
            Integer chromeMajor = null;
            Pattern p = Pattern.compile("Chrome/(\\d+)");
            Matcher m = p.matcher(ua);
            if (m.find()) {
                try { chromeMajor = Integer.parseInt(m.group(1)); } catch (NumberFormatException ignored) {}
            }
            // For example, "Chrome/52.0.2743" parses to 52, which is below 56, so the update
            // notice loads. A missing or unparsable version leaves chromeMajor null and falls
            // through to the index page. The check runs only on a fresh launch, and a recreated
            // activity always loads the index page.
            if (chromeMajor != null && chromeMajor < 56) {
                Log.w("VisionixMain", "WebView too old (Chrome " + chromeMajor + " < 56), showing update notice");
                getWebView().loadUrl("https://appassets.androidplatform.net/__app/webview-outdated.html");
            } else {
                getWebView().loadUrl("https://appassets.androidplatform.net/index.html");
            }
        } else {
            getWebView().loadUrl("https://appassets.androidplatform.net/index.html");
        }
    }

    @Override
    public final void onDestroy() {
        // Releases the player before the JavaScript interfaces are removed. The WebView is
        // detached from its parent before destroy, so no view tree still holds a destroyed
        // WebView.
        playerBridge.release();
        getWebView().removeJavascriptInterface("VisionixNative");
        getWebView().removeJavascriptInterface("SolmeRen");
        if (getWebView().getParent() instanceof ViewGroup) {
            ((ViewGroup) getWebView().getParent()).removeView(getWebView());
        }
        getWebView().destroy();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // The window.__vx guard turns the call into a no-op while the page has not defined __vx.
        // The script is queued before webView.onPause, and pause passes true where resume passes
        // false.
        getWebView().evaluateJavascript("window.__vx&&__vx.visibility(true)", null);
        playerBridge.onActivityPause();
        getWebView().onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        getWebView().onResume();
        getWebView().resumeTimers();
        getWebView().evaluateJavascript("window.__vx&&__vx.visibility(false)", null);
        playerBridge.onActivityResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
        ConnectivityState conn = connectivity;
        // Registers only once per start. If registration throws, registered stays false, but the
        // online check below still runs.
        if (!conn.registered) {
            // Starts as online, and turns offline only when there is no active network or that
            // network lacks the INTERNET capability. An exception during the query leaves the
            // value at true.
            boolean online = true;
            try {
                conn.connectivityManager.registerDefaultNetworkCallback(conn.networkCallback);
                conn.registered = true;
            } catch (Exception e) {
                Log.w("VxConnectivity", "registerDefaultNetworkCallback failed: " + e.getMessage());
            }
            ConnectivityManager cm = conn.connectivityManager;
            try {
                NetworkCapabilities capabilities = null;
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    capabilities = cm.getNetworkCapabilities(activeNetwork);
                }
                if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    online = false;
                }
            } catch (Exception ignored) {}
            // Calls setOnline only on a real change, so an unchanged state triggers no update.
            if (online != conn.online) {
                conn.setOnline(online);
            }
        }
    }

    @Override
    public final void onStop() {
        playerBridge.onActivityStop();
        ConnectivityState conn = connectivity;
        if (conn.registered) {
            // Drops any queued pendingCheck run before unregistering. Resetting registered lets
            // the next onStart register again.
            conn.handler.removeCallbacks(conn.pendingCheck);
            try {
                conn.connectivityManager.unregisterNetworkCallback(conn.networkCallback);
            } catch (Exception e) {
                Log.w("VxConnectivity", "unregisterNetworkCallback failed: " + e.getMessage());
            }
            conn.registered = false;
        }
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies immersive mode each time focus returns while it is requested.
        if (hasFocus && immersive) setImmersiveMode(true);
    }

    // Döljer eller visar systemfälten
    public final void setImmersiveMode(boolean on) {
        immersive = on;
        Window w = getWindow();
        View v = getWindow().getDecorView();
        SoftKeyboardController keyboard = new SoftKeyboardController(v);
        int sdk = Build.VERSION.SDK_INT;
        InsetsControllerBase insets;
        if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            insets = new InsetsControllerApi35(w, keyboard, (byte) 1);
        } else if (sdk >= Build.VERSION_CODES.R) {
            insets = new InsetsControllerBase(w, keyboard, (byte) 1);
        } else if (sdk >= Build.VERSION_CODES.O) {
            insets = new InsetsControllerApi26(w, keyboard, (byte) 0);
        } else {
            insets = new InsetsControllerBase(w, keyboard, (byte) 0);
        }
        byte mode = insets.mode;
        Object target = insets.controller;
        if (on) {
            insets.applyBarsBehavior();
            switch (mode) {
                case 0:
                    // Walks the single-bit values 1, 2, 4 up to 512 and tests each against the
                    // mask 0x207. Value 1 handles the fullscreen flag and 2 the hide-navigation
                    // flag.
                    for (int type = 1; type <= 512; type <<= 1) {
                        if ((0x207 & type) != 0) {
                            if (type == 1) {
                                insets.setUiFlag(View.SYSTEM_UI_FLAG_FULLSCREEN);
                            } else if (type == 2) {
                                insets.setUiFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            } else if (type == 8) {
                                ((SoftKeyboardController) target).impl.hide();
                            }
                        }
                    }
                    break;
                default:
                    ((WindowInsetsController) target).hide(519);
                    break;
            }
            return;
        }
        switch (mode) {
            case 0:
                for (int type = 1; type <= 512; type <<= 1) {
                    if ((0x207 & type) != 0) {
                        if (type == 1) {
                            insets.clearUiFlag(View.SYSTEM_UI_FLAG_FULLSCREEN);
                            // Showing the bars also clears the window-level FLAG_FULLSCREEN, not
                            // only the view flag.
                            insets.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } else if (type == 2) {
                            insets.clearUiFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        } else if (type == 8) {
                            ((SoftKeyboardController) target).impl.show();
                        }
                    }
                }
                break;
            default:
                ((WindowInsetsController) target).show(519);
                break;
        }
    }

    // Skickar mappade fjärrkontrolltangenter vidare till webb-UI:t
    @Override
    public final boolean dispatchKeyEvent(KeyEvent ev) {
        // Only keys found in KeyCodeMap are forwarded, and every other key goes to the default
        // dispatch. For a mapped code of 38, the page receives
        // window.__vx&&__vx.key(38,'keydown').
        WebView wv = getWebView();
        Integer code = KeyCodeMap.codes.get(ev.getKeyCode());
        if (code != null) {
            // Auto-repeat events are consumed without being forwarded, so holding a key sends a
            // single keydown. Mapped events with other actions are consumed silently.
            if (ev.getRepeatCount() > 0) return true;
            if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                wv.evaluateJavascript("window.__vx&&__vx.key(" + code + ",'keydown')", null);
                return true;
            }
            if (ev.getAction() == KeyEvent.ACTION_UP) {
                wv.evaluateJavascript("window.__vx&&__vx.key(" + code + ",'keyup')", null);
                return true;
            }
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }

    /**
     * Set in onCreate from R.id.webView, so getWebView returns null before onCreate has run.
     */
    public WebView webView;
    public final WebView getWebView() { return webView; }
}
