/*
 * Stand-in for com.gzsll.jsbridge, which no registry serves: an X5 web view with a
 * WebViewJavascriptBridge-style bridge between page scripts and named Java handlers.
 *
 * The page gets window.WebViewJavascriptBridge (injected by WVJBWebViewClient) with
 * registerHandler(name, handler) and callHandler(name, data, responseCallback).
 * Page to app: the script calls WVJBInterface.send(json) with
 *   {"handlerName":"x","data":<any>,"callbackId":"js_cb_1"}  (callbackId only with a callback), or
 *   {"responseId":"java_cb_1","responseData":<any>}          (answer to an app call).
 * App to page: the bridge evaluates
 *   WebViewJavascriptBridge._handleMessageFromJava(<json>);
 * with {"handlerName":"x","data":<any>,"callbackId":"java_cb_1"} or
 * {"responseId":"js_cb_1","responseData":<any>}.
 */
package com.gzsll.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WVJBWebView extends WebView {

    /** Name of the Java object the injected script calls. */
    public static final String INTERFACE_NAME = "WVJBInterface";

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var handlers={},callbacks={},uid=0;"
            + "function send(msg){window." + INTERFACE_NAME + ".send(JSON.stringify(msg));}"
            + "function orNull(v){return v===undefined?null:v;}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,handler){handlers[name]=handler;},"
            + "callHandler:function(name,data,responseCallback){"
            + "if(typeof data==='function'&&responseCallback===undefined){responseCallback=data;data=null;}"
            + "var msg={handlerName:name,data:orNull(data)};"
            + "if(responseCallback){msg.callbackId='js_cb_'+(++uid);callbacks[msg.callbackId]=responseCallback;}"
            + "send(msg);},"
            + "_handleMessageFromJava:function(msg){"
            + "if(msg.responseId){var cb=callbacks[msg.responseId];delete callbacks[msg.responseId];"
            + "if(cb){cb(msg.responseData);}return;}"
            + "var handler=handlers[msg.handlerName];if(!handler){return;}"
            + "handler(msg.data,function(responseData){"
            + "if(msg.callbackId){send({responseId:msg.callbackId,responseData:orNull(responseData)});}});}"
            + "};"
            + "var ready=window.WVJBCallbacks;delete window.WVJBCallbacks;"
            + "if(ready){for(var i=0;i<ready.length;i++){ready[i](window.WebViewJavascriptBridge);}}"
            + "})();";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, WVJBHandler> handlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<>();
    // Messages for the page, held until the bridge script is in the current page.
    private final List<String> queue = new ArrayList<>();
    private boolean pageReady;
    private int uniqueId;

    public WVJBWebView(Context context) {
        super(context);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addJavascriptInterface(new JsInterface(), INTERFACE_NAME);
        setWebViewClient(new WVJBWebViewClient(this));
    }

    public void registerHandler(String name, WVJBHandler handler) {
        handlers.put(name, handler);
    }

    public void callHandler(String name) {
        callHandler(name, null, null);
    }

    public void callHandler(String name, Object data) {
        callHandler(name, data, null);
    }

    public void callHandler(final String name, final Object data, final WVJBResponseCallback callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                JSONObject message = new JSONObject(true);
                message.put("handlerName", name);
                message.put("data", toJsonValue(data));
                if (callback != null) {
                    String callbackId = "java_cb_" + (++uniqueId);
                    responseCallbacks.put(callbackId, callback);
                    message.put("callbackId", callbackId);
                }
                send(message);
            }
        });
    }

    /** A new page has no bridge yet: hold outgoing messages until it is injected again. */
    void onPageStarted() {
        pageReady = false;
    }

    /** Puts the bridge script into the current page and flushes the held messages. */
    void injectBridge() {
        evaluateJavascript(BRIDGE_JS, null);
        pageReady = true;
        for (String message : queue) {
            deliver(message);
        }
        queue.clear();
    }

    private void send(JSONObject message) {
        String json = JSON.toJSONString(message, SerializerFeature.WriteMapNullValue)
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        if (pageReady) {
            deliver(json);
        } else {
            queue.add(json);
        }
    }

    private void deliver(String json) {
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromJava(" + json + ");", null);
    }

    /** Handles one message from the page; runs on the main thread. */
    private void receive(String json) {
        JSONObject message = JSON.parseObject(json, Feature.OrderedField);
        if (message == null) {
            return;
        }
        String responseId = message.getString("responseId");
        if (responseId != null) {
            WVJBResponseCallback callback = responseCallbacks.remove(responseId);
            if (callback != null) {
                callback.callback(message.get("responseData"));
            }
            return;
        }
        WVJBHandler handler = handlers.get(message.getString("handlerName"));
        if (handler == null) {
            return;
        }
        final String callbackId = message.getString("callbackId");
        handler.request(message.get("data"), new WVJBResponseCallback() {
            @Override
            public void callback(final Object data) {
                if (callbackId == null) {
                    return;
                }
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject response = new JSONObject(true);
                        response.put("responseId", callbackId);
                        response.put("responseData", toJsonValue(data));
                        send(response);
                    }
                });
            }
        });
    }

    /** The app's value as fastjson puts it into JSON; values it cannot write become null. */
    private static Object toJsonValue(Object data) {
        if (data == null) {
            return null;
        }
        try {
            return JSON.parse(JSON.toJSONString(data), Feature.OrderedField);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * The object the injected script calls; page calls arrive on a binder thread. A message that
     * isn't JSON is dropped; a handler's own exception is the app's, as on the main thread anywhere.
     */
    public final class JsInterface {
        @JavascriptInterface
        public void send(final String json) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        receive(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
