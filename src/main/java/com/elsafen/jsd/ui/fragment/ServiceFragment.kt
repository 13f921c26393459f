/*
 * Shows a web page inside a fragment. The URL given to newInstance is stored in the arguments
 * bundle and read back in onCreate. Once the view exists, the web view is set up through the base
 * class's initWebView and loaded with that URL. While the view is alive, soft keyboard height
 * changes scroll the web view by the keyboard height minus the bottom navigation bar's height.
 * That listener is registered in onViewCreated and removed in onDestroyView.
 */
package com.elsafen.jsd.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.blankj.utilcode.util.KeyboardUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.elsafen.jsd.R
import com.elsafen.jsd.base.BaseFragment
import com.elsafen.jsd.utils.startUrl
import com.elsafen.jsd.view.X5WebView

private const val ARG_PARAM_URL = "paramUrl"

class ServiceFragment : BaseFragment(), BaseFragment.OnLoadUrlListener, KeyboardUtils.OnSoftInputChangedListener {

    private var paramUrl: String? = null

    lateinit var mWebView: X5WebView
    private var mPageStartedUrl: String? = null

    override fun onSoftInputChanged(height: Int) {
        try {
            val bottomNavigationView = activity!!.findViewById<BottomNavigationView>(R.id.navigation) //底部导航栏
            val bottomNavHeight = bottomNavigationView.height
            if (height > 0) {
                //输入法打开了
                val webView = view!!.findViewById<View>(R.id.webView)
                // For a 700 px keyboard over a 150 px navigation bar, the web view scrolls to y =
                // 550.
                webView.scrollY = height - bottomNavHeight
            } else {
                //输入法关闭了
                val webView = view!!.findViewById<View>(R.id.webView)
                // On close the reported height is zero or less, so -height is zero or positive. A
                // height of 0 scrolls back to the top.
                webView.scrollY = -height
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // If any lookup fails, for example because the view is gone, the window is switched to
            // resize for the keyboard instead.
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        }

    }

    override fun onPageStarted(url: String?) {
        mPageStartedUrl = url
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // paramUrl stays null when no arguments were set, and that null is then passed to
            // startUrl.
            paramUrl = it.getString(ARG_PARAM_URL)
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_service, container, false)
        // mWebView is lateinit, so reading it before this assignment throws.
        mWebView = view.findViewById(R.id.webView)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initWebView(activity!!, mWebView, this, object : BaseFragment.OnPageLoadFinishListener {
            override fun onWebViewPageLoadFinish() {
            }
        })
        mWebView.startUrl(paramUrl)
        // Paired with the unregister call in onDestroyView.
        KeyboardUtils.registerSoftInputChangedListener(requireActivity(), this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the keyboard listener from the same activity window, so it stops firing once the
        // view is destroyed.
        KeyboardUtils.unregisterSoftInputChangedListener(requireActivity().window)

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param paramUrl 页面 URL
         * @return A new instance of fragment ServiceFragment.
         */
        @JvmStatic
        fun newInstance(paramUrl: String) =
            ServiceFragment().apply {
                arguments = Bundle().apply {
                    // Kept in the arguments bundle, which Android restores when it recreates the
                    // fragment, so onCreate can read the URL again.
                    putString(ARG_PARAM_URL, paramUrl)
                }
            }


    }
}
