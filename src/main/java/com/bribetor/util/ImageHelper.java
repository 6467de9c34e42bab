/*
 * Shows images in ImageViews through the shared AsyncImageLoader, using the view's tag as the
 * image address, and crops bitmaps to squares.
 */
package com.bribetor.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * 图片工具类
 */
public class ImageHelper {

	/**
	 * 显示图片：地址取自 imageView 的 tag（本地路径或网络地址），异步加载后设置到 imageView
	 */
	public static void displayImage(final ImageView imageView) {
		// The tag must already hold the address as a String, or this cast throws.
		String url = (String) imageView.getTag();
		Drawable drawable = AsyncImageLoader.getInstance().loadDrawableLocaleFile(url, imageView, false,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, View view, String imageUrl) {
						// 加载期间切换了图片时不再设置
						if (imageDrawable != null && imageUrl.equals(view.getTag())) {
							((ImageView) view).setImageDrawable(imageDrawable);
						}
					}
				}, 1);
		// A drawable returned right away is set here; the callback above handles one that is
		// delivered later.
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * 从 (x, y) 起截取正方形区域（边长为剩余宽、高中较小者），宽于 maxWidth 时缩小到 maxWidth
	 */
	public static Bitmap cutBitmap(Bitmap bitmap, int x, int y, int maxWidth) {
		// Example: a 400x300 bitmap cut at (50, 0) gives size min(350, 300) = 300; with maxWidth
		// 200, the 300x300 square is then scaled to 200x200.
		int size = Math.min(bitmap.getWidth() - x, bitmap.getHeight() - y);
		Bitmap cut = Bitmap.createBitmap(bitmap, x, y, size, size);
		if (size > maxWidth) {
			cut = Bitmap.createScaledBitmap(cut, maxWidth, maxWidth, true);
		}
		return cut;
	}
}
