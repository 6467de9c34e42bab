/*
 * Captures finger strokes into one Path. Once the finger has been up for PAUSE ms, it draws the
 * path onto a bitmap the size of the view, scales that to a square cell and appends it to
 * dataBitmaps. Each commit clears the pad and broadcasts "handwrite" with target
 * com.handwrite.new. A new ACTION_DOWN before the delay cancels the pending commit, so several
 * strokes form one character.
 */
package com.bribetor.components.handwrite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手写板: 手指写下的笔画在停笔片刻后缩成一个字 (位图), 加入字表, 并广播 "handwrite"
 * (target 为 com.handwrite.new), 由 HwActivity 交给 FingerShowView 显示。
 */
public class FingerView extends View {
	/** 停笔多久 (毫秒) 算写完一个字 */
	private static final long PAUSE = 800;
	private final List<Bitmap> dataBitmaps = new ArrayList<Bitmap>();
	private final Path path = new Path();
	private final Paint paint = new Paint();
	/**
	 * True once any MOVE or UP has extended the path since the last commit or clean. While it is
	 * false, commit does nothing.
	 */
	private boolean written;
	/** 显示区一行的字数: 字的边长为屏宽除以它 */
	private int lineCount = 6;
	private final Runnable commit = new Runnable() {
		public void run() {
			commit();
		}
	};

	public FingerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(20);
	}

	public List<Bitmap> getDataBitmaps() {
		return dataBitmaps;
	}

	public void setPaintSize(int size) {
		paint.setStrokeWidth(size);
	}

	public void setmLineCount(int lineCount) {
		this.lineCount = lineCount;
	}

	/** 清空手写板和已写的字 */
	public void clean() {
		// Cancelling the pending commit and resetting written keep a stroke drawn before clean
		// from becoming a character afterwards.
		removeCallbacks(commit);
		path.reset();
		written = false;
		dataBitmaps.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new stroke within PAUSE of the last lift cancels the commit, so multi-stroke
			// characters stay together.
			removeCallbacks(commit);
			path.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(event.getX(), event.getY());
			written = true;
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(event.getX(), event.getY());
			written = true;
			// Every lift schedules the commit again, timing PAUSE from the last lift.
			postDelayed(commit, PAUSE);
			break;
		}
		invalidate();
		// Returning true keeps the MOVE and UP events of the gesture coming to this view.
		return true;
	}

	/** 把手写板上的笔画画成一个字加入字表, 清空手写板 */
	private void commit() {
		if (!written) {
			return;
		}
		// The cell edge is the screen width divided by lineCount. For example, a 1080px screen and
		// lineCount 6 give 180px.
		int size = Math.max(1, getResources().getDisplayMetrics().widthPixels / lineCount);
		// Both sizes are clamped to at least 1px, because Bitmap.createBitmap rejects a zero
		// dimension before layout.
		Bitmap pad = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		new Canvas(pad).drawPath(path, paint);
		// The whole pad is scaled to a size-by-size square, so the character keeps its position
		// within the pad.
		dataBitmaps.add(Bitmap.createScaledBitmap(pad, size, size, true));
		path.reset();
		written = false;
		invalidate();
		getContext().sendBroadcast(new Intent("handwrite").putExtra("target", "com.handwrite.new"));
	}
}
