package com.elsafen.jsd

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elsafen.jsd.constent.Constant
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.ui.activity.CaptureActivity
import com.elsafen.jsd.ui.activity.LoginActivity
import com.elsafen.jsd.ui.activity.WebViewActivity
import com.elsafen.jsd.view.X5WebView
import com.google.zxing.client.android.Intents
import com.gzsll.jsbridge.WVJBWebView
import com.orhanobut.hawk.Hawk
import com.tencent.smtt.sdk.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shopserver.ShopServer

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The page side of a bridge web view: loads, calls the app as the page's script does, reads what the app evaluated. */
class Page(val x5: X5WebView) {
    val view = x5.view as WebView
    val sys = shadowOf(view)
    fun finish() = sys.webViewClient.onPageFinished(view, sys.lastLoadedUrl).also { idle() }
    fun send(json: String) = (sys.getJavascriptInterface(WVJBWebView.INTERFACE_NAME) as WVJBWebView.JsInterface).send(json).also { idle() }
    fun call(handler: String, data: String = "null") = send("""{"handlerName":"$handler","data":$data,"callbackId":"js_cb_$handler"}""")
    fun last(): JSONObject = JSON.parseObject(sys.lastEvaluatedJavascript
        .removePrefix("WebViewJavascriptBridge._handleMessageFromJava(").removeSuffix(");"))
    fun answer(handler: String): Any? = last().also { assertEquals("js_cb_$handler", it["responseId"]) }["responseData"]
}

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var server: ShopServer
    private lateinit var main: MainActivity
    private lateinit var home: Page

    @Before
    fun start() {
        server = startServer()
        MainActivity.mHomeFragment = null
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home = Page(MainActivity.mHomeFragment!!.mWebView).apply { finish() }
        shadowOf(main).clearNextStartedActivities()
    }

    @After
    fun stop() = server.stop()

    private fun tab(id: Int, tag: String): Page {
        main.navigation.selectedItemId = id
        idle()
        if (id == R.id.navigation_mine) { // not logged in: the login screen's 202 shows the mine page
            var login: Intent? = null
            waitFor { login = shadowOf(main).nextStartedActivity; login != null }
            shadowOf(main).receiveResult(login, 202, null)
            idle()
        }
        val page = Page(main.supportFragmentManager.findFragmentByTag(tag)!!.view!!.findViewById<X5WebView>(R.id.webView)!!)
        page.sys.webViewClient.onPageStarted(page.view, page.sys.lastLoadedUrl, null)
        return page
    }

    @Test
    fun roundTrip() {
        home.call("getVersion")
        assertEquals("1.0.0", home.answer("getVersion"))
        var answer: Any? = null
        home.x5.callHandler("closeshade", "true") { answer = it }
        val message = home.last()
        assertEquals("closeshade", message["handlerName"])
        assertEquals("true", message["data"])
        home.send("""{"responseId":"${message["callbackId"]}","responseData":{"closed":true}}""")
        assertEquals(true, (answer as JSONObject)["closed"])
    }

    @Test
    fun tabPageOpensScreens() {
        home.call("push", """{"url":"pages/goods","style":"style01"}""")
        val push = shadowOf(main).nextStartedActivityForResult
        assertEquals(WebViewActivity::class.java.name, push.intent.component!!.className)
        assertEquals("pages/goods", JSON.parseObject(push.intent.getStringExtra("OpenWebViewExtra"))["url"])
        assertEquals(200, push.requestCode)
        home.call("switch", "\"cart\"")
        assertEquals("cart", shadowOf(main).nextStartedActivity.getStringExtra("SwitchData"))
        home.call("load")
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertEquals(101, login.requestCode)
    }

    @Test
    fun tabPageActsInPlace() {
        Hawk.put(Constant.JPUSH_REGISTRATION_ID, "1a0018970a8e4c3f")
        home.call("getPushRegistrationId")
        assertEquals("1a0018970a8e4c3f", home.answer("getPushRegistrationId"))
        home.call("setStatusBarColor", "\"#FF8800\"")
        assertEquals(Color.parseColor("#FF8800"), main.window.statusBarColor)
        home.call("setStatusBarColor", "\"#fff\"") // a shorthand it can't parse leaves the colour
        assertEquals(Color.parseColor("#FF8800"), main.window.statusBarColor)
        home.call("shearPlate", "\"SN-2024-0001\"")
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("SN-2024-0001", clipboard.primaryClip!!.getItemAt(0).text)
        home.call("jsClearCacheFile")
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast())
        assertTrue(home.sys.wasClearCacheCalled())
        home.call("showkeyboard")
        assertTrue(shadowOf(main.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible)
    }

    @Test
    fun tabPageRefreshesTabs() {
        val category = tab(R.id.navigation_category, "category")
        val cart = tab(R.id.navigation_cart, "cart")
        waitFor { CookieManager.getInstance().getCookie(ApiService.LOGIN_URL) != null }
        val tabs = listOf(home, category, cart, tab(R.id.navigation_mine, "mine"))
        home.sys.webViewClient.onPageStarted(home.view, ApiService.HOME_URL, null)
        home.call("addcart")
        assertEquals(1, cart.sys.reloadInvocations)
        home.call("refreshPage")
        assertEquals(1, category.sys.reloadInvocations)
        for (call in listOf("loginsuccess", "logoutsuccess")) {
            val before = tabs.map { it.sys.reloadInvocations + 1 }
            home.call(call)
            assertEquals(call, before, tabs.map { it.sys.reloadInvocations })
        }
    }

    @Test
    fun tabPageScansQrCode() {
        home.call("qrcodescan")
        assertEquals(CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).nextStartedActivity.action)
        assertNull(shadowOf(main).nextStartedActivity)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
        home.call("qrcodescan")
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component!!.className)
        assertEquals(111, scan.requestCode and 0xffff)
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "https://m.example.cn/goods/42"))
        idle()
        assertEquals("https://m.example.cn/goods/42", home.answer("qrcodescan"))
    }
}
