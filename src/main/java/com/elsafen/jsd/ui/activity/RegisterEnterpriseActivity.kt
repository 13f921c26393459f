/*
 * Collects company details and a licence photo during registration, checks the company with the
 * server, and moves to the invoice step once the details are accepted. Tapping the licence image
 * opens a source chooser, and TakePhoto delivers the picture to takeSuccess. takeSuccess uploads
 * it as base64 and keeps the returned id in imageId. Saving runs checkCompany, which calls
 * commitAndNext only when the check succeeds, and commitAndNext will not send anything until
 * imageId is set. Every request runs on the io scheduler, handles its reply on the main thread,
 * and shows the spinKitView loader while it is pending.
 */
package com.elsafen.jsd.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.githang.statusbar.StatusBarCompat
import com.orhanobut.logger.Logger
import com.elsafen.jsd.R
import com.elsafen.jsd.api.RetrofitClient
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.thirdparty.TakePhotoUtils
import com.elsafen.jsd.utils.ImageUtils
import com.elsafen.jsd.utils.showLoading
import com.elsafen.jsd.utils.showToasts
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.devio.takephoto.app.TakePhotoActivity
import org.devio.takephoto.model.TImage
import org.devio.takephoto.model.TResult
import java.io.File

class RegisterEnterpriseActivity : TakePhotoActivity() {
    /**
     * Server id of the uploaded licence image. It stays null until an upload answers with
     * "image_id", and commitAndNext refuses to submit while it is null.
     */
    private var imageId: String? = null
    /**
     * Assigned in showPhotoList before the chooser opens, so a camera capture always has an output
     * target.
     */
    private lateinit var imageUri: Uri
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_enterprise)
        setStatusBarBlue()
        findViewById<ImageView>(R.id.licenseIV).setOnClickListener { showPhotoList() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { checkCompany() }
        // Skips the enterprise step: opens RegisterInvoiceActivity without the "bundle" extra that
        // commitAndNext would attach, then finishes this screen.
        findViewById<Button>(R.id.btnJump).setOnClickListener {
            this@RegisterEnterpriseActivity.startActivity(
                Intent(
                    this@RegisterEnterpriseActivity,
                    RegisterInvoiceActivity::class.java
                )
            )
            this@RegisterEnterpriseActivity.overridePendingTransition(
                R.anim.activity_enter_from_right,
                R.anim.activity_exit_to_left
            )
            this@RegisterEnterpriseActivity.finish()
        }
    }

    fun setStatusBarBlue() {
        // Context.getColor(int) exists only from API 23 (M), so older devices read the colour
        // through Resources instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarCompat.setStatusBarColor(this, this.getColor(R.color.colorPrimary), false)
        } else {
            StatusBarCompat.setStatusBarColor(
                this,
                this.resources.getColor(R.color.colorPrimary),
                false
            )
        }
    }

    /**
     * First step of saving: sends the company name and registration number, with the constant "1",
     * to checkCompany. It branches on the keys in the JSON reply.
     */
    private fun checkCompany() {
        val service = RetrofitClient.getInstance(
            this@RegisterEnterpriseActivity,
            ApiService.BASE_URL
        ).create(
            ApiService::class.java
        )
        val enterpriseNameEditT = findViewById<EditText>(R.id.enterpriseNameEditT)
        val companyName = enterpriseNameEditT.text.toString()
        val registrationNumberEditT = findViewById<EditText>(R.id.registrationNumberEditT)
        val registrationNumber = registrationNumberEditT.text.toString()
        showLoading(
            this,
            findViewById(R.id.spinKitView),
            true
        )
        // There is no local check on the inputs, so empty fields are sent as empty strings and the
        // server decides.
        service!!.checkCompany(companyName, "1", registrationNumber)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ responseBody ->
                try {
                    val result = responseBody.string()
                    val jsonObject = JSONObject.parseObject(result)
                    val error = jsonObject.getString("error")
                    val status = jsonObject.getString("result")
                    val msg = jsonObject.getString("msg")
                    Logger.d(result)
                    // The reply is checked in a fixed order. A non-null "error" wins, then
                    // "result" equal to "failure" with a "msg". Only "result" equal to "success"
                    // continues to commitAndNext. Any other reply hides the loader and does
                    // nothing.
                    if (error != null) {
                        showToasts(this, error)
                    } else if (status == "failure" && msg != null) {
                        val toast = Toast.makeText(this, msg, Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    } else if (status == "success") {
                        // commitAndNext shows its own loader, and the finally block below hides
                        // the indicator right after. The submit request therefore runs while the
                        // indicator is hidden.
                        commitAndNext()
                    }
                } catch (e: JSONException) {
                    showToasts(this, "服务器数据异常")
                    Logger.e(e.message ?: e.toString())
                } finally {
                    showLoading(
                        this,
                        findViewById(R.id.spinKitView),
                        false
                    )
                }
            }

            ) { throwable ->
                showLoading(
                    this,
                    findViewById(R.id.spinKitView),
                    false
                )
                Logger.e(throwable.message ?: throwable.toString())
            }
    }

    /**
     * super is not called, so the back key never leaves this screen. The only ways out are btnJump
     * or a successful commitAndNext.
     */
    override fun onBackPressed() {
        showToasts(this, "请完善企业信息!")
    }

    /**
     * Second step of saving: reads all six text fields again and submits them with the licence
     * image id and the constant "1". On success it passes the name and number to the invoice step.
     */
    private fun commitAndNext() {
        val service = RetrofitClient.getInstance(
            this@RegisterEnterpriseActivity,
            ApiService.BASE_URL
        ).create(
            ApiService::class.java
        )
        val enterpriseNameEditT = findViewById<EditText>(R.id.enterpriseNameEditT)
        val enterpriseName = enterpriseNameEditT.text.toString()
        val registrationNumberEditT = findViewById<EditText>(R.id.registrationNumberEditT)
        val registrationNumber = registrationNumberEditT.text.toString()
        val registerAddressEditT = findViewById<EditText>(R.id.registerAddressEditT)
        val registerAddress = registerAddressEditT.text.toString()
        val telEditT = findViewById<EditText>(R.id.telEditT)
        val tel = telEditT.text.toString()
        val cardNameEditT = findViewById<EditText>(R.id.cardNameEditT)
        val cardName = cardNameEditT.text.toString()
        val cardNumberEditT = findViewById<EditText>(R.id.cardNumberEditT)
        val cardNumber = cardNumberEditT.text.toString()


        // imageId is the only value checked before sending. Empty text fields still go to the
        // server as empty strings.
        if (imageId == null) {
            showToasts(this, "请检查信息是否填写完整")
            return
        }
        showLoading(
            this,
            findViewById(R.id.spinKitView),
            true
        )
        // imageId cannot be null here, because the early return above already handled that case.
        service!!.commitEnterpriseInfo(
            enterpriseName,
            registrationNumber,
            imageId!!,
            registerAddress,
            tel,
            cardName,
            cardNumber,
            "1"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ responseBody ->
                try {
                    val result = responseBody.string()
                    val jsonObject = JSONObject.parseObject(result)
                    val error = jsonObject.getString("error")
                    val success = jsonObject.getString("success")
                    val notice = jsonObject.getString("notice")

                    // Priority is "error", then "notice", then "success". For example, a reply
                    // holding both "notice" and "success" only shows the notice and stays on this
                    // screen.
                    if (error != null) {
                        showToasts(this, error)
                    } else if (notice != null) {
                        showToasts(this, notice)
                    } else if (success != null) {
                        // Only the company name and registration number are forwarded, inside an
                        // extra named "bundle". The remaining fields have already been sent to the
                        // server.
                        val bundle = Bundle()
                        bundle.putString("enterpriseName", enterpriseName)
                        bundle.putString("registrationNumber", registrationNumber)
                        val invoiceIntent =
                            Intent(
                                this@RegisterEnterpriseActivity,
                                RegisterInvoiceActivity::class.java
                            )
                        invoiceIntent.putExtra("bundle", bundle)
                        this@RegisterEnterpriseActivity.startActivity(invoiceIntent)
                        this@RegisterEnterpriseActivity.overridePendingTransition(
                            R.anim.activity_enter_from_right,
                            R.anim.activity_exit_to_left
                        )
                        // The screen is finished after starting the invoice step, so going back
                        // from there does not return here.
                        this@RegisterEnterpriseActivity.finish()
                    }
                } catch (e: JSONException) {
                    showToasts(this, "服务器数据异常")
                    Logger.e(e.message ?: e.toString())
                } finally {
                    showLoading(
                        this,
                        findViewById(R.id.spinKitView),
                        false
                    )
                }
            }

            ) { throwable ->
                showLoading(
                    this,
                    findViewById(R.id.spinKitView),
                    false
                )
                Logger.e(throwable.message ?: throwable.toString())
            }
    }

    /**
     * TakePhoto callback after a picture is chosen or captured. Only the first image is used. Its
     * compressed file is uploaded, while its original file is shown as the preview.
     */
    override fun takeSuccess(result: TResult) {
        try {
            val images: ArrayList<TImage> = result.images
            val image = images[0]
            val compressPath = image.compressPath

            // The prefix always says PNG, whatever the format of the compressed file. For example,
            // a file whose bytes encode to "AAA" is sent as "data:image/png;base64,AAA".
            val base64Image: String =
                "data:image/png;base64," + ImageUtils.byteArray2Base64(File(compressPath))

            val service = RetrofitClient.getInstance(
                this@RegisterEnterpriseActivity,
                ApiService.BASE_URL
            ).create(
                ApiService::class.java
            )
            showLoading(
                this,
                findViewById(R.id.spinKitView),
                true
            )
            // Unlike the two save requests, this one hides the loader in both success branches
            // instead of in a finally block.
            service!!.uploadImg(base64Image)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ responseBody ->
                    try {
                        val result = responseBody.string()
                        val jsonObject = JSONObject.parseObject(result)
                        // A reply without "image_id" leaves imageId unchanged. The earlier upload,
                        // if any, is still what commitAndNext will submit.
                        val newImageId = jsonObject.getString("image_id")

                        // The preview is updated only after the server answers with an id, so a
                        // failed upload keeps the old image and id on screen.
                        if (newImageId != null) {
                            imageId = newImageId
                            Glide.with(this)
                                .load(File(images[0].originalPath))
                                .into(findViewById<ImageView>(R.id.licenseIV))
                        }
                        showLoading(
                            this,
                            findViewById(R.id.spinKitView),
                            false
                        )
                    } catch (e: JSONException) {
                        showToasts(
                            this,
                            "服务器数据异常"
                        )
                        Logger.e(e.message ?: e.toString())
                        showLoading(
                            this,
                            findViewById(R.id.spinKitView),
                            false
                        )
                    }
                }) { throwable ->
                    showLoading(
                        this,
                        findViewById(R.id.spinKitView),
                        false
                    )
                    Logger.e(throwable.message ?: throwable.toString())
                }
        } catch (e: Exception) {
            // Catches problems thrown before the request is subscribed, such as an empty images
            // list or a file that cannot be read. No message is shown; only the stack trace is
            // printed.
            e.printStackTrace()
        }
    }

    /**
     * Failure and cancel do nothing, so imageId and the preview keep their previous state.
     */
    override fun takeFail(result: TResult, msg: String) {}
    override fun takeCancel() {}

    /**
     * Opens a dialog listing the entries of R.array.file_social. It sets up compression and
     * take-photo options on the shared takePhoto instance first, so both sources use the same
     * settings.
     */
    private fun showPhotoList() {
        try {
            TakePhotoUtils.configCompress(takePhoto, true, true, false, true)
            TakePhotoUtils.configTakePhotoOption(takePhoto, true, true)
            // A fresh output Uri is created every time the dialog opens, even if the user then
            // picks from the gallery.
            imageUri = TakePhotoUtils.createOutPutUri()
            val dialog =
                MaterialDialog(
                    this
                )
            dialog.title(R.string.file_title)
            dialog.listItems(
                R.array.file_social,
                selection = { _: MaterialDialog, i: Int, _: CharSequence ->
                    if (i == 0) {
                        takePhoto.onPickFromCapture(imageUri)
                    } else if (i == 1) {
                        takePhoto.onPickFromGallery()
                    }
                }

            )
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
