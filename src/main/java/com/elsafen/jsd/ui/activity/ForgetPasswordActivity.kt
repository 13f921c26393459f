/*
 * A password-reset screen where the user enters a phone number, a verification code, a new
 * password and its confirmation. Text watchers on three fields show or hide clear icons and turn
 * the send-code and submit buttons on or off as the fields fill. Sending a code first checks the
 * phone format, disables the button and calls the API; a "success" reply starts a 60-second
 * countdown, and while it runs isTimerFinish stays false so the phone watcher cannot turn the
 * button back on. Submitting sends all four fields behind a loading spinner; on success it posts
 * LoginRegisterEvent and closes the screen.
 */
package com.elsafen.jsd.ui.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.orhanobut.logger.Logger
import com.elsafen.jsd.R
import com.elsafen.jsd.api.RetrofitClient
import com.elsafen.jsd.base.BaseActivity
import com.elsafen.jsd.event.LoginRegisterEvent
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.utils.showLoading

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_forget_password.*

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

class ForgetPasswordActivity : BaseActivity() {

    /**
     * True while no countdown is running. startTimer sets it false and onFinish sets it back to
     * true; accountWatcher reads it before enabling the send button.
     */
    private var isTimerFinish = true
    /**
     * Kept only so onDestroy can cancel it; stays null until a code request succeeds.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        setTitle("忘记密码")
        commitBtn.isEnabled = false
        sendVerificationBtn.isEnabled = false
        editTextWatch()
        sendVerificationBtn.setOnClickListener { sendVerification() }
        commitBtn.setOnClickListener { attempt() }
    }

    /**
     * Checks only the phone format and that the code is non-empty. The code field has no watcher,
     * so submit can be enabled while it is empty; this check catches that case. The passwords are
     * sent exactly as typed.
     */
    private fun attempt() {
        val number = phoneNumberEditT.text.toString()
        val verifyCode = verificationCodeEdit.text.toString()
        val newPassword = loginPasswordEdit.text.toString()
        val confirmPassword = confirmPasswordEditT.text.toString()
        if (!RegexUtils.isMobileExact(number)) {
            ToastUtils.showLong("手机号码格式不正确")
        } else if (verifyCode.isEmpty()) {
            ToastUtils.showLong("验证码不能为空")
        } else {
            postCommitForm(number, verifyCode, newPassword, confirmPassword)
        }
    }

    /**
     * The isEnabled check ignores repeat taps, because the button is disabled before the request
     * goes out. If the request fails or returns "error", the button stays disabled until the phone
     * field is edited again and accountWatcher turns it back on.
     */
    private fun sendVerification() {
        val account = phoneNumberEditT.text.toString()
        if (!RegexUtils.isMobileExact(account)) {
            ToastUtils.showLong("手机号码格式不正确")
        } else {
            if (sendVerificationBtn.isEnabled) {
                setSendVerificationEnable(false)
                Logger.d("发送验证码楼")
                postVerification(account)
            }
        }
    }

    private fun postVerification(uName: String) {
        // A new service is built from RetrofitClient on every call.
        val apiService = RetrofitClient.getInstance(this, ApiService.BASE_URL).create(ApiService::class.java)!!
        apiService
                .sendVerification(uName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ResponseBody> {
                    // The body is read once as a string and parsed as JSON; getString gives null
                    // for a missing key. "error" is checked before "success", so a reply with both
                    // keys only shows the error. A reply with neither key does nothing.
                    try {
                        val json = it.string()
                        Logger.d(json)
                        val jsonObj = JSONObject.parseObject(json)
                        val error = jsonObj.getString("error")
                        val success = jsonObj.getString("success")
                        if (error != null) {
                            ToastUtils.showLong(error)
                        } else if (success != null) {
                            startTimer()
                            ToastUtils.showLong(success)
                        }
                    } catch (e: JSONException) {
                        Logger.e(e.message ?: e.toString())
                    }
                }, Consumer<Throwable> {
                    Logger.e(it.message ?: it.toString())
                })
    }


    private fun postCommitForm(account: String, vcode: String, newPassword: String, newPassword1: String) {
        // The spinner is hidden in the finally block on the response path and in the error
        // consumer, so every outcome removes it.
        showLoading(spinKitView, true)
        val apiService = RetrofitClient.getInstance(this, ApiService.BASE_URL).create(ApiService::class.java)!!
        apiService
                .commitNewPassword(account, vcode, newPassword, newPassword1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ResponseBody> {
                    try {
                        val json = it.string()
                        Logger.d(json)
                        val jsonObj = JSONObject.parseObject(json)
                        val error = jsonObj.getString("error")
                        val success = jsonObj.getString("success")
                        if (error != null) {
                            ToastUtils.showLong(error)
                        } else if (success != null) {
                            ToastUtils.showLong(success)
                            // The event is posted before finish(), so subscribers hear about the
                            // reset while this screen is still closing.
                            EventBus.getDefault().post(LoginRegisterEvent())
                            finish()
                        }
                    } catch (e: JSONException) {
                        Logger.e(e.message ?: e.toString())
                    } finally {
                        showLoading(spinKitView, false)
                    }
                }, Consumer<Throwable> {
                    showLoading(spinKitView, false)
                    Logger.e(it.message ?: it.toString())
                })
    }

