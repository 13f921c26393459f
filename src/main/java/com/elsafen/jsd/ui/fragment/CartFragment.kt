/*
 * Shows the cart web page in an X5WebView inside a fragment. newInstance stores the start URL in
 * the arguments, onCreate reads it back, and onViewCreated finds the view, sets it up through
 * initWebView with this fragment as the load listener, then loads that URL. A RefreshCartEvent
 * handled on the main thread either navigates to ApiService.CART_URL or reloads it. The choice
 * depends on the last page-start URL the fragment recorded.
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
import com.elsafen.jsd.event.RefreshCartEvent
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.utils.startUrl
import com.elsafen.jsd.view.X5WebView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val ARG_PARAM_URL = "paramUrl"

class CartFragment : BaseEventFragment(), BaseFragment.OnLoadUrlListener {

    override fun onPageStarted(url: String?) {
        // Kept so the refresh handler can tell whether the cart page is already the one showing.
        // It stays null until a page start is reported.
        mPageStartedUrl = url
    }

    private var paramUrl: String? = null

    lateinit var mWebView: X5WebView
    private var mPageStartedUrl: String? = null

    companion object {
        @JvmStatic
        fun newInstance(paramUrl: String) =
            CartFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM_URL, paramUrl)
                }
            }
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
        return inflater.inflate(R.layout.fragment_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // mWebView is lateinit, so a refresh event handled before this assignment would throw
        // UninitializedPropertyAccessException.
        mWebView = view.findViewById(R.id.webView)
        initWebView(activity!!, mWebView, this,object :OnPageLoadFinishListener{
            override fun onWebViewPageLoadFinish() {

            }
        })
        // paramUrl is null when the fragment was created without the newInstance arguments.
        startUrl(mWebView, paramUrl)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshCartEvent(event: RefreshCartEvent) {
        Logger.d("onRefreshCartEvent")
        // This is an exact string comparison, so a URL differing only by query or trailing slash
        // takes the loadUrl branch. A null start URL also takes that branch.
        if (mPageStartedUrl != ApiService.CART_URL) {
            mWebView.loadUrl(ApiService.CART_URL)
        } else {
            mWebView.reload()
        }
    }
}
