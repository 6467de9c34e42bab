/*
 * Lays out a list of handwritten character bitmaps in rows of lineCount square cells. A null entry
 * is a blank cell, and the shared NEWLINE bitmap starts a new row. Every change goes through
 * changed, which redraws and then does a layout-only pass to see whether one more character would
 * overflow the view height. It broadcasts "handwrite" with target com.handwrite.full if so, or
 * com.handwrite.new after a removal. getHandWritePath renders the same layout onto a white bitmap
 * and writes it as a PNG to dir/bmpName.
 */
package com.bribetor.components.handwrite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 手写内容的显示区: 手写板写下的字一行 lineCount 个依次排开 (空格为空位, 换行另起一行)。
 * 再写一个字就排不下时广播 "handwrite" (target 为 com.handwrite.full), 撤销或清空后广播
 * com.handwrite.new; 保存时把所写内容画成一张 PNG, 存为 dir 下的 bmpName。
 */
public class FingerShowView extends View {
	/** 字表中的换行标记 (空格为 null) */
	private static final Bitmap NEWLINE = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	/**
	 * Once setDataBitmaps is called this is the caller's list itself, so clean, withdraw, space
	 * and newline also change the caller's list.
	 */
	private List<Bitmap> dataBitmaps = new ArrayList<Bitmap>();
	private int lineCount = 6;
	private String dir, bmpName;

	public FingerShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public void setBmpName(String bmpName) {
		this.bmpName = bmpName;
	}

	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;
	}

	public void setDataBitmaps(List<Bitmap> dataBitmaps) {
		this.dataBitmaps = dataBitmaps;
		changed(false);
	}

	public void clean() {
		dataBitmaps.clear();
		changed(true);
	}

	/** 撤销最后一个字 (或空格、换行) */
	public void withdraw() {
		if (!dataBitmaps.isEmpty()) {
			dataBitmaps.remove(dataBitmaps.size() - 1);
		}
		changed(true);
	}

	public void space() {
		dataBitmaps.add(null);
		changed(false);
	}

	public void newline() {
		dataBitmaps.add(NEWLINE);
		changed(false);
	}

	/** 重画; 排满时通知停写, 删去内容 (removed) 时通知可以再写 */
	private void changed(boolean removed) {
		invalidate();
		// A removal may free room, so it signals that writing can continue. If the layout is still
		// full, the check below overrides this with com.handwrite.full.
		String target = removed ? "com.handwrite.new" : null;
		// Lays out one extra, empty slot to test whether the next character fits; this is skipped
		// before the view has a height. Example: width 600 and lineCount 6 give 100px cells. With
		// 12 plain entries, 13 slots need 3 rows = 300px.
		if (getHeight() > 0 && draw(null, dataBitmaps.size() + 1) > getHeight()) {
			target = "com.handwrite.full";
		}
		if (target != null) {
			getContext().sendBroadcast(new Intent("handwrite").putExtra("target", target));
		}
	}

	private int size() {
		// The cell edge is the view width divided by lineCount, falling back to the screen width
		// before layout, and is at least 1px.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(1, width / lineCount);
	}

	/** 把字表的前 count 项画到 canvas 上 (canvas 为空时只排版), 返回所占的高度 */
	private int draw(Canvas canvas, int count) {
		int size = size(), x = 0, y = 0;
		for (int i = 0; i < count; i++) {
			Bitmap b = i < dataBitmaps.size() ? dataBitmaps.get(i) : null;
			// Wrapping happens when the next cell is placed. So a full row followed by NEWLINE
			// breaks the line only once, not twice.
			if (b == NEWLINE || x == lineCount) {
				x = 0;
				y++;
			}
			if (b == NEWLINE) {
				continue;
			}
			// Blank (null) cells still advance x. Nothing is drawn during a measuring pass.
			if (b != null && canvas != null) {
				canvas.drawBitmap(Bitmap.createScaledBitmap(b, size, size, true), x * size, y * size, null);
			}
			x++;
		}
		// The current row always counts, so an empty list measures one cell high.
		return (y + 1) * size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		draw(canvas, dataBitmaps.size());
	}

	/** 保存所写内容, 返回图片路径; 未写任何内容时为空串 */
	public String getHandWritePath() {
		if (dataBitmaps.isEmpty()) {
			return "";
		}
		try {
			// The bitmap is lineCount cells wide and as tall as the measured layout of all
			// entries.
			Bitmap bmp = Bitmap.createBitmap(size() * lineCount, draw(null, dataBitmaps.size()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(Color.WHITE);
			draw(canvas, dataBitmaps.size());
			File file = new File(dir, bmpName);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file.getPath();
		} catch (Exception e) {
			// Any exception while building, creating or writing the file ends here and yields the
			// empty string.
			e.printStackTrace();
			return "";
		}
	}
}
