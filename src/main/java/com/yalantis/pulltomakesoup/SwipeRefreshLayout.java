/*
 * Extends SuperSwipeRefreshLayout with a header holding an arrow image, a progress bar and a text
 * label. It registers itself as its own pull-refresh listener, updates the header on each
 * callback, then forwards the call to an optional OnMyPullRefreshListener. Both constructors call
 * initHeader, so the header fields are set before any callback uses them.
 */
package com.yalantis.pulltomakesoup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SwipeRefreshLayout extends
        SuperSwipeRefreshLayout implements SuperSwipeRefreshLayout.OnPullRefreshListener{
    private ProgressBar progressBar;
    private ImageView imageView;
    private TextView textView;
    private OnMyPullRefreshListener mListener;

    public SwipeRefreshLayout(Context context) {
        super(context);
        initHeader();
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader();
    }

    /**
     * Inflates layout_head without a parent and caches its three child views. The arrow starts
     * visible and the progress bar hidden. This must run in every constructor because the
     * callbacks dereference these fields.
     */
    private void initHeader() {
        View header = LayoutInflater.from(getContext()).inflate(R.layout.layout_head, null);
        progressBar = (ProgressBar) header.findViewById(R.id.pb_view);
        textView = (TextView) header.findViewById(R.id.text_view);
        textView.setText(getResources().getString(R.string.pull_load_refresh));
        textView.setTextColor(getResources().getColor(R.color.white));
        imageView = (ImageView) header.findViewById(R.id.image_view);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.arr);
        progressBar.setVisibility(View.GONE);
        setHeaderView(header);
        setOnPullRefreshListener(this);
    }

    /**
     * Null is allowed; every callback checks mListener before forwarding.
     */
    public void setOnMyPullRefreshListener(OnMyPullRefreshListener listener) {
        mListener = listener;
    }

    @Override
    public void onRefresh() {
        textView.setText("\u6b63\u5728\u5237\u65b0");
        imageView.setVisibility(GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (mListener != null) {
            mListener.onRefresh();
        }
        // This check runs after the outer listener. If that listener did not leave the layout
        // refreshing, the progress bar is hidden again at once.
        if (!isRefreshing()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPullDistance(int distance) {
        if (mListener != null) {
            mListener.onPullDistance(distance);
        }
    }

    @Override
    public void onPullEnable(boolean enable) {
        // The label text and the arrow rotation both follow enable: true gives 180 degrees, false
        // gives 0.
        textView.setText(enable ? "\u677e\u5f00\u5237\u65b0" : "\u4e0b\u62c9\u5237\u65b0");
        progressBar.setVisibility(View.INVISIBLE);
        imageView.setVisibility(VISIBLE);
        imageView.setRotation(enable ? 180 : 0);
        if (mListener != null) {
            mListener.onPullEnable(enable);
        }
    }

    /**
     * Has the same three callbacks as the parent's listener, so outside code gets each event after
     * the header has been updated.
     */
    public interface OnMyPullRefreshListener {
        void onRefresh();
        void onPullDistance(int distance);
        void onPullEnable(boolean enable);
    }
}
