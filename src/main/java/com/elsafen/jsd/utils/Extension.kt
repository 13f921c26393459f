/*
 * Top-level helpers for Activity navigation with paired slide animations, EventBus refresh
 * broadcasts, toasts, URL completion for a web view, the clipboard, spinner visibility and
 * file-size text. Each navigation helper calls overridePendingTransition right after startActivity
 * or finish, which Android needs for the transition to apply. Extension forms delegate to the
 * plain functions and use @JvmName so their JVM signatures differ from them. checkUrl and startUrl
 * both use generateUrl to complete relative URLs.
 */
package com.elsafen.jsd.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Toast

import com.github.ybq.android.spinkit.SpinKitView
import com.orhanobut.logger.Logger
import com.elsafen.jsd.R
import com.elsafen.jsd.event.RefreshCartEvent
import com.elsafen.jsd.event.RefreshCategoryEvent
import com.elsafen.jsd.event.RefreshHomeEvent
import com.elsafen.jsd.event.RefreshMineEvent
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.view.X5WebView

import java.math.BigDecimal

import org.greenrobot.eventbus.EventBus

/**
 * Puts jsonStr under the extra "OpenWebViewExtra" and uses request code 200. anim must equal "YES"
 * exactly to get the vertical transition; any other value slides in from the right.
 */
inline fun <reified T : Activity> Activity.newIntent(
    jsonStr: String,
    anim: String
) {
    startActivityForResult(
        Intent(this, T::class.java).putExtra("OpenWebViewExtra", jsonStr),
        200
    )
    if (anim == "YES") {
        overridePendingTransition(R.anim.activity_enter_from_down, R.anim.activity_exit_to_up)
    } else {
        overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
    }
}

inline fun <reified T : Activity> Activity.startActivity() {
    startActivity(Intent(this, T::class.java))
    overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
}

inline fun <reified T : Activity> Activity.startActivity(bundle: Bundle) {
    startActivity(Intent(this, T::class.java).putExtra("bundle", bundle))
    overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
}

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int) {
    startActivityForResult(Intent(this, T::class.java), requestCode)
    overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
}

fun Activity.animStartActivityForResult(intent: Intent, requestCode: Int) {
    startActivityForResult(intent, requestCode)
    overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
}

inline fun <reified T : Activity> Activity.startActivity(requestCode: Int) {
    val intent = Intent(this, T::class.java)
    // A requestCode of -1 starts the screen without expecting a result; any other value, e.g. 5,
    // goes through startActivityForResult.
    when (requestCode) {
        -1 -> startActivity(intent)
        else -> startActivityForResult(intent, requestCode)
    }
    overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
}

//退出activity从左向右
fun finishL2R(activity: Activity) {
    activity.finish()
    activity.overridePendingTransition(R.anim.activity_enter_from_left, R.anim.activity_exit_to_right)
}

/**
 * An extension's receiver compiles to its first parameter, so without its own JVM name this would
 * clash with finishL2R(Activity).
 */
@JvmName("finishL2RSelf")
fun Activity.finishL2R() = finishL2R(this)

@JvmName("finishL2RSelf")
fun Activity.finishL2R(resultCode: Int) = finishL2R(this, resultCode)

//退出activity从左向右
fun finishL2R(activity: Activity, resultCode: Int) {
    // The result is set before finish so that it reaches the caller's onActivityResult.
    activity.setResult(resultCode)
    activity.finish()
    activity.overridePendingTransition(R.anim.activity_enter_from_left, R.anim.activity_exit_to_right)
}

// 首页、分类、购物车、个人中心一起刷新
fun refreshBottomNavigationView() {

    Log.e("all_refresh","整体刷新了")

    // Posts the home, category, cart and mine refresh events in that order. Only subscribers
    // registered on the default EventBus receive them.
    EventBus.getDefault()
        .post(RefreshHomeEvent())
    //分类刷新
    EventBus.getDefault()
        .post(RefreshCategoryEvent())
    //购物车
    EventBus.getDefault()
        .post(RefreshCartEvent())
    //个人中心
    EventBus.getDefault()
        .post(RefreshMineEvent())
}

