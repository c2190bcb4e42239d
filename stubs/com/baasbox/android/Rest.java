// Stands in for the BaasBox Android SDK and server: raw requests (push/message and the server plugins).
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

public class Rest {
	public enum Method { GET, POST }

	Rest() {
	}

	/** Answers {"data": ...}; see Plugins. */
	public RequestToken async(final Method method, final String endpoint, final JsonObject body, boolean authenticate, BaasHandler<JsonObject> handler) {
		return Store.call(handler, new Store.Op<JsonObject>() {
			public JsonObject run() throws BaasException {
				return Plugins.run(method, endpoint, body == null ? new JsonObject() : body);
			}
		});
	}
}
