/*
 * Loads remote images into ImageViews. DisplayImage either shows a cached bitmap at once or shows
 * the placeholder and queues load on the shared pool. The worker caches each bitmap it gets and
 * posts to the main thread, which sets it only if the view still maps to that URL. The cache, the
 * map and the pool are static, so every instance shares them.
 */
package com.torvario.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.torvario.utils.UtilFunctiion;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the placeholder, loads the image from its URL on a background thread and then shows it.
 * Loaded images are kept in memory for all loaders.
 */
public class ImageLoader {

	/**
	 * The budget is 8 MiB, counted in bitmap bytes rather than entries. Once it is exceeded, the
	 * least recently used bitmaps are evicted.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	// The URL each view is to show last; a recycled row must not get an older row's image.
	private static final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Runs at most three downloads at a time across all instances; further requests wait in the
	 * pool's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, int placeholderResId, final ImageView imageView) {
		// The view is recorded before the cache lookup, so a load still running for the view's
		// previous URL fails the check on the main thread and is dropped.
		views.put(imageView, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(placeholderResId);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url);
				// A failed load caches nothing and leaves the placeholder, so the next
				// DisplayImage for that URL tries again.
				if (loaded == null)
					return;
				cache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The check runs on the main thread, after later DisplayImage calls for
						// this view may have replaced its URL.
						if (url.equals(views.get(imageView)))
							imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		HttpURLConnection conn = null;
		try {
			// openImage adds the session header only for backend file URLs.
			conn = (HttpURLConnection) UtilFunctiion.openImage(new URL(url));
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setInstanceFollowRedirects(true);
			InputStream in = conn.getInputStream();
			try {
				// The decoder returns null for undecodable data, which the worker then treats like
				// a failed download.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
