/*
 * Collects a company's invoice details (name, taxpayer number, registered address, phone, bank and
 * account number), prefilling the first two from an optional "bundle" extra. Saving checks each
 * field in a fixed order, posts them through ApiService.saveInvoiceInfo and reads the JSON reply
 * on the main thread. An "error" key shows that text as a toast, and a "success" key moves on to
 * RegisterCompleteActivity, as the skip button does without sending anything. The pending request
 * lives in a CompositeDisposable that is cleared in onDestroy, and the back key only shows a
 * reminder toast.
 */
package com.elsafen.jsd.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.orhanobut.logger.Logger
import com.elsafen.jsd.R
import com.elsafen.jsd.api.RetrofitClient
import com.elsafen.jsd.base.BaseActivity
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.utils.finishL2R
import com.elsafen.jsd.utils.showLoading
import com.elsafen.jsd.utils.showToasts

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_register_invoice.*

class RegisterInvoiceActivity : BaseActivity() {
    // Holds the save subscription so onDestroy can dispose it, keeping a late reply from running
    // its callback against views of a finished activity.
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_invoice)

        toolbar_back.setOnClickListener { finishL2R() }
        setTitle("完善开票信息")
        // The bundle and both keys are optional, and a field is overwritten only when its key is
        // present.
        var bundle: Bundle? = intent.getBundleExtra("bundle")
        if (bundle != null) {
            var enterpriseName: String? = bundle.getString("enterpriseName")
            var registrationNumber: String? = bundle.getString("registrationNumber")
            if (enterpriseName != null) {
                et_company_name.setText(enterpriseName)
            }
            if (registrationNumber != null) {
                et_taxpayer_num.setText(registrationNumber)
            }

        }
        btnSave.setOnClickListener {
            commitAndNext()
        }
        // Skip takes the same slide transition as a successful save, and finish() keeps this
        // screen out of the back stack.
        btnJump.setOnClickListener {
            startActivity(Intent(this@RegisterInvoiceActivity, RegisterCompleteActivity::class.java))
            overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
            finish()
        }
    }

    // The six fields are checked in order and the first empty one shows its toast and returns, so
    // one tap gives at most one message and no request. TextUtils.isEmpty only tests for zero
    // length, so a field holding " " passes.
    private fun commitAndNext() {
        val companyName = et_company_name.text.toString()
        if (TextUtils.isEmpty(companyName)) {
            showToasts(this, "企业名称不能为空")
            return
        }
        val taxpayerNum = et_taxpayer_num.text.toString()
        if (TextUtils.isEmpty(taxpayerNum)) {
            showToasts(this, "纳税人识别号不能为空")
            return
        }
        val registerAddr = et_register_addr.text.toString()
        if (TextUtils.isEmpty(registerAddr)) {
            showToasts(this, "注册地址不能为空")
            return
        }
        val registerPhone = et_register_telPhone.text.toString()
        if (TextUtils.isEmpty(registerPhone)) {
            showToasts(this, "注册手机号码不能为空")
            return
        }
        val openAccountBank = et_open_account_bank.text.toString()
        if (TextUtils.isEmpty(openAccountBank)) {
            showToasts(this, "开户银行不能为空")
            return
        }

        val openAccountNum = et_open_account_num.text.toString()
        if (TextUtils.isEmpty(openAccountNum)) {
            showToasts(this, "开户账户不能为空")
            return
        }

        var apiService = RetrofitClient.getInstance(this@RegisterInvoiceActivity, ApiService.BASE_URL)
                .create(ApiService::class.java)
        // Every outcome hides the spinner again: the finally block on a reply, the error consumer
        // on a failed request.
        showLoading(this, spinKitView, true)
        apiService!!.saveInvoiceInfo(companyName, taxpayerNum, registerAddr, registerPhone
                , openAccountBank, openAccountNum, "0")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    try {
                        val result = it.string()
                        val jsonObject = JSONObject.parseObject(result)
                        // getString returns null for an absent key, and "error" wins. For
                        // {"error":"x","success":"y"} the toast shows "x" and the screen stays. A
                        // reply with neither key only hides the spinner.
                        val error = jsonObject.getString("error")
                        val success = jsonObject.getString("success")
                        Logger.d(result)
                        if (error != null) {
                            showToasts(this@RegisterInvoiceActivity, error)
                        } else if (success != null) {
                            startActivity(Intent(this@RegisterInvoiceActivity, RegisterCompleteActivity::class.java))
                            overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left)
                            finish()
                        }
                    } catch (e: JSONException) {
                        showToasts(this, "服务器数据异常")
                        Logger.e(e.message ?: e.toString())
                    } finally {
                        showLoading(this, spinKitView, false)
                    }
                }, {
                    // Network and HTTP failures are only logged, so the user sees the spinner
                    // vanish and the form stay.
                    showLoading(this, spinKitView, false)
                    Logger.e(it.message ?: it.toString())
                }).also { disposables.add(it) }
    }

    // super is not called, so the back key never closes this screen, and the user leaves through
    // save, skip or the toolbar back button.
    override fun onBackPressed() {
        showToasts(this, "请完善开票信息!")
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
