/*
 * Serves requests for the asset host from the app's packaged assets, with a MIME type guessed from
 * the file name, and leaves every other host to the WebView's own loading. Page-finished and
 * renderer-gone events go to the two MainCallbacks the activity supplies.
 */
package unnamed;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solmeren.app.MainActivity;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the page from the app's assets at https://appassets.androidplatform.net/ and hands page
 * loads and renderer crashes to the activity.
 */
public final class VWebViewClient extends WebViewClient {
    public static final String ASSET_HOST = "appassets.androidplatform.net";

    public final MainActivity activity;
    public final MainCallback pageFinished;
    public final MainCallback rendererGone;

    public VWebViewClient(MainActivity activity, MainCallback pageFinished, MainCallback rendererGone) {
        this.activity = activity;
        this.pageFinished = pageFinished;
        this.rendererGone = rendererGone;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        if (!ASSET_HOST.equals(uri.getHost()) || path == null) {
            // Returning null lets the WebView load the request itself.
            return null;
        }
        // Asset paths are relative, so the leading slash is dropped: /index.html opens index.html.
        path = path.startsWith("/") ? path.substring(1) : path;
        String mime = URLConnection.guessContentTypeFromName(path);
        // An unknown extension falls back to application/octet-stream, and a missing asset becomes
        // a 404 response instead of an exception.
        try {
            return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8", activity.getAssets().open(path));
        } catch (IOException e) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        pageFinished.invoke(url);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        rendererGone.invoke(detail);
        // Returning true tells the WebView the app handled the renderer's death, so the app
        // process is not killed; recovery is left to rendererGone.
        return true;
    }
}
