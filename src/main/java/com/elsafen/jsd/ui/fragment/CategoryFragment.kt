/*
 * Shows the category web page in an X5WebView. The start URL travels through the fragment
 * arguments from newInstance to onCreate, and is loaded after initWebView in onViewCreated. This
 * fragment acts as the load listener and records each page-start URL. A RefreshCategoryEvent on
 * the main thread then either navigates to ApiService.CATEGORY_URL or clears the cache and
 * reloads.
 */
package com.elsafen.jsd.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elsafen.jsd.R
import com.elsafen.jsd.base.BaseEventFragment
import com.elsafen.jsd.base.BaseFragment
import com.elsafen.jsd.event.RefreshCategoryEvent
import com.elsafen.jsd.httpinterface.ApiService
import com.elsafen.jsd.utils.startUrl
import com.elsafen.jsd.view.X5WebView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val ARG_PARAM_URL = "paramUrl"

class CategoryFragment : BaseEventFragment(), BaseFragment.OnLoadUrlListener {

    override fun onPageStarted(url: String?) {
        // Read by onRefreshCategoryEvent to choose between navigating and reloading. It is null
        // before any page start.
        mPageStartedUrl = url
    }

    private var paramUrl: String? = null

    lateinit var mWebView: X5WebView

    private var mPageStartedUrl: String? = null

    companion object {
        @JvmStatic
        fun newInstance(paramUrl: String) =
            CategoryFragment().apply {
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
        return inflater.inflate(R.layout.fragment_category, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // mWebView is lateinit, so the event handler must not run before this assignment.
        mWebView = view.findViewById(R.id.webView)
        initWebView(activity!!, mWebView, this,object :OnPageLoadFinishListener{
            override fun onWebViewPageLoadFinish() {

            }
        })
        startUrl(mWebView, paramUrl)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshCategoryEvent(event: RefreshCategoryEvent) {
        // Exact string match. A null or different start URL, for example a subpage reached from
        // the category list, leads to a fresh loadUrl.
        if (mPageStartedUrl != ApiService.CATEGORY_URL) {
            mWebView.loadUrl(ApiService.CATEGORY_URL)
        } else {
            // Only the reload branch clears the cache, and with true the disk files go too, so the
            // same URL is fetched again rather than served from cache.
            mWebView.clearCache(true)

            mWebView.reload()
        }
    }
}
