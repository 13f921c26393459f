/*
 * Runs a phone-number registration screen. The user types the text shown in an image captcha to
 * get an SMS code, then submits the phone number, SMS code, the member_telEditT text as
 * staffPubId, and the agreement flag. Each server call builds an ApiService from RetrofitClient,
 * runs on the io scheduler and is handled on the main thread. There, the JSON body's "error" or
 * "success" key picks the branch. Text watchers keep the send and commit buttons enabled only
 * while their inputs are filled, and isTimerFinish stops the phone watcher from re-enabling
 * sending during the 60-second countdown.
 */
package com.elsafen.jsd.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button

import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.RegexUtils
import com.bumptech.glide.Glide
import com.orhanobut.logger.Logger
import com.elsafen.jsd.MainActivity
import com.elsafen.jsd.R
import com.elsafen.jsd.api.RetrofitClient
import com.elsafen.jsd.base.BaseActivity
import com.elsafen.jsd.event.LoginRegisterEvent
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.utils.finishL2R
import com.elsafen.jsd.utils.newIntent
import com.elsafen.jsd.utils.refreshBottomNavigationView
import com.elsafen.jsd.utils.showLoading
import com.elsafen.jsd.utils.showToasts

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_register.*

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

class RegisterActivity : BaseActivity() {
    /**
     * True while no countdown is running. The phone watcher reads it so that editing the number
     * mid-countdown keeps the send button disabled.
     */
    private var isTimerFinish: Boolean = true
    /**
     * Kept so onDestroy can cancel a running countdown. Each startTimer call replaces it.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setTitle("账号注册")
        toolbar_back.setOnClickListener {
            finishL2R(this)
        }

        // The phone field gets its own watcher because it also drives the clear icon and the send
        // button. The two code fields only affect the commit button.
        phoneNumberEditT.addTextChangedListener(accountWatcher())
        // The text in verificationEdit is sent with the number by sendVerification. The text in
        // verificationCodeEdit is what commitForm submits.
        verificationEdit.addTextChangedListener(enableWatcher())
        verificationCodeEdit.addTextChangedListener(enableWatcher())

        // The first image is fetched on creation. Tapping the image fetches a new one through a
        // separate endpoint.
        getVerificationImage()
        getVerificationImg.setOnClickListener {
            getVerificationImageAgain()
        }

        sendVerificationBtn.setOnClickListener {
            sendVerification()
        }

        commitBtn.setOnClickListener {
            commitForm()
        }

        userAgreement.setOnClickListener {
            // Both links open WebViewActivity with a JSON string holding the url and a style
            // value. "NO" is passed as the second argument unchanged.
            val jObj = JSONObject()
            jObj["url"]=ApiService.AGREE_URL
            jObj["style"]="style01"
            val param = jObj.toString()
            newIntent<WebViewActivity>(param, "NO")
        }

        userPolicy.setOnClickListener {
            val jObj = JSONObject()
            jObj["url"]=ApiService.POLICY_URL
            jObj["style"]="style01"
            val param = jObj.toString()
            newIntent<WebViewActivity>(param, "NO")
        }
    }

    /*提交*/
    private fun commitForm() {
        val phoneNumber: String = phoneNumberEditT.text.toString()
        var verCode: String = verificationCodeEdit.text.toString()
        val staffPubId: String = member_telEditT.text.toString()
        // Set to "1" when the box is checked and "2" otherwise. Because an unchecked box returns
        // below, any request that is sent carries "1".
        var isCheckB: String = "1"
        if (agreeRB.isChecked) {
            isCheckB = "1"
        } else {
            isCheckB = "2"
        }
        // The number is validated before the agreement, so a bad number is reported first even
        // when the box is unchecked.
        if (!RegexUtils.isMobileExact(phoneNumber)) {
            showToasts(this, "手机号码格式不正确!")
            return
        }
        if (!agreeRB.isChecked) {
            showToasts(this, "请同意用户协议")
            return
        }

        // The spinner is hidden in the finally block when a body arrives and in the error consumer
        // on failure, so every path that reaches the server turns it off.
        showLoading(this, spinKitView, true)
        Logger.d("调用注册接口")
        val server = RetrofitClient.getInstance(this, ApiService.BASE_URL).create(ApiService::class.java)
        server!!.checkRegisterFrom(phoneNumber, verCode, staffPubId, isCheckB)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBody> { t: ResponseBody ->
                try {
                    //注意：ResponseBody只可被消费一次，一旦被消费就会关闭；多次消费会抛出异常。 所以这里不能将ResponseBody转成String来用，如果要这样用就要把它赋给一个变量然后在下面用这个变量
                    val strBody: String = t.string()
                    Logger.d(strBody)
                    val resultObj: JSONObject = JSONObject.parseObject(strBody)
                    // getString gives null for an absent key. "error" is tested first, so a body
                    // with both keys shows the error. A body with neither key only hides the
                    // spinner.
                    val err: String? = resultObj.getString("error")
                    val success: String? = resultObj.getString("success")
                    if (err != null) {
                        showToasts(this, err)
                    } else if (success != null) {
                        // A success without a data object counts as a non-business user. A data
                        // object lacking staff_only_redirect leads to neither branch: for
                        // {"success":"ok","data":{}} the screen stays open.
                        if(resultObj.getJSONObject("data") != null){
                            val isBusinessUser = resultObj.getJSONObject("data").getBoolean("staff_only_redirect")
                            if(isBusinessUser != null){
                                isBusinessUser(isBusinessUser)
                            }
                        }else{
                            isBusinessUser(false)
                        }
                    }
                } catch (e: JSONException) {
                    // Only parse errors are caught here. The message is logged and also shown as a
                    // toast.
                    Logger.e(e.message ?: e.toString())
                    showToasts(this, e.message.toString())
                } finally {
                    showLoading(this, spinKitView, false)
                }
            }, Consumer<Throwable> { t ->
                showLoading(this, spinKitView, false)
                Logger.e(t.message ?: t.toString())
            })
    }

    /*判断用户类型*/
    private fun isBusinessUser(isBusinessUser: Boolean) {
        // Runs the home fragment web view's "SensorsLogin" handler, when both exist, before either
        // branch.
        MainActivity.mHomeFragment?.mWebView?.callHandler("SensorsLogin");
        // True posts LoginRegisterEvent, refreshes the bottom navigation and selects
        // MainActivity.tab_index. False opens RegisterEnterpriseActivity with a right-to-left
        // slide.
        if(isBusinessUser){
            EventBus.getDefault().post(LoginRegisterEvent())
            refreshBottomNavigationView()
            MainActivity.mainActivity.navigation.selectedItemId = MainActivity.tab_index
        }else{
            startActivity(Intent(this, RegisterEnterpriseActivity::class.java))
            overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
        }
        // Closes this screen in both cases, so going back does not return to the filled form.
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finishL2R(this)
    }

    /*设置提交按钮可用状态*/
    private fun setCommitBtnEnable() {
        val phoneNum: Editable = phoneNumberEditT.text
        val verCode: Editable = verificationEdit.text
        val verNum: Editable = verificationCodeEdit.text

        // Only emptiness is checked here; the phone format is checked on submit. All three fields
        // must be non-empty, including verificationEdit, which commitForm does not send.
        val phoneNumberB = phoneNum.length != 0
        val verCodeB = verCode.length != 0
        val verNumB = verNum.length != 0
        if (phoneNumberB && verCodeB && verNumB) {
            commitBtn.isEnabled = true
            commitBtn.setBackgroundResource(R.drawable.button_active)
        } else {
            commitBtn.isEnabled = false
            commitBtn.setBackgroundResource(R.drawable.button_unactive)
        }
    }

    /*发送验证码*/
    private fun sendVerification() {
        // Trimmed so surrounding spaces neither fail the mobile regex nor reach the server.
        val phoneNum: String = phoneNumberEditT.text.toString().trim()
        val verCode: String = verificationEdit.text.toString().trim()
        if (!RegexUtils.isMobileExact(phoneNum)) {
            showToasts(this, "手机号码格式不正确")
            return
        } else if (verCode.isEmpty()) {
            showToasts(this, "验证码不能为空")
            return
        }
        // Disabled before the request so repeated taps cannot send twice. postVerification
        // re-enables it on error or failure, and startTimer keeps it disabled on success.
        setSendVerificationEnable(false)
        postVerification(phoneNum, verCode)
    }

    // 发送验证码
    private fun postVerification(uname: String, verificationCode: String) {
        val server = RetrofitClient.getInstance(this, ApiService.BASE_URL).create(ApiService::class.java)
        server!!.sendVcodeOnRegister(uname, verificationCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBody> { t: ResponseBody ->
                try {
                    //注意：ResponseBody只可被消费一次，一旦被消费就会关闭；多次消费会抛出异常。 所以这里不能将ResponseBody转成String来用，如果要这样用就要把它赋给一个变量然后在下面用这个变量
                    val strBody: String = t.string()
                    Logger.d(strBody)
                    val resultObj: JSONObject = JSONObject.parseObject(strBody)
                    val err: String? = resultObj.getString("error")
                    val success: String? = resultObj.getString("success")
                    if (err != null) {
                        showToasts(this, err)
                        // A rejected request loads a new captcha image and re-enables sending, so
                        // the user can retry against the new image.
                        getVerificationImageAgain()
                        setSendVerificationEnable(true)
                    } else if (success != null) {
                        // The countdown starts first, then the server's success text is shown as a
                        // toast.
                        startTimer()
                        showToasts(this, success)
                    }
                } catch (e: JSONException) {
                    // After a parse error no timer starts and the button stays disabled. Editing
                    // the phone field is then the only way to re-enable it, since isTimerFinish is
                    // still true.
                    Logger.e(e.message ?: e.toString())
                }
            }, Consumer<Throwable> { t ->
                Logger.e(t.message ?: t.toString())
                // A network or other failure re-enables sending without refreshing the captcha
                // image.
                setSendVerificationEnable(true)
            })
    }

    /**
     * 倒计时
     */
    private fun startTimer() {
        setSendVerificationEnable(false)
        // Cleared so the phone watcher cannot re-enable sending while counting.
        isTimerFinish = false
        // Counts 60,000 ms with a 100 ms tick, and the label shows whole seconds left. For
        // example, 59,950 ms shows "等待(59)", and the same number repeats across up to ten ticks.
        countDownTimer = object : CountDownTimer(1 * 60 * 1000L, 100L) {
            override fun onTick(millisUntilFinished: Long) {
                sendVerificationBtn.text = "等待(" + millisUntilFinished / 1000 + ")"
            }

            // Restores the flag, re-enables sending and switches the label to the retry text.
            override fun onFinish() {
                isTimerFinish = true
                setSendVerificationEnable(true)
                sendVerificationBtn.text = "重新获取"
            }
        }.start()
    }

    /*EditText监听器*/
    private fun enableWatcher(): TextWatcher {
        // Shared by both code fields. Only afterTextChanged acts, rechecking the commit button.
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                setCommitBtnEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
    }

    private fun accountWatcher(): TextWatcher {
        // Wiring the clear icon is a side effect of building this watcher. Clearing the text fires
        // afterTextChanged, which hides the icon and disables sending.
        clearAccountImage.setOnClickListener {
            phoneNumberEditT.setText("")
        }
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The icon and send button appear only with text present and no countdown running.
                // Typing during a countdown therefore hides the icon as well.
                if (s!!.length > 0 && isTimerFinish) {
                    clearAccountImage.visibility = View.VISIBLE
                    setSendVerificationEnable(true)
                } else {
                    clearAccountImage.visibility = View.INVISIBLE
                    setSendVerificationEnable(false)
                }
                // Also rechecks the commit button, since the phone field is one of its three
                // inputs.
                setCommitBtnEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        }
    }

    /*获取验证码按钮可用状态*/
    private fun setSendVerificationEnable(isEnable: Boolean) {
        // Each state pairs isEnabled with the matching background drawable, so the button's look
        // follows its state.
        val sendVerification: Button = sendVerificationBtn
        if (isEnable) {
            sendVerification.isEnabled = true
            sendVerification.setBackgroundResource(R.drawable.button_active)
        } else {
            sendVerification.isEnabled = false
            sendVerification.setBackgroundResource(R.drawable.button_unactive)
        }
    }

    // 获取图片验证码
    private fun getVerificationImage() {
        val server = RetrofitClient.getInstance(this, ApiService.BASE_URL).create(ApiService::class.java)
        server!!.getVcodeImage()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBody> { t: ResponseBody ->
                try {
                    // The body is read as raw image bytes, decoded to a Bitmap and handed to Glide
                    // for the captcha view.
                    val img: ByteArray = t.bytes()
                    val bitmap: Bitmap? = ConvertUtils.bytes2Bitmap(img)
                    Glide.with(this)
                        .load(bitmap)
                        .into(getVerificationImg)
                } catch (e: JSONException) {
                    Logger.e(e.message ?: e.toString())
                }
            }, Consumer<Throwable> { t ->
                Logger.e(t.message ?: t.toString())
            })
    }

    // 重新获取图片验证码
    private fun getVerificationImageAgain() {
        val server = RetrofitClient.getInstance(this, ApiService.BASE_URL).create(ApiService::class.java)
        // Sends a random value in [0, 0.1), for example 0.0374…, so each request carries a
        // different parameter.
        val number: Double = Math.random() * 0.1
        server!!.getVcodeImageAgain(number.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResponseBody> { t: ResponseBody ->
                try {
                    // Decoded and shown the same way as in getVerificationImage, replacing the
                    // current image.
                    val img: ByteArray = t.bytes()
                    val bitmap: Bitmap? = ConvertUtils.bytes2Bitmap(img)
                    Glide.with(this)
                        .load(bitmap)
                        .into(getVerificationImg)
                } catch (e: JSONException) {
                    Logger.e(e.message ?: e.toString())
                }
            }, Consumer<Throwable> { t ->
                Logger.e(t.message ?: t.toString())
            })
    }

    override fun onDestroy() {
        // Cancelling stops onTick and onFinish from touching the button after the activity is
        // destroyed.
        countDownTimer?.cancel()
        super.onDestroy()
    }
}
