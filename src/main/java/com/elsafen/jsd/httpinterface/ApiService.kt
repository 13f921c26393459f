/*
 * Declares the shop's HTTP endpoints as a Retrofit interface and keeps the page URLs the app opens
 * in a companion object. Every call returns the raw ResponseBody inside an RxJava Observable, so
 * parsing the reply is left to the subscriber. POST methods marked FormUrlEncoded send their
 * @Field arguments as a url-encoded form body. All endpoints except the two hybirdappsetting GETs
 * add the X-Requested-isWEBAPP header.
 */
package com.elsafen.jsd.httpinterface

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime, and with the RxJava call adapter no request goes
 * out until the returned Observable is subscribed. Because each path starts with a slash, it
 * resolves from the host root rather than from any path in the configured base URL.
 */
interface ApiService {

    /**
     * Plain GET with no extra header, unlike the passport endpoints below.
     */
    @GET("/openapi/hybirdappsetting/edition")
    fun getAppInfoData(): Observable<ResponseBody>

    @GET("/openapi/hybirdappsetting/android")
    fun getSplashData(): Observable<ResponseBody>

    /**
     * Same path as getVcodeImageAgain but without the query parameter.
     */
    @GET("/m/vcode-index-passport.html")
    @Headers("X-Requested-isWEBAPP: YES")
    fun getVcodeImage(): Observable<ResponseBody>


    /**
     * The argument becomes a query string, so d = "123" requests
     * /m/vcode-index-passport.html?d=123.
     */
    @GET("/m/vcode-index-passport.html")
    @Headers("X-Requested-isWEBAPP: YES")
    fun getVcodeImageAgain(@Query("d") d: String): Observable<ResponseBody>

    /**
     * The caller must pass the complete Cookie header value. The request carries no form body.
     */
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/passport-check_login.html")
    fun checkLogin(@Header("Cookie") cookie: String): Observable<ResponseBody>

    /**
     * Sends uname and password as form fields to the same path that sendLoginVerification uses.
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/passport-post_login.html")
    fun getLoginData(@Field("uname") uName: String,@Field("password") password: String): Observable<ResponseBody>


    /**
     * Sends the phone number together with the image code the user typed.
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/passport-send_vcode_sms.html")
    fun sendVcodeOnRegister(@Field("mobile") mobile: String, @Field("img_vcode") img_vcode: String): Observable<ResponseBody>


    /**
     * Same path as getLoginData, but it sends vcode instead of password.
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/passport-post_login.html")
    fun sendLoginVerification(@Field("uname") uname: String,@Field("vcode") vcode: String): Observable<ResponseBody>

    /**
     * Bracketed keys such as pam_account[login_name] are sent under exactly those names, and
     * isAgree travels as a string, not a boolean.
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/passport-create.html")
    fun checkRegisterFrom(@Field("pam_account[login_name]") account: String,
                            @Field("vcode") code: String,
                          @Field("pam_account[source_member_tel]") source_member_tel:String,
                            @Field("isAgree[isAgree]") isAgree:String): Observable<ResponseBody>




    /**
     * The company name goes in a field literally named "string", and isRegister is also passed as
     * text.
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/openapi/company/checkCompany")
    fun checkCompany(@Field("string") companyName:String,
                     @Field("is_register") isRegister:String,
                     @Field("taxpayerRegistrationNumber") taxpayerRegistrationNumber:String): Observable<ResponseBody>

    /**
     * @companyName 公司名称
     * @taxpayerRegistrationNumber 纳税人识别号
     * @image_id 营业执照图片ID
     * @user_name 联系人名字
     * @tel 联系电话
     * @id_number 身份证号
     * @email 邮箱
     * @is_agree 勾选是否同意
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/invoice-company.html")
    fun commitEnterpriseInfo(@Field("company_name") companyName:String,
                             @Field("taxpayerRegistrationNumber") taxpayerRegistrationNumber:String,
                             @Field("business_license_image_id") image_id: String,
                             @Field("user_name") user_name:String,
                             @Field("tel")tel:String,
                             @Field("id_number") id_number:String,
                             @Field("email")email:String,
                             @Field("is_agree") is_agree: String): Observable<ResponseBody>


    /**
     * 添加/更新发票信息
     * @invoice_title 发票名称
     * @code 纳税人识别号
     * @register_address 注册地址
     * @register_phone 注册电话
     * @bank 开户银行
     * @bank_account 银行账号
     * @is_default 是否设置为默认发票
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/invoice-save_member_invoice.html")
    fun saveInvoiceInfo(@Field("invoice_title") invoice_title:String,
                        @Field("code") code:String,
                        @Field("register_address") register_address: String,
                        @Field("register_phone") register_phone: String,
                        @Field("bank") bank:String,
                        @Field("bank_account") bank_account:String,
                        @Field("is_default") is_default: String): Observable<ResponseBody>

    /**
     * Only the account is sent; the server decides where the code is delivered.
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/passport-member_vcode.html")
    fun sendVerification(@Field("account") account: String): Observable<ResponseBody>


    /**
     * Both new_password and new_password1 are forwarded as given, and nothing here compares them.
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/passport-reset_password-doreset.html")
    fun commitNewPassword(@Field("account") account: String,@Field("vcode") vcode: String,
                          @Field("new_password") new_password: String,
                          @Field("new_password1") new_password1: String): Observable<ResponseBody>


    /**
     * 上传图片（base64）
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/index.php/m/imagemanage-upload.html")
    fun uploadImg(
        @Field("avatar") base64Str: String
    ): Observable<ResponseBody>



    companion object {
        val BASE_URL: String = "https://www.shop.example"
        val HOME_URL: String = BASE_URL + "/htmlrouter/dist/pages/index/index"
        val CATEGORY_URL: String = BASE_URL + "/htmlrouter/dist/pages/category/category"
        val CART_URL: String = BASE_URL + "/htmlrouter/dist/pages/cart/cart"
        val SERVICE_URL: String = BASE_URL + "/htmlrouter/dist/pages/service/service"
        val MINE_URL: String = BASE_URL + "/htmlrouter/dist/pages/member/index"
        val LOGIN_URL: String = BASE_URL + "/m/passport-login.html"
        val ORDER_LIST: String = BASE_URL + "/htmlrouter/dist/pages/member/order/index"
        val AGREE_URL: String = BASE_URL + "/m/p-20.html"
        val POLICY_URL: String = BASE_URL + "/m/p-82.html"
        // Ends at /htmlrouter/dist with no trailing slash, so anything appended to it needs its
        // own leading slash.
        val BASE_PUSH_URL: String = BASE_URL + "/htmlrouter/dist"
    }
}
