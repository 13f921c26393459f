/*
 * Starts process-wide services when the app process starts. It builds one OkHttp client with a
 * disk cache, timeouts and interceptors and hands it to OkHttpUtils, then pre-initialises Umeng
 * and starts Logger, Hawk, the blankj Utils helpers and JPush. It also keeps a login flag in
 * memory that isLogin and setLogin share.
 */
package com.elsafen.jsd.application;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.Utils;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.umeng.commonsdk.UMConfigure;
import com.elsafen.jsd.api.CacheInterceptor;
import com.elsafen.jsd.retrofit.OkHttpUtils;
import com.elsafen.jsd.retrofit.RetrofitManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class MyApplication extends MultiDexApplication {


    private static final int TIMEOUT = 60;  //设置请求超时时间

    /**
     * Stays null if creating it throws; builder.cache(null) then builds a client with no response
     * cache.
     */
    private Cache cache = null;


    private File httpCacheDirectory;

    /**
     * 是否已经登录
     */
    private boolean isLogin;

    @Override
    public void onCreate() {
        super.onCreate();

        initOkHttp();

        initUmeng();

        Logger.addLogAdapter(new AndroidLogAdapter());
        Hawk.init(this).build();

        Utils.init(this);
        //极光
        initJPush();
    }


    private void initUmeng() {
        //UM预初始化
        UMConfigure.preInit(this,null,null);
    }


    private void initJPush() {
        JPushInterface.setDebugMode(false); // 关闭调试日志
        JPushInterface.init(this); // 初始化 JPush
    }


    private void initOkHttp() {

        if (httpCacheDirectory == null) {
            httpCacheDirectory = new File(getCacheDir(), "app_cache");
        }

        try {
            if (cache == null) {
                // 10 * 1024 * 1024 = 10485760 bytes, the most the disk cache holds before OkHttp
                // evicts older entries.
                cache = new Cache(httpCacheDirectory, 10 * 1024 * 1024);
            }
        } catch (Exception e) {
            Log.e("OKHttp", "Could not create http cache", e);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Added twice: as an application interceptor it runs once per call, even when the cache
        // answers, and as a network interceptor it runs only for requests that reach the network.
        builder.addInterceptor(new CacheInterceptor(this));
        builder.addNetworkInterceptor(new CacheInterceptor(this));
        // Later builder calls win, so the TIMEOUT call below sets connect to 60 s, while read
        // stays at 50 s.
        builder.connectTimeout(50000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(50000L, TimeUnit.MILLISECONDS);

        // 开启Log（只记录请求行和响应状态，不记录 Cookie 和表单中的密码）
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addNetworkInterceptor(interceptor);
        builder.connectTimeout(TIMEOUT, TimeUnit.SECONDS); //设置超时时间
        builder.writeTimeout(TIMEOUT, TimeUnit.SECONDS);
        // Application interceptors run in the order added, so this header interceptor runs after
        // the application CacheInterceptor.
        builder.addInterceptor(RetrofitManager.addHeaderInterceptor(this));
        builder.cache(cache);
        //失败重连
        builder.retryOnConnectionFailure(true);

        OkHttpClient okHttpClient = builder.build();

        OkHttpUtils.initClient(okHttpClient);

    }

    /**
     * Held only in this field, so it is false in each new process until setLogin is called.
     */
    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }
}
