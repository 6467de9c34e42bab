/*
 * Stand-in for the Android-PullToRefresh library's ILoadingLayout: the texts of the indicator
 * that a PullToRefreshBase shows at its start or end while it is pulled or refreshing.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    /** The text shown while the indicator is pulled out. */
    void setPullLabel(CharSequence pullLabel);

    /** The second line of the indicator, e.g. when the list was last updated. */
    void setLastUpdatedLabel(CharSequence label);
}
