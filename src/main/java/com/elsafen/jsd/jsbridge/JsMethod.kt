/*
 * Lets scripts in the X5WebView call into the app by registering named bridge handlers, all of
 * them from the init block, so each is live as soon as the object exists. The context must be an
 * Activity, because it is cast when the object is built. QR scanning can go through the hosting
 * fragment or the activity, chosen by isFragment, and the page's callback is kept in
 * callbackCamera until the scan starts. WeChat pay registers a local broadcast receiver just
 * before paying. That receiver reloads the order list on success and then unregisters itself.
 */
package com.elsafen.jsd.jsbridge

import android.Manifest.permission.CAMERA
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.githang.statusbar.StatusBarCompat
import com.gzsll.jsbridge.WVJBWebView.WVJBHandler
import com.gzsll.jsbridge.WVJBWebView.WVJBResponseCallback
import com.orhanobut.logger.Logger
import com.elsafen.jsd.MainActivity
import com.elsafen.jsd.R
import com.elsafen.jsd.base.BaseFragment
import com.elsafen.jsd.event.RefreshCartEvent
import com.elsafen.jsd.event.RefreshPageEvent
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.thirdparty.PayUtils
import com.elsafen.jsd.thirdparty.ShareUtils
import com.elsafen.jsd.ui.activity.CaptureActivity
import com.elsafen.jsd.ui.activity.LoginActivity
import com.elsafen.jsd.ui.activity.WebViewActivity
import com.elsafen.jsd.utils.copyClipboard
import com.elsafen.jsd.utils.finishL2R
import com.elsafen.jsd.utils.newIntent
import com.elsafen.jsd.utils.refreshBottomNavigationView
import com.elsafen.jsd.utils.refreshCategory
import com.elsafen.jsd.utils.showToasts
import com.elsafen.jsd.view.X5WebView
import com.elsafen.jsd.wxapi.WXPayEntryActivity
import org.greenrobot.eventbus.EventBus
import pub.devrel.easypermissions.EasyPermissions

