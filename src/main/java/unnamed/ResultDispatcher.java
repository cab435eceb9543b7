package unnamed;

import android.util.Pair;

import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;

/**
 * Holds one failed load, with its request, response, error and retry flag. accept can then replay
 * the same onLoadError to each listener. Listeners must be MediaSourceEventListener or the cast throws.
 */
public final class ResultDispatcher implements Consumer {
    public final Pair<Integer, MediaSource.MediaPeriodId> source;
    public final LoadEventInfo request;
    public final MediaLoadData response;
    public final IOException error;
    public final boolean retryable;

    public ResultDispatcher(Pair<Integer, MediaSource.MediaPeriodId> source, LoadEventInfo requestInfo, MediaLoadData responseData, IOException error, boolean retryable) {
        this.source = source;
        this.request = requestInfo;
        this.response = responseData;
        this.error = error;
        this.retryable = retryable;
    }

    @Override
    public void accept(Object consumer) {
        MediaSourceEventListener listener = (MediaSourceEventListener) consumer;
        listener.onLoadError(this.source.first, this.source.second, this.request, this.response, this.error, this.retryable);
    }
}
