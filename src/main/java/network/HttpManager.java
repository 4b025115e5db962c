package network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * getInstance() is the shared manager with its OkHttp client. An HttpManager made with a
 * callback is the okhttp3.Callback of one call: it converts the reply on the call's thread and
 * hands the result to the callback on the main thread. A failure is printed and goes no further.
 */
public final class HttpManager implements Callback {
    private static HttpManager instance;

    public OkHttpClient client;
    public final int mode;
    public final HttpManager manager;
    public final ResponseCallback callback;

    public HttpManager(int mode, HttpManager manager, ResponseCallback callback) {
        this.mode = mode;
        this.manager = manager;
        this.callback = callback;
    }

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager(0, null, null);
            instance.client = new OkHttpClient();
        }
        return instance;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            Object result = callback.convertBody(response);
            new Handler(Looper.getMainLooper()).post(() -> callback.handleUpdateInfo(result));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
