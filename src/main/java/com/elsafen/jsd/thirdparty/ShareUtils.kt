package com.elsafen.jsd.thirdparty

import android.app.Activity
import android.content.Intent
import com.gzsll.jsbridge.WVJBWebView.WVJBResponseCallback

/**
 * Shares a page's title, description and url through the system share sheet.
 */
object ShareUtils {
    fun showShare(activity: Activity, title: String?, desc: String?, icon: String?, url: String?, function: WVJBResponseCallback) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, listOfNotNull(title, desc, url).joinToString("\n"))
        activity.startActivity(Intent.createChooser(intent, title))
        function.callback(url)
    }
}
