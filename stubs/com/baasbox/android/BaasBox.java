// Stands in for the BaasBox Android SDK and server: set-up, and the pushes kept for tests.
package com.baasbox.android;

import android.content.Context;

import com.baasbox.android.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BaasBox {
	private static BaasBox instance;
	private static final Rest REST = new Rest();

	public static Builder builder(Context context) {
		return new Builder();
	}

	public static BaasBox getDefault() {
		return instance;
	}

	public static Rest rest() {
		return REST;
	}

	/** What was pushed to a user through push/message, oldest first. */
	public static List<JsonObject> pushesTo(String user) {
		synchronized (Store.LOCK) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			if (Store.pushes.containsKey(user)) for (JsonObject o : Store.pushes.get(user)) list.add(o.copy());
			return list;
		}
	}

	public static class Builder {
		private String host;
		private int port;

		public Builder setApiDomain(String host) { this.host = host; return this; }
		public Builder setPort(int port) { this.port = port; return this; }
		public Builder setAppCode(String appCode) { return this; }

		/** Resets the server to the seed data and serves its files on host:port. */
		public BaasBox init() {
			Store.reset();
			Store.serveFiles(host, port);
			return instance = new BaasBox();
		}
	}
}
