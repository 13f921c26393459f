/*
 * Hosts a bridge-enabled X5 web page whose style and URL come from a JSON intent extra, and
 * answers the page's requests to pick photos, save images, show a shade and dial. initData reads
 * the extra, while initWebView registers the JS handlers and the custom clients. Those handlers
 * store the page's response callbacks in fields; TakePhoto later delivers picked images to
 * takeSuccess, which encodes them as data URLs and replies through the stored callback. Page
 * navigation is intercepted for an address-return pattern and for pay URLs, and results from
 * launched activities come back through onActivityResult.
 */
package com.elsafen.jsd.ui.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.alibaba.fastjson.JSONObject
import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.alipay.sdk.util.H5PayResultModel
import com.gzsll.jsbridge.WVJBWebView
import com.gzsll.jsbridge.WVJBWebViewClient
import com.orhanobut.logger.Logger
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.elsafen.jsd.R
import com.elsafen.jsd.base.BaseEventActivity
import com.elsafen.jsd.event.RefreshMineEvent
import com.elsafen.jsd.event.RefreshPageEvent
import com.elsafen.jsd.event.RefreshProOrCartEvent
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.jsbridge.JsMethod
import com.elsafen.jsd.thirdparty.TakePhotoUtils
import com.elsafen.jsd.ui.fragment.MineFragment
import com.elsafen.jsd.utils.finishL2R
import com.elsafen.jsd.utils.showLoading
import com.elsafen.jsd.utils.startUrl
import com.elsafen.jsd.utils.ImageUtils
import com.elsafen.jsd.view.X5WebView
import org.devio.takephoto.app.TakePhoto
import org.devio.takephoto.app.TakePhotoImpl
import org.devio.takephoto.model.InvokeParam
import org.devio.takephoto.model.TContextWrap
import org.devio.takephoto.model.TImage
import org.devio.takephoto.model.TResult
import org.devio.takephoto.permission.InvokeListener
import org.devio.takephoto.permission.PermissionManager
import org.devio.takephoto.permission.PermissionManager.TPermissionType
import org.devio.takephoto.permission.TakePhotoInvocationHandler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import pub.devrel.easypermissions.EasyPermissions
import java.io.File
import java.io.IOException

/**
 * Implements TakePhoto's result listener and its InvokeListener permission hook, plus
 * EasyPermissions callbacks, so one activity receives picks, permission checks and permission
 * results.
 */
@Suppress("DEPRECATION")
class WebViewActivity : BaseEventActivity(), TakePhoto.TakeResultListener, InvokeListener, EasyPermissions.PermissionCallbacks {
    /**
     * Created in initWebView; its callbackCamera is answered in onActivityResult when request code
     * 111 returns.
     */
    private var jsMethod: JsMethod? = null
    private var mParamStyle: String? = null
    private var mParamOpenUrlInfo: String? = null
    /**
     * Public; in this class it is only read, for logging inside the pay result callback.
     */
    var mParamScanner: String? = null
    private var takePhoto: TakePhoto? = null
    /**
     * Stored only when invoke gets a WAIT check, so handlePermissionsResult can resume the pending
     * TakePhoto call after the user answers.
     */
    private var invokeParam // 获取权限所需的参数
            : InvokeParam? = null
    //是否单张上传
    private var isPickOnePhoto = true
    /**
     * Both callbacks are overwritten by each new chooseImage or chooseImageMore call, and
     * takeSuccess replies through one of them, chosen by isPickOnePhoto and the image count.
     */
    private var cbChooseImage: WVJBWebView.WVJBResponseCallback? = null
    private var cbUploadMore: WVJBWebView.WVJBResponseCallback? = null
    /**
     * Raised by the "showshade" handler and consumed by exactly one back press.
     */
    private var isShowShade = false
    /**
     * Public; holds the last started URL containing ApiService.BASE_URL, and is only logged here.
     */
    var mOnPageStartUrl: String? = null


    companion object {
        /**
         * Used both as the result code this activity finishes with and as the one onActivityResult
         * matches.
         */
        const val RC_ACTIVITY_CODE = 300
        private const val RC_PHONE_PERM = 304
    }

