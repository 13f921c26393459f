/*
 * Runs the launch screen, choosing a path after a 1200 ms delay from a persisted Hawk flag
 * "IsFirstOpen" that defaults to true. On first launch a privacy dialog either closes the app or
 * stores the flag, starts Umeng analytics and the X5 web core, and opens MainActivity after a
 * further 2500 ms. Later launches fetch splash image settings, show one image with Glide and run a
 * 3-second countdown on the jump button, whose tap or expiry opens MainActivity. Rx timers and the
 * request share one CompositeDisposable, and the CountDownTimer is cancelled separately in
 * openToMainActivity and onDestroy.
 */
package com.elsafen.jsd.ui.activity

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.view.View
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.afollestad.materialdialogs.MaterialDialog
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.SPUtils
import com.bumptech.glide.Glide
import com.orhanobut.hawk.Hawk
import com.tencent.smtt.sdk.QbSdk
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.elsafen.jsd.MainActivity
import com.elsafen.jsd.R
import com.elsafen.jsd.api.RetrofitClient
import com.elsafen.jsd.base.BaseActivity
import com.elsafen.jsd.httpinterface.ApiService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_splash.*

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

open class SplashActivity : BaseActivity() {

    /**
     * Stays null until countDownTime runs, so both cancel sites use a safe call and work whether
     * or not the countdown began.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Collects the 1200 ms and 2500 ms timers and the splash request, all disposed together in
     * onDestroy.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        getPrivacyPrivilegesInfo()
    }

    private fun getPrivacyPrivilegesInfo() {
        // The flag is written only when the user agrees, so someone who exits from the dialog sees
        // it again on the next launch.
        Observable.timer(1200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            //如果是第一次启动
            var firstOpen = Hawk.get("IsFirstOpen", true)
            if (firstOpen) {
                showPrivacyPrivilegesDialog()
            } else {
                getSplashImage()
            }
        }.also { disposables.add(it) }
        // The listener is attached at once, and countDownTime makes the button visible.
        jumpBtn.setOnClickListener { openToMainActivity() }
    }

    private fun showPrivacyPrivilegesDialog() {
        val dialog = MaterialDialog(this)
        dialog.title(R.string.title_prompt)
        dialog.positiveButton(R.string.agree)
        dialog.negativeButton(R.string.splash_exit_app)
        dialog.message(R.string.message_prompt1, applySettings = {
            html()
            lineSpacing(1.4f)
        })
        dialog.onWindowFocusChanged(false)
        // Touches outside do not close the dialog, so leaving it takes one of its two buttons.
        dialog.cancelOnTouchOutside(false)
        // The first launch reaches MainActivity through navigationMain's fixed delay and never
        // fetches the splash image or starts the countdown.
        dialog.positiveButton {
            Hawk.put("IsFirstOpen", false)
            initUmeng()
            initX5Web()
            navigationMain()
        }
        dialog.negativeButton {
            finish()
        }
        dialog.show()
    }

    /**
     * Renders the same HTML message in a plain TextView with LinkMovementMethod so links in it can
     * be tapped, and on agreement requests permissions before starting Umeng.
     */
    private fun showPrivacyPrivilegesDialog1() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.title_prompt)
        val messageStr = resources.getString(R.string.message_prompt1)
        var span = Html.fromHtml(messageStr)
        dialog.setView(TextView(this).apply {
            text = span
            movementMethod = LinkMovementMethod.getInstance()
        })
        dialog.setPositiveButton(R.string.agree, DialogInterface.OnClickListener { dialog, which ->
            Hawk.put("IsFirstOpen", false)
            checkPermission()
            initUmeng()
        })
        dialog.setNegativeButton(R.string.splash_exit_app, DialogInterface.OnClickListener { dialog, which ->
            finish()
        })
        dialog.show()
    }

    private fun initUmeng() {
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "")
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Runs on every focus gain, such as when the privacy dialog closes, so the window goes
        // back to full screen.
        if (hasFocus) {
            window.decorView.run {
                // 全屏显示，隐藏状态栏和导航栏，拉出状态栏和导航栏显示一会儿后消失。
                systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }
    }

    /**
     * Takes the "default" URL from the first present entry under "data" in the order 2x, 3x, 1x,
     * 4x. For example, with only Android_StartPicture and Android_StartPicture3x present, the 3x
     * URL is used.
     */
    private fun getSplashImage() {
        RetrofitClient.getInstance(this@SplashActivity, ApiService.BASE_URL)
                .create(ApiService::class.java)!!
                .getSplashData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ responseBody ->
                    val result: String = responseBody.string()
                    var url: String? = null
                    // getJSONObject returns null for an absent key, which is what lets each size
                    // be checked in turn.
                    val android_StartPicture1x: JSONObject? = JSONObject.parseObject(result).getJSONObject("data").getJSONObject("Android_StartPicture")
                    val android_StartPicture2x: JSONObject? = JSONObject.parseObject(result).getJSONObject("data").getJSONObject("Android_StartPicture2x")
                    val android_StartPicture3x: JSONObject? = JSONObject.parseObject(result).getJSONObject("data").getJSONObject("Android_StartPicture3x")
                    val android_StartPicture4x: JSONObject? = JSONObject.parseObject(result).getJSONObject("data").getJSONObject("Android_StartPicture4x")
                    if (android_StartPicture2x != null) {
                        url = android_StartPicture2x.getString("default")
                    } else if (android_StartPicture3x != null) {
                        url = android_StartPicture3x.getString("default")
                    } else if (android_StartPicture1x != null) {
                        url = android_StartPicture1x.getString("default")
                    } else if (android_StartPicture4x != null) {
                        url = android_StartPicture4x.getString("default")
                    }

                    // With no URL the image view keeps its layout content, and the countdown still
                    // starts.
                    if (url != null) {
                        Glide.with(this).load(url).into(imageView)
                    }
                    // The countdown starts right after the Glide call rather than after the image
                    // loads, and the error branch starts it too, so the splash always moves on.
                    countDownTime(3)
                }, { _error ->
                    (_error as java.lang.Throwable).printStackTrace()
                    countDownTime(3)
                }).also { disposables.add(it) }
    }

    private fun countDownTime(time: Long) {
        jumpBtn.visibility = View.VISIBLE
        val ss = SpannableStringBuilder("s")
        ss.setSpan(TextAppearanceSpan(null, Typeface.NORMAL, 12, null, null), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        jumpBtn.text = "跳过(3${ss})"
        // Ticks every 1000 ms, and integer division truncates the seconds, so 2400 ms left shows
        // 2. onFinish shows 0 and then opens MainActivity.
        countDownTimer = object : CountDownTimer(time * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                jumpBtn.text = "跳过(${millisUntilFinished / 1000}${ss})"
            }

            override fun onFinish() {
                jumpBtn.text = "跳过(0${ss})"
                openToMainActivity()
            }
        }.start()
    }

    private fun navigationMain() {
        // Fixed 2500 ms delay used after the privacy dialog and after returning from the
        // permission settings screen.
        Observable.timer(2500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { openToMainActivity() }.also { disposables.add(it) }
    }

    /**
     * Three paths lead here: the jump button, the countdown's onFinish and navigationMain's timer.
     * Cancelling the countdown first stops onFinish from launching MainActivity again after a tap,
     * and finish() leads to onDestroy, which disposes the remaining timers.
     */
    fun openToMainActivity() {
        countDownTimer?.cancel()
        val intent = Intent(this@SplashActivity, MainActivity::class.java)
        // A negative request code means no result comes back to this activity.
        startActivityForResult(intent, -1)
        overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
        finish()
    }

    /**
     * Timers and the splash request still running when the splash goes stop with it.
     */
    override fun onDestroy() {
        disposables.clear()
        countDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Requests five permissions with request code 0, with a rationale that starts with the app
     * name. EasyPermissions reports the outcome through onPermissionsGranted and
     * onPermissionsDenied.
     */
    private fun checkPermission() {
        val perms = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE)
        EasyPermissions.requestPermissions(this, "${resources.getString(R.string.app_name)}需要以下权限，请允许", 0, *perms)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // Coming back from easypermissions' settings screen opens MainActivity after the same
            // 2500 ms delay.
            navigationMain()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        if (requestCode == 0) {
            if (!perms.isEmpty()) {
                if (perms.contains(Manifest.permission.READ_PHONE_STATE) && perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) && perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                        && perms.contains(Manifest.permission.ACCESS_WIFI_STATE) && perms.contains(Manifest.permission.ACCESS_NETWORK_STATE)) {
                }
            }
        }
    }

    /**
     * Any denial, even of one of the five permissions, goes on to the splash image fetch, which
     * ends in the countdown and MainActivity.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        super.onPermissionsDenied(requestCode, perms)
        getSplashImage()
    }

    fun initJPush() {
        // Turns debug mode off before initializing push with this activity as context.
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
    }

    private fun initX5Web() {
        // Saves whether the X5 core loaded under "is_start_success_x5_core" in SPUtils, where it
        // can be read once this screen is gone.
        val cb = object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(isX5Core: Boolean) {
                Log.e("内核加载状态", "" + isX5Core)
                SPUtils.getInstance().put("is_start_success_x5_core", isX5Core)
            }

            override fun onCoreInitFinished() {
            }
        }
        QbSdk.initX5Environment(applicationContext, cb)
        QbSdk.forceSysWebView()
    }
}