class JsMethod(
    var context: Context,
    private var mX5WebView: X5WebView,
    isFragment: Boolean?,
    private val baseFragment: BaseFragment?
) {
    /**
     * Throws ClassCastException at construction if the context is not an Activity.
     */
    private var activity: Activity = this.context as Activity
    /**
     * Overwritten by each qrcodescan call, so only the most recent page request's callback is
     * kept.
     */
    var callbackCamera: WVJBResponseCallback? = null
    /**
     * Nullable, yet cameraTask and cameraThings unwrap it with !!, so passing null makes those
     * paths throw NullPointerException.
     */
    private var mIsFragment: Boolean?

    init {
        mIsFragment=isFragment
        // Unlike the other setup calls, jsPresent also calls the page's inPresent handler right
        // away.
        jsPush()
        jsBack()
        jsSwitch()
        jsAddCart()
        jsPresent()
        jsShare()
        jsWxPay()
        jsClipboard()
        jsShowKeyboard()
        jsClearCacheFile()
        jsLoadLogin()
        jsStatusBar()
        jsGetAppVersion()
        cameraTask()
        jsLoginOrLogout()
        jsRefreshPage()
        jsCallPhone()
    }

    /**
     * Reads the number from the JSON field "phone". Bad JSON, a missing key or a host that is not
     * a WebViewActivity all end in the catch, and the page gets no reply.
     */
    private fun jsCallPhone() {
        mX5WebView.registerHandler("callphone",WVJBHandler{ data, function ->
            try {
                val json = JSONObject.parseObject(data.toString())
                val phone = json.getString("phone")
                (activity as WebViewActivity).phoneTask(phone)
            }catch (e:Exception){
                e.printStackTrace()
            }
        })
    }

    /**
     * The page's data and callback are ignored.
     */
    private fun jsRefreshPage() {
        mX5WebView.registerHandler("refreshPage",WVJBHandler { data, function ->
            refreshCategory()
        })
    }
    private fun hasCameraPermission(): Boolean {
        return EasyPermissions.hasPermissions(activity, CAMERA)
    }

    /**
     * The callback is stored first so it is there whether the scan starts now or after a
     * permission grant. Without CAMERA, permission is requested with RC_CAMERA_PERM through the
     * fragment when mIsFragment is true, so that fragment receives the result. Otherwise it is
     * requested through the activity.
     */
    private fun cameraTask() {
        mX5WebView.registerHandler("qrcodescan",WVJBHandler { data, function ->
            callbackCamera=function
            if (hasCameraPermission()) {
                Logger.d("hasCameraPermission")
                cameraThings()
            } else {
                Logger.d("请求权限")
                if (mIsFragment!!) {
                    EasyPermissions.requestPermissions(
                        baseFragment!!,
                        context.getString(R.string.permission_camera),
                        RC_CAMERA_PERM, CAMERA
                    )
                } else {
                    EasyPermissions.requestPermissions(
                        activity,
                        context.getString(R.string.permission_camera),
                        RC_CAMERA_PERM, CAMERA
                    )
                }
            }
        })
    }

    /**
     * Starts CaptureActivity with request code 111 from the fragment or the activity, and that
     * component gets the result. The transition animation is always applied on the activity.
     */
    fun cameraThings() {
        Logger.d("cameraThings="+mIsFragment)
        if (mIsFragment!!) {
            baseFragment!!.startActivityForResult(
                Intent(
                    activity,
                    CaptureActivity::class.java
                ), 111
            )
            activity.overridePendingTransition(
                R.anim.activity_enter_from_right,
                R.anim.activity_exit_to_left
            )
        } else {
            activity.startActivityForResult(
                Intent(
                    activity,
                    CaptureActivity::class.java
                ), 111
            )
            activity.overridePendingTransition(
                R.anim.activity_enter_from_right,
                R.anim.activity_exit_to_left
            )
        }
    }

    /**
     * Replies to the page with the app's version name as a string.
     */
    private fun jsGetAppVersion() {
        mX5WebView.registerHandler("getVersion", WVJBHandler { data, function ->
            function.callback(AppUtils.getAppVersionName());
        })
    }

    /**
     * Only strings starting with "#" reach Color.parseColor. For example, "#FF0000" gives red,
     * while "#12" throws IllegalArgumentException, which is caught and leaves the status bar
     * unchanged. Colour names such as "red" are never tried.
     */
    private fun jsStatusBar() {
        mX5WebView.registerHandler("setStatusBarColor", WVJBHandler { data, function ->
            if (data != null) {
                if (data.toString().startsWith("#")) {
                    try {
                        StatusBarCompat.setStatusBarColor(
                            activity,
                            Color.parseColor(data.toString()), false
                        );
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }
            }
        })

    }

    /**
     * Request code 101 is always started from the activity, even when mIsFragment is true, so the
     * result reaches the activity's onActivityResult.
     */
    private fun jsLoadLogin() {
        mX5WebView.registerHandler("load", WVJBHandler { data, function ->
            Logger.d("load${data}")
            mX5WebView.run {
                activity.startActivityForResult(Intent(activity, LoginActivity::class.java), 101)
                activity.overridePendingTransition(
                    R.anim.activity_enter_from_right,
                    R.anim.activity_exit_to_left
                )
            }
        })
    }

    /**
     * The toast shows before the clear; clearCache(true) also removes the WebView's disk cache.
     */
    private fun jsClearCacheFile() {
        mX5WebView.registerHandler("jsClearCacheFile", WVJBHandler { data, function ->
            showToasts(context, "清理成功")
            mX5WebView.clearCache(true)
        })
    }


    /**
     * The try only guards registration; errors thrown when the handler later runs are not caught
     * here.
     */
    private fun jsShowKeyboard() {
        try {
            mX5WebView.registerHandler("showkeyboard", WVJBHandler { data, function ->
                KeyboardUtils.showSoftInput(activity)
            })
        } catch (e: Exception) {
            Logger.e(e.message ?: e.toString())
        }


    }

    /**
     * The page data goes as the string extra "SwitchData"; a null payload becomes the text "null"
     * through Kotlin's Any?.toString.
     */
    private fun jsSwitch() {
        mX5WebView.registerHandler("switch", WVJBHandler { data, function ->
            Logger.d((data.toString()))
            var intent: Intent = Intent(context, MainActivity::class.java)
            intent.putExtra("SwitchData", data.toString())
            context.startActivity(intent)
        })
    }

    /**
     * As in jsSwitch, a null payload is copied as the text "null".
     */
    private fun jsClipboard() {
        mX5WebView.registerHandler("shearPlate", WVJBHandler { data, function ->
            copyClipboard(context, data.toString())
        })
    }

    private fun jsWxPay() {
        // Logged once at registration, not on each payment.
        Logger.d("123123wxpay")
        mX5WebView.registerHandler("wxpay", WVJBHandler { data, function ->
            try {
                Logger.d(data)
                // The receiver is registered before the payment starts, so a result broadcast
                // cannot arrive before anything listens.
                initBroadCaseReceiver()
                PayUtils.wxPay(
                    context, data
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    private fun initBroadCaseReceiver() {
        // Removing an earlier receiver first means repeated wxpay calls leave at most one
        // registered.
        receiver?.let { localBroadcastManager?.unregisterReceiver(it) }
        receiver = PayReceiver()
        this.intentFilter = IntentFilter()
        intentFilter!!.addAction(WXPayEntryActivity.PAY_ACTION)
        localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager!!.registerReceiver(receiver!!, intentFilter!!)
    }

    /**
     * These three fields stay null until the first wxpay call creates them.
     */
    private var receiver: PayReceiver? = null
    private var intentFilter: IntentFilter? = null
    private var localBroadcastManager: LocalBroadcastManager? = null


    /**
     * 接收广播Receiver
     */
    inner class PayReceiver : BroadcastReceiver() {
        /**
         * errCode falls back to -100 when absent; only 0 loads ORDER_LIST. Any result unregisters
         * the receiver, so each payment gets one answer. It is an inner class so it can reach
         * mX5WebView and these fields.
         */
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val errorCode: Int = intent.getIntExtra("errCode", -100)
                Logger.d("wxpaycode=" + errorCode + mX5WebView.canGoBack())
                if (errorCode == 0) mX5WebView.loadUrl(ApiService.ORDER_LIST)
                //取消广播的订阅
                localBroadcastManager!!.unregisterReceiver(receiver!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    /**
     * Missing keys arrive as null from getString. The callback is passed on so ShareUtils can
     * answer the page.
     */
    private fun jsShare() {
        mX5WebView.registerHandler("share", WVJBHandler { data, function ->
            try {
                val json = JSONObject.parseObject(data.toString())
                Logger.d(data.toString())
                val title = json.getString("title")
                val desc = json.getString("desc")
                val icon = json.getString("icon")
                val url = json.getString("url")
                ShareUtils.showShare(
                    activity,
                    title,
                    desc,
                    icon,
                    url,
                    function
                )


            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Login and logout both refresh the bottom navigation the same way.
     */
    fun jsLoginOrLogout() {
        mX5WebView.registerHandler("loginsuccess", WVJBHandler { data, function ->
            refreshBottomNavigationView()
        })

        mX5WebView.registerHandler("logoutsuccess", WVJBHandler { data, function ->
            refreshBottomNavigationView()
        })
    }

    /**
     * Posts a cart refresh event; the page's data is ignored.
     */
    private fun jsAddCart() {
        mX5WebView.registerHandler("addcart", WVJBHandler { data, function ->
            EventBus.getDefault().post(RefreshCartEvent())
        })
    }

    /**
     * inPresent is sent to the page with an empty response handler. disPresent closes the activity
     * with vertical animations rather than the horizontal ones used elsewhere.
     */
    private fun jsPresent() {
        mX5WebView.callHandler("inPresent", WVJBHandler { data, function -> })
        mX5WebView.registerHandler("disPresent", WVJBHandler { data, function ->
            activity.finish()
            activity.overridePendingTransition(

                R.anim.activity_enter_from_up,
                R.anim.activity_exit_to_down
            )
        })
    }

    @SuppressLint("CheckResult")
    fun jsBack() {
        mX5WebView.registerHandler("back", WVJBHandler { data, function ->
            try {
                Logger.d(data)
                // Only "true", after trimming, posts RefreshPageEvent, and it is posted before
                // finishing so subscribers get it while the activity still exists. If anything
                // throws, the activity still finishes, without the finishL2R path.
                if (data?.toString()?.trim()=="true") {
                    EventBus.getDefault().post(RefreshPageEvent())
                    finishL2R(activity)
                } else {
                    finishL2R(activity)
                }

            } catch (e: Exception) {
                activity.finish()
                e.printStackTrace()
            }
        })
    }

    fun jsPush() {
        mX5WebView.registerHandler(
            "push",
            WVJBHandler { data, function ->
                val url = data.toString()
                activity.newIntent<WebViewActivity>(url, "NO")
            })
    }

    companion object {
        /**
         * Passed to requestPermissions; the permission result carries this code back to the
         * fragment or activity that asked.
         */
        const val RC_CAMERA_PERM = 123
    }
}