    /**
     * Assigned in onCreate right after setContentView; touching it earlier throws.
     */
    private lateinit var mX5WebView: X5WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        getTakePhoto().onCreate(savedInstanceState) //这一步不能忘，TakePhoto的底层框架帮我们在这个onCreate在做了一些初始化操作
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        mX5WebView = findViewById(R.id.webView)
        // Handlers and clients must be installed before initData starts loading the URL, or early
        // page messages and navigations would miss them.
        initWebView()
        initData()
    }

    /**
     * Lazily wraps TakePhotoImpl in a TakePhotoInvocationHandler proxy, so each pick first passes
     * through invoke for a permission check. The compression and option setup is reapplied on
     * every call, including from onCreate, onSaveInstanceState and onActivityResult.
     */
    private fun getTakePhoto(): TakePhoto {
        if (takePhoto == null) {
            takePhoto = TakePhotoInvocationHandler.of(this).bind(TakePhotoImpl(this, this)) as TakePhoto
        }
        // 配置压缩图片需要的参数
        TakePhotoUtils.configCompress(takePhoto!!, true, true, false, true)
        // 配置是使用TakePhoto控件还是使用系统相册、相机的参数
        TakePhotoUtils.configTakePhotoOption(takePhoto!!, true, true)
        return takePhoto!!
    }


    private fun initWebView() {
        try {
            jsMethod = JsMethod(this, mX5WebView, false, null)
            jsChooseImage()
            jsSaveImage()
            jsShade()
            mX5WebView.webViewClient = CustomWebViewClient()
            mX5WebView.webChromeClient = CustomWebChromeClient()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun jsShade() {
        // Data and callback are ignored, and the page gets no reply; the flag only changes what
        // onBackPressed does.
        mX5WebView.registerHandler("showshade") { data, function -> isShowShade = true }
    }

    private fun jsCallPhone() {
        mX5WebView.registerHandler("callphone") { data, function ->
            try {
                // Expects an object like {"phone":"..."}; bad JSON or a missing key yields an
                // exception that is caught and printed.
                val jsonObject: JSONObject = JSONObject.parseObject(data.toString())
                val phone: String = jsonObject.getString("phone")
                phoneTask(phone)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun jsChooseImage() { // H5选取单张本地图片
        mX5WebView.registerHandler("chooseImage") { data, function ->
            isPickOnePhoto = true
            cbChooseImage = function
            showList(data)
        }
        // H5选取多张本地图片
        mX5WebView.registerHandler("chooseImageMore") { data, function ->
            isPickOnePhoto = false
            cbUploadMore = function
            // Lets the user pick up to 5 images; takeSuccess answers cbUploadMore.
            getTakePhoto().onPickMultiple(5)
        }
    }

    private fun showList(data: Any) {
        try {
            Logger.d(data.toString())
            val takePhoto: TakePhoto = getTakePhoto()
            // One output URI is created per request and shared by both capture branches.
            val imageUri: Uri = TakePhotoUtils.createOutPutUri()
            val requestJsonObject: JSONObject = JSONObject.parse(data.toString()) as JSONObject
            // getBoolean gives null for an absent key, so only an explicit false keeps the
            // original; for example {"imageResizer":false} with the first item calls
            // onPickFromCapture, while {} crops to 800 by 800.
            val imageResizerBoolean: Boolean? = requestJsonObject.getBoolean("imageResizer")
            val dialog: MaterialDialog = MaterialDialog(this)
            dialog.title(R.string.file_title)
            // The first item captures from the camera and the second picks from the gallery; other
            // indexes do nothing.
            dialog.listItems(R.array.file_social) { _, index, _ ->
                when (index) {
                    0 -> if (imageResizerBoolean != null && !imageResizerBoolean) {
                        // 拍照-单张-原图
                        Logger.d(imageResizerBoolean.toString() + "123=" + imageUri)
                        takePhoto.onPickFromCapture(imageUri)
                    } else {
                        // 拍照-单张-剪切
                        takePhoto.onPickFromCaptureWithCrop(imageUri, TakePhotoUtils.getCropOptions("800", "800", true, true))
                    }
                    // Gallery picks use onPickMultiple with a limit of 1 rather than a single-pick
                    // call.
                    1 -> if (imageResizerBoolean != null && !imageResizerBoolean) {
                        // 本地照片-单张-原图
                        takePhoto.onPickMultiple(1)
                    } else {
                        // 本地照片-单张-剪切
                        takePhoto.onPickMultipleWithCrop(1, TakePhotoUtils.getCropOptions("800", "800", true, true))
                    }
                }
            }
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun phoneTask(phoneNumber: String) {
        // With CALL_PHONE held, it opens the dialer prefilled with a tel: URI; otherwise it only
        // requests the permission under RC_PHONE_PERM.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
            val call: Intent = Intent(Intent.ACTION_DIAL,Uri.parse("tel:$phoneNumber"))
            startActivity(call)
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_phone), RC_PHONE_PERM, Manifest.permission.CALL_PHONE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) { //以下代码为框架要求添加：
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every result goes to both frameworks: TakePhoto's PermissionManager resumes the stored
        // invokeParam, and EasyPermissions routes to the PermissionCallbacks.
        val type: TPermissionType = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun invoke(invokeParam: InvokeParam?): TPermissionType { //以下代码为框架要求添加：
        val tContextWrap: TContextWrap = TContextWrap.of(this)
        // Assumes the proxy always passes a non-null parameter; the check covers the TakePhoto
        // method being called.
        val type: TPermissionType = PermissionManager.checkPermission(tContextWrap, invokeParam!!.getMethod())
        if (TPermissionType.WAIT === type) {
            this.invokeParam = invokeParam
        }
        return type
    }

    private fun jsSaveImage() {
        // The page sends a JSON array that is handed to ImageUtils; the page receives no reply.
        mX5WebView.registerHandler("savemorepic") { data, _ ->
            ImageUtils.downloadSaveToGallery(this@WebViewActivity, JSONObject.parseArray(data.toString()))
        }
    }

    @Subscribe
    fun onRefreshProOrCartEvent(event: RefreshProOrCartEvent) {
        // Both event types just reload whatever page is currently shown.
        mX5WebView.reload()
    }

    @Subscribe
    fun onRefreshPageEvent(event: RefreshPageEvent) {
        Logger.d("shuaxin")
        mX5WebView.reload()
    }

    private fun initData() {
        try {
            // Reads the keys style, url and isJpush; any parse failure is caught, and then no page
            // is loaded.
            val jsonObject: JSONObject = JSONObject.parseObject(intent.getStringExtra("OpenWebViewExtra"))
            mParamStyle = jsonObject.getString("style")
            mParamOpenUrlInfo = jsonObject.getString("url")
            // getBooleanValue treats an absent key as false, so the slide-in transition runs only
            // when it is explicitly true.
            val isJpush: Boolean = jsonObject.getBooleanValue("isJpush")
            if (isJpush) {
                overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
            }
            // style01 shows the toolbar with a back button, style02 sets a blue status bar, and
            // style03, any other value or no style sets a white one.
            if (mParamStyle != null) {
                when (mParamStyle) {
                    "style01" -> {
                        findViewById<View>(R.id.toolbarWeb).visibility = View.VISIBLE
                        findViewById<View>(R.id.toolbarWeb).findViewById<LinearLayout>(R.id.toolbar_back).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                finishL2R(this@WebViewActivity)
                            }
                        })
                    }
                    "style02" -> setStatusBarBlue()
                    "style03" -> setStatusBarWhite()
                    else -> setStatusBarWhite()
                }
            } else {
                setStatusBarWhite()
            }
            if (mParamOpenUrlInfo != null) {
                startUrl(mX5WebView, mParamOpenUrlInfo)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class CustomWebViewClient : WVJBWebViewClient(mX5WebView) {
        override fun onReceivedError(webView: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(webView, request, error)
            Logger.e("=" + error!!.getErrorCode())
        }

        override fun onReceivedSslError(webView: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Every SSL error cancels the load without any prompt.
            handler!!.cancel()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            Logger.d("shouldOverrideUrlLoading=" + url)
            // For example, a link to "addr.html?addr_id=7" is returned to the opener with
            // RC_ACTIVITY_CODE, and this activity closes; the opener's onActivityResult loads that
            // URL.
            if (url.contains("html?addr_id=")) {
                val intent: Intent = Intent()
                intent.putExtra("url", url)
                setResult(RC_ACTIVITY_CODE, intent)
                finishL2R(this@WebViewActivity)
                return true
            }
            val payTask: PayTask = PayTask(this@WebViewActivity)
            // Every other URL is offered to the pay interceptor; when it takes the URL, true is
            // returned and the web view does not load it.
            var isClose: Boolean = payTask.payInterceptorWithUrl(url, true, object : H5PayCallback {
                override fun onPayResult(result: H5PayResultModel) {
                    val returnUrl: String? = result.getReturnUrl()
                    val resultCode: String? = result.getResultCode()
                    Logger.d("" + returnUrl)
                    Logger.d(resultCode)
                    Logger.d(mParamScanner)
                    Logger.d(mOnPageStartUrl)
                    // Result code "6001" steps the page back. A non-empty return URL is loaded and
                    // RefreshMineEvent is posted. Both can happen for one result, and each runs on
                    // the UI thread because the callback may arrive on another one.
                    if (resultCode == "6001") {
                        runOnUiThread {
                            if (mX5WebView.canGoBack()) {
                                mX5WebView.goBack()
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(returnUrl)) {
                        runOnUiThread {
                            mX5WebView.loadUrl(returnUrl)
                            EventBus.getDefault().post(RefreshMineEvent())
                        }
                    }
                }
            })
            if (isClose) {
                return true
            }
            // Unhandled URLs fall through to the bridge client so bridge messages still work.
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(webView, url, favicon)
            Logger.d("onPageStarted=" + url)
            // A null URL throws here, and only URLs under ApiService.BASE_URL are recorded.
            if (url!!.contains(ApiService.BASE_URL)) {
                mOnPageStartUrl = url
            }
            // The spinner shows on every page start and is hidden in onPageFinished.
            showLoading(this@WebViewActivity, findViewById(R.id.spinKitView), true)
        }

        override fun onPageFinished(webView: WebView?, url: String?) {
            // Injects script that passes the html element's innerHTML, wrapped in '<head>' and
            // '</head>' strings, to window.java_obj.getSource.
            webView!!.loadUrl("javascript:window.java_obj.getSource('<head>'+" + "document.getElementsByTagName('html')[0].innerHTML+'</head>');")
            super.onPageFinished(webView, url)
            showLoading(this@WebViewActivity, findViewById(R.id.spinKitView), false)
        }

        override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(webView, errorCode, description, failingUrl)
        }
    }

    private inner class CustomWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(webView: WebView?, newProgress: Int) {
            super.onProgressChanged(webView, newProgress)
        }

        override fun onReceivedTitle(webView: WebView?, title: String?) {
            super.onReceivedTitle(webView, title)
            // The title is written to the toolbar even in styles that keep the toolbar hidden.
            val toolbarTitle: TextView = findViewById<View>(R.id.toolbarWeb).findViewById<TextView>(R.id.toolbar_title)
            toolbarTitle.text = title
        }
    }


    override fun onBackPressed() {
        // An open shade takes priority: the page is told "closeshade", and nothing else happens on
        // this press.
        if (isShowShade) {
            isShowShade = false
            mX5WebView.callHandler("closeshade", "true") {}
            return
        }
        Logger.d(mX5WebView.canGoBack())
        // "delmemo" is sent to the page on every other back press, before going back in history or
        // finishing.
        mX5WebView.callHandler("delmemo")
        if (mX5WebView.canGoBack()) {
            mX5WebView.goBack()
        } else {
            finishL2R(this)
        }
    }


    override fun takeSuccess(result: TResult?) {
        var imagePath: String
        val imagesBase64StringBuffer: StringBuilder
        val imagesBase64String: String?
        try {
            Logger.d(result!!.images)
            // A single image goes to whichever callback isPickOnePhoto selects. Several images are
            // joined with "@" for cbUploadMore, so three picks give
            // "data:...A@data:...B@data:...C". Every image is labelled image/png whatever its real
            // format.
            if (result.images.size == 1) {
                val tImage: TImage = result.images[0]
                imagePath = tImage.getCompressPath()
                imagesBase64String = ImageUtils.byteArray2Base64(File(imagePath))
                if (isPickOnePhoto) {
                    Logger.d(imagesBase64String)
                    cbChooseImage!!.callback("data:image/png;base64,$imagesBase64String")
                } else {
                    cbUploadMore!!.callback("data:image/png;base64,$imagesBase64String")
                }
            } else {
                imagesBase64StringBuffer = StringBuilder()
                var i: Int = 1
                for (tImage in result.images) {
                    imagePath = tImage.getCompressPath()
                    imagesBase64StringBuffer.append("data:image/png;base64," + ImageUtils.byteArray2Base64(File(imagePath)))
                    // i trails the loop by one, so the separator is appended after every image
                    // except the last.
                    if (i < result.images.size) {
                        imagesBase64StringBuffer.append("@")
                        i++
                    }
                }
                // The StringBuilder itself is passed to the callback, not a String.
                cbUploadMore!!.callback(imagesBase64StringBuffer)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs even when encoding or the callback fails.
            MineFragment.isRefreshPage = true
        }
    }

    /**
     * 获取异常信息
     *
     * @param msg
     */
    override fun takeFail(result: TResult?, msg: String?) {}
    /**
     * Failures and cancels do nothing, so the page's pending callback never gets an answer.
     */
    override fun takeCancel() {}
    override fun onSaveInstanceState(outState: Bundle) {
        // TakePhoto saves its own state before the framework's.
        getTakePhoto().onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // TakePhoto sees every result first. A result code of 202 from any launched activity
        // reloads the page; an address chosen on a pushed page (RC_ACTIVITY_CODE) loads here.
        getTakePhoto().onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 202) {
            mX5WebView.reload()
        }
        if (resultCode == RC_ACTIVITY_CODE && data != null) {
            mX5WebView.loadUrl(data.getStringExtra("url"))
        }
        // Request 111 returns a scan, and its RESULT extra is passed to jsMethod's camera callback
        // when both are present.
        if (requestCode == 111 && data != null) {
            jsMethod?.callbackCamera?.callback(data.getStringExtra(com.google.zxing.client.android.Intents.Scan.RESULT))
        }
    }
}
