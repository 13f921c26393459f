package com.elsafen.jsd.thirdparty

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.orhanobut.hawk.Hawk
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat pay: the page's pay data becomes the WeChat SDK's pay request.
 */
object PayUtils {
    fun wxPay(context: Context, data: Any?) {
        val json = JSONObject.parseObject(data.toString())
        val req = PayReq()
        req.appId = json.getString("appid")
        req.partnerId = json.getString("partnerid")
        req.prepayId = json.getString("prepayid")
        req.packageValue = json.getString("package")
        req.nonceStr = json.getString("noncestr")
        req.timeStamp = json.getString("timestamp")
        req.sign = json.getString("sign")
        // WXPayEntryActivity and AppRegister read the app id from here.
        Hawk.put("appid_wx", req.appId)
        val api = WXAPIFactory.createWXAPI(context, req.appId)
        api.registerApp(req.appId)
        api.sendReq(req)
    }
}
