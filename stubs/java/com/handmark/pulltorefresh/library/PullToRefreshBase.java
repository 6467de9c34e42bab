/*
 * Stand-in for the Android-PullToRefresh library's PullToRefreshBase: a vertical LinearLayout
 * holding a scrollable view (the "refreshable view") with an indicator at its start and its end.
 * A drag gesture that goes on past the touch slop while the refreshable view cannot scroll any
 * further that way (or is not shown) is a pull: down at the top pulls from the start, up at the
 * bottom pulls from the end, each only when the mode allows it. Releasing a pull starts a
 * refresh: the pulled indicator stays shown, getCurrentMode() tells which end was pulled, and the
 * OnRefreshListener's onRefresh is called. onRefreshComplete() ends it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which ends may be pulled (setMode), or which end was pulled (getCurrentMode). */
    public enum Mode {
        PULL_FROM_START,
        PULL_FROM_END,
        BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    final T refreshableView;
    final LoadingLayout startLayout;
    final LoadingLayout endLayout;

    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private Mode currentMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private float downY;
    /** The end being pulled by the gesture in progress, or null. */
    private Mode pulling;

    PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        startLayout = new LoadingLayout(context);
        endLayout = new LoadingLayout(context);
        this.refreshableView = refreshableView;
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final Mode getCurrentMode() {
        return currentMode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        startLayout.setShown(false);
        endLayout.setShown(false);
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        final LoadingLayout start = includeStart ? startLayout : null;
        final LoadingLayout end = includeEnd ? endLayout : null;
        return new ILoadingLayout() {
            public void setPullLabel(CharSequence pullLabel) {
                if (start != null) start.label.setText(pullLabel);
                if (end != null) end.label.setText(pullLabel);
            }

            public void setLastUpdatedLabel(CharSequence label) {
                if (start != null) start.lastUpdated.setText(label);
                if (end != null) end.lastUpdated.setText(label);
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return trackPull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Also reached when no child took the gesture (e.g. the list is hidden by its empty
        // view): claiming the down lets a pull start from here as well.
        trackPull(event);
        return mode.allowsStart() || mode.allowsEnd();
    }

    /** Follows a gesture; true while it is a pull (so the children no longer get it). */
    private boolean trackPull(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulling == null && !refreshing) {
                    float dy = event.getY() - downY;
                    if (dy > touchSlop && mode.allowsStart() && !canScroll(-1)) {
                        pulling = Mode.PULL_FROM_START;
                        startLayout.setShown(true);
                    } else if (-dy > touchSlop && mode.allowsEnd() && !canScroll(1)) {
                        pulling = Mode.PULL_FROM_END;
                        endLayout.setShown(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pulling != null) {
                    Mode pulled = pulling;
                    pulling = null;
                    startRefresh(pulled);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pulling != null) {
                    pulling = null;
                    onRefreshComplete();
                    return true;
                }
                break;
            default:
                break;
        }
        return pulling != null;
    }

    private boolean canScroll(int direction) {
        return refreshableView.getVisibility() == VISIBLE
                && refreshableView.canScrollVertically(direction);
    }

    private void startRefresh(Mode pulled) {
        refreshing = true;
        currentMode = pulled;
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    /** The indicator at one end: its two lines show only while pulled or refreshing. */
    static final class LoadingLayout extends LinearLayout {
        final TextView label;
        final TextView lastUpdated;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            label = new TextView(context);
            lastUpdated = new TextView(context);
            addView(label);
            addView(lastUpdated);
            setShown(false);
        }

        void setShown(boolean shown) {
            label.setVisibility(shown ? VISIBLE : GONE);
            lastUpdated.setVisibility(shown ? VISIBLE : GONE);
        }
    }
}
