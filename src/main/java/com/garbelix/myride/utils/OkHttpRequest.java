package com.garbelix.myride.utils;

import android.util.Log;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpRequest {
    private static final String TAG = OkHttpRequest.class.getSimpleName();
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Synchronous GET: the body of a 2xx answer, or null on an I/O error or any other status. The query values
     * are sent fully percent-encoded, so raw JSON appended to the URL reaches the server intact.
     */
    public static String requestStringFromUrl(String url, String userAgent) {
        HttpUrl httpUrl = HttpUrl.get(url);
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder().query(null);
        for (int i = 0; i < httpUrl.querySize(); i++)
            urlBuilder.addQueryParameter(httpUrl.queryParameterName(i), httpUrl.queryParameterValue(i));
        Request.Builder request = new Request.Builder().url(urlBuilder.build());
        if (userAgent != null) request.header("User-Agent", userAgent);
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "requestStringFromUrl...HTTP " + response.code() + ": " + response.body().string());
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            Log.e(TAG, "requestStringFromUrl..." + e);
            return null;
        }
    }
}
