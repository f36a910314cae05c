// Stand-in for Qiniu's UploadManager: posts the file in one multipart request to the uploadUrl of
// the token's put policy and hands the JSON reply back on the main thread.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class UploadManager {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Handler main = new Handler(Looper.getMainLooper());

    public UploadManager(Configuration config) {
    }

    /** The token is "accessKey:sign:urlsafe-base64(put policy JSON)"; the policy names uploadUrl. */
    public void put(String filePath, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        // The signal is read only here, once, before the request is built; Qiniu's UploadManager
        // also checks it while the upload runs.
        if (options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled()) {
            complete(handler, key, new ResponseInfo(-2, "cancelled by user"), null);
            return;
        }
        Request request;
        try {
            String policy = new String(Base64.decode(token.split(":")[2], Base64.URL_SAFE), StandardCharsets.UTF_8);
            request = new Request.Builder()
                    .url(new JSONObject(policy).getString("uploadUrl"))
                    .post(body(new File(filePath), key, token, options))
                    .build();
        } catch (RuntimeException | JSONException e) {
            complete(handler, key, new ResponseInfo(-4, "invalid token: " + e.getMessage()), null);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                complete(handler, key, new ResponseInfo(-1, e.toString()), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                JSONObject res = null;
                try {
                    res = new JSONObject(text);
                } catch (JSONException ignored) {
                    // not a JSON reply: res stays null
                }
                ResponseInfo info = new ResponseInfo(response.code(), response.code() == 200 ? null : text);
                // Progress is reported just once, as 1.0 after a successful reply, unlike Qiniu's
                // UploadManager, which reports it step by step as the file goes out.
                if (info.isOK() && options != null && options.progressHandler != null) {
                    main.post(() -> options.progressHandler.progress(key, 1.0));
                }
                complete(handler, key, info, res);
            }
        });
    }

    private static RequestBody body(File file, String key, String token, UploadOptions options) {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token);
        if (key != null) form.addFormDataPart("key", key);
        String mimeType = options == null ? null : options.mimeType;
        if (options != null && options.params != null) {
            for (Map.Entry<String, String> param : options.params.entrySet()) {
                if (param.getKey().startsWith("x:")) form.addFormDataPart(param.getKey(), param.getValue());
            }
        }
        if (mimeType == null) mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType == null) mimeType = "application/octet-stream";
        return form.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse(mimeType)))
                .build();
    }

    private void complete(UpCompletionHandler handler, String key, ResponseInfo info, JSONObject res) {
        main.post(() -> handler.complete(key, info, res));
    }
}
