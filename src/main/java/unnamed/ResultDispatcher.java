package unnamed;

import java.io.IOException;

/**
 * Holds one failed load, with its request, response, error and retry flag. accept can then replay
 * the same onError to each listener. Listeners must be LoadEventListener or the cast throws.
 */
public final class ResultDispatcher implements ResultConsumer {
    public final RequestPair source;
    public final RequestInfo request;
    public final ResponseData response;
    public final IOException error;
    public final boolean retryable;

    public ResultDispatcher(RequestPair source, RequestInfo requestInfo, ResponseData responseData, IOException error, boolean retryable) {
        this.source = source;
        this.request = requestInfo;
        this.response = responseData;
        this.error = error;
        this.retryable = retryable;
    }

    @Override
    public void accept(Object consumer) {
        LoadEventListener listener = (LoadEventListener) consumer;
        listener.onError(this.source.first, this.source.second, this.request, this.response, this.error, this.retryable);
    }
}
