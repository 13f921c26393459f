package com.elsafen.jsd

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.ui.activity.ForgetPasswordActivity
import com.elsafen.jsd.ui.activity.LoginActivity
import com.elsafen.jsd.ui.activity.RegisterCompleteActivity
import com.elsafen.jsd.ui.fragment.MineFragment
import com.tencent.smtt.sdk.CookieManager
import io.reactivex.plugins.RxJavaPlugins
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shopserver.ShopServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: ShopServer
    private val mobile = "13800138000"

    @Before fun start() { CookieManager.getInstance().removeAllCookie(); server = startServer() }
    @After fun stop() { server.stop(); RxJavaPlugins.reset() }

    class Events { val got = mutableListOf<String>(); @Subscribe fun on(e: Any) { got += e.javaClass.simpleName } }

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /** The latest toast's text; ToastUtils puts it in the toast's own message view. */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
        ?: ShadowToast.getTextOfLatestToast()

    private fun register(password: String? = null) = server.register(mobile, password)

    private fun main(): MainActivity {
        MainActivity.mHomeFragment = null // left by an earlier test's MainActivity
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { CookieManager.getInstance().getCookie(ApiService.LOGIN_URL) != null }
        return main
    }

    @Test
    fun mineTabOpensLoginAndPasswordLoginShowsMinePage() {
        register("abc123")
        CookieManager.getInstance().removeAllCookie() // the app starts in a new session, not logged in
        val main = main()
        val home = MainActivity.mHomeFragment!!.mWebView.view as WebView
        shadowOf(home).webViewClient.onPageFinished(home, ApiService.HOME_URL)
        main.click(R.id.navigation_mine)
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(100, asked.requestCode)
        assertTrue(asked.intent.getBooleanExtra("isMine", false))
        val login = Robolectric.buildActivity(LoginActivity::class.java, asked.intent).setup().get()
        login.type(R.id.phoneNumberEditT, mobile)
        login.type(R.id.passwordEditT, "abc124")
        login.click(R.id.signButton)
        waitFor { toast() == "用户名或密码错误" }
        val events = Events().also { EventBus.getDefault().register(it) }
        login.type(R.id.passwordEditT, "abc123")
        login.click(R.id.signButton)
        waitFor { login.isFinishing }
        EventBus.getDefault().unregister(events)
        assertEquals(202, shadowOf(login).resultCode)
        assertTrue(events.got.containsAll(listOf("RefreshHomeEvent", "RefreshCategoryEvent", "RefreshCartEvent", "RefreshMineEvent")))
        assertTrue(shadowOf(home).lastEvaluatedJavascript.contains("\"handlerName\":\"SensorsLogin\""))
        shadowOf(main).receiveResult(asked.intent, 202, null)
        shadowOf(Looper.getMainLooper()).idle()
        val mine = main.supportFragmentManager.findFragmentByTag("mine") as MineFragment
        assertTrue(mine.isVisible)
        assertEquals(ApiService.MINE_URL, shadowOf(mine.mWebView.view as WebView).lastLoadedUrl)
    }

    @Test
    fun backFromMineLoginRestoresTabAndLoggedInMineShowsPage() {
        val main = main()
        MainActivity.tab_index = R.id.navigation_home
        main.click(R.id.navigation_mine)
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        login.click(R.id.toolbarBack)
        assertTrue(login.isFinishing)
        assertEquals(R.id.navigation_home, main.navigation.selectedItemId)
        register() // logs the app's session in
        main.click(R.id.navigation_mine)
        waitFor { main.supportFragmentManager.findFragmentByTag("mine")?.isVisible == true }
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun passwordFieldRules() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val sign = login.findViewById<Button>(R.id.signButton)
        login.type(R.id.passwordEditT, "abc123")
        assertFalse(sign.isEnabled)
        login.click(R.id.signButton)
        assertEquals("手机号不能为空", toast())
        login.type(R.id.phoneNumberEditT, "1380013800")
        assertTrue(sign.isEnabled)
        login.click(R.id.signButton)
        assertEquals("手机号格式不正确", toast())
        login.type(R.id.passwordEditT, "")
        assertFalse(sign.isEnabled)
    }

    @Test
    fun codeLoginSendsCodeWithCountdownAndLogsIn() {
        register()
        main() // the home page gets the SensorsLogin call
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.codeLoginTab)
        login.type(R.id.phoneNumberEditT, mobile)
        login.click(R.id.sendVerificationBtn)
        val send = login.findViewById<Button>(R.id.sendVerificationBtn)
        waitFor { send.text == "等待(60)" }
        assertFalse(send.isEnabled)
        login.type(R.id.passwordEditT, server.lastSms(mobile))
        login.click(R.id.signButton)
        waitFor { login.isFinishing }
        assertEquals(202, shadowOf(login).resultCode)
    }

    @Test
    fun loginWithNoMainScreenBehindStillCloses() {
        register("abc123")
        MainActivity.mHomeFragment = null // opened from a pushed page, with no main screen behind
        val byPassword = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        byPassword.type(R.id.phoneNumberEditT, mobile)
        byPassword.type(R.id.passwordEditT, "abc123")
        byPassword.click(R.id.signButton)
        waitFor { byPassword.isFinishing }
        val byCode = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        byCode.click(R.id.codeLoginTab)
        byCode.type(R.id.phoneNumberEditT, mobile)
        byCode.click(R.id.sendVerificationBtn)
        waitFor { byCode.findViewById<Button>(R.id.sendVerificationBtn).text == "等待(60)" }
        byCode.type(R.id.passwordEditT, server.lastSms(mobile))
        byCode.click(R.id.signButton)
        waitFor { byCode.isFinishing }
    }

    /** Switches the login tab before the main looper can hand the old tab the reply of a request it just sent. */
    private fun LoginActivity.leaveFor(tab: Int) {
        findViewById<View>(tab).performClick()
        supportFragmentManager.executePendingTransactions()
        Thread.sleep(1000) // the reply is back by now
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aLoginTabLeftMidwayDropsItsReplyAndCountdown() {
        register("abc123")
        val crashes = mutableListOf<Throwable>() // what a callback throws outside any catch ends the app
        RxJavaPlugins.setErrorHandler { crashes += it }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.phoneNumberEditT, mobile)
        login.type(R.id.passwordEditT, "abc123")
        login.findViewById<View>(R.id.signButton).performClick()
        login.leaveFor(R.id.codeLoginTab)
        login.type(R.id.phoneNumberEditT, mobile)
        login.click(R.id.sendVerificationBtn)
        waitFor { login.findViewById<Button>(R.id.sendVerificationBtn).text == "等待(60)" }
        login.type(R.id.passwordEditT, server.lastSms(mobile))
        login.findViewById<View>(R.id.signButton).performClick()
        login.leaveFor(R.id.passwordLoginTab)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(listOf<Throwable>(), crashes)
        assertFalse(login.isFinishing)
    }

    @Test
    fun forgottenPasswordIsResetWithCode() {
        register()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.forgetPasswordTextView)
        val forget = Robolectric.buildActivity(ForgetPasswordActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        forget.type(R.id.phoneNumberEditT, mobile)
        forget.click(R.id.sendVerificationBtn)
        val send = forget.findViewById<Button>(R.id.sendVerificationBtn)
        waitFor { send.text == "等待(60)" }
        assertFalse(send.isEnabled)
        forget.type(R.id.verificationCodeEdit, server.lastSms(mobile))
        forget.type(R.id.loginPasswordEdit, "abc123")
        forget.type(R.id.confirmPasswordEditT, "abc124")
        forget.click(R.id.commitBtn)
        waitFor { toast() == "两次输入的密码不一致" }
        forget.type(R.id.confirmPasswordEditT, "abc123")
        forget.click(R.id.commitBtn)
        waitFor { forget.isFinishing }
        assertEquals("密码重置成功", toast())
    }

    @Test
    fun registrationCompleteGoesHomeOrToMine() {
        val done = Robolectric.buildActivity(RegisterCompleteActivity::class.java).setup().get()
        done.click(R.id.btnGoHome)
        val home = shadowOf(done).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals("index", home.getStringExtra("SwitchData"))
        done.click(R.id.btnGoMine)
        assertEquals("member", shadowOf(done).nextStartedActivity.getStringExtra("SwitchData"))
    }
}
