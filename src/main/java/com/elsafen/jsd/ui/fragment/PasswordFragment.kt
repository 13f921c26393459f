/*
 * Runs a phone-and-password login form. Two text watchers keep the sign button enabled only while
 * both fields hold text, and show clear icons beside non-empty fields. Pressing the button runs
 * attempt, which checks the input and then calls postLogin. That sends the request on an IO thread
 * and reads the JSON reply on the main thread; on success it notifies the home web page, refreshes
 * the bottom navigation and finishes the activity with 202. Each request's subscription is kept in
 * disposables and cleared when the view is destroyed.
 */
package com.elsafen.jsd.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.fragment.app.Fragment

import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.RegexUtils
import com.orhanobut.logger.Logger
import com.elsafen.jsd.MainActivity
import com.elsafen.jsd.R
import com.elsafen.jsd.api.RetrofitClient
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.ui.activity.ForgetPasswordActivity
import com.elsafen.jsd.ui.activity.RegisterActivity
import com.elsafen.jsd.utils.finishL2R
import com.elsafen.jsd.utils.refreshBottomNavigationView
import com.elsafen.jsd.utils.showLoading
import com.elsafen.jsd.utils.showToasts
import com.elsafen.jsd.utils.startActivityForResult

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class PasswordFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
                PasswordFragment()
    }

    /**
     * Holds every login subscription so onDestroyView can dispose them together; clear rather than
     * dispose leaves the container usable if the view is created again.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts disabled because both fields start empty; only the watchers turn it on.
        requireView().findViewById<Button>(R.id.signButton).isEnabled = false//登录按钮默认不能点击
        requireView().findViewById<ToggleButton>(R.id.displayPassword).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Checked masks the password and unchecked shows it as plain text.
                if (isChecked) {
                    requireView().findViewById<EditText>(R.id.passwordEditT).transformationMethod = PasswordTransformationMethod.getInstance()//密码的隐藏和显示
                } else {
                    if (!isChecked) {
                        requireView().findViewById<EditText>(R.id.passwordEditT).transformationMethod = HideReturnsTransformationMethod.getInstance()
                    }
                }
            }
        })
        // Each watcher checks the other field, so the button turns on only once both fields are
        // non-empty.
        requireView().findViewById<EditText>(R.id.phoneNumberEditT).addTextChangedListener(accountWatcher())
        requireView().findViewById<EditText>(R.id.passwordEditT).addTextChangedListener(passwordWatcher())

        requireView().findViewById<ImageView>(R.id.clearAccountImage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<EditText>(R.id.phoneNumberEditT).setText("")
            }
        })
        requireView().findViewById<ImageView>(R.id.clearPasswordImage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<EditText>(R.id.passwordEditT).setText("")
            }
        })

        requireView().findViewById<Button>(R.id.signButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                attempt()
            }
        })
        // Wires the forgot-password and register links.
        jumpActivity()
    }

    /**
     * Checks run in a fixed order (phone empty, phone format, password empty), and only the first
     * failing check shows its toast; the request is sent only when all three pass.
     */
    private fun attempt() {
        val inputPhoneNum = requireView().findViewById<EditText>(R.id.phoneNumberEditT).text.toString()
        val inputPassword = requireView().findViewById<EditText>(R.id.passwordEditT).text.toString()
        if (inputPhoneNum.isEmpty()) {
            requireActivity().showToasts("手机号不能为空")
        } else {
            // For example, a five-digit entry such as 12345 fails the simple mobile pattern and
            // gets the format toast, so no request is made.
            if (!RegexUtils.isMobileSimple(inputPhoneNum)) {
                requireActivity().showToasts("手机号格式不正确")
            } else {
                if (inputPassword.isEmpty()) {
                    requireActivity().showToasts("密码不能为空")
                } else {
                    postLogin(inputPhoneNum, inputPassword)
                }
            }
        }
    }

    private fun jumpActivity() {
        requireView().findViewById<TextView>(R.id.forgetPasswordTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both links start their activity through the startActivityForResult extension
                // with -1 as the request code.
                requireActivity().startActivityForResult<ForgetPasswordActivity>(-1)
            }

        })
        requireView().findViewById<TextView>(R.id.registerTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireActivity().startActivityForResult<RegisterActivity>(-1)
            }
        })
    }

    private fun passwordWatcher(): TextWatcher {
        return object : TextWatcher {
            /**
             * Example: the phone field holds 138 and the password becomes "a", so the icon shows
             * and the button turns on. Deleting back to "" hides the icon and turns the button off
             * whatever the phone field holds. Typing while the phone field is empty leaves the
             * button unchanged.
             */
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()) {
                    requireView().findViewById<ImageView>(R.id.clearPasswordImage).visibility = View.VISIBLE
                    if (requireView().findViewById<EditText>(R.id.phoneNumberEditT).text.isNotEmpty()) {
                        setSignButtonEnable(true)
                    }
                } else {
                    requireView().findViewById<ImageView>(R.id.clearPasswordImage).visibility = View.INVISIBLE
                    setSignButtonEnable(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        }
    }

    private fun accountWatcher(): TextWatcher {
        return object : TextWatcher {
            /**
             * Mirrors passwordWatcher with the fields swapped, so the two together keep the button
             * on exactly while both fields hold text.
             */
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()) {
                    requireView().findViewById<ImageView>(R.id.clearAccountImage).visibility = View.VISIBLE
                    if (requireView().findViewById<EditText>(R.id.passwordEditT).text.isNotEmpty()) {
                        setSignButtonEnable(true)
                    }
                } else {
                    requireView().findViewById<ImageView>(R.id.clearAccountImage).visibility = View.INVISIBLE
                    setSignButtonEnable(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        }
    }

    @SuppressLint("CheckResult")
    private fun postLogin(uname: String, password: String) {
        // The spinner shown here is hidden again on every path below: in the finally block of the
        // success consumer, and in the error consumer.
        requireActivity().showLoading(requireActivity().findViewById(R.id.spinKitView), true)
        val apiService = RetrofitClient.getInstance(requireActivity(), ApiService.BASE_URL).create(ApiService::class.java)
        // Work runs on the IO scheduler, and results come back on the main thread so the consumers
        // can touch views and show toasts.
        apiService.getLoginData(uname, password).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer {
                    try {
                        val result = it.string()
                        Logger.d(result)
                        // The reply body is read as text and parsed as a JSON object; text that is
                        // not valid JSON ends up in the catch below.
                        val data = JSONObject.parseObject(result)
                        val error: String? = data.getString("error")
                        val success: String? = data.getString("success")

                        // An "error" key wins even when "success" is also present. A reply with
                        // neither key does nothing but hide the spinner.
                        if (error != null) {
                            requireActivity().showToasts(error)//报错了提示错误，成功了就刷新
                        } else {
                            if (success != null) {
                                // With no home fragment (no main screen behind), there is no page to tell.
                                MainActivity.mHomeFragment?.mWebView?.callHandler("SensorsLogin")//给登录上报接口
                                // Called before finishing, so the navigation is refreshed while
                                // the activity is still running.
                                refreshBottomNavigationView()
                                requireActivity().run {
                                    // Ends the hosting activity with 202 as its result code.
                                    finishL2R(202)
                                }
                            }
                        }
                    } catch (err: JSONException) {
                        // Only JSON parse failures are caught here; the finally block still hides
                        // the spinner whether parsing worked or not.
                        Logger.e(err.message ?: err.toString())
                    } finally {
                        requireActivity().showLoading(requireActivity().findViewById(R.id.spinKitView), false)
                    }
                },
                Consumer {
                    // Failures of the request itself arrive here rather than in the first
                    // consumer, so this path must hide the spinner on its own.
                    requireActivity().showLoading(requireActivity().findViewById(R.id.spinKitView), false)
                    Logger.e(it.message ?: it.toString())
                }
        ).also { disposables.add(it) }
    }

    /**
     * A login reply that comes after the user left would touch a fragment with no activity.
     */
    override fun onDestroyView() {
        // Clearing disposes every pending login, so neither consumer runs for this view
        // afterwards.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * The enabled state and the background drawable change together, so the button's look always
     * matches whether it accepts taps.
     */
    private fun setSignButtonEnable(isEnable: Boolean) {
        if (isEnable) {
            requireView().findViewById<Button>(R.id.signButton).isEnabled = true
            requireView().findViewById<Button>(R.id.signButton).setBackgroundResource(R.drawable.button_active)
        } else {
            requireView().findViewById<Button>(R.id.signButton).isEnabled = false
            requireView().findViewById<Button>(R.id.signButton).setBackgroundResource(R.drawable.button_unactive)
        }
    }
}
