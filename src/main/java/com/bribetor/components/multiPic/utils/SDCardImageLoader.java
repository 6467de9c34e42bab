/*
 * Loads local image files into ImageViews with an in-memory cache. A cache hit is set at once.
 * Otherwise an AsyncTask reads the image bounds, picks a power-of-two sample size and decodes in
 * the background. Back on the UI thread, the result is cached, and shown only if the view's tag
 * still equals the path.
 */
package com.bribetor.components.multiPic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * 本地图片 (SD卡) 的加载: 在后台按屏幕大小缩小解码, 缓存在内存里
 */
public class SDCardImageLoader {

	/**
	 * Sized by bitmap byte count to 8 MiB in total; least recently used entries are evicted first.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private final int screenW;
	private final int screenH;

	public SDCardImageLoader(int screenW, int screenH) {
		this.screenW = screenW;
		this.screenH = screenH;
	}

	/**
	 * 显示 filePath 的图片: 宽高缩到屏幕的 1/smallRate 以内; 解码完时 imageView 的 tag 仍是 filePath 才显示
	 */
	public void loadImage(final int smallRate, final String filePath, final ImageView imageView) {
		// The rate is part of the key, so the same file at different rates is cached separately.
		final String key = smallRate + filePath;
		Bitmap cached = cache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, opts);
				int sample = 1;
				// Doubles the sample until both sides fit in 1/smallRate of the screen, and does
				// not loop while the width is 0. Example: a 4000×3000 photo on a 1080×1920 screen
				// at rate 4 (limit 270×480) needs sample 16, giving 250×187.
				while (screenW > 0 && (opts.outWidth / sample > screenW / smallRate || opts.outHeight / sample > screenH / smallRate)) {
					sample *= 2;
				}
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sample;
				// Returns null if the file cannot be decoded, and onPostExecute then does nothing.
				return BitmapFactory.decodeFile(filePath, opts);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					cache.put(key, bitmap);
					if (filePath.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}.execute();
	}
}
