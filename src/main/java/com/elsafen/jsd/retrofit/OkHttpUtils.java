package com.elsafen.jsd.retrofit;

import okhttp3.OkHttpClient;

/**
 * Keeps the one OkHttp client that MyApplication builds, so every Retrofit call and download
 * shares its cache, interceptors and connection pool.
 */
public class OkHttpUtils {

    private static OkHttpClient client;

    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
