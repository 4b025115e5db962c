package network;

import java.io.IOException;

import okhttp3.Response;

/**
 * Receives a reply enqueued through HttpManager: convertBody runs on the call's thread,
 * handleUpdateInfo gets its result on the main thread.
 */
public abstract class ResponseCallback {
    public abstract Object convertBody(Response response) throws IOException;

    public abstract void handleUpdateInfo(Object result);
}
