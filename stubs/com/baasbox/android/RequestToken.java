// Stands in for the BaasBox Android SDK and server: a request whose result is delivered on the main looper.
package com.baasbox.android;

import android.os.Handler;
import android.os.Looper;

public class RequestToken {
	private volatile boolean stopped;

	<T> RequestToken(final BaasHandler<T> handler, final BaasResult<T> result) {
		if (handler == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!stopped) handler.handle(result);
			}
		});
	}

	/** The handler is not called. */
	public boolean abort() {
		stopped = true;
		return true;
	}

	/** The result is kept from the handler (the app never resumes). */
	public boolean suspend() {
		stopped = true;
		return true;
	}
}
