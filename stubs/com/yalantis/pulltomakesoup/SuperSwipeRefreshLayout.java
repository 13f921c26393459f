/*
 * Stand-in for the SuperSwipeRefreshLayout library, which no registry serves: a pull-to-refresh
 * layout holding one content child and a header view. Pulling down on the child while it is at
 * its top moves the header and the child down by the finger's travel; releasing at or past the
 * trigger distance (the header's height, or 64dp while it has none) refreshes and keeps the header
 * shown until setRefreshing(false); releasing earlier springs back.
 */
package com.yalantis.pulltomakesoup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SuperSwipeRefreshLayout extends ViewGroup {

    private static final int DEFAULT_TRIGGER_DP = 64;

    private final int touchSlop;
    private final int defaultTrigger;
    private View header;
    private OnPullRefreshListener listener;
    /** Current downward offset of the header and the child, in pixels. */
    private int pullDistance;
    /** Last state reported through onPullEnable. */
    private boolean pullEnable;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        defaultTrigger = (int) (DEFAULT_TRIGGER_DP * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Replaces the header shown above the content child. */
    public void setHeaderView(View view) {
        if (header != null) {
            removeView(header);
        }
        header = view;
        if (view != null) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** true holds the header shown (without calling onRefresh); false hides it again. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        dragging = false;
        moveTo(refreshing ? triggerDistance() : 0);
    }

    /** The first child that is not the header. */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header) {
                return child;
            }
        }
        return null;
    }

    private int triggerDistance() {
        int height = header != null ? header.getMeasuredHeight() : 0;
        return height > 0 ? height : defaultTrigger;
    }

    private boolean canChildScrollUp() {
        View target = getTarget();
        return target != null && target.canScrollVertically(-1);
    }

    /** Moves header and child to the given offset and tells the listener. */
    private void moveTo(int distance) {
        int delta = distance - pullDistance;
        if (delta == 0) {
            return;
        }
        pullDistance = distance;
        View target = getTarget();
        if (target != null) {
            target.offsetTopAndBottom(delta);
        }
        if (header != null) {
            header.offsetTopAndBottom(delta);
        }
        invalidate();
        if (listener != null) {
            listener.onPullDistance(distance);
        }
        boolean enable = distance >= triggerDistance();
        if (enable != pullEnable) {
            pullEnable = enable;
            if (listener != null) {
                listener.onPullEnable(enable);
            }
        }
    }

    /** Starts a drag once the finger has gone down by more than the touch slop. */
    private void startDragIfNeeded(float y) {
        if (!dragging && y - downY > touchSlop && !canChildScrollUp()) {
            dragging = true;
        }
        if (dragging) {
            moveTo(Math.max(0, (int) (y - downY)));
        }
    }

    private void release() {
        dragging = false;
        if (pullDistance >= triggerDistance()) {
            refreshing = true;
            moveTo(triggerDistance());
            if (listener != null) {
                listener.onRefresh();
            }
        } else {
            moveTo(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when the child does not take the touch; keep the gesture here.
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    release();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                moveTo(0);
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View target = getTarget();
        if (target != null) {
            target.measure(
                    MeasureSpec.makeMeasureSpec(
                            Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        }
        if (header != null) {
            // The header takes its own height (or a fixed one from its layout params).
            int headerHeight = header.getLayoutParams().height;
            header.measure(
                    MeasureSpec.makeMeasureSpec(
                            Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    headerHeight >= 0
                            ? MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop() + pullDistance;
        int right = r - l - getPaddingRight();
        View target = getTarget();
        if (target != null) {
            target.layout(left, top, right, top + target.getMeasuredHeight());
        }
        if (header != null) {
            header.layout(left, top - header.getMeasuredHeight(), right, top);
        }
    }

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }
}
