package com.elsafen.jsd

import android.os.Looper
import com.elsafen.jsd.api.RetrofitClient
import org.robolectric.Shadows.shadowOf
import shopserver.ShopServer

/** Starts the shop server's replacement on this machine and points every call at it. */
fun startServer(): ShopServer {
    val server = ShopServer.start(0)
    System.setProperty(RetrofitClient.SERVER_PROPERTY, server.url())
    return server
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
