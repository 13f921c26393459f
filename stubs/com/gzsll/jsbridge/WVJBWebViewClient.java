/*
 * Stand-in for com.gzsll.jsbridge, which no registry serves: the X5 web view client that puts
 * the WVJBWebView bridge script into each page. Subclasses must call super in
 * onPageStarted, onPageFinished and shouldOverrideUrlLoading.
 */
package com.gzsll.jsbridge;

import android.graphics.Bitmap;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WVJBWebViewClient extends WebViewClient {

    private final WVJBWebView webView;

    public WVJBWebViewClient(WVJBWebView webView) {
        this.webView = webView;
    }

    /** A page's setupWebViewJavascriptBridge loads "..://__bridge_loaded__" to ask for the bridge early. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.toLowerCase().contains("__bridge_loaded__")) {
            webView.injectBridge();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        webView.onPageStarted();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        webView.injectBridge();
        super.onPageFinished(view, url);
    }
}
