/*
 * Exposes device facts and window controls to JavaScript in a WebView, and decides the UI mode
 * once, in the constructor. The device hash is one SHA-256 digest of android_id plus the package
 * name. The pseudo-MAC and DUID are both cut from that hash, and all three sit behind Kotlin Lazy
 * holders, so each is computed on first use and then reused. Calls that change the window or task
 * are posted to the UI thread with runOnUiThread, using runnables built around this bridge.
 * Queries such as canOpenUrl, getUiMode and isOnline answer at once on the calling thread.
 */
package com.solmeren.app.bridge;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.solmeren.app.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import unnamed.BooleanBridgeRunnable;
import unnamed.BridgeRunnable;
import unnamed.ConnectivityState;
import unnamed.DelegateInitializer;
import unnamed.PlatformBridgeCompanion;
import unnamed.VoidBridgeRunnable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

/**
 * Источник истины по платформе + набор {@code @JavascriptInterface}-методов,
 * вызываемых из JS-слоя.
 */
public final class PlatformBridge {
    private static final String TAG = "VisionixNative";
    private static final String OVERRIDE_PROP = "debug.visionix.uimode";
    private final MainActivity activity;
    private final String detectedUiMode;
    /**
     * Each lazy is created in the constructor from a DelegateInitializer with its own selector
     * byte. Creating it does no work, and getValue runs the initializer only on first access.
     */
    private final Lazy pseudoMacDelegate;
    private final Lazy deviceHashDelegate;
    private final Lazy duidDelegate;
    /**
     * Shared with the creator of the bridge; isOnline only reads its online field and performs no
     * check of its own.
     */
    private final ConnectivityState connectivity;
    public static final PlatformBridgeCompanion Companion = new PlatformBridgeCompanion();

    public PlatformBridge(MainActivity activity, ConnectivityState connectivity) {
        this.activity = activity;
        this.connectivity = connectivity;
        android.content.pm.PackageManager pm = activity.getPackageManager();
        Object sysService = activity.getSystemService("uimode");
        // The service may be absent or of another type, and then it counts as not-television
        // rather than failing.
        android.app.UiModeManager uiModeManager = sysService instanceof android.app.UiModeManager ? (android.app.UiModeManager) sysService : null;
        boolean isTelevision = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        boolean hasLeanback = pm.hasSystemFeature("android.software.leanback");
        boolean hasTouchScreen = pm.hasSystemFeature("android.hardware.touchscreen");
        String mode;
        // Any one signal is enough for "tv": a television mode type, the leanback feature, or no
        // touchscreen. A touch device with leanback is therefore still "tv".
        if (isTelevision || hasLeanback || !hasTouchScreen) {
            mode = "tv";
        } else {
            int swDp = activity.getResources().getConfiguration().smallestScreenWidthDp;
            // The split is on smallest width, so rotation cannot change it. For example, 600 gives
            // "tablet" and 599 gives "phone".
            mode = swDp >= 600 ? "tablet" : "phone";
        }
        detectedUiMode = mode;
        // The three lazies are built after detectedUiMode is set, and none of them hashes anything
        // until it is first read.
        deviceHashDelegate = LazyKt.lazy(new DelegateInitializer(this, (byte) 0));
        pseudoMacDelegate = LazyKt.lazy(new DelegateInitializer(this, (byte) 1));
        duidDelegate = LazyKt.lazy(new DelegateInitializer(this, (byte) 2));
    }

    /**
     * These public static methods, down to forwardOpenUrl, pass straight through to the private
     * helpers, which take the bridge as an explicit receiver.
     */
    public static void forwardSetKeepScreenOn(PlatformBridge bridge, boolean z) {
        applyKeepScreenOn(bridge, z);
    }

    public static byte[] forwardDeviceHash(PlatformBridge bridge) {
        return computeDeviceHash(bridge);
    }

    public static void forwardSetOrientation(PlatformBridge bridge, String str) {
        applyOrientation(bridge, str);
    }

    public static void forwardSetImmersive(PlatformBridge bridge, boolean z) {
        applyImmersive(bridge, z);
    }

    public static void forwardMoveToBack(PlatformBridge bridge) {
        moveToBackOnUi(bridge);
    }

