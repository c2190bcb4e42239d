package com.torvario.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.baasbox.android.BaasUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class UtilFunctiion {

	// JPEG bytes of the bitmap, for an upload.
	public static byte[] getCompressedBitmapArray(Context context, Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	public static void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean isAppInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// Sizes the list to show all its rows, as a list inside a scrolling parent cannot scroll.
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		setListViewHeightBasedOnChildren(listView, adapter.getCount());
	}

	// Sizes the list to show its first rows.
	public static void setListViewHeightBasedOnChildren(ListView listView, int rows) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		rows = Math.min(rows, adapter.getCount());
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				listView.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < rows; i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		if (rows > 1)
			height += listView.getDividerHeight() * (rows - 1);
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	// { width, height } of the screen in pixels.
	public static int[] getDeviceDimen(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	// The callback of an AQuery image load: a backend file gets the session in the X-BB-SESSION header,
	// never in its address; other hosts get no session.
	public static BitmapAjaxCallback imageCallback(String url) {
		BitmapAjaxCallback callback = new BitmapAjaxCallback();
		if (url != null && url.startsWith(MyConstant.FILE_URL))
			callback.header("X-BB-SESSION", BaasUser.current().getToken());
		return callback;
	}

	// Opens an image's URL: a backend file gets the session in the X-BB-SESSION header, never in its address;
	// other hosts get no session.
	public static URLConnection openImage(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		if (url.toString().startsWith(MyConstant.FILE_URL))
			conn.setRequestProperty("X-BB-SESSION", BaasUser.current().getToken());
		return conn;
	}
}
