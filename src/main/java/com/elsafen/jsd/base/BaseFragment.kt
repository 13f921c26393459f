package com.elsafen.jsd.base

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import com.google.zxing.client.android.Intents
import com.gzsll.jsbridge.WVJBWebViewClient
import com.tencent.smtt.sdk.WebView
import com.elsafen.jsd.jsbridge.JsMethod
import com.elsafen.jsd.view.X5WebView
import pub.devrel.easypermissions.EasyPermissions

/**
 * A tab's page: joins its web view to the app's JS bridge handlers and hands the scan result back
 * to the page that asked for it.
 */
open class BaseFragment : Fragment(), EasyPermissions.PermissionCallbacks {
    var jsMethod: JsMethod? = null

    interface OnLoadUrlListener {
        fun onPageStarted(url: String?)
    }

    interface OnPageLoadFinishListener {
        fun onWebViewPageLoadFinish()
    }

    fun initWebView(activity: Activity, webView: X5WebView, onLoadUrlListener: OnLoadUrlListener, onPageLoadFinishListener: OnPageLoadFinishListener) {
        jsMethod = JsMethod(activity, webView, true, this)
        webView.webViewClient = object : WVJBWebViewClient(webView) {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                onLoadUrlListener.onPageStarted(url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                onPageLoadFinishListener.onWebViewPageLoadFinish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111 && data != null) {
            jsMethod?.callbackCamera?.callback(data.getStringExtra(Intents.Scan.RESULT))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        if (requestCode == JsMethod.RC_CAMERA_PERM) {
            jsMethod?.cameraThings()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
    }
}
