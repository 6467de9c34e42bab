/*
 * A long-press handler calls startDragAndDrop, which picks up the cell recorded by the last
 * ACTION_DOWN if the listener allows it. While a drag is active, every touch is handled here
 * instead of by the grid: a move into a different cell reports onDraggingItem, and UP or CANCEL
 * ends the drag with onDropItem. Reordering the data is left to the listener.
 */
package com.bribetor.components.cooldraganddrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可拖动排序的网格: 长按时调用 startDragAndDrop() 拿起按下的那一格, 手指移到哪一格就告诉
 * DragAndDropListener (onDraggingItem), 抬起时放下 (onDropItem(from, to)), 由监听者调整数据的顺序。
 */
public class CoolDragAndDropGridView extends SpanVariableGridView {

	public interface DragAndDropListener {
		/** 该格能否拖动 */
		boolean isDragAndDropEnabled(int position);

		void onDragItem(int from);

		void onDraggingItem(int from, int to);

		void onDropItem(int from, int to);
	}

	private DragAndDropListener mListener;
	/** 最近一次按下的格子 */
	private int mDownPosition = INVALID_POSITION;
	/** 拖动中的格子 (未拖动时为 INVALID_POSITION) 和手指所在的格子 */
	private int mFrom = INVALID_POSITION, mTo = INVALID_POSITION;

	public CoolDragAndDropGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragAndDropListener(DragAndDropListener listener) {
		mListener = listener;
	}

	/**
	 * 拿起最近按下的格子开始拖动 (在长按监听里调用)
	 */
	public void startDragAndDrop() {
		// Needs a listener, a press on a real cell and permission for that cell; otherwise no drag
		// starts and touches go on to the grid.
		if (mListener != null && mDownPosition != INVALID_POSITION && mListener.isDragAndDropEnabled(mDownPosition)) {
			mFrom = mTo = mDownPosition;
			mListener.onDragItem(mFrom);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// INVALID_POSITION when the finger is over no cell, such as a gap or empty space.
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownPosition = position;
		}
		// With no drag active the grid behaves as usual, which lets the long press that starts a
		// drag fire.
		if (mFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Gaps are ignored, so mTo keeps the last cell touched; only a change to a new cell is
			// reported, not every move.
			if (position != INVALID_POSITION && position != mTo) {
				mTo = position;
				mListener.onDraggingItem(mFrom, mTo);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = mFrom;
			// The drag is cleared before any callback, so a listener that starts a new drag is not
			// undone afterwards.
			mFrom = INVALID_POSITION;
			// 网格自己的按下状态取消掉, 放下时不再算作点击
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			// ACTION_UP drops at the last cell reached; ACTION_CANCEL reports a drop back where it
			// started, for example (4, 4).
			mListener.onDropItem(from, ev.getActionMasked() == MotionEvent.ACTION_UP ? mTo : from);
			break;
		}
		// Consumed while dragging so the events reach neither the parent nor the grid's own click
		// handling.
		return true;
	}
}
