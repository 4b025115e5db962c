/*
 * Reads an HTTP response as text, then walks nested JSON to find a version value. If that value is
 * not "1.0", it opens the listed update link. convertBody produces the String that
 * handleUpdateInfo casts back. Parsing goes through root, then "data", then "file", then that
 * object's "data" string, which holds JSON in turn. Any parse failure or missing layer is logged
 * and stops the check.
 */
package com.ralverel.ldd.activity;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import network.ResponseCallback;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okio.BufferedSource;

public final class UpdateChecker extends ResponseCallback {

    public final MainActivity activity;

    public UpdateChecker(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object convertBody(Response body) throws IOException {
        ResponseBody responseBody = body.body();
        // Try-with-resources closes the source once the body has been read.
        try (BufferedSource src = responseBody.source()) {
            // Charset of the content type, UTF-8 if missing or unknown; a byte order mark overrides it
            MediaType contentType = responseBody.contentType();
            Charset charset = contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
            return src.readString(Util.readBomAsCharset(src, charset));
        }
    }

    @Override
    public void handleUpdateInfo(Object body) {
        String ajson = (String) body;
        HashMap<String, Object> fromContent_file;
        try {
            HashMap<String, Object> fromRoot = new Gson().fromJson(ajson, new RootMapTypeToken().getType());
            // The nested value comes back as a generic Gson object, so it is written back to JSON
            // and parsed again into a HashMap. If "data" is missing, the result is null and the
            // next get throws a NullPointerException, which is caught below.
            HashMap<String, Object> fromData = new Gson().fromJson(new Gson().toJson(fromRoot.get("data")), new DataMapTypeToken().getType());
            HashMap<String, Object> fromFile = new Gson().fromJson(new Gson().toJson(fromData.get("file")), new FileMapTypeToken().getType());
            fromContent_file = new Gson().fromJson(String.valueOf(fromFile.get("data")), new ContentMapTypeToken().getType());
            // A version equal to "1.0" means no update, so the method returns before anything is
            // launched.
            if (String.valueOf(fromContent_file.get("当前版本")).equals("1.0")) {
                return;
            }
        } catch (NumberFormatException | JsonSyntaxException | NullPointerException e) {
            e.printStackTrace();
            return;
        }
        // This is a separate try so that a failure to launch, for example when no app handles the
        // URI, is only logged. A missing "更新地址" becomes the URI "null".
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(String.valueOf(fromContent_file.get("更新地址"))));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
