// Stands in for the BaasBox Android SDK and server: assets, from the seed file baasbox-seed.json.
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

public class BaasAsset {
	/** The whole response: {"data": {"name": ..., "meta": <the asset>}}. */
	public static RequestToken fetchData(final String name, BaasHandler<JsonObject> handler) {
		return Store.call(handler, new Store.Op<JsonObject>() {
			public JsonObject run() throws BaasException {
				return new JsonObject().put("data", new JsonObject().put("name", name).putValue("meta", asset(name)));
			}
		});
	}

	/** The asset's content: a text asset as UTF-8 bytes, any other as JSON text. */
	public static RequestToken streamAsset(final String name, BaasHandler<byte[]> handler) {
		return Store.call(handler, new Store.Op<byte[]>() {
			public byte[] run() throws BaasException {
				try {
					return String.valueOf(asset(name)).getBytes("UTF-8");
				} catch (java.io.UnsupportedEncodingException e) {
					throw new BaasException(e.toString());
				}
			}
		});
	}

	private static Object asset(String name) throws BaasException {
		if (!Store.assets.contains(name)) throw Store.notFound("asset " + name);
		Object a = Store.assets.get(name);
		return a instanceof JsonObject ? ((JsonObject) a).copy() : a;
	}
}
