/*
 * Declares the backend's Retrofit endpoints together with the page addresses the app opens. Every
 * method returns an RxJava Observable of the raw ResponseBody, so nothing is sent until a
 * subscriber arrives and callers parse the body themselves. Every call except the two settings
 * GETs sends the header X-Requested-isWEBAPP: YES, and the POST methods send their arguments as
 * url-encoded form fields. Password login and verification-code login post to the same path and
 * differ only in sending a password or a vcode field. checkLogin passes the session as a Cookie
 * header supplied by the caller.
 */
package com.elsafen.jsd.httpinterface;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 网络请求接口
 */
public interface MyApiService {

    /**
     * Root of the in-app page routes; the home, category, cart, member and order-list addresses
     * append a pages path to it, so they all follow a change made here.
     */
    String BASE_PUSH_URL = "https://www.shop.example/htmlrouter/dist";

    /**
     * Endpoint paths below all begin with a slash, so Retrofit resolves them from the host root of
     * whatever base URL the client is built with and drops any path segments that base carries.
     */
    String BASE_URL = "https://www.shop.example";

    /**
     * Resolves to BASE_PUSH_URL followed by /pages/index/index; as constant expressions these
     * joins are done at compile time.
     */
    String HOME_URL = BASE_PUSH_URL + "/pages/index/index";

    /**
     * A complete address of its own, not derived from either base constant, so it does not follow
     * changes to them.
     */
    String SERVICE_URL = "https://p.365webcall.com/chat/ChatWin3.aspx?settings=YOUR_WEBCALL_SETTINGS_ID";

    String CATEGORY_URL = BASE_PUSH_URL + "/pages/category/category";

    String CART_URL = BASE_PUSH_URL + "/pages/cart/cart";

    /**
     * Member page; ORDER_LIST sits one level below it under the same member path.
     */
    String MINE_URL = BASE_PUSH_URL + "/pages/member/index";

    String ORDER_LIST = BASE_PUSH_URL + "/pages/member/order/index";

    /**
     * Built on BASE_URL rather than BASE_PUSH_URL, so it lies outside the router pages above.
     */
    String LOGIN_URL = BASE_URL + "/m/passport-login.html";


    /**
     * Takes no arguments and, like getAppInfoData, sends no custom header.
     */
    @GET("/openapi/hybirdappsetting/android")
    Observable<ResponseBody> getSplashData();

    /**
     * Uses the same settings prefix as getSplashData, with edition as the last path segment.
     */
    @GET("/openapi/hybirdappsetting/edition")
    Observable<ResponseBody> getAppInfoData();


    /**
     * 验证登录信息
     *
     * @param cookie 登录信息
     */
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/passport-check_login.html")
    Observable<ResponseBody> checkLogin(@Header("Cookie") String cookie);


    /**
     * 登录
     */
    @Headers("X-Requested-isWEBAPP: YES")
    @FormUrlEncoded
    @POST("/m/passport-post_login.html")
    Observable<ResponseBody> getLoginData(@Field("uname") String uname, @Field("password") String password);


    /**
     * 发送登录验证码
     */
    @Headers("X-Requested-isWEBAPP: YES")
    @FormUrlEncoded
    @POST("/m/passport-member_vcode.html")
    Observable<ResponseBody> sendVerification(@Field("account") String account);


    /**
     * 登录发送验证码，校验信息
     */
    @Headers("X-Requested-isWEBAPP: YES")
    @FormUrlEncoded
    @POST("/m/passport-post_login.html")
    Observable<ResponseBody> sendLoginVerification(@Field("uname") String uname, @Field("vcode") String vcode);


    /**
     * 重置密码
     */
    @Headers("X-Requested-isWEBAPP: YES")
    @FormUrlEncoded
    @POST("/m/passport-reset_password-doreset.html")
    Observable<ResponseBody> commitNewPassword(@Field("account") String account,
                                               @Field("vcode") String vcode,
                                               @Field("new_password") String newPassword,
                                               @Field("new_password1") String passwordConfirm);


    /**
     * 上传图片
     */
    @Headers("X-Requested-isWEBAPP: YES")
    @FormUrlEncoded
    @POST("/index.php/m/imagemanage-upload.html")
    Observable<ResponseBody> uploadImg(@Field("avatar") String dataPart);


    /**
     * 企业信息
     *
     * @param companyName            企业名称
     * @param taxpayerRegistrationNumber 税号
     * @param businessLicenseImageId     营业执照补充
     * @param userName                   开票人姓名
     * @param tel                        手机
     * @param idNumber                   身份证号
     * @param email                      邮箱
     * @param isAgree                    是否同意
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/invoice-company.html")
    Observable<ResponseBody> commitEnterpriseInfo(@Field("company_name") String companyName,
                                                  @Field("taxpayerRegistrationNumber") String taxpayerRegistrationNumber,
                                                  @Field("business_license_image_id") String businessLicenseImageId,
                                                  @Field("user_name") String userName,
                                                  @Field("tel") String tel,
                                                  @Field("id_number") String idNumber,
                                                  @Field("email") String email,
                                                  @Field("is_agree") String isAgree);


    /**
     * 保存企业信息
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/invoice-save_member_invoice.html")
    Observable<ResponseBody> saveInvoiceInfo(@Field("invoice_title") String invoiceTitle,
                                             @Field("code") String code,
                                             @Field("register_address") String registerAddress,
                                             @Field("register_phone") String registerPhone,
                                             @Field("bank") String bank,
                                             @Field("bank_account") String bankAccount,
                                             @Field("is_default") String isDefault);


    /**
     * 注册获取动态验证码
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/passport-send_vcode_sms.html")
    Observable<ResponseBody> sendVcodeOnRegister(@Field("mobile") String mobile,
                                                 @Field("img_vcode") String imgVcode);


    /**
     * 注册表单提交
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/m/passport-create.html")
    Observable<ResponseBody> checkRegisterFrom(@Field("pam_account[corporate_name]") String corporateName,
                                               @Field("pam_account[login_name]") String loginName,
                                               @Field("vcode") String vcode,
                                               @Field("pam_account[source_member_tel]") String phone,
                                               @Field("isAgree[isAgree]") String isAgree);


    /**
     * 获取验证码图片
     */
    @Headers("X-Requested-isWEBAPP: YES")
    @GET("/m/vcode-index-passport.html")
    Observable<ResponseBody> getVcodeImage();


    /**
     * 获取验证码图片
     */
    @Headers("X-Requested-isWEBAPP: YES")
    @GET("/m/vcode-index-passport.html")
    Observable<ResponseBody> getVcodeImageAgain(@Query("d") String time);

    /**
     * 校验是否已绑定营业执照
     *
     * @param companyName                公司名称
     * @param is_register                注册情况
     * @param taxpayerRegistrationNumber 纳税登记号
     */
    @FormUrlEncoded
    @Headers("X-Requested-isWEBAPP: YES")
    @POST("/openapi/company/checkCompany")
    Observable<ResponseBody> checkCompany(@Field("string") String companyName,
                                          @Field("is_register") String is_register,
                                          @Field("taxpayerRegistrationNumber") String taxpayerRegistrationNumber);
}
