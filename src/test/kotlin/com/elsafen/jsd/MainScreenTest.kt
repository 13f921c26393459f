/*
 * Robolectric tests for the splash screen and the main screen. They check which start picture the
 * splash loads, how its countdown and privacy dialog behave, and how the bottom navigation shows,
 * reuses, reloads and restores tab fragments. They also cover the screen's response to intents,
 * refresh events, a pull gesture and the soft keyboard. The top-level helpers run the paused main
 * looper, build MainActivity, click a menu item, and reach a tab's fragment by tag and its
 * X5WebView's platform WebView shadow, where most assertions look. Tests that need the backend
 * start it with startServer and stop it in finally, so a failed assertion never leaves it running.
 */
package com.elsafen.jsd

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.elsafen.jsd.event.*
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.ui.activity.LoginActivity
import com.elsafen.jsd.ui.activity.SplashActivity
import com.elsafen.jsd.ui.fragment.HomeFragment
import com.elsafen.jsd.ui.fragment.ServiceFragment
import com.elsafen.jsd.view.X5WebView
import com.orhanobut.hawk.Hawk
import com.tencent.smtt.sdk.CookieManager
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * A page address the tests load into a tab's web view, so a later assertion can tell whether the
 * tab kept it or was sent back to its own URL.
 */
private const val OTHER = "https://www.shop.example/m/goods.html"

/**
 * Advances the paused main looper's clock by ms and runs every task due by then; with the default
 * 0 it only runs what is already due.
 */
private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup()
/**
 * Clicks the menu item's view inside the bottom bar, then idles so the fragment transaction the
 * click starts is committed before the caller looks at fragments.
 */
private fun MainActivity.tab(id: Int) = navigation.findViewById<View>(id).performClick().also { idle() }
/**
 * Finds a tab's fragment by its tag; the !! throws if that tab has never been shown, so call tab
 * first for any page but home.
 */
private fun MainActivity.page(tag: String) = supportFragmentManager.findFragmentByTag(tag)!!
/**
 * requireView throws if the fragment's view was never created, for example while it is detached.
 */
private fun MainActivity.web(tag: String) = page(tag).requireView().findViewById<X5WebView>(R.id.webView)
/**
 * Casts the wrapper's view to the platform WebView so Robolectric's shadow can report
 * lastLoadedUrl, reloadInvocations, cache clearing and the installed client; any other view type
 * fails with ClassCastException.
 */
private fun X5WebView.sys() = shadowOf(view as android.webkit.WebView)
/**
 * Calls the client the app installed as if the page had started loading url, with no favicon, so
 * the app records that URL without any real load.
 */