    public static void forwardExit(PlatformBridge bridge) {
        exitTask(bridge);
    }

    public static String forwardPseudoMac(PlatformBridge bridge) {
        return computePseudoMac(bridge);
    }

    public static String forwardDuid(PlatformBridge bridge) {
        return computeDuid(bridge);
    }

    public static void forwardOpenUrl(PlatformBridge bridge, android.content.Intent intent) {
        openUrlOnUi(bridge, intent);
    }

    /**
     * An unreadable or null android_id falls back to "", so the digest is still produced (of
     * ":com.solmeren.app" alone). It is never skipped. The result is always 32 SHA-256
     * bytes.
     */
    private static final byte[] computeDeviceHash(PlatformBridge receiver) {
        String androidId = "";
        try {
            String value = Settings.Secure.getString(receiver.activity.getContentResolver(), "android_id");
            if (value != null) {
                androidId = value;
            }
        } catch (Exception ignored) {
        }
        String text = androidId + ":com.solmeren.app";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            return digest.digest(bytes);
        } catch (Throwable error) {
            // rethrow always throws, and the throw keyword here only lets the compiler see that
            // this path never returns.
            throw rethrow(error);
        }
    }

    /**
     * Takes hash bytes 5 through 12, eight bytes that do not overlap the pseudo-MAC's bytes 0
     * through 4. The result is "AND-" plus 16 uppercase hex digits, 20 characters in all.
     */
    private static final String computeDuid(PlatformBridge receiver) {
        byte[] deviceHash = receiver.getDeviceHash();
        StringBuilder builder = new StringBuilder();
        builder.append("AND-");
        for (int i = 5; i < 13; ++i) {
            // Masking with 255 turns a negative byte into 0..255, so (byte) 0xA0, which is -96,
            // prints as "A0" and not as a sign-extended value.
            builder.append(String.format("%02X", deviceHash[i] & 255));
        }
        return builder.toString();
    }

    private static final void exitTask(PlatformBridge receiver) {
        android.util.Log.i(TAG, "exit()");
        // Finishes the activity and also removes its task from recents.
        receiver.activity.finishAndRemoveTask();
    }

    private final byte[] getDeviceHash() {
        return (byte[]) deviceHashDelegate.getValue();
    }

    private static final void moveToBackOnUi(PlatformBridge receiver) {
        // Passing true moves the task back even when this activity is not the task's root.
        receiver.activity.moveTaskToBack(true);
    }

    private static final void openUrlOnUi(PlatformBridge receiver, android.content.Intent intent) {
        try {
            receiver.activity.startActivity(intent);
        } catch (Exception e) {
            android.util.Log.w(TAG, "openUrl failed: " + e.getMessage());
        }
    }

    /**
     * Builds a MAC-shaped string from "02" and hash bytes 0 through 4. For example, bytes 0F A0 3C
     * 7E 01 give "02:0F:A0:3C:7E:01".
     */
    private static final String computePseudoMac(PlatformBridge receiver) {
        byte[] deviceHash = receiver.getDeviceHash();
        StringBuilder builder = new StringBuilder();
        builder.append("02");
        for (int i = 0; i < 5; ++i) {
            builder.append(':');
            builder.append(String.format("%02X", deviceHash[i] & 255));
        }
        return builder.toString();
    }

    private static final void applyImmersive(PlatformBridge receiver, boolean z) {
        receiver.activity.setImmersiveMode(z);
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the activity window; it must run on the UI thread.
     */
    private static final void applyKeepScreenOn(PlatformBridge receiver, boolean z) {
        MainActivity mainActivity = receiver.activity;
        if (z) {
            mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * str must not be null, because equals is called on it. "landscape" and "portrait" pick the
     * sensor-driven variants, and any other value, such as "auto", falls back to UNSPECIFIED.
     */
    private static final void applyOrientation(PlatformBridge receiver, String str) {
        MainActivity mainActivity = receiver.activity;
        int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        if (!str.equals("landscape")) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            if (!str.equals("portrait")) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        }
        mainActivity.setRequestedOrientation(orientation);
    }

    /**
     * Runs the same scheme filter and resolveActivity check as openUrl but starts nothing. Any
     * failure reads as false.
     */
    @JavascriptInterface
    public final boolean canOpenUrl(String str) {
        android.content.Intent viewIntent = viewIntent(str);
        if (viewIntent == null) {
            return false;
        }
        try {
            android.content.pm.PackageManager pm = this.activity.getPackageManager();
            return viewIntent.resolveActivity(pm) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public final void exit() {
        this.activity.runOnUiThread(new VoidBridgeRunnable(this, (byte) 1));
    }

    public final String getDetectedUiMode() {
        return this.detectedUiMode;
    }

    /**
     * Null Build fields become "" so every key is present. Reading pseudoMac and duid computes the
     * device hash on the first call.
     */
    @JavascriptInterface
    public final String getDeviceInfoJson() throws org.json.JSONException {
        org.json.JSONObject json = new org.json.JSONObject();
        String model = android.os.Build.MODEL;
        json.put("model", model != null ? model : "");
        String manufacturer = android.os.Build.MANUFACTURER;
        json.put("manufacturer", manufacturer != null ? manufacturer : "");
        String androidRelease = android.os.Build.VERSION.RELEASE;
        json.put("androidRelease", androidRelease != null ? androidRelease : "");
        json.put("sdkInt", android.os.Build.VERSION.SDK_INT);
        json.put("pseudoMac", getPseudoMac());
        json.put("duid", getDuid());
        json.put("appVersion", "1.3.1");
        json.put("versionCode", 9);
        json.put("uiMode", this.detectedUiMode);
        return json.toString();
    }

    public final String getDuid() {
        return (String) this.duidDelegate.getValue();
    }

    public final String getPseudoMac() {
        return (String) this.pseudoMacDelegate.getValue();
    }

    @JavascriptInterface
    public final String getUiMode() {
        return this.detectedUiMode;
    }

    @JavascriptInterface
    public final boolean isOnline() {
        // Returns whatever the shared state holds at the moment of the call.
        return this.connectivity.online;
    }

    @JavascriptInterface
    public final void moveToBack() {
        this.activity.runOnUiThread(new VoidBridgeRunnable(this, (byte) 0));
    }

    @JavascriptInterface
    public final boolean openUrl(String str) {
        android.content.Intent viewIntent = viewIntent(str);
        if (viewIntent == null) {
            return false;
        }
        try {
            android.content.pm.PackageManager pm = this.activity.getPackageManager();
            if (viewIntent.resolveActivity(pm) == null) {
                android.util.Log.w(TAG, "openUrl: no activity for " + str);
                return false;
            }
            this.activity.runOnUiThread(new BridgeRunnable(this, viewIntent, (byte) 21));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public final void setImmersive(boolean z) {
        // Both setters hand the flag to a runnable on the UI thread and return before it is
        // applied.
        this.activity.runOnUiThread(new BooleanBridgeRunnable(this, z, (byte) 0));
    }

    @JavascriptInterface
    public final void setKeepScreenOn(boolean z) {
        this.activity.runOnUiThread(new BooleanBridgeRunnable(this, z, (byte) 1));
    }

    @JavascriptInterface
    public final void setOrientation(String str) {
        // Lowercased with Locale.ROOT so "Landscape" matches "landscape" in every locale. Null
        // becomes "auto", which applyOrientation maps to UNSPECIFIED.
        String lowerCase;
        if (str != null) {
            lowerCase = str.toLowerCase(Locale.ROOT);
        } else {
            lowerCase = "auto";
        }
        this.activity.runOnUiThread(new BridgeRunnable(this, lowerCase, (byte) 22));
    }

    private final android.content.Intent viewIntent(String str) {
        String trimmed = null;
        if (str != null) {
            trimmed = StringsKt.trim(str).toString();
        }
        android.net.Uri parse;
        try {
            parse = android.net.Uri.parse(trimmed == null ? "" : trimmed);
        } catch (Exception e) {
            return null;
        }
        String scheme = parse.getScheme();
        if (scheme == null) {
            return null;
        }
        return switch (scheme.toLowerCase(Locale.ROOT)) {
            // NEW_TASK makes the target open as its own task instead of inside this activity's
            // task.
            case "http", "https", "market" ->
                    new android.content.Intent("android.intent.action.VIEW", parse).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            default -> null;
        };
    }

    // Пробрасывает проверяемое исключение без объявления в сигнатуре.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