fun refreshCategory() {
    //分类刷新
    EventBus.getDefault()
        .post(RefreshCategoryEvent())
}

//退出activity从上向下
fun finishU2D(activity: Activity) {
    activity.finish()
    activity.overridePendingTransition(R.anim.activity_enter_from_up, R.anim.activity_exit_to_down)
}

//Toast居中显示
fun Context.showToasts(msg: String): Toast {
    val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
    toast.setGravity(Gravity.CENTER,0,0)
    toast.show()
    return toast
}

@JvmName("showToastsOn")
fun showToasts(context: Context, msg: String) = context.showToasts(msg)

/**
 * Android调用系统方法跳转至应用市场app
 */
fun goToAppMarket(context: Context) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this. If starting throws, for
        // example because no app handles the market URI, the exception is caught and the
        // R.string.market text is toasted.
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (e: Exception) {
        Toast.makeText(context, context.getString(R.string.market), Toast.LENGTH_SHORT).show()
        e.printStackTrace()
    }
}

// 检查url
fun checkUrl(url: String): String {
    var newUrl = url
    // A URL is returned unchanged if it contains "http" anywhere, which includes https, or
    // contains the base URL. Any other URL is completed, so "item/3" becomes BASE_PUSH_URL +
    // "/item/3".
    if(!newUrl.contains(ApiService.BASE_URL) && !newUrl.contains("http")) {
        newUrl = generateUrl(newUrl)
        return newUrl
    }

    return newUrl
}

// 补全相对url
fun generateUrl(partUrl: String): String {
    // A "/" is added only when the path lacks one, so "/a" and "a" give the same result.
    return if (partUrl.startsWith("/")) ApiService.BASE_PUSH_URL + partUrl else ApiService.BASE_PUSH_URL + "/" + partUrl
}

fun startUrl(webView: X5WebView, url: String?) {
    if (url == null) return

    // Uses the same rule as checkUrl. A null url loads nothing.
    val newUrl = if (url.contains(ApiService.BASE_URL) || url.contains("http")) {
        url
    } else {
        generateUrl(url)
    }

    Logger.e(url, "open_vebview_url")
    Logger.e(newUrl, "open_vebview_loadUrl")

    webView.loadUrl(newUrl)
}

@JvmName("startUrlSelf")
fun X5WebView.startUrl(url: String?) = startUrl(this, url)

fun copyClipboard(context: Context, url: String) {
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Puts url on the clipboard as plain text labelled "simple text", replacing the current clip.
    val clip = ClipData.newPlainText("simple text", url)
    clipboardManager.setPrimaryClip(clip)
    Toast.makeText(context, "已复制内容到剪切板", Toast.LENGTH_SHORT).show()
}

fun showLoading(
    activity: Activity?,
    spinKitView: SpinKitView?,
    isShow: Boolean
) {
    // Does nothing when either argument is null. Hiding uses GONE, so the spinner frees its layout
    // space.
    if (activity != null && spinKitView != null) {
        if (isShow) {
            spinKitView.visibility = View.VISIBLE
        } else {
            spinKitView.visibility = View.GONE
        }
    }
}

@JvmName("showLoadingSelf")
fun Activity.showLoading(spinKitView: SpinKitView?, isShow: Boolean) = showLoading(this, spinKitView, isShow)

fun bytes2kb(bytes: Long): String {
    val filesize = BigDecimal(bytes)
    val megabyte = BigDecimal(1024 * 1024)
    // Divides to two decimals, rounding away from zero. So 1,048,577 bytes gives 1.01 and "1.01M",
    // while exactly 1,048,576 gives 1.00, which is not above 1 and falls through to "1024.0K".
    val megabytes = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP).toFloat()
    if (megabytes > 1) {
        return "${megabytes}M"
    }
    // For 512,000 bytes the megabyte value is 0.49, so this step yields 500.00 and "500.0K".
    val kilobytes = filesize.divide(BigDecimal(1024), 2, BigDecimal.ROUND_UP).toFloat()
    return "${kilobytes}K"
}

fun openBrowser(context: Context, link: String) {
    // A failure to start, such as no app able to open the link, is caught and only printed.
    try {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val uri = Uri.parse(link)
        intent.data = uri
        context.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
