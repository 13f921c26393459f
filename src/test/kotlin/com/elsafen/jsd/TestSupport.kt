package com.elsafen.jsd

import android.os.Looper
import com.elsafen.jsd.api.RetrofitClient
import com.elsafen.jsd.retrofit.OkHttpUtils
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.FormBody
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import shopserver.ShopServer

/** Starts the shop server's replacement on this machine and points every call at it. */
fun startServer(): ShopServer {
    val server = ShopServer.start(0)
    System.setProperty(RetrofitClient.SERVER_PROPERTY, server.url())
    return server
}

/** Points every call at a server that answers each with an HTML page, as a proxy's error page would. */
fun startHtmlServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("<html>502</html>".toByteArray()) } }
    start()
    System.setProperty(RetrofitClient.SERVER_PROPERTY, "http://127.0.0.1:${address.port}")
}

/** Runs the main looper until the condition holds; network replies arrive on other threads. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A server call through the app's own client, so it is made in the app's session. */
fun ShopServer.call(path: String, vararg f: String) {
    val req = Request.Builder().url(url() + path).header("X-Requested-isWEBAPP", "YES")
    if (f.isNotEmpty()) req.post(FormBody.Builder().apply { for (i in f.indices step 2) add(f[i], f[i + 1]) }.build())
    OkHttpUtils.getClient().newCall(req.build()).execute().close()
}

/** Registers the mobile (which logs the app's session in), then sets a password if one is given. */
fun ShopServer.register(mobile: String, password: String? = null) {
    call("/m/vcode-index-passport.html")
    call("/m/passport-send_vcode_sms.html", "mobile", mobile, "img_vcode", lastCaptcha())
    call("/m/passport-create.html", "pam_account[login_name]", mobile, "vcode", lastSms(mobile), "isAgree[isAgree]", "1")
    if (password == null) return
    call("/m/passport-member_vcode.html", "account", mobile)
    call("/m/passport-reset_password-doreset.html", "account", mobile, "vcode", lastSms(mobile),
        "new_password", password, "new_password1", password)
}
