// Stands in for the BaasBox Android SDK and server: uploaded files, served at /file/<id>.
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BaasFile {
	private final JsonObject attached = new JsonObject();
	private String id;

	public JsonObject getAttachedData() { return attached; }
	public String getId() { return id; }

	public RequestToken upload(final BaasACL acl, final byte[] data, BaasHandler<BaasFile> handler) {
		return Store.call(handler, new Store.Op<BaasFile>() {
			public BaasFile run() throws BaasException {
				id = Store.upload(data, attached, acl);
				return BaasFile.this;
			}
		});
	}

	public RequestToken upload(BaasACL acl, File file, BaasHandler<BaasFile> handler) {
		byte[] data;
		try {
			data = Store.bytes(new FileInputStream(file));
		} catch (IOException e) {
			return new RequestToken(handler, new BaasResult<BaasFile>(null, new BaasException(e.toString())));
		}
		return upload(acl, data, handler);
	}

	public static RequestToken delete(final String id, BaasHandler<Void> handler) {
		return Store.call(handler, new Store.Op<Void>() {
			public Void run() throws BaasException {
				Store.deleteFile(id);
				return null;
			}
		});
	}
}
