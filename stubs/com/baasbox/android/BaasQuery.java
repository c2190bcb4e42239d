// Stands in for the BaasBox Android SDK and server: query criteria (the server evaluates them in Store).
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A query pairs a collection name with Criteria collected by the Builder, whose page stays -1
 * unless pagination is set; query() calls Store.me(), then Store.select over that collection's
 * documents, and delivers copies through Store.call.
 */
public class BaasQuery {
	final String collection;
	final Criteria criteria;

	BaasQuery(String collection, Criteria criteria) {
		this.collection = collection;
		this.criteria = criteria;
	}

	public static Builder builder() {
		return new Builder();
	}

	public RequestToken query(BaasHandler<List<JsonObject>> handler) {
		return Store.call(handler, new Store.Op<List<JsonObject>>() {
			public List<JsonObject> run() throws BaasException {
				Store.me();
				List<JsonObject> list = new ArrayList<JsonObject>();
				for (JsonObject d : Store.select(Store.coll(collection).values(), criteria)) list.add(d.copy());
				return list;
			}
		});
	}

	public static class Criteria {
		final String where, orderBy;
		final Object[] params;
		final int page, records;

		Criteria(String where, Object[] params, String orderBy, int page, int records) {
			this.where = where;
			this.params = params == null ? new Object[0] : params;
			this.orderBy = orderBy;
			this.page = page;
			this.records = records;
		}
	}

	public static class Builder {
		private String collection, where, orderBy;
		private Object[] params;
		private int page = -1, records;

		public Builder collection(String collection) { this.collection = collection; return this; }
		public Builder where(String where) { this.where = where; return this; }
		public Builder whereParams(Object... params) { this.params = params; return this; }
		public Builder orderBy(String orderBy) { this.orderBy = orderBy; return this; }
		public Builder pagination(int page, int records) { this.page = page; this.records = records; return this; }
		public Criteria criteria() { return new Criteria(where, params, orderBy, page, records); }
		public BaasQuery build() { return new BaasQuery(collection, criteria()); }
	}
}
