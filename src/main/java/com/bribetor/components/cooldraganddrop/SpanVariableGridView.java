/*
 * A GridView that, after every layout pass, reports the row and column of each visible child to an
 * adapter that implements CalculateChildrenPosition. Row and column come only from the adapter
 * position and getNumColumns().
 */
package com.bribetor.components.cooldraganddrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * 网格: 每格占 LayoutParams.span 列 (这里都是一列); 布局后把每格所在的行、列告诉实现了
 * CalculateChildrenPosition 的适配器。
 */
public class SpanVariableGridView extends GridView {

	/** 适配器: 布局后得知每格的位置 */
	public interface CalculateChildrenPosition {
		void onCalculatePosition(android.view.View view, int position, int row, int column);
	}

	public static class LayoutParams extends AbsListView.LayoutParams {
		/** 所占列数 */
		public int span = 1;

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public SpanVariableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// The column-count guard keeps the division and modulo below from ever using zero or a
		// negative count.
		if (getAdapter() instanceof CalculateChildrenPosition && getNumColumns() > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				// Child i shows adapter item firstVisible + i. For example, with 3 columns,
				// position 7 gives row 7 / 3 = 2 and column 7 % 3 = 1.
				int position = getFirstVisiblePosition() + i;
				((CalculateChildrenPosition) getAdapter()).onCalculatePosition(getChildAt(i), position,
						position / getNumColumns(), position % getNumColumns());
			}
		}
	}
}
