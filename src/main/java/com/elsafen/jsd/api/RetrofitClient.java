package com.elsafen.jsd.api;

import android.content.Context;

import com.elsafen.jsd.retrofit.OkHttpUtils;

import okhttp3.HttpUrl;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Retrofit on the shared OkHttp client, with RxJava 2 calls.
 */
public class RetrofitClient {

    /**
     * A JVM system property such as "http://127.0.0.1:8080": when set, it replaces the base URL's
     * scheme, host and port, so every call goes to that server.
     */
    public static final String SERVER_PROPERTY = "shop.server.url";

    private final Retrofit retrofit;

    private RetrofitClient(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(serverUrl(baseUrl))
                .client(OkHttpUtils.getClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static RetrofitClient getInstance(Context context, String baseUrl) {
        return new RetrofitClient(baseUrl);
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    private static HttpUrl serverUrl(String baseUrl) {
        HttpUrl url = HttpUrl.get(baseUrl);
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        HttpUrl serverUrl = HttpUrl.get(server);
        return url.newBuilder().scheme(serverUrl.scheme()).host(serverUrl.host()).port(serverUrl.port()).build();
    }
}
