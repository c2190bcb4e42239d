// Stands in for the BaasBox Android SDK and server: labelled links from a source document to a destination.
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BaasLink {
	private final String id;
	private final JsonObject row;

	private BaasLink(String id, JsonObject row) {
		this.id = id;
		this.row = row;
	}

	/** The source document (the server's "out"). */
	public BaasDocument in() { return BaasDocument.from(row.getObject("out")); }
	/** The destination document (the server's "in"). */
	public BaasDocument out() { return BaasDocument.from(row.getObject("in")); }
	public String getAuthor() { return row.getString("_author"); }

	public static BaasLink withId(String id) {
		return new BaasLink(id, null);
	}

	public static RequestToken create(final String label, final String sourceId, final String destinationId, int flags, BaasHandler<BaasLink> handler) {
		return Store.call(handler, new Store.Op<BaasLink>() {
			public BaasLink run() throws BaasException {
				JsonObject row = Store.link(label, sourceId, destinationId);
				return new BaasLink(row.getString("id"), row);
			}
		});
	}

	/** Links with the label that match the criteria; "out.X" and "in.X" name fields of the source and destination. */
	public static RequestToken fetchAll(final String label, final BaasQuery.Criteria criteria, int flags, BaasHandler<List<BaasLink>> handler) {
		return Store.call(handler, new Store.Op<List<BaasLink>>() {
			public List<BaasLink> run() throws BaasException {
				List<BaasLink> list = new ArrayList<BaasLink>();
				for (JsonObject row : Store.links(label, criteria)) list.add(new BaasLink(row.getString("id"), row));
				return list;
			}
		});
	}

	public RequestToken delete(int flags, BaasHandler<Void> handler) {
		return Store.call(handler, new Store.Op<Void>() {
			public Void run() throws BaasException {
				Store.deleteLink(id);
				return null;
			}
		});
	}
}
