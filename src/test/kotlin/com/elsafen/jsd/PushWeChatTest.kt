/*
 * Robolectric tests for the push and WeChat entry points. Push tests send the JPush broadcasts to
 * the app's own package and check where the registration id is stored and which screen a tapped
 * notification opens. WeChat is not installed here, so those tests check the SDK's log lines
 * through sdkLogged and drive WXPayEntryActivity with a PayResp bundle built like the one WeChat
 * sends. The pay test runs a cancelled and then a successful payment against one web page.
 */
package com.elsafen.jsd

import android.content.Intent
import com.alibaba.fastjson.JSON
import com.elsafen.jsd.constent.Constant
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.ui.activity.WebViewActivity
import com.elsafen.jsd.wxapi.WXPayEntryActivity
import com.orhanobut.hawk.Hawk
import com.tencent.mm.opensdk.channel.a.a as MMessage
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushWeChatTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Matches by prefix, since only the start of the SDK's log text is fixed.
     */
    private fun sdkLogged(text: String) = ShadowLog.getLogs().any { it.msg.startsWith(text) }

    private fun push(action: String, key: String, value: String) {
        // setPackage limits delivery to this app's receivers; idling lets them run before the
        // caller asserts.
        app.sendBroadcast(Intent("cn.jpush.android.intent.$action").setPackage(app.packageName).putExtra(key, value))
        idle()
    }

    @Test
    fun pushReceiver() {
        push("REGISTRATION", "cn.jpush.android.REGISTRATION_ID", "160a3797c8d1e2f")
        assertEquals("160a3797c8d1e2f", Hawk.get<String>(Constant.JPUSH_REGISTRATION_ID))
        // A payload with event_params opens WebViewActivity, whose OpenWebViewExtra JSON carries
        // the url, the style and isJpush set to true.
        push("NOTIFICATION_OPENED", "cn.jpush.android.EXTRA", """{"event_params":{"url":"pages/act/618","style":"style02"}}""")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, open.component!!.className)
        val extra = JSON.parseObject(open.getStringExtra("OpenWebViewExtra"))
        assertEquals(listOf("pages/act/618", "style02", true), listOf(extra["url"], extra["style"], extra["isJpush"]))
        // Without event_params the same broadcast opens MainActivity instead.
        push("NOTIFICATION_OPENED", "cn.jpush.android.EXTRA", """{"msg":"hi"}""")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** WeChat isn't installed here: the SDK refuses to register (it checks WeChat's signature first, before the id). */
    @Test
    fun appRegisterOnWeChatBroadcast() {
        // A fresh install: no pay has stored an app id yet, so the receiver registers with APP_ID.
        app.sendBroadcast(Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP").setPackage(app.packageName))
        idle()
        // This log line is the only visible result when WeChat is missing.
        assertTrue(sdkLogged("register app failed for wechat app signature check failed"))
    }

    /** The pay result as WeChat delivers it to the app's WXPayEntryActivity. */
    private fun payResult(errCode: Int): WXPayEntryActivity {
        val content = "weixin://pay"
        // PayResp writes its fields into the bundle, with the same prepayid as the order below.
        val extras = android.os.Bundle().also { PayResp().apply { this.errCode = errCode; prepayId = "wx2024" }.toBundle(it) }
        val intent = Intent(app, WXPayEntryActivity::class.java).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_sdkVersion", 638058496)
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_checksum", MMessage.a(content, 638058496, "com.tencent.mm"))
        // Idles so the activity has handled the result before the caller checks it.
        return Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).setup().get().also { idle() }
    }

    @Test
    fun weChatPayFromPage() {
        val page = pageOf(openWebView()).apply { finish() }
        val order = """{"appid":"wx8a1b2c3d4e5f6a7b","partnerid":"1900000109","prepayid":"wx2024","package":"Sign=WXPay",
            "noncestr":"5K8264ILTKCH16CQ","timestamp":"1412000000","sign":"C380BEC2BFD727A4B6845133519F3AD6"}"""
        // The page's wxpay call takes the order JSON; its appid is stored under appid_wx.
        page.call("wxpay", order)
        assertEquals("wx8a1b2c3d4e5f6a7b", Hawk.get<String>("appid_wx"))
        // WeChat isn't installed: the SDK gets the page's app id, then refuses the request at its signature check.
        assertTrue(sdkLogged("createWXAPI, appId = wx8a1b2c3d4e5f6a7b"))
        assertTrue(sdkLogged("sendReq failed for wechat app signature check failed"))
        // Error code -2 is the SDK's user-cancel code; the entry activity closes and the page
        // stays where it was.
        val cancelled = payResult(-2)
        assertTrue(cancelled.isFinishing)
        assertNotEquals(ApiService.ORDER_LIST, page.sys.lastLoadedUrl)
        page.call("wxpay", order)
        // A result of 0 sends the page that started the payment to ORDER_LIST.
        payResult(0)
        assertEquals(ApiService.ORDER_LIST, page.sys.lastLoadedUrl)
    }
}
