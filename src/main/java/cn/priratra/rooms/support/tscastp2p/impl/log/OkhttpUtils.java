/*
 * Uploads files as multipart posts through one OkHttpClient, shared by every caller. The nested
 * holder class creates the instance the first time getInstance is called. The private constructor
 * keeps all callers on that one client and its connection pool. Calls run asynchronously, so
 * ResultCallback is invoked on OkHttp's callback thread, not the thread that called postFile.
 */
package cn.priratra.rooms.support.tscastp2p.impl.log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One shared OkHttp client; posts are asynchronous and report back through ResultCallback.
 */
public class OkhttpUtils {

    private final OkHttpClient client = new OkHttpClient();

    private OkhttpUtils() {
    }

    private static class SingleOkhttpUtilsHolder {
        private static final OkhttpUtils INSTANCE = new OkhttpUtils();
    }

    public static OkhttpUtils getInstance() {
        return SingleOkhttpUtilsHolder.INSTANCE;
    }

    public interface ResultCallback<T> {
        void onSuccess(T response);

        void onFail(Exception e);
    }

    /**
     * Posts the file as multipart/form-data under fileName. A 2xx answer calls onSuccess with the
     * body; any other answer or an I/O failure calls onFail.
     */
    public void postFile(String url, File file, String fileName, final ResultCallback<String> callback) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read in full before the status is checked, so a failed answer's
                    // body is consumed too. Closing the response in finally frees the connection
                    // on every path, including a read error.
                    String result = response.body().string();
                    if (response.isSuccessful()) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFail(new IOException("upload failed with HTTP " + response.code()));
                    }
                } catch (IOException e) {
                    callback.onFail(e);
                } finally {
                    response.close();
                }
            }
        });
    }
}
