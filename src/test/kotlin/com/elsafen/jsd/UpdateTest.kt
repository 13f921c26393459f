package com.elsafen.jsd

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.elsafen.jsd.retrofit.OkHttpUtils
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import shopserver.ShopServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var server: ShopServer

    @Before fun start() { server = startServer() }
    @After fun stop() { server.stop(); System.clearProperty("shop.settings") }

    /** Serves an edition (newer than the manifest's 100 unless changed), starts MainActivity, waits for its reply. */
    private fun mainWith(vararg change: Pair<String, Any>): Pair<MainActivity, Dialog?> {
        val edition = mutableMapOf<String, Any>("versionCode" to "101", "versionName" to "1.0.1", "appDes" to "修复<br>优化",
            "Internalupdate" to "true", "forcedUpdate" to false, "JumpToBrowserLinks" to "", "apkPath" to "/download/jsd.apk")
        edition.putAll(change)
        val file = File.createTempFile("settings", ".json").apply { deleteOnExit() }
        file.writeText(JSONObject(mapOf("edition" to edition, "android" to emptyMap<String, Any>())).toJSONString())
        System.setProperty("shop.settings", file.path)
        MainActivity.mHomeFragment = null // left by an earlier test's MainActivity
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowLog.getLogsForTag("版本信息").isNotEmpty() }
        return main to ShadowDialog.getLatestDialog()
    }

    @Test
    fun newerEditionDownloadsApkAndHandsItToInstaller() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        val (main, dialog) = mainWith()
        assertTrue(dialog!!.findViewById<TextView>(R.id.tv_title).text.contains("V1.0.1"))
        assertTrue(dialog.findViewById<TextView>(R.id.tv_size).text.matches(Regex("新版本大小:[0-9.]+KB")))
        assertEquals("修复\n优化", dialog.findViewById<TextView>(R.id.tv_description).text.toString())
        dialog.findViewById<View>(R.id.btn_update).performClick()
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val install = shadowOf(main).nextStartedActivityForResult
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.number_progress_bar).progress)
        assertEquals(MainActivity.INSTALL_REQUEST_CODE, install.requestCode)
        assertEquals(Intent.ACTION_VIEW, install.intent.action)
        assertEquals("application/vnd.android.package-archive", install.intent.type)
        val uri = install.intent.data!!
        assertEquals("content", uri.scheme)
        assertEquals("com.elsafen.jsd.fileprovider", uri.authority)
        val served = OkHttpUtils.getClient().newCall(Request.Builder().url(server.url() + "/download/jsd.apk").build()).execute().body()!!.bytes()
        assertArrayEquals(served, File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), uri.lastPathSegment!!).readBytes())
    }

    @Test
    fun browserEditionOpensLinkAndMarketLinkOpensStore() {
        val (main, dialog) = mainWith("Internalupdate" to "false", "JumpToBrowserLinks" to "http://www.shop.example/app.html")
        dialog!!.findViewById<View>(R.id.btn_update).performClick()
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://www.shop.example/app.html", browser.dataString)
        dialog.findViewById<View>(R.id.updateNormal).performClick()
        assertEquals("market://details?id=com.elsafen.jsd", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun failedDownloadShowsToastAndUpdateButtonAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        val (main, dialog) = mainWith("apkPath" to "http://127.0.0.1:1/jsd.apk")
        val button = dialog!!.findViewById<View>(R.id.btn_update)
        button.performClick()
        assertEquals(View.GONE, button.visibility)
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.download_failed) }
        assertEquals(View.VISIBLE, button.visibility)
    }

    @Test
    fun editionNotNewerShowsNoDialog() {
        assertNull(mainWith("versionCode" to "100").second)
    }
}