    private fun startTimer() {
        // Disables the button again here, so the countdown always starts with it off.
        setSendVerificationEnable(false)
        isTimerFinish = false
        // The timer runs 60000 ms and ticks every 100 ms. The label uses integer seconds: for
        // example, 59950 / 1000 gives 59, so the text changes about once per second even though
        // onTick fires about ten times.
        countDownTimer = object : CountDownTimer(60 * 1000, 100) {

            override fun onTick(millisUntilFinished: Long) {
                sendVerificationBtn.text = "等待(${millisUntilFinished / 1000})"
            }

            override fun onFinish() {
                isTimerFinish = true
                setSendVerificationEnable(true)
                sendVerificationBtn.text = "重新获取"
            }

        }.start()
    }

    /**
     * Clearing a field through its icon calls setText(""), which fires that field's watcher, so
     * the icons and buttons update.
     */
    private fun editTextWatch() {
        val accountWatcher = accountWatcher()
        val loginPasswordWatcher = loginPasswordWatcher()
        val confirmPasswordWatcher = confirmPasswordWatcher()
        phoneNumberEditT.addTextChangedListener(accountWatcher)
        loginPasswordEdit.addTextChangedListener(loginPasswordWatcher)
        confirmPasswordEditT.addTextChangedListener(confirmPasswordWatcher)
        clearAccountImage.setOnClickListener { phoneNumberEditT.setText("") }
        clearPasswordImage.setOnClickListener { loginPasswordEdit.setText("") }
        clearConfirmPasswordImage.setOnClickListener { confirmPasswordEditT.setText("") }
    }

    /**
     * s!! assumes the framework always passes a non-null Editable. The send button is enabled only
     * when the phone field is non-empty and no countdown is running; otherwise both it and the
     * clear icon are turned off.
     */
    private fun accountWatcher() = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s!!.isNotEmpty() && isTimerFinish) {
                clearAccountImage.visibility = View.VISIBLE
                setSendVerificationEnable(true)
            } else {
                clearAccountImage.visibility = View.INVISIBLE
                setSendVerificationEnable(false)
            }
            setCommitBtnEnable()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Only toggles the clear icon and then rechecks the submit button; the two passwords are not
     * compared.
     */
    private fun confirmPasswordWatcher() = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s!!.isNotEmpty()) {
                clearConfirmPasswordImage.visibility = View.VISIBLE
            } else {
                clearConfirmPasswordImage.visibility = View.INVISIBLE
            }
            setCommitBtnEnable()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Same pattern as the confirm watcher, for the new-password field.
     */
    private fun loginPasswordWatcher() = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s!!.isNotEmpty()) {
                clearPasswordImage.visibility = View.VISIBLE
            } else {
                clearPasswordImage.visibility = View.INVISIBLE
            }
            setCommitBtnEnable()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Keeps the enabled flag and the background drawable in step, so a disabled button also looks
     * inactive.
     */
    private fun setSendVerificationEnable(isEnable: Boolean) {
        if (isEnable) {
            sendVerificationBtn.isEnabled = true
            sendVerificationBtn.setBackgroundResource(R.drawable.button_active)
        } else {
            sendVerificationBtn.isEnabled = false
            sendVerificationBtn.setBackgroundResource(R.drawable.button_unactive)
        }
    }

    /**
     * Submit is enabled only when the phone, password and confirm fields are all non-empty. The
     * else-if condition is the exact negation of the if condition, so one of the two branches
     * always runs.
     */
    private fun setCommitBtnEnable() {
        if (phoneNumberEditT.text.isNotEmpty() &&
                loginPasswordEdit.text.isNotEmpty() &&
                confirmPasswordEditT.text.isNotEmpty() &&
                confirmPasswordEditT.text.isNotEmpty()) {
            commitBtn.isEnabled = true
            commitBtn.setBackgroundResource(R.drawable.button_active)
        } else if (!(phoneNumberEditT.text.isNotEmpty() &&
                        loginPasswordEdit.text.isNotEmpty() &&
                        confirmPasswordEditT.text.isNotEmpty() &&
                        confirmPasswordEditT.text.isNotEmpty())) {
            commitBtn.isEnabled = false
            commitBtn.setBackgroundResource(R.drawable.button_unactive)
        }
    }

    /**
     * Cancels a running countdown so its onTick and onFinish stop updating views after the
     * activity is destroyed.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()
    }
}
