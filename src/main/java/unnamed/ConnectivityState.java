package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.solmeren.app.MainActivity;

/**
 * Whether the device has an internet-capable network. MainActivity registers networkCallback
 * between onStart and onStop; each change is checked on the main thread and a new value is handed
 * to the callback.
 */
public final class ConnectivityState {
    public final ConnectivityManager connectivityManager;
    public final MainCallback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean online = true;
    public boolean registered;

    public final Runnable pendingCheck = this::recheck;

    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            check();
        }

        @Override
        public void onLost(Network network) {
            check();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            check();
        }
    };

    public ConnectivityState(MainActivity activity, MainCallback callback) {
        this.connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.callback = callback;
    }

    /** Reads the active network as MainActivity.onStart does; a failed query keeps the value. */
    private void recheck() {
        boolean now = online;
        try {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
            now = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception ignored) {
        }
        if (now != online) {
            setOnline(now);
        }
    }

    private void check() {
        handler.removeCallbacks(pendingCheck);
        handler.post(pendingCheck);
    }

    public void setOnline(boolean online) {
        this.online = online;
        callback.invoke(online);
    }
}
