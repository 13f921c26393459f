package com.elsafen.jsd.retrofit;

import android.content.Context;

import com.elsafen.jsd.httpinterface.ApiService;
import com.tencent.smtt.sdk.CookieManager;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Joins the native calls and the web pages into one session: the web view's cookies go out with
 * each call, and the server's Set-Cookie comes back into the web view's CookieManager.
 */
public class RetrofitManager {

    public static Interceptor addHeaderInterceptor(Context context) {
        return chain -> {
            Request request = chain.request();
            // Cookies are kept under the shop's own address, where the pages read them, even when
            // a setting points the calls at another server.
            String siteUrl = ApiService.Companion.getBASE_URL() + request.url().encodedPath();
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(siteUrl);
            if (cookie != null && request.header("Cookie") == null) {
                request = request.newBuilder().header("Cookie", cookie).build();
            }
            Response response = chain.proceed(request);
            for (String setCookie : response.headers("Set-Cookie")) {
                cookieManager.setCookie(siteUrl, setCookie);
            }
            return response;
        };
    }
}
