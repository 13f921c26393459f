/*
 * Shows a web page in a fragment. The URL given to newInstance is stored in the arguments, read
 * back in onCreate and loaded once the view exists. After that, a RefreshMineEvent reloads
 * whatever page is showing, on the main thread. A resume while the shared isRefreshPage flag is
 * set moves the view to MINE_URL instead.
 */
package com.elsafen.jsd.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.orhanobut.logger.Logger
import com.elsafen.jsd.R
import com.elsafen.jsd.base.BaseEventFragment
import com.elsafen.jsd.base.BaseFragment
import com.elsafen.jsd.event.RefreshMineEvent
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.utils.startUrl
import com.elsafen.jsd.view.X5WebView

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val ARG_PARAM_URL = "paramUrl"

class MineFragment : BaseEventFragment(), BaseFragment.OnLoadUrlListener {

    private var paramUrl: String? = null
    /**
     * Holds the last URL reported through onPageStarted; it is only read for the log line in
     * onRefreshMineEvent.
     */
    private var mPageStartedUrl: String? = null

    lateinit var mWebView: X5WebView

    /**BaseFragment的接口回调*/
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
    ): View {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before initWebView and startUrl, and before any event or resume touches
        // mWebView, or the lateinit access throws.
        mWebView = view.findViewById(R.id.webView)

        initWebView(activity!!, mWebView, this, object : BaseFragment.OnPageLoadFinishListener {
            override fun onWebViewPageLoadFinish() {
            }
        })

        /** 首次进来的URL*/
        mWebView.startUrl(paramUrl)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshMineEvent(refreshMineEvent: RefreshMineEvent) {
        // Reload keeps the page the user navigated to rather than going back to paramUrl.
        Logger.d("onRefreshMineEvent" + mPageStartedUrl)
        mWebView.reload()

    }


    companion object {
        /**
         * Lives in the companion, so one flag is shared by every instance; the first instance to
         * resume with it set clears it.
         */
        var isRefreshPage = false
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param paramUrl Parameter 1.
         * @return A new instance of fragment MineFragment.
         */
        @JvmStatic
        fun newInstance(paramUrl: String) =
                MineFragment().apply {
                    // Keeping the URL in arguments rather than a field lets it survive the system
                    // recreating the fragment.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM_URL, paramUrl)
                    }
                }
    }

    override fun onResume() {
        super.onResume()

        // A resume after a picked image (isRefreshPage) navigates the web view to MINE_URL once;
        // otherwise the page the user reached stays.
        if (isRefreshPage) {
            isRefreshPage = false
            mWebView.loadUrl(ApiService.MINE_URL)
        }
    }
}
