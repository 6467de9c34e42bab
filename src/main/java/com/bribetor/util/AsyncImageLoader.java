/*
 * Loads images off the main thread on a pool of three workers and delivers them through a callback
 * posted to the main looper. Both public entry points first check a URL-keyed memory cache of soft
 * references, then hand the work to load. load downloads http or https addresses into a local file
 * named from getMD5ofStr(imageUrl), or treats any other string as a file path. Decoded drawables
 * go back into the same cache, so a later call for the same address can return at once.
 * computeSampleSize is a separate helper for choosing inSampleSize from decoded bounds.
 */
package com.bribetor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * 异步加载图片：在后台线程读取本地文件或下载网络图片，在主线程回调；已加载的图片缓存在内存中
 */
public class AsyncImageLoader {

	/**
	 * Created lazily in getInstance; the cache and the executor are static, so every instance
	 * shares them.
	 */
	private static AsyncImageLoader instance;

	/** 内存缓存，键为图片地址 */
	private static final Map<String, SoftReference<Drawable>> imageCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

	/**
	 * At most three images load at once; further requests wait in the pool's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	public static synchronized AsyncImageLoader getInstance() {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}

	/**
	 * 图片加载完成的回调，加载失败时 imageDrawable 为 null
	 */
	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, View imageView, String imageUrl);
	}

	/**
	 * 加载图片：imageUrl 为本地文件路径或网络地址，网络图片下载后保存在缓存目录，下次从文件读取
	 *
	 * @param refresh    是否忽略内存缓存重新加载
	 * @param sampleSize 解码时的缩小倍数（inSampleSize）
	 * @return 内存中已有时直接返回，否则返回 null，加载完成后回调
	 */
	public Drawable loadDrawableLocaleFile(final String imageUrl, final View view, boolean refresh,
			final ImageCallback callback, final int sampleSize) {
		if (StringHelper.isBlank(imageUrl)) {
			return null;
		}
		// refresh only skips the memory lookup; an existing file in the cache directory is still
		// decoded instead of being downloaded again.
		if (!refresh) {
			Drawable cached = getCached(imageUrl);
			if (cached != null) {
				return cached;
			}
		}
		final File cacheFile = new File(view.getContext().getCacheDir(), new MD5Utils().getMD5ofStr(imageUrl));
		// Downloads are always saved here, so a later call can read the file even after the soft
		// reference is cleared.
		load(imageUrl, view, callback, cacheFile, true, sampleSize);
		return null;
	}

	/**
	 * 加载图片并保存在应用的 files 目录中，已保存过的直接从文件读取
	 *
	 * @param save 下载后是否保存到本地
	 * @return 内存或本地文件中已有时直接返回，否则返回 null，加载完成后回调（callback 可为 null）
	 */
	public Drawable loadLocalDrawable(final String imageUrl, final View view, final ImageCallback callback,
			boolean save) {
		if (StringHelper.isBlank(imageUrl)) {
			return null;
		}
		Drawable cached = getCached(imageUrl);
		if (cached != null) {
			return cached;
		}
		File localFile = new File(view.getContext().getFilesDir(), new MD5Utils().getMD5ofStr(imageUrl));
		if (localFile.exists()) {
			// Decoded synchronously on the caller's thread, at full size since the sample size is
			// 1.
			Drawable drawable = decode(view, localFile.getPath(), 1);
			if (drawable != null) {
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				return drawable;
			}
		}
		// If the file is missing or fails to decode, loading continues in the background; with
		// save false, the bytes are decoded directly and no file is written.
		load(imageUrl, view, callback, localFile, save, 1);
		return null;
	}

	/**
	 * 计算 BitmapFactory.Options.inSampleSize
	 *
	 * @param minSideLength  最短边的最小长度，-1 为不限
	 * @param maxNumOfPixels 最大像素数，-1 为不限
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		// Small sizes round up to a power of two and larger ones to a multiple of 8. Example:
		// 4000x3000 with maxNumOfPixels 1,000,000 gives ceil(sqrt(12)) = 4, which stays 4; an
		// initial 5 becomes 8, and 10 becomes 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength,
			int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// lowerBound is the smallest shrink that fits the pixel limit; upperBound is the largest
		// shrink that keeps the shorter side at least minSideLength.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		// When the two limits conflict, the pixel limit wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		if (maxNumOfPixels == -1 && minSideLength == -1) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	private Drawable getCached(String imageUrl) {
		SoftReference<Drawable> ref = imageCache.get(imageUrl);
		return ref == null ? null : ref.get();
	}

	/**
	 * 后台加载：本地路径直接读取；网络地址先查 file，没有则下载（save 为 true 时写入 file）
	 */
	private void load(final String imageUrl, final View view, final ImageCallback callback, final File file,
			final boolean save, final int sampleSize) {
		// Created on the caller's thread but bound to the main looper, so the callback always runs
		// on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			public void run() {
				Drawable drawable = null;
				try {
					String path;
					if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
						// An existing file is reused without contacting the network.
						if (!file.exists()) {
							byte[] data = download(imageUrl);
							if (save) {
								FileOutputStream out = new FileOutputStream(file);
								try {
									out.write(data);
								} catch (IOException e) {
									// A failed write deletes the file, so a partial image is not
									// picked up later.
									file.delete();
									throw e;
								} finally {
									out.close();
								}
							} else {
								Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options(sampleSize));
								drawable = bitmap == null ? null : new BitmapDrawable(view.getResources(), bitmap);
							}
						}
						path = file.getPath();
					} else {
						path = imageUrl;
					}
					// drawable is already set only when bytes were decoded without saving; a
					// missing local path leaves it null.
					if (drawable == null && new File(path).exists()) {
						drawable = decode(view, path, sampleSize);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (drawable != null) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				final Drawable result = drawable;
				if (callback != null) {
					handler.post(new Runnable() {
						public void run() {
							callback.imageLoaded(result, view, imageUrl);
						}
					});
				}
			}
		});
	}

	private static Drawable decode(View view, String path, int sampleSize) {
		// BitmapFactory returns null for data it cannot decode, and callers treat that as failure.
		Bitmap bitmap = BitmapFactory.decodeFile(path, options(sampleSize));
		return bitmap == null ? null : new BitmapDrawable(view.getResources(), bitmap);
	}

	private static BitmapFactory.Options options(int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		return opts;
	}

	private static byte[] download(String imageUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
		// Ten seconds each for connecting and for each read.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				// The whole body is held in memory before anything is written or decoded.
				return out.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
