/*
 * Stand-in for the Android-PullToRefresh library's PullToRefreshListView: a PullToRefreshBase
 * around a ListView (id android.R.id.list), usable from a layout. The start indicator is the
 * list's header row and the end indicator its footer row, so the adapter's rows are at list
 * positions 1..n, as the screens' item-click handlers expect. The ptr: layout attributes are not
 * read; the mode starts as PULL_FROM_START.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs, new ListView(context));
        refreshableView.setId(android.R.id.list);
        refreshableView.addHeaderView(startLayout, null, false);
        refreshableView.addFooterView(endLayout, null, false);
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        refreshableView.setOnScrollListener(listener);
    }

    /** The view shown in place of the list while its adapter has no rows. */
    public void setEmptyView(View emptyView) {
        refreshableView.setEmptyView(emptyView);
    }
}
