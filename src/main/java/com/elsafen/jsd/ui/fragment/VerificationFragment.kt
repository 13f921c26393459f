/*
 * Runs a phone-number and SMS-code login screen. Two text watchers turn the send-code and sign
 * buttons on and off as the fields change. Tapping send checks the number, disables the button and
 * posts a request; a successful reply starts a 60-second countdown, which holds isTimerFinish
 * false. Tapping sign checks both fields and posts a login with a loading spinner; on success it
 * stops the countdown, calls a handler on the home fragment's web view and posts a
 * LoginRegisterEvent. The countdown and both requests call requireView or requireActivity, so
 * onDestroyView stops them when the view is torn down.
 */
package com.elsafen.jsd.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.orhanobut.logger.Logger
import com.elsafen.jsd.MainActivity
import com.elsafen.jsd.R
import com.elsafen.jsd.api.RetrofitClient
import com.elsafen.jsd.base.BaseFragment
import com.elsafen.jsd.event.LoginRegisterEvent
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.ui.activity.ForgetPasswordActivity
import com.elsafen.jsd.ui.activity.RegisterActivity
import com.elsafen.jsd.ui.activity.WebViewActivity
import com.elsafen.jsd.utils.showLoading
import com.elsafen.jsd.utils.showToasts

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class VerificationFragment: BaseFragment() {

    /**
     * Cleared by startTimer and set again in onFinish. While it is false, any edit to the phone
     * field takes the watcher's else branch: the clear icon is hidden and both buttons are
     * disabled, even if the field still has text.
     */
    private var isTimerFinish: Boolean = true           //定时器是否处于结束状态
    /**
     * Created by startTimer. It is cancelled on login success and in onDestroyView.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Both postVerification and postLogin add their subscriptions here, so one clear() drops every
     * reply still pending.
     */
    private val disposables = CompositeDisposable()   //离开页面时取消的请求
    private var isSignEnable: Boolean = false           //登录按钮是否可以点击

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始设置验证码获取按钮处于不可点击状态
        val sendVerificationBtn = requireView().findViewById<Button>(R.id.sendVerificationBtn)
        // The phone field starts empty and the watcher only fires on changes, so the button's
        // starting state must be set by hand.
        sendVerificationBtn.isEnabled = false

        // 通过手机号是否输入决定验证码获取按钮是否可以点击，验证码框是否输入决定登录按钮是否能点击
        requireView().findViewById<EditText>(R.id.phoneNumberEditT).addTextChangedListener(accountWatcher())

        // 点击手机号输入框"x"按钮清理输入的手机号
        requireView().findViewById<ImageView>(R.id.clearAccountImage).setOnClickListener {

            // 清理输入的手机号
            requireView().findViewById<EditText>(R.id.phoneNumberEditT).setText("")
        }

        // 通过手机号是否输入决定验证码获取按钮是否可以点击，验证码框是否输入决定登录按钮是否能点击
        requireView().findViewById<EditText>(R.id.passwordEditT).addTextChangedListener(verificationWatcher())

        // 点击验证码获取按钮，发送验证码
        requireView().findViewById<Button>(R.id.sendVerificationBtn).setOnClickListener {
            sendVerification()
        }

        // 点击登录按钮，发起登录请求
        requireView().findViewById<Button>(R.id.signButton).setOnClickListener {
            attempt()
        }

        // Wires the forgot-password and register links.
        jumpActivity()

        // 点击用户协议进入协议页面
        requireView().findViewById<TextView>(R.id.userAgreement).setOnClickListener {
            // The URL and style are packed into one JSON string and passed as the single
            // "OpenWebViewExtra" extra. startActivityForResult is called on the activity, so
            // result code 200 goes to the activity, not to this fragment.
            val param = JSONObject()
            param.put("url", ApiService.AGREE_URL)
            param.put("style", "style01")
            // 打开WebView页面
            val activity = requireActivity()
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("OpenWebViewExtra", param.toString())
            activity.startActivityForResult(intent, 200)
            activity.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
        }

        // 点击隐私政策进入协议页面
        requireView().findViewById<TextView>(R.id.userPolicy).setOnClickListener {
            // Same flow as the agreement link, but with the policy URL.
            val param = JSONObject()
            param.put("url", ApiService.POLICY_URL)
            param.put("style","style01")
            // 打开WebView页面
            val activity = requireActivity()
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("OpenWebViewExtra", param.toString())
            activity.startActivityForResult(intent, 200)
            activity.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
        }

        // 页面开启时，电话号码输入框处于键盘弹出状态
        KeyboardUtils.showSoftInput(requireView().findViewById<EditText>(R.id.phoneNumberEditT))
    }

    /**
     * 验证码发送后该按钮变成不可点击状态,开启定时器进行倒数
     * @param 无
     * @return 无
     */
    private fun startTimer(){

        // 取消验证码获取按钮
        setSendVerificationEnable(false)
        // Set after disabling the button. From here until onFinish, accountWatcher cannot turn the
        // button back on.
        isTimerFinish = false

        // 倒数60秒，倒计时之间每隔100ms有一个回调onTick()，执行的次数是60000/100=600
        countDownTimer = object:CountDownTimer(60000,100){

            // 倒计时的实现，变化的数字以及倒计时完成后的实现
            override fun onTick(millisUntilFinished:Long){
                // Integer division floors the remaining time. A tick at 59950 ms shows 等待(59), and
                // one at 999 ms shows 等待(0). requireView throws once the view is gone, which is
                // why onDestroyView cancels the timer.
                if (requireView().findViewById<Button>(R.id.sendVerificationBtn) != null){

                    // 显示剩余秒数，millisUntilFinished数值是剩余的毫秒值，除以1000转换为秒
                    requireView().findViewById<Button>(R.id.sendVerificationBtn)
                        .setText("等待(${millisUntilFinished/1000})")

                }
            }

            // 倒计时完成后显示重新获取验证码按钮，可以点击
            override fun onFinish() {
                // Re-enables the button whatever the phone field holds. If the field was emptied
                // meanwhile, a tap is still caught by the format check in sendVerification.
                isTimerFinish = true
                setSendVerificationEnable(true)

                // 显示重新获取验证码字样
                requireView().findViewById<Button>(R.id.sendVerificationBtn).setText("重新获取")
            }
        }.start()
    }

    /**
     * 注册和忘记密码跳转
     * @param 无
     * @return 无
     */
    private fun jumpActivity(){

        // 忘记密码跳转
        requireView().findViewById<TextView>(R.id.forgetPasswordTextView).setOnClickListener {
            // A plain startActivity with no result expected, using the same slide animation as the
            // web pages.
            val activity = requireActivity()
            activity.startActivity(Intent(activity, ForgetPasswordActivity::class.java))
            activity.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
        }

        // 手机号注册跳转
        requireView().findViewById<TextView>(R.id.registerBtn).setOnClickListener {
            val activity = requireActivity()
            activity.startActivity(Intent(activity, RegisterActivity::class.java))
            activity.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
        }
    }

    /**
     * 发送验证码
     * @param 无
     * @return 无
     */
    private fun sendVerification(){

        // 获取手机号
        var uName = requireView().findViewById<EditText>(R.id.phoneNumberEditT).text.toString()

        // 检查手机格式是否正确，如果不正确则提醒用户手机格式不正确
        if (!RegexUtils.isMobileSimple(uName)){

            // 提醒用户手机号格式不正确
            showToasts(requireActivity(),"手机号码格式不正确")
            // Returns before the button is disabled, so the user can correct the number and tap
            // again.
            return
        }

        // 手机号正确，则发起验证码获取网络请求
        if (requireView().findViewById<Button>(R.id.sendVerificationBtn).isEnabled){
            // Disable before the request so a second tap cannot send a duplicate while the first
            // is pending. If the reply carries an error or nothing usable, the button stays
            // disabled until the phone text changes and the watcher turns it back on; a failed
            // request turns it back on at once.
            setSendVerificationEnable(false)
            Logger.d("发送验证码楼")
            // The number passed here has only passed the loose isMobileSimple check.
            postVerification(uName)
        }
    }

    /**
     * 发送验证码请求
     * @param uName:String     手机号
     * @return 无
     */
    private fun postVerification(uName:String){
        // The client is built for every request from BASE_URL.
        val api = RetrofitClient
            .getInstance(requireActivity(), ApiService.BASE_URL)
            .create(ApiService::class.java)
        // The network work runs on the IO scheduler. Replies are observed on the main thread
        // because both callbacks touch views.
        api.sendVerification(uName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response->
                try {
                    // The body is read as a string and parsed as a JSON object. "error" is checked
                    // before "success", so a reply carrying both shows the error and does not
                    // start the countdown.
                    val result = response.string()
                    Logger.d(result)
                    val obj = JSONObject.parseObject(result)
                    val error = obj.getString("error")
                    val success = obj.getString("success")
                    if (error != null){

                        // 接口异常，toast提醒异常信息
                        showToasts(requireActivity(), error)
                    }else if (success != null){

                        // 接口成功，重启计时器
                        startTimer()
                        // The countdown starts before the toast, so the button has already
                        // switched to its waiting state when the message appears.
                        showToasts(requireActivity(), success)
                    }
                }catch (e: JSONException){
                    // A malformed body is only logged; the user gets no toast here.
                    Logger.e(e.message ?: e.toString())
                }
            }){ throwable: Throwable ->
                Logger.e(throwable.message ?: throwable.toString())
                ToastUtils.showLong(throwable.message ?: throwable.toString())
                // A network failure undoes the disable done in sendVerification, so the user can
                // retry right away.
                setSendVerificationEnable(true)
            }.also { disposables.add(it) }
    }

    /**
     * 监听手机号输入框，
     * 手机号输入框有内容，则验证码获取按钮可以点击，同时出现"x"按钮
     * 如果验证码输入框中有内容，则登录按钮可以点击
     * 手机号输入框无内容，则验证码获取按钮不可以点击，登录按钮不可以点击，同时"x"按钮消失
     * @param 无
     * @return TextWatcher     手机号输入框监听器
     */
    private fun accountWatcher(): TextWatcher{

        // Only the phone field's length is checked here, not its format. For example, with "138"
        // typed, the countdown finished and "12" in the code field, the clear icon shows and both
        // buttons turn on.
        return object:TextWatcher{

            // 输入框内容发生变化的监听
            override fun afterTextChanged(s: Editable) {

                // 手机号输入框是否有内容
                val accountInputText = s.length

                // 手机号输入框输入的有内容，则将"x"按钮显示出来
                if (accountInputText > 0 && isTimerFinish){

                    // 出现"x"按钮
                    requireView().findViewById<ImageView>(R.id.clearAccountImage)
                        .visibility = View.VISIBLE

                    // 验证码获取按钮处于激活状态
                    setSendVerificationEnable(true)

                    // 验证码输入框是否为空，有内容则可以点击登录按钮
                    val verification = requireView().findViewById<EditText>(R.id.passwordEditT).text
                    // An empty code field leaves the sign button as it is. verificationWatcher
                    // already disabled it when the code was cleared.
                    if (verification.isNotEmpty()){
                        // 登录按钮处于可点击状态
                        setSignButtonEnable(true)
                    }

                }else{
                    // 隐藏"x"按钮
                    requireView().findViewById<ImageView>(R.id.clearAccountImage)
                        .visibility = View.INVISIBLE

                    // 验证码获取按钮处于不可点击状态
                    setSendVerificationEnable(false)

                    // 登录按钮处于不可点击状态
                    setSignButtonEnable(false)
                }
            }

            /**
             * Only afterTextChanged is used; the other two callbacks are required by TextWatcher
             * and do nothing.
             */
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        }
    }

    /**
     * 是否可以点击发送验证码按钮
     * @param isEnable: Boolean    是否可以点击
     * @return 无
     */
    private fun setSendVerificationEnable(isEnable: Boolean){

        // The enabled flag and the background are always set together, so the button's look
        // matches whether it can be tapped.
        if (isEnable){
            // 按钮可以点击
            requireView().findViewById<Button>(R.id.sendVerificationBtn).isEnabled = true

            // 背景为激活状态
            requireView().findViewById<Button>(R.id.sendVerificationBtn)
                .setBackgroundResource(R.drawable.button_active)
        }else{

            // 按钮不可以点击
            requireView().findViewById<Button>(R.id.sendVerificationBtn).isEnabled = false

            // 背景为未激活状态
            requireView().findViewById<Button>(R.id.sendVerificationBtn)
                .setBackgroundResource(R.drawable.button_unactive)
        }

    }

    /**
     * 是否可以点击登录按钮
     * @param isEnable:Boolean     是否可以点击
     * @return 无
     */
    private fun setSignButtonEnable(isEnable: Boolean){

        // Same pairing of enabled flag and background as setSendVerificationEnable, applied to the
        // sign button.
        if (isEnable){
            // 按钮可以点击
            requireView().findViewById<Button>(R.id.signButton).isEnabled = true

            // 背景为激活状态
            requireView().findViewById<Button>(R.id.signButton)
                .setBackgroundResource(R.drawable.button_active)
        }else{

            // 按钮不可以点击
            requireView().findViewById<Button>(R.id.signButton).isEnabled = false

            // 背景为未激活状态
            requireView().findViewById<Button>(R.id.signButton)
                .setBackgroundResource(R.drawable.button_unactive)
        }

    }

    /**
     * 设置两个按钮是否可点击
     * @param isEnable:Boolean     是否可以点击
     * @return 无
     */
    private fun setAllEanble(isEnable: Boolean){

        // Applies one flag to both buttons through their own setters, so backgrounds stay in step.
        if (isEnable){

            // 验证码获取按钮设置可以点击
            setSendVerificationEnable(true)

            // 登录按钮设置可以点击
            setSignButtonEnable(true)
        }else{
            // 验证码获取按钮设置不可点击
            setSendVerificationEnable(false)

            // 登录按钮设置不可点击
            setSignButtonEnable(false)
        }

    }

    /**
     * 监听验证码输入框，
     * 验证码输入框有内容，则登录按钮可以点击
     * 验证码输入框无内容，则登录按钮不可以点击
     * @param 无
     * @return TextWatcher     验证码输入框监听器
     */
    private fun verificationWatcher(): TextWatcher{

        // Unlike accountWatcher, this watcher ignores isTimerFinish. A non-empty code enables sign
        // only when the phone field has text, and an empty code disables sign whatever the phone
        // field holds.
        return object:TextWatcher{
            // 输入框内容发生变化的监听
            override fun afterTextChanged(s: Editable) {

                // 验证码输入框内容是否有内容
                val verificationInputText = s.length

                // 手机号是否输入
                val accountInput = requireView().findViewById<EditText>(R.id.phoneNumberEditT).text

                // 验证码输入框输入的有内容
                if (verificationInputText > 0){

                    // 手机号有内容，则可以点击登录按钮
                    if (accountInput.isNotEmpty()){
                        // 登录按钮处于可点击状态
                        setSignButtonEnable(true)
                    }

                }else{

                    // 登录按钮处于不可点击状态
                    setSignButtonEnable(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        }
    }

    /**
     * 点击登录按钮
     * @param 无
     * @return 无
     */
    private fun attempt(){

        // 获取登录所需要的手机号、验证码
        val uname = requireView().findViewById<EditText>(R.id.phoneNumberEditT).text.toString()
        val verificationCode = requireView().findViewById<EditText>(R.id.passwordEditT).text.toString()

        // 检测手机号是否为空，为空则toast提醒手机号为空，不合法传参则拦截
        if (uname.isEmpty()){
            showToasts(requireActivity(), "手机号不能为空")
            return
        }

        // 检测手机号格式是否正确，不正确则toast提醒手机号格式不正确
        if (!RegexUtils.isMobileExact(uname)){
            // Uses isMobileExact, while sendVerification uses isMobileSimple, so a number accepted
            // for sending a code can still be rejected here.
            showToasts(requireActivity(), "手机号格式不正确")
            return
        }

        // 检测验证码是否为空，为空则toast提醒验证码为空
        if (verificationCode.isEmpty()){
            showToasts(requireActivity(), "验证码不能为空")
            return
        }

        // Reached only when the number is non-empty and exact-format and the code is non-empty.
        postLogin(uname, verificationCode)
    }

    /**
     * 登录请求
     * @param uname:String              手机号
     * @param verificationCode:String   验证码
     * @return 无
     */
    private fun postLogin(uname:String, verificationCode:String){

        // 开启加载动画
        showLoading(requireActivity(), requireActivity().findViewById(R.id.spinKitView), true)

        // A client is built the same way as in postVerification.
        val api = RetrofitClient
            .getInstance(requireActivity(), ApiService.BASE_URL)
            .create(ApiService::class.java)
        api.sendLoginVerification(uname, verificationCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response->

                // 关闭加载动画
                showLoading(requireActivity(), requireActivity().findViewById(R.id.spinKitView), false)
                // The spinner was hidden before parsing, so it goes away on every reply, including
                // ones that fail to parse.
                try {
                    val result = response.string()
                    Logger.d(result)
                    val obj = JSONObject.parseObject(result)
                    val error = obj.getString("error")
                    val success = obj.getString("success")
                    // As in postVerification, "error" wins over "success". A reply with neither
                    // field only hides the spinner.
                    if (error != null){

                        // 接口异常，toast提醒异常信息
                        showToasts(requireActivity(), error)
                    }else if (success != null){

                        // 接口成功，定时器结束
                        countDownTimer?.cancel()
                        showToasts(requireActivity(), "登录成功")
                        // 通知首页WebView登录，并发送登录成功通知
                        MainActivity.mHomeFragment?.mWebView?.callHandler("SensorsLogin")
                        // Subscribers to LoginRegisterEvent on the default bus receive this after
                        // a successful login.
                        EventBus.getDefault().post(LoginRegisterEvent());
                    }
                }catch (e: JSONException){
                    // Unlike postVerification, a parse failure here is also shown to the user as a
                    // toast.
                    Logger.e(e.message ?: e.toString())
                    ToastUtils.showLong(e.message ?: e.toString())
                }
            }){ throwable: Throwable ->

                // 关闭加载动画
                showLoading(requireActivity(), requireActivity().findViewById(R.id.spinKitView), false)
                // A network failure hides the spinner and shows the error; the buttons are left as
                // they were.
                ToastUtils.showLong(throwable.message ?: throwable.toString())
            }.also { disposables.add(it) }
    }

    /**
     * 离开页面时停止倒计时和未返回的请求，它们的回调都要用到页面
     */
    override fun onDestroyView() {
        // Both are stopped before super so no tick or reply reaches requireView after the view is
        // gone. clear() rather than dispose() keeps the container usable if the fragment creates a
        // new view.
        countDownTimer?.cancel()
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * newInstance passes no arguments, so the fragment is built without a bundle.
     */
    companion object {
        @JvmStatic
        fun newInstance() = VerificationFragment()
    }
}
