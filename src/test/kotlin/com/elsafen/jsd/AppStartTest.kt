package com.elsafen.jsd

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.elsafen.jsd.api.CacheInterceptor
import com.elsafen.jsd.retrofit.OkHttpUtils
import com.elsafen.jsd.ui.activity.SplashActivity
import com.orhanobut.hawk.Hawk
import okhttp3.logging.HttpLoggingInterceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationBuildsTheSharedClient() {
        val client = OkHttpUtils.getClient()
        assertNotNull(client.cache())
        assertTrue(client.interceptors().any { it is CacheInterceptor })
        assertTrue(client.networkInterceptors().any { it is HttpLoggingInterceptor })
    }

    @Test
    fun firstLaunchAgreeOpensMain() {
        val server = startServer()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            waitFor { ShadowDialog.getLatestDialog() != null }
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            assertFalse(Hawk.get("IsFirstOpen", true))
            var next: android.content.Intent? = null
            waitFor { next = shadowOf(splash).nextStartedActivity; next != null }
            assertEquals(MainActivity::class.java.name, next!!.component!!.className)
            assertTrue(splash.isFinishing)
        } finally {
            server.stop()
        }
    }
}
