package com.elsafen.jsd.run

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.elsafen.jsd.MainActivity
import com.elsafen.jsd.R
import com.elsafen.jsd.startServer
import com.elsafen.jsd.view.X5WebView
import com.elsafen.jsd.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (mvn -B -ntp test -Prun): the shop server's replacement, then the app
 * from the manifest's launcher, printing what the screens show. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val server = startServer()
        println("shop server: " + server.url())
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = start(launch)
        waitFor { ShadowDialog.getLatestDialog() != null }
        val privacy = ShadowDialog.getLatestDialog() as MaterialDialog
        show(privacy)
        println("user taps: " + privacy.getActionButton(WhichButton.POSITIVE).text)
        privacy.getActionButton(WhichButton.POSITIVE).performClick()
        var next: Intent? = null
        waitFor { next = shadowOf(splash).nextStartedActivity; next != null }
        val main = start(next!!) as MainActivity
        repeat(20) { Thread.sleep(100); shadowOf(android.os.Looper.getMainLooper()).idle() }
        (ShadowDialog.getShownDialogs() - privacy).forEach { show(it) }
        for (tab in listOf(R.id.navigation_category, R.id.navigation_cart, R.id.navigation_service, R.id.navigation_home)) {
            main.navigation.selectedItemId = tab
            shadowOf(android.os.Looper.getMainLooper()).idle()
            printTab(main)
        }
        // A later launch: the server's splash picture with the skip countdown.
        val later = start(launch)
        val picture = later.findViewById<ImageView>(R.id.imageView)
        waitFor { picture.drawable != null }
        println("splash picture: " + picture.drawable.intrinsicWidth + "x" + picture.drawable.intrinsicHeight
            + ", " + later.findViewById<TextView>(R.id.jumpBtn).text)
        server.stop()
    }

    private fun start(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        println("screen: " + activity.javaClass.simpleName)
        return activity
    }

    private fun show(dialog: Dialog) {
        println("dialog: " + texts(dialog.window!!.decorView).joinToString(" | "))
    }

    private fun printTab(main: MainActivity) {
        val item = main.navigation.menu.findItem(main.navigation.selectedItemId)
        val page = main.supportFragmentManager.fragments.first { it.isVisible }.requireView().findViewById<X5WebView>(R.id.webView)
        println("tab: " + item.title + ", page: " + shadowOf(page.view as android.webkit.WebView).lastLoadedUrl)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