private fun X5WebView.started(url: String) = sys().webViewClient.onPageStarted(view as android.webkit.WebView, url, null)

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /** Activities of earlier tests are never destroyed, so their static home tab would linger. */
    @Before
    fun forgetEarlierTestsHomeTab() {
        MainActivity.mHomeFragment = null
    }

    @Test
    fun laterLaunchShowsThe3xPictureCountsDownThenOpensMain() {
        // No 2x entry, and 1x listed before 3x: the preference must still pick 3x.
        val settings = File.createTempFile("settings", ".json").apply { deleteOnExit() }
        settings.writeText("""{"android":{"Android_StartPicture":{"default":"/1x.png"},
            "Android_StartPicture3x":{"default":"/3x.png"},"Android_StartPicture4x":{"default":"/4x.png"}}}""")
        // Set before startServer and cleared in finally, so later tests in the same JVM never see
        // this settings file.
        System.setProperty("shop.settings", settings.path)
        val server = startServer()
        try {
            // Marks the app as already opened, so the splash takes the picture path instead of the
            // privacy dialog the next test gets when the key is absent.
            Hawk.put("IsFirstOpen", false)
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val jump = splash.findViewById<Button>(R.id.jumpBtn)
            // Polled because the skip button only turns visible after asynchronous work; it then
            // reads 3 seconds left.
            waitFor { jump.visibility == View.VISIBLE }
            assertEquals("跳过(3s)", jump.text.toString())
            // Glide tags the ImageView with its request, which names the url it loads.
            val picture = splash.findViewById<View>(R.id.imageView).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
            // The request text contains the model URL, so the server's base URL plus /3x.png shows
            // 3x was chosen over the 1x and 4x entries.
            assertTrue(picture.toString().contains("[model=${server.url()}/3x.png"))
            waitFor { splash.findViewById<ImageView>(R.id.imageView).drawable != null }
            // One simulated second takes the label from 3s to 2s.
            idle(1000)
            assertEquals("跳过(2s)", jump.text.toString())
            // After two more seconds, three in all, the splash starts MainActivity and finishes
            // itself.
            idle(2000)
            assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
            assertTrue(splash.isFinishing)
            // A skip opens MainActivity once: the countdown stops with the splash.
            val skipped = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // The button is waited for before clicking, since a click on a still hidden button
            // would prove nothing.
            skipped.findViewById<Button>(R.id.jumpBtn).apply { waitFor { visibility == View.VISIBLE } }.performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(skipped).nextStartedActivity.component!!.className)
            idle(3000)
            // nextStartedActivity removes what it returns, so null after three more seconds means
            // the countdown started nothing further.
            assertNull(shadowOf(skipped).nextStartedActivity)
        } finally {
            server.stop()
            System.clearProperty("shop.settings")
        }
    }

    @Test
    fun privacyExitFinishesAndTheDialogComesBackNextLaunch() {
        // No IsFirstOpen value is stored here, so the splash shows the privacy dialog, polled for
        // below.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        assertTrue(splash.isFinishing)
        // Exiting stores nothing, which is why the next launch asks again.
        assertFalse(Hawk.contains("IsFirstOpen"))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The count includes the first launch's dialog, so 2 means the second launch showed its
        // own.
        waitFor { ShadowDialog.getShownDialogs().size == 2 }
    }

    @Test
    fun fiveTabsAreShownReusedAndReloadedAndBackTwiceExits() {
        val main = startMain().get()
        // Five menu items, one per tab fragment tag used below.
        assertEquals(5, main.navigation.menu.size())
        val home = main.page("home")
        assertTrue(home.isVisible)
        assertEquals(ApiService.HOME_URL, main.web("home").sys().lastLoadedUrl)
        main.tab(R.id.navigation_category)
        assertTrue(main.page("category").isVisible && home.isHidden)
        assertEquals(ApiService.CATEGORY_URL, main.web("category").sys().lastLoadedUrl)
        main.tab(R.id.navigation_home)
        // Going back to home gives the same instance, so tabs are hidden and shown rather than
        // rebuilt.
        assertSame(home, main.page("home"))
        assertTrue(home.isVisible && main.page("category").isHidden)
        main.tab(R.id.navigation_home)
        // Clicking the already selected home tab reloads its page exactly once instead of
        // switching.
        assertEquals(1, main.web("home").sys().reloadInvocations)
        // No session cookie at all: 我的 opens the login
        CookieManager.getInstance().removeAllCookie()
        main.tab(R.id.navigation_mine)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The loading spinner must not stay visible after the login screen is started instead of
        // the mine page.
        assertEquals(View.GONE, main.findViewById<View>(R.id.spinKitView).visibility)
        main.onBackPressed()
        idle()
        // The first back press only shows the exit_app toast, read from the toast view's standard
        // message TextView.
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text)
        assertFalse(main.isFinishing)
        // A second press that comes straight after the first finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun theTabSurvivesRecreation() {
        val controller = startMain()
        controller.get().tab(R.id.navigation_cart)
        // Recreation keeps the fragment manager's fragments, so the selected item and hidden
        // states must come back with it.
        controller.recreate()
        idle()
        val main = controller.get()
        assertEquals(R.id.navigation_cart, main.navigation.selectedItemId)
        assertTrue(main.page("cart").isVisible && main.page("home").isHidden)
    }

    @Test
    fun notificationsOffOfferTheSystemSettings() {
        // Set before MainActivity starts, so the start-up check sees notifications switched off
        // and shows the dialog.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val main = startMain().get()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The positive button opens the system page with this action string.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun switchDataIntentSelectsThatTab() {
        val server = startServer()
        try {
            val controller = startMain()
            // newIntent delivers the intent to the running activity's onNewIntent, where the
            // SwitchData value picks the tab.
            controller.newIntent(Intent(controller.get(), MainActivity::class.java).putExtra("SwitchData", "service"))
            idle()
            assertEquals(R.id.navigation_service, controller.get().navigation.selectedItemId)
            assertTrue(controller.get().page("service").isVisible)
            controller.newIntent(Intent(controller.get(), MainActivity::class.java).putExtra("SwitchData", "member"))
            // Without a login the member value still checks the mine item.
            assertEquals(R.id.navigation_mine, controller.get().navigation.selectedItemId)
            // Logged in now, with 我的 already checked over the service page: "member" must still show the mine page
            server.register("13800138009")
            controller.newIntent(Intent(controller.get(), MainActivity::class.java).putExtra("SwitchData", "member"))
            // Polled rather than asserted at once, since the page may appear only after further
            // queued work.
            waitFor { controller.get().supportFragmentManager.findFragmentByTag("mine")?.isVisible == true }
            assertEquals(R.id.navigation_mine, controller.get().navigation.selectedItemId)
            // Coming back to the app keeps the page the user reached on the mine tab
            controller.get().web("mine").loadUrl(OTHER)
            // A pause and resume must not make the mine tab load its start URL again.
            controller.pause().resume()
            assertEquals(OTHER, controller.get().web("mine").sys().lastLoadedUrl)
        } finally {
            server.stop()
        }
    }

    @Test
    fun refreshEventsReloadOrReturnTabsToTheirPages() {
        val server = startServer()
        try {
            val main = startMain().get()
            // Both tabs are visited first so their fragments and web views exist when the events
            // arrive.
            main.tab(R.id.navigation_category)
            main.tab(R.id.navigation_cart)
            // Even with a sid cookie stored, the mine tab ends up starting the login screen, which
            // is polled for below.
            CookieManager.getInstance().setCookie(ApiService.LOGIN_URL, "sid=none")
            main.tab(R.id.navigation_mine)
            var login: Intent? = null
            waitFor { login = shadowOf(main).nextStartedActivity; login != null }
            // Hands result code 202 with no data back to the main activity for that login request.
            shadowOf(main).receiveResult(login, 202, null)
            idle()
            // Each web view's client is told its current page: home and cart are on their own
            // URLs, category is on OTHER.
            main.web("home").started(ApiService.HOME_URL)
            main.web("category").apply { loadUrl(OTHER); started(OTHER) }
            main.web("cart").started(ApiService.CART_URL)
            // All four refresh events are posted; the checks that follow rely on each being
            // handled before its post returns.
            listOf(RefreshHomeEvent(), RefreshCategoryEvent(), RefreshCartEvent(), RefreshMineEvent()).forEach { EventBus.getDefault().post(it) }
            // On its own page, home reloads once and clears its cache.
            assertEquals(1, main.web("home").sys().reloadInvocations)
            assertTrue(main.web("home").sys().wasClearCacheCalled())
            // Category was away from its page, so it is loaded back to CATEGORY_URL instead of
            // reloaded.
            assertEquals(ApiService.CATEGORY_URL, main.web("category").sys().lastLoadedUrl)
            assertEquals(1, main.web("cart").sys().reloadInvocations)
            assertEquals(1, main.web("mine").sys().reloadInvocations)
        } finally {
            server.stop()
        }
    }

    @Test
    fun pullingTheHomePageReloadsHomeAfterASecond() {
        val main = startMain().get()
        val home = main.page("home") as HomeFragment
        // Moving away from home first lets the final assertion show that the pull sent it back to
        // HOME_URL.
        home.mWebView.loadUrl(OTHER)
        val layout = home.mSwipeRefreshLayout
        // Measures and lays out the refresh layout at 1080 by 1920 so it has a size and can track
        // a drag.
        layout.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout.layout(0, 0, 1080, 1920)
        // Sends touch events at x 0 with the given y, all stamped at time 0, straight to the
        // layout.
        val touch = { action: Int, y: Float -> layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0)) }
        assertEquals(main.getString(R.string.pull_load_refresh), layout.findViewById<TextView>(R.id.text_view).text.toString())
        // Press at 100 and drag to 400, 300 pixels in all, passing 150 on the way so the move is
        // seen as a drag.
        touch(MotionEvent.ACTION_DOWN, 100f); touch(MotionEvent.ACTION_MOVE, 150f); touch(MotionEvent.ACTION_MOVE, 400f)
        // Past the threshold the header changes from the pull prompt to the text asserted here.
        assertEquals("\u677e\u5f00\u5237\u65b0", layout.findViewById<TextView>(R.id.text_view).text.toString())
        touch(MotionEvent.ACTION_UP, 400f)
        // The home reload comes one simulated second after the finger lifts.
        idle(1000)
        assertEquals(ApiService.HOME_URL, home.mWebView.sys().lastLoadedUrl)
        assertTrue(home.mWebView.sys().wasClearCacheCalled())
    }

    @Test
    fun serviceTabMovesAboveTheKeyboard() {
        val main = startMain().get()
        main.tab(R.id.navigation_service)
        val service = main.page("service") as ServiceFragment
        // A zero height would make the subtraction below prove nothing.
        assertTrue(main.navigation.height > 0)
        service.onSoftInputChanged(800)
        // The page scrolls by the keyboard height minus the bottom bar, e.g. a 150 px bar with an
        // 800 px keyboard gives 650.
        assertEquals(800 - main.navigation.height, service.mWebView.scrollY)
        service.onSoftInputChanged(0)
        // A keyboard height of 0 scrolls the page back to the top.
        assertEquals(0, service.mWebView.scrollY)
    }
}
