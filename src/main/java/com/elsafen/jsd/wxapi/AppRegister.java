package com.elsafen.jsd.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.hawk.Hawk;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    public static final String APP_ID = "YOUR_WX_APP_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        // Registers with the id stored in Hawk under "appid_wx", or APP_ID until a pay stores one.
        api.registerApp(Hawk.get("appid_wx", APP_ID).toString());
    }
}
