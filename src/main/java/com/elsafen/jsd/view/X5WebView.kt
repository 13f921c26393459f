/*
 * Sets up a bridge-capable X5 web view the same way from every constructor. It turns on
 * JavaScript, DOM storage, app cache, geolocation and file access. It lays pages out as one column
 * that can zoom but shows no zoom controls, and keeps cache and databases in private app
 * directories. It also tags the user agent with the app version and syncs cookies. If the device
 * is offline when the view is built, it switches to cache-first loading and shows a short toast.
 */
package com.elsafen.jsd.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.Toast
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.gzsll.jsbridge.WVJBWebView
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.utils.TbsLog
import com.elsafen.jsd.R

class X5WebView : WVJBWebView {

    constructor(context: Context) : super(context) {
        initWebView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initWebView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initWebView(context)
    }

    @SuppressLint("NewApi", "SetJavaScriptEnabled", "ObsoleteSdkInt")
    private fun initWebView(context: Context) {
        //声明WebSettings子类
        val webSettings = settings
        //设置是否允许访问文件数据
        webSettings.allowFileAccess = true
        //设置布局，会引起WebView重新布局（relayout）
        //NARROW_COLUMNS：可能的话使所有列的宽度不超过屏幕宽度
        //NORMAL：正常显示不做任何渲染
        //SINGLE_COLUMN：把所有内容放大webview等宽的一列中
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        //设置WebView的内容是否可以缩放
        webSettings.setSupportZoom(true)
        //是否显示WebView的内置缩放工具
        webSettings.builtInZoomControls = false

        // The X5 extension object may be absent, so the scrollbar setting is applied only when it
        // exists.
        if(x5WebViewExtension != null) {
            //控制滚动条的样式
            x5WebViewExtension.setScrollBarFadingEnabled(false)
        }

        //不保存密码
        webSettings.savePassword = false
        //是否显示缩放组件
        webSettings.displayZoomControls = false
        //缩放至屏幕的大小。
        webSettings.useWideViewPort = true
        //设置WebView是否支持多窗口
        webSettings.setSupportMultipleWindows(false)
        //开启本地DOM存储
        webSettings.setAppCacheEnabled(true)
        webSettings.domStorageEnabled = true
        //开启javascript
        webSettings.javaScriptEnabled = true
        //移除存在漏洞的 searchBoxJavaBridge_ 接口
        removeJavascriptInterface("searchBoxJavaBridge_")

        // Third-party cookies and mixed-content mode are set only on API 21 and above. The mode
        // value is the platform WebSettings constant passed as an int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            //以兼容模式允许http和https混合内容
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
        }
        //开启定位
        webSettings.setGeolocationEnabled(true)

        //开启缓存机制
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE)
        //设置缓存路径
        val appCacheDir = context.getDir("appcache", Context.MODE_PRIVATE)
        // getDir creates the named private directory if it is missing, so each storage path exists
        // before the web view writes to it.
        webSettings.setAppCachePath(appCacheDir.path)
        //设置数据库缓存路径
        val databaseDir = context.getDir("databases", Context.MODE_PRIVATE)
        webSettings.setDatabasePath(databaseDir.path)
        //设置地理位置数据库路径
        val geolocationDir = context.getDir("geolocation", Context.MODE_PRIVATE)
        webSettings.setGeolocationDatabasePath(geolocationDir.path)
        //开启插件
        webSettings.pluginState = WebSettings.PluginState.ON_DEMAND

        //在JAVA环境中获取UA设置WebView
        val userAgent = webSettings.userAgentString
        // No separator is added, so the tag and the name returned by AppUtils.getAppVersionName()
        // are appended directly to the end of the stock user agent string.
        webSettings.userAgentString = userAgent+"VMCHybirdAPP-Android?version="+AppUtils.getAppVersionName()

        val t1 = System.currentTimeMillis()
        TbsLog.d("time-cost", "cost time: " + (System.currentTimeMillis() - t1))
        // createInstance has to run before getInstance. sync then copies the cookies held in
        // memory to persistent storage.
        CookieSyncManager.createInstance(context)
        CookieSyncManager.getInstance().sync()

        //打开无网络模式
        if (!NetworkUtils.isConnected()) {
            // LOAD_CACHE_ELSE_NETWORK serves cached content even when it is stale and uses the
            // network only on a cache miss. Connectivity is checked only once, when the view is built.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
            // The text comes from the net_error string resource, and the toast appears each time a
            // view is built while offline.
            Toast.makeText(context, context.getString(R.string.net_error), Toast.LENGTH_SHORT).show()
        }

    }
}
