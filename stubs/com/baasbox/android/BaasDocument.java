// Stands in for the BaasBox Android SDK and server: documents of a collection.
package com.baasbox.android;

import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BaasDocument {
	private final String collection;
	/** The fields, with the server's id, @class, _author, _creation_date and @version once saved. */
	private JsonObject data;

	public BaasDocument(String collection) {
		this.collection = collection;
		this.data = new JsonObject();
	}

	private BaasDocument(JsonObject stored) {
		this.collection = stored.getString("@class");
		this.data = stored;
	}

	public static BaasDocument from(JsonObject json) {
		return new BaasDocument(json.copy());
	}

	public String getId() { return data.getString("id"); }
	public String getAuthor() { return data.getString("_author"); }
	public String getCreationDate() { return data.getString("_creation_date"); }
	public String getCollection() { return collection; }

	public String getString(String name) { return data.getString(name); }
	public boolean getBoolean(String name, boolean otherwise) { return data.getBoolean(name, otherwise); }
	public Integer getInt(String name) { return data.getInt(name); }
	public int getInt(String name, int otherwise) { return data.getInt(name, otherwise); }
	public JsonArray getArray(String name) { return data.getArray(name); }
	public boolean contains(String name) { return data.contains(name); }
	public Object remove(String name) { return data.remove(name); }

	public BaasDocument put(String name, String value) { data.put(name, value); return this; }
	public BaasDocument put(String name, long value) { data.put(name, value); return this; }
	public BaasDocument put(String name, boolean value) { data.put(name, value); return this; }
	public BaasDocument put(String name, JsonArray value) { data.put(name, value); return this; }

	public RequestToken save(BaasHandler<BaasDocument> handler) { return save(null, null, handler); }
	public RequestToken save(SaveMode mode, BaasHandler<BaasDocument> handler) { return save(mode, null, handler); }
	public RequestToken save(BaasACL acl, BaasHandler<BaasDocument> handler) { return save(null, acl, handler); }

	/** Creates the document (the caller becomes its author) or replaces its fields. */
	public RequestToken save(final SaveMode mode, final BaasACL acl, BaasHandler<BaasDocument> handler) {
		// The mode argument is never passed on here, whereas the real SDK uses SaveMode to choose
		// whether the server checks the document's version on save.
		return Store.call(handler, new Store.Op<BaasDocument>() {
			public BaasDocument run() throws BaasException {
				data = Store.save(collection, data, acl);
				return BaasDocument.this;
			}
		});
	}

	public static RequestToken fetch(final String collection, final String id, BaasHandler<BaasDocument> handler) {
		return Store.call(handler, new Store.Op<BaasDocument>() {
			public BaasDocument run() throws BaasException {
				Store.me();
				return new BaasDocument(Store.doc(collection, id).copy());
			}
		});
	}

	public static RequestToken fetchAll(final String collection, final BaasQuery.Criteria criteria, BaasHandler<List<BaasDocument>> handler) {
		return Store.call(handler, new Store.Op<List<BaasDocument>>() {
			public List<BaasDocument> run() throws BaasException {
				Store.me();
				List<BaasDocument> list = new ArrayList<BaasDocument>();
				for (JsonObject d : Store.select(Store.coll(collection).values(), criteria)) list.add(new BaasDocument(d.copy()));
				return list;
			}
		});
	}

	/** Counts the matches, ignoring pagination. */
	public static RequestToken count(final String collection, final BaasQuery.Criteria criteria, BaasHandler<Long> handler) {
		return Store.call(handler, new Store.Op<Long>() {
			public Long run() throws BaasException {
				Store.me();
				BaasQuery.Criteria all = new BaasQuery.Criteria(criteria.where, criteria.params, null, -1, 0);
				return (long) Store.select(Store.coll(collection).values(), all).size();
			}
		});
	}

	public static RequestToken delete(final String collection, final String id, BaasHandler<Void> handler) {
		return Store.call(handler, new Store.Op<Void>() {
			public Void run() throws BaasException {
				Store.delete(collection, id);
				return null;
			}
		});
	}

	public RequestToken delete(BaasHandler<Void> handler) {
		return delete(collection, getId(), handler);
	}

	/** Gives a user a right on this document; the author or a holder of Grant.ALL may. */
	public RequestToken grant(Grant grant, String user, BaasHandler<Void> handler) {
		return grantTo("user:" + user + ":" + grant, handler);
	}

	public final RequestToken grantAll(Grant grant, String role, BaasHandler<Void> handler) {
		return grantTo("role:" + role + ":" + grant, handler);
	}

	private RequestToken grantTo(final String key, BaasHandler<Void> handler) {
		return Store.call(handler, new Store.Op<Void>() {
			public Void run() throws BaasException {
				String id = getId();
				Store.mayChange(id, Store.doc(collection, id).getString("_author"), Store.me());
				Store.grant(id, key);
				return null;
			}
		});
	}
}
