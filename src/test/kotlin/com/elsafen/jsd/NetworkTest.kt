/*
 * Tests of the Retrofit services against the test server. One test registers a user and checks
 * that the session cookie stored in the X5 CookieManager is accepted by both ApiService and
 * MyApiService. Another checks that a GET answer is served from the cache once the server is
 * stopped and no network is active.
 */
package com.elsafen.jsd

import android.content.Context
import android.net.ConnectivityManager
import com.elsafen.jsd.api.RetrofitClient
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.httpinterface.MyApiService
import com.tencent.smtt.sdk.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Builds a fresh ApiService from the client RetrofitClient returns for the base URL on each
     * call.
     */
    private fun api() = RetrofitClient.getInstance(context, ApiService.BASE_URL).create(ApiService::class.java)

    @Test
    fun callsKeepTheServersSessionThroughTheStoredCookie() {
        val server = startServer()
        try {
            val mobile = "13800000001"
            // The captcha image is fetched first so the server has a captcha to check; close
            // releases the response body.
            api().getVcodeImage().blockingFirst().close()
            assertTrue(api().sendVcodeOnRegister(mobile, server.lastCaptcha()).blockingFirst().string().contains("success"))
            // Registers with the SMS code the server recorded for this mobile, which leaves a sid
            // cookie for LOGIN_URL.
            api().checkRegisterFrom(mobile, server.lastSms(mobile), "", "1").blockingFirst().close()
            val cookie = CookieManager.getInstance().getCookie(ApiService.LOGIN_URL)
            assertTrue(cookie.startsWith("sid="))
            // The cookie is passed explicitly, and the server must still know the session it
            // names.
            assertTrue(api().checkLogin(cookie).blockingFirst().string().contains("success"))
            val my = RetrofitClient.getInstance(context, MyApiService.BASE_URL).create(MyApiService::class.java)
            // A client for MyApiService's base URL accepts the same cookie, so both hosts share
            // one session.
            assertTrue(my.checkLogin(cookie).blockingFirst().string().contains("success"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun getIsAnsweredFromTheCacheWithoutNetwork() {
        val server = startServer()
        // A GET answered online, before the server stops.
        val online = api().getAppInfoData().blockingFirst().string()
        server.stop()
        // With no active network, the next call must not reach the server.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // The server is gone, so an equal body can only come from the cached response.
        assertEquals(online, api().getAppInfoData().blockingFirst().string())
    }
}
