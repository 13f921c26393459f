/*
 * Handles JPush broadcasts by branching on the intent action. A registration broadcast stores the
 * registration ID through Hawk under Constant.JPUSH_REGISTRATION_ID, so later code can read it by
 * that key. An opened notification builds a JSON payload from the push extra and launches
 * WebViewActivity, falling back to MainActivity when that fails. All other actions are only
 * logged, using printBundle to dump every extra.
 */
package com.elsafen.jsd.thirdparty

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.alibaba.fastjson.JSONObject
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger
import com.elsafen.jsd.MainActivity
import com.elsafen.jsd.constent.Constant
import com.elsafen.jsd.ui.activity.WebViewActivity

import org.json.JSONException

class MyJPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any failure while handling a push is ignored
        try {
            // If the intent has no extras, this throws and the outer catch ends handling without
            // logging anything.
            val bundle = intent.extras!!
            Logger.d(TAG + "[MyReceiver] onReceive - " + intent.action + ", extras: " + printBundle(bundle))

            // The literal goes on the left so that a null action compares false instead of
            // throwing; a null action reaches the final else, where the `!!` throws and the outer
            // catch swallows it.
            if ("cn.jpush.android.intent.REGISTRATION" == intent.action) {
                val regId = bundle.getString("cn.jpush.android.REGISTRATION_ID")!!
                Logger.d("$TAG[MyReceiver] 接收Registration Id : $regId")
                Hawk.put(Constant.JPUSH_REGISTRATION_ID, regId)

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action) {
                Logger.d(TAG + "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE")!!)

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action) {
                Logger.d("$TAG[MyReceiver] 接收到推送下来的通知")
                // Bundle.getInt returns 0 when the key is absent, so a missing ID logs as 0.
                val notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID")
                Logger.d(TAG + "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId)

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action) {
                Logger.d("$TAG[MyReceiver] 用户点击打开了通知")

                try {
                    val jpushExtra = bundle.getString("cn.jpush.android.EXTRA")
                    Logger.d(jpushExtra)
                    // If the extra is missing, is not JSON, or lacks an event_params object, an
                    // exception is thrown here and the catch below opens MainActivity instead.
                    val eventParams = JSONObject.parseObject(jpushExtra).getJSONObject("event_params")
                    val url = eventParams.getString("url")
                    val style = eventParams.getString("style")
                    Logger.d(url)

                    // For url "u" and style "s", this serializes to
                    // {"url":"u","style":"s","isJpush":true} and is passed as a string under
                    // OpenWebViewExtra.
                    val params = JSONObject()
                    params["url"] = url
                    params["style"] = style
                    params["isJpush"] = true
                    Logger.d(params)
                    val openWebView = Intent(context, WebViewActivity::class.java)
                    openWebView.putExtra("OpenWebViewExtra", params.toJSONString())
                    // NEW_TASK is needed because a receiver context is not an activity; CLEAR_TOP
                    // reuses an existing instance and finishes the activities above it.
                    openWebView.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(openWebView)
                } catch (e: Exception) {
                    e.printStackTrace()
                    val intent = Intent(context, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK" == intent.action) {
                Logger.d(TAG + "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA")!!)
            } else if ("cn.jpush.android.intent.CONNECTION" == intent.action) {
                // Defaults to false when the extra is absent.
                val connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false)
                Logger.w(TAG + "[MyReceiver]" + intent.action + " connected state change to " + connected)
            } else {
                Logger.d(TAG + "[MyReceiver] Unhandled intent - " + intent.action!!)
            }
        } catch (e: Exception) {
        }
    }

    // 打印所有的 intent extra 数据
    private fun printBundle(bundle: Bundle): String {
        val sb = StringBuilder()
        for (key in bundle.keySet()) {
            // Notification ID and connection state are read with their typed getters, the push
            // extra is expanded into one line per JSON key, and every other key goes through the
            // generic Bundle.get.
            when (key) {
                "cn.jpush.android.NOTIFICATION_ID" -> sb.append("\nkey:$key, value:" + bundle.getInt(key))
                "cn.jpush.android.CONNECTION_CHANGE" -> sb.append("\nkey:$key, value:" + bundle.getBoolean(key))
                "cn.jpush.android.EXTRA" -> {
                    if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                        Logger.i(TAG, "This message has no Extra data")
                        // This continue skips to the next bundle key, so a null or empty extra
                        // adds no line.
                        continue
                    }

                    try {
                        val json = org.json.JSONObject(bundle.getString("cn.jpush.android.EXTRA"))
                        val it = json.keys()

                        while (it.hasNext()) {
                            val myKey = it.next()
                            // For an extra of {"a":"1","b":2}, this appends
                            // "key:cn.jpush.android.EXTRA, value: [a - 1]" and "... [b - 2]".
                            sb.append("\nkey:" + key + ", value: [" +
                                    myKey + " - " + json.optString(myKey) + "]")
                        }
                    } catch (e: JSONException) {
                        // A malformed extra is logged and contributes nothing to the result.
                        Logger.e(TAG, "Get message extra JSON error!")
                    }
                }
                else -> sb.append("\nkey:$key, value:" + bundle.get(key))
            }
        }

        return sb.toString()
    }

    /**
     * Returns true at the first running process whose name equals processName exactly, and false
     * after checking every entry; each outcome is logged.
     */
    private fun isAppAlive(context: Context, processName: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcessInfoList = activityManager.runningAppProcesses
        for (info in runningAppProcessInfoList) {
            if (info.processName == processName) {

                Log.i("NotificationLaunch", String.format("the %s is running, isAppAlive return true", processName))
                return true
            }
        }
        Log.i("NotificationLaunch", String.format("the %s is not running, isAppAlive return false", processName))
        return false
    }

    companion object {
        private const val TAG = "JIGUANG-Example"
    }
}
