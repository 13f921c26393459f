/*
 * End-to-end registration tests that drive RegisterActivity, RegisterEnterpriseActivity and
 * RegisterInvoiceActivity the way a user does, against the test ShopServer. The helpers chain:
 * register fills in and submits the form and waits for the screen to finish, then enterprise takes
 * the next started intent from it, adds a licence picture by camera or gallery, saves, and returns
 * the intent for the invoice screen. Native graphics mode lets Bitmap really draw and compress the
 * JPEG used as the licence. Tests that change MainActivity's static fields or the EventBus
 * registration restore them in finally.
 */
package com.elsafen.jsd

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import com.alibaba.fastjson.JSONObject
import com.elsafen.jsd.event.LoginRegisterEvent
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.ui.activity.RegisterActivity
import com.elsafen.jsd.ui.activity.RegisterCompleteActivity
import com.elsafen.jsd.ui.activity.RegisterEnterpriseActivity
import com.elsafen.jsd.ui.activity.RegisterInvoiceActivity
import com.elsafen.jsd.ui.activity.WebViewActivity
import org.devio.takephoto.model.TImage
import org.devio.takephoto.model.TResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import shopserver.ShopServer
import java.io.File
import java.io.OutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegisterTest {
    /**
     * The type parameter lets callers pick the view class without casting.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = v<View>(id).performClick()
    /**
     * Compares the text of the latest toast only, so an older toast with the same text can still
     * match.
     */
    private fun toastIs(text: String) = ShadowToast.getTextOfLatestToast() == text

    /** An enterprise staff member's registration goes back to the main screen's bottom bar. */
    private fun startMain() {
        // Drops a home fragment left behind by an earlier test's activity before the new main
        // screen is built.
        MainActivity.mHomeFragment = null
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openRegister(): RegisterActivity {
        val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        assertEquals("账号注册", a.v<TextView>(R.id.toolbarTitle).text.toString())
        // Waits until the captcha image is decoded into a bitmap, which means the server has
        // issued a captcha.
        waitFor { (a.v<ImageView>(R.id.getVerificationImg).drawable as? BitmapDrawable)?.bitmap != null }
        return a
    }

    /** Fills in and submits the register form the way a user does; returns the screen. */
    private fun register(server: ShopServer, mobile: String, referee: String = ""): RegisterActivity {
        val a = openRegister()
        a.type(R.id.phoneNumberEditT, mobile)
        // Types the answer to the captcha the server issued last, so sending the SMS passes the
        // picture check.
        a.type(R.id.verificationEdit, server.lastCaptcha())
        a.click(R.id.sendVerificationBtn)
        // Polled because the SMS request runs asynchronously.
        waitFor { server.lastSms(mobile) != null }
        a.type(R.id.verificationCodeEdit, server.lastSms(mobile))
        a.type(R.id.member_telEditT, referee)
        a.v<CheckBox>(R.id.agreeRB).isChecked = true
        a.click(R.id.commitBtn)
        // Only a successful submit finishes the screen.
        waitFor { a.isFinishing }
        return a
    }

    /**
     * Writes a 1600 by 1200 single-colour JPEG at quality 90 to out; use closes the stream even if
     * compress throws.
     */
    private fun picture(out: OutputStream) = out.use {
        val bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(Color.rgb(30, 120, 200))
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** Chooses a source in the licence dialog and answers as the camera or gallery app would. */
    private fun takeLicence(e: RegisterEnterpriseActivity, camera: Boolean) {
        // Granting both permissions first keeps a permission prompt from interrupting the choice.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        e.click(R.id.licenseIV)
        shadowOf(Looper.getMainLooper()).idle()
        val rv = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        // The list needs a width and a layout pass before it has view holders; the height spec 0
        // is unspecified, so it takes what it needs.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        rv.layout(0, 0, 1080, rv.measuredHeight)
        // Position 0 is the camera item and 1 the gallery item, as the title check confirms.
        val item = rv.findViewHolderForAdapterPosition(if (camera) 0 else 1)!!.itemView
        assertEquals(if (camera) "拍照" else "从相册选择", item.findViewById<TextView>(R.id.md_title).text.toString())
        item.performClick()
        val started = shadowOf(e).nextStartedActivity
        val result = if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
            // The provider's "external" root is external storage, where the camera writes.
            val out = started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!.removePrefix("/external/")
            picture(File(Environment.getExternalStorageDirectory(), out).outputStream())
            // The camera result carries no data: the app reads the file it asked the camera to
            // write.
            null
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, started.action)
            val file = File(e.cacheDir, "licence.jpg")
            picture(file.outputStream())
            // The gallery answers with the file's Uri as data.
            Intent().setData(Uri.fromFile(file))
        }
        shadowOf(e).receiveResult(started, Activity.RESULT_OK, result)
        // Polled because the picture is loaded into the ImageView asynchronously.
        waitFor { e.v<ImageView>(R.id.licenseIV).drawable != null }
    }

    /** Registers enterprise info on the screen a new user is sent to; returns the invoice intent. */
    private fun enterprise(reg: RegisterActivity, name: String, tax: String, camera: Boolean): Intent {
        // A new user's register screen starts the enterprise screen, whose intent is reused to
        // build it.
        val next = shadowOf(reg).nextStartedActivity
        assertEquals(RegisterEnterpriseActivity::class.java.name, next.component!!.className)
        val e = Robolectric.buildActivity(RegisterEnterpriseActivity::class.java, next).setup().get()
        takeLicence(e, camera)
        e.type(R.id.enterpriseNameEditT, name)
        e.type(R.id.registrationNumberEditT, tax)
        e.type(R.id.registerAddressEditT, "张三")
        e.type(R.id.telEditT, "01088886666")
        e.type(R.id.cardNameEditT, "110101199001011234")
        e.type(R.id.cardNumberEditT, "a@b.cn")
        e.click(R.id.btnSave)
        // Saving finishes the screen once the server accepts the data.
        waitFor { e.isFinishing }
        val invoice = shadowOf(e).nextStartedActivity
        assertEquals(RegisterInvoiceActivity::class.java.name, invoice.component!!.className)
        return invoice
    }

    /**
     * Counts LoginRegisterEvent posts while registered on the EventBus.
     */
    class Events {
        var loggedIn = 0
        @Subscribe fun on(e: LoginRegisterEvent) { loggedIn++ }
    }

    @Test
    fun captchaSmsCodeAgreementAndLinks() {
        val server = startServer()
        try {
            val a = openRegister()
            val first = server.lastCaptcha()
            // Clicking the captcha image asks for a new captcha; the server's latest one must
            // change.
            a.click(R.id.getVerificationImg)
            waitFor { server.lastCaptcha() != first }

            a.type(R.id.phoneNumberEditT, "13900000001")
            // A wrong captcha answer is refused with a toast and the server issues a new captcha.
            a.type(R.id.verificationEdit, "x")
            val shown = server.lastCaptcha()
            a.click(R.id.sendVerificationBtn)
            waitFor { toastIs("图片验证码错误") && server.lastCaptcha() != shown }
            assertTrue(a.v<Button>(R.id.sendVerificationBtn).isEnabled)
            // The send button stays enabled and no SMS is recorded for the number.
            assertNull(server.lastSms("13900000001"))

            a.type(R.id.verificationEdit, server.lastCaptcha())
            a.click(R.id.sendVerificationBtn)
            waitFor { toastIs("验证码已发送") }
            // One second after sending, the button shows a countdown beginning with the text
            // asserted and stays disabled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            assertTrue(a.v<Button>(R.id.sendVerificationBtn).text.startsWith("等待(5"))
            assertFalse(a.v<Button>(R.id.sendVerificationBtn).isEnabled)

            a.type(R.id.verificationCodeEdit, server.lastSms("13900000001"))
            // Submitting without ticking the agreement only shows a toast.
            a.click(R.id.commitBtn)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(toastIs("请同意用户协议"))
            assertFalse(a.isFinishing)

            // Each link opens WebViewActivity with its URL and style01 in the OpenWebViewExtra
            // JSON.
            for ((id, url) in listOf(R.id.userAgreement to ApiService.AGREE_URL, R.id.userPolicy to ApiService.POLICY_URL)) {
                a.click(id)
                val web = shadowOf(a).nextStartedActivity
                assertEquals(WebViewActivity::class.java.name, web.component!!.className)
                val extra = JSONObject.parseObject(web.getStringExtra("OpenWebViewExtra"))
                assertEquals(url, extra.getString("url"))
                assertEquals("style01", extra.getString("style"))
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun newUserGoesThroughEnterpriseAndInvoiceToCompletion() {
        val server = startServer()
        try {
            MainActivity.mHomeFragment = null // registering from a pushed page, with no main screen behind
            val reg = register(server, "13900000002")
            val invoiceIntent = enterprise(reg, "青禾科技有限公司", "91110000MA01ABCD3X", camera = true)
            // The enterprise screen hands the name and tax number to the invoice screen in a
            // bundle extra, which prefills two fields.
            val bundle = invoiceIntent.getBundleExtra("bundle")!!
            assertEquals("青禾科技有限公司", bundle.getString("enterpriseName"))

            val inv = Robolectric.buildActivity(RegisterInvoiceActivity::class.java, invoiceIntent).setup().get()
            assertEquals("青禾科技有限公司", inv.v<EditText>(R.id.et_company_name).text.toString())
            assertEquals("91110000MA01ABCD3X", inv.v<EditText>(R.id.et_taxpayer_num).text.toString())
            inv.type(R.id.et_register_addr, "北京市海淀区1号")
            inv.type(R.id.et_register_telPhone, "13900000002")
            inv.type(R.id.et_open_account_bank, "工商银行")
            inv.type(R.id.et_open_account_num, "6222000011112222")
            inv.click(R.id.btnSave)
            waitFor { inv.isFinishing }
            // Saving all invoice fields finishes the screen and opens the completion screen.
            assertEquals(RegisterCompleteActivity::class.java.name, shadowOf(inv).nextStartedActivity.component!!.className)
        } finally {
            server.stop()
        }
    }

    @Test
    fun refereeDecidesTheBranchAndBoundCompanyIsRefused() {
        val server = startServer()
        val events = Events()
        try {
            // A live main screen is needed because the referred branch below returns to it.
            startMain()
            // This first user owns an enterprise account, added through the gallery path.
            enterprise(register(server, "13900000003"), "青禾科技有限公司", "91110000MA01ABCD3X", camera = false)

            // Referred by an enterprise account: back logged in on the tab the user was on.
            MainActivity.tab_index = R.id.navigation_category
            EventBus.getDefault().register(events)
            val staff = register(server, "13900000004", referee = "13900000003")
            // A referee with an enterprise account makes the register screen post one
            // LoginRegisterEvent and start nothing else.
            assertEquals(1, events.loggedIn)
            assertEquals(R.id.navigation_category, MainActivity.mainActivity.navigation.selectedItemId)
            assertNull(shadowOf(staff).nextStartedActivity)

            // Anyone else registers their own enterprise; a bound name is refused with the server's message.
            val other = register(server, "13900000005", referee = "13900000004")
            val e = Robolectric.buildActivity(RegisterEnterpriseActivity::class.java, shadowOf(other).nextStartedActivity)
                .setup().get()
            e.type(R.id.enterpriseNameEditT, "青禾科技有限公司")
            e.type(R.id.registrationNumberEditT, "91110000MA01ABCD4Y")
            e.click(R.id.btnSave)
            // The enterprise name is already bound to the first user's account, and the refusal
            // shows the server's message.
            waitFor { toastIs("该企业名称已被绑定") }
            // While startHtmlServer runs, the same save ends in the data-error toast instead.
            val html = startHtmlServer()
            e.click(R.id.btnSave)
            waitFor { toastIs("服务器数据异常") }
            // Clearing toasts makes the next wait need a new toast rather than the one already
            // shown.
            ShadowToast.reset()
            val licence = File(e.cacheDir, "licence.png").apply { writeBytes(byteArrayOf(1)) }
            // Handing a one-byte licence file to takeSuccess also ends in the data-error toast.
            e.takeSuccess(TResult(arrayListOf(TImage(licence.path, licence.path))))
            waitFor { toastIs("服务器数据异常") }
            html.stop(0)
            e.onBackPressed()
            // Back is refused with a toast while the enterprise data is incomplete.
            assertTrue(toastIs("请完善企业信息!"))
            assertFalse(e.isFinishing)
            e.click(R.id.btnJump)
            val skip = shadowOf(e).nextStartedActivity
            assertEquals(RegisterInvoiceActivity::class.java.name, skip.component!!.className)
            // Skipping opens the invoice screen without the bundle and finishes the enterprise
            // screen.
            assertNull(skip.getBundleExtra("bundle"))
            assertTrue(e.isFinishing)
        } finally {
            MainActivity.tab_index = R.id.navigation_home
            EventBus.getDefault().unregister(events)
            server.stop()
        }
    }

    @Test
    fun invoiceNeedsSixFieldsSkipsAndRefusesBack() {
        val inv = Robolectric.buildActivity(RegisterInvoiceActivity::class.java).setup().get()
        val fields = listOf(
            R.id.et_company_name to "企业名称不能为空", R.id.et_taxpayer_num to "纳税人识别号不能为空",
            R.id.et_register_addr to "注册地址不能为空", R.id.et_register_telPhone to "注册手机号码不能为空",
            R.id.et_open_account_bank to "开户银行不能为空", R.id.et_open_account_num to "开户账户不能为空")
        // Each save names the first empty field; filling it with "1" moves the complaint on to the
        // next, so the list order must match the screen's checks.
        for ((id, message) in fields) {
            inv.click(R.id.btnSave)
            assertTrue(message, toastIs(message))
            inv.type(id, "1")
        }
        // The last field is filled after the last save, so nothing has been submitted and the
        // screen is still open.
        assertFalse(inv.isFinishing)
        inv.onBackPressed()
        assertTrue(toastIs("请完善开票信息!"))
        assertFalse(inv.isFinishing)
        // Skipping opens the completion screen even with the form unsent.
        inv.click(R.id.btnJump)
        assertEquals(RegisterCompleteActivity::class.java.name, shadowOf(inv).nextStartedActivity.component!!.className)
        assertTrue(inv.isFinishing)
    }
}
