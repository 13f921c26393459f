/*
 * Hosts the home web page in an X5WebView, with a pull-to-refresh wrapper and a JS bridge handler.
 * onViewCreated wires things in order: it finds the WebView, sets up pull-to-refresh, calls
 * initWebView with this fragment as the load listener, registers the push-id handler, and finally
 * loads the start URL from the arguments. Pull-to-refresh and RefreshHomeEvent both clear the
 * WebView cache. Pull-to-refresh always loads ApiService.HOME_URL. The event handler instead
 * reloads when the recorded page-start URL already equals HOME_URL.
 */
package com.elsafen.jsd.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.KeyboardUtils
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger
import com.elsafen.jsd.R
import com.elsafen.jsd.base.BaseEventFragment
import com.elsafen.jsd.base.BaseFragment
import com.elsafen.jsd.constent.Constant
import com.elsafen.jsd.event.RefreshHomeEvent
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.utils.startUrl
import com.elsafen.jsd.view.X5WebView
import com.yalantis.pulltomakesoup.SwipeRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val ARG_PARAM_URL = "paramUrl"

class HomeFragment : BaseEventFragment(), BaseFragment.OnLoadUrlListener {


    lateinit var mWebView: X5WebView
    private var paramUrl: String? = null
    /**
     * Holds the last URL passed to onPageStarted. Only onRefreshHomeEvent reads it.
     */
    private var mPageStartedUrl: String? = null
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    override fun onPageStarted(url: String?) {
        mPageStartedUrl = url
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paramUrl = it.getString(ARG_PARAM_URL)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mWebView = view.findViewById(R.id.webView)
        // initPtr needs mWebView already assigned, because its refresh callback uses it.
        initPtr(view)
        initWebView(activity!!, mWebView, this, object : OnPageLoadFinishListener {
            override fun onWebViewPageLoadFinish() {
            }
        })
        // The handler is registered before the first URL load, so it already exists when the page
        // starts running.
        jsRegistrationId()
        startUrl(mWebView, paramUrl)
    }

    private fun initPtr(view: View) {
        mSwipeRefreshLayout = view.findViewById(R.id.pull_to_refresh)
        mSwipeRefreshLayout.setOnMyPullRefreshListener(object :
            SwipeRefreshLayout.OnMyPullRefreshListener {
            override fun onPullDistance(distance: Int) {
            }

            override fun onPullEnable(enable: Boolean) {
            }

            override fun onRefresh() {
                // Handler() binds to the calling thread's Looper. After 1000 ms it hides the
                // spinner, clears the cache and loads HOME_URL, whatever page was showing.
                Handler().postDelayed(Runnable {
                    mSwipeRefreshLayout.setRefreshing(false)
                    mWebView.clearCache(true)
                    mWebView.loadUrl(ApiService.HOME_URL)
                }, 1000)
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a keyboard left open from a web form is closed when this tab
        // returns.
        KeyboardUtils.hideSoftInput(activity)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshHomeEvent(event: RefreshHomeEvent) {
        // Clears the cache on both branches, so both navigation and reload fetch fresh content.
        mWebView.clearCache(true)
        if (mPageStartedUrl != ApiService.HOME_URL) {
            mWebView.loadUrl(ApiService.HOME_URL)
        } else {
            mWebView.reload()
        }
    }

    // Hands the stored push registration id to the page's JS bridge, if one is saved
    private fun jsRegistrationId() {

        // The JS side calls this by the name "getPushRegistrationId", and the data argument is
        // ignored. Hawk.get returns the null default when the key is absent. The cast throws if a
        // non-String value is stored. For a null or empty id, callback is never invoked, so the
        // page gets no reply.
        mWebView.registerHandler(
            "getPushRegistrationId"
        ) { data, function ->
            val registrationId = Hawk.get(
                Constant.JPUSH_REGISTRATION_ID, null
            ) as String?
            if (!TextUtils.isEmpty(registrationId)) {
                Logger.d(registrationId)
                function.callback(registrationId)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(paramUrl: String) =
            HomeFragment().apply {
                // The URL goes in the arguments Bundle rather than a constructor parameter, and
                // onCreate reads it back under the same ARG_PARAM_URL key.
                arguments = Bundle().apply {
                    putString(ARG_PARAM_URL, paramUrl)
                }
            }
    }
}
