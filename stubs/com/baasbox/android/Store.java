// Stands in for the BaasBox Android SDK and server: the in-memory server, its query engine and its file server.
package com.baasbox.android;

import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Users, documents, grants, links, files, assets and pushes, kept in memory; GET /file/<id> served on loopback. */
final class Store {
	static final String ADMIN = "Hair App";
	static final Object LOCK = new Object();
	/** Where each BaasUser.Scope (by ordinal) appears in a user record. */
	static final String[] SCOPES = {"visibleByTheUser", "visibleByFriends", "visibleByRegisteredUsers", "visibleByAnonymousUsers"};

	static final class User {
		String name, password, token, created;
		final JsonObject[] scopes = {new JsonObject(), new JsonObject(), new JsonObject(), new JsonObject()};
		final Set<String> following = new LinkedHashSet<String>();
	}

	static final Map<String, User> users = new LinkedHashMap<String, User>();
	/** collection -> id -> the stored document, with id, @class, _author, _creation_date and @version. */
	static final Map<String, Map<String, JsonObject>> docs = new HashMap<String, Map<String, JsonObject>>();
	/** object id -> "user:<name>:<grant>" and "role:<role>:<grant>". */
	static final Map<String, Set<String>> grants = new HashMap<String, Set<String>>();
	/** link id -> {id, label, _author, _creation_date, source, destination}. */
	static final Map<String, JsonObject> links = new LinkedHashMap<String, JsonObject>();
	static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	static final Map<String, JsonObject> fileInfo = new HashMap<String, JsonObject>();
	/** Facebook access token -> the user name given with it to plugin facebook.login. */
	static final Map<String, String> fbTokens = new HashMap<String, String>();
	static final Map<String, List<JsonObject>> pushes = new HashMap<String, List<JsonObject>>();
	static JsonObject assets = new JsonObject();
	private static long clock;

	interface Op<T> {
		T run() throws BaasException;
	}

	/** Does the work at once under the server lock; the handler gets the result on the main looper. */
	static <T> RequestToken call(BaasHandler<T> handler, Op<T> op) {
		BaasResult<T> result;
		synchronized (LOCK) {
			try {
				result = new BaasResult<T>(op.run(), null);
			} catch (BaasException e) {
				result = new BaasResult<T>(null, e);
			} catch (RuntimeException e) {
				result = new BaasResult<T>(null, new BaasException("bad request: " + e));
			}
		}
		return new RequestToken(handler, result);
	}

	static void reset() {
		synchronized (LOCK) {
			users.clear();
			docs.clear();
			grants.clear();
			links.clear();
			files.clear();
			fileInfo.clear();
			fbTokens.clear();
			pushes.clear();
			BaasUser.current = null;
			JsonObject seed;
			try {
				seed = (JsonObject) JsonObject.parse(new String(bytes(Store.class.getResourceAsStream("/baasbox-seed.json")), "UTF-8"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			JsonArray list = seed.getArray("users");
			for (int i = 0; i < list.size(); i++) {
				JsonObject o = list.getObject(i);
				User u = new User();
				u.name = o.getString("name");
				u.password = o.getString("password");
				u.created = now();
				for (int s = 0; s < SCOPES.length; s++)
					if (o.contains(SCOPES[s])) u.scopes[s] = o.getObject(SCOPES[s]).copy();
				users.put(u.name, u);
			}
			assets = seed.getObject("assets");
		}
	}

	static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** Creation dates strictly rise, so "_creation_date DESC" is newest first. */
	static String now() {
		clock = Math.max(System.currentTimeMillis(), clock + 1);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(clock));
	}

	static String newId() {
		return UUID.randomUUID().toString();
	}

	static BaasException notFound(String what) {
		return new BaasException(what + " not found");
	}

	/** The signed-in caller, whose session token must be the server's. */
	static String me() throws BaasException {
		BaasUser b = BaasUser.current;
		User u = b == null ? null : users.get(b.name);
		if (u == null || u.token == null || !u.token.equals(b.token))
			throw new BaasException("Authentication info not valid");
		return u.name;
	}

	static User user(String name) throws BaasException {
		User u = users.get(name);
		if (u == null) throw notFound("user " + name);
		return u;
	}

	// ---- users

	static void login(BaasUser b, User u) {
		u.token = newId();
		b.token = u.token;
		b.password = u.password;
		for (int s = 0; s < SCOPES.length; s++) b.scopes[s] = u.scopes[s].copy();
		BaasUser.current = b;
	}

	/** What caller me may see of u: the record's scopes per BaasUser.Scope (friends are u's followers). */
	static BaasUser seenBy(User u, String me) {
		BaasUser b = BaasUser.withUserName(u.name);
		boolean full = u.name.equals(me) || ADMIN.equals(me);
		boolean friend = full || users.get(me).following.contains(u.name);
		boolean[] show = {full, friend, true, true};
		for (int s = 0; s < SCOPES.length; s++) if (show[s]) b.scopes[s] = u.scopes[s].copy();
		return b;
	}

	/** A user as a query row: user.name, _author, signUpDate and one object per scope. */
	static JsonObject row(User u) {
		JsonObject r = new JsonObject().put("user", new JsonObject().put("name", u.name)).put("_author", u.name)
				.put("signUpDate", u.created);
		for (int s = 0; s < SCOPES.length; s++) r.put(SCOPES[s], u.scopes[s].copy());
		return r;
	}

	static List<BaasUser> users(Collection<User> from, BaasQuery.Criteria c) throws BaasException {
		String me = me();
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (User u : from) rows.add(row(u));
		List<BaasUser> list = new ArrayList<BaasUser>();
		for (JsonObject r : select(rows, c)) list.add(seenBy(users.get(r.getObject("user").getString("name")), me));
		return list;
	}

	static List<User> followersOf(String name) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) if (u.following.contains(name)) list.add(u);
		return list;
	}

	static List<User> followedBy(String name) throws BaasException {
		List<User> list = new ArrayList<User>();
		for (String n : user(name).following) list.add(users.get(n));
		return list;
	}

	// ---- documents

	static Map<String, JsonObject> coll(String name) {
		Map<String, JsonObject> c = docs.get(name);
		if (c == null) docs.put(name, c = new LinkedHashMap<String, JsonObject>());
		return c;
	}

	static JsonObject doc(String coll, String id) throws BaasException {
		JsonObject d = coll(coll).get(id);
		if (d == null) throw notFound("document " + id + " in " + coll);
		return d;
	}

	static JsonObject findDoc(String id) {
		for (Map<String, JsonObject> c : docs.values()) if (c.containsKey(id)) return c.get(id);
		return null;
	}

	static void mayChange(String id, String author, String me) throws BaasException {
		mayChange(id, author, me, Grant.ALL);
	}

	/** Authors and the admin may change an object; others need Grant.ALL or the right asked, to themselves or to their role. */
	static void mayChange(String id, String author, String me, Grant need) throws BaasException {
		Set<String> g = grants.get(id);
		// Only grants to the user itself or to the "registered" role are checked here, and the
		// admin is recognised by user name alone; the BaasBox server also honours grants made to
		// any other role the caller holds.
		if (me.equals(author) || ADMIN.equals(me) || g != null && (g.contains("user:" + me + ":ALL")
				|| g.contains("role:registered:ALL") || g.contains("user:" + me + ":" + need)
				|| g.contains("role:registered:" + need))) return;
		throw new BaasException("user " + me + " is not authorized to access " + id);
	}

	static void grant(String id, String key) {
		Set<String> g = grants.get(id);
		if (g == null) grants.put(id, g = new HashSet<String>());
		g.add(key);
	}

	/** Creates or replaces a document; versions are not compared (every save is as SaveMode.IGNORE_VERSION). */
	static JsonObject save(String coll, JsonObject data, BaasACL acl) throws BaasException {
		String me = me();
		JsonObject d = data.copy();
		String id = d.getString("id");
		if (id == null) {
			id = newId();
			d.put("id", id).put("_author", me).put("_creation_date", now()).put("@version", 1L);
		} else {
			JsonObject old = doc(coll, id);
			mayChange(id, old.getString("_author"), me, Grant.UPDATE);
			d.put("_author", old.getString("_author")).put("_creation_date", old.getString("_creation_date"))
					.put("@version", old.getLong("@version", 0) + 1);
		}
		d.put("@class", coll);
		if (acl != null) for (String g : acl.grants) grant(id, g);
		coll(coll).put(id, d);
		return d.copy();
	}

	static void delete(String coll, String id) throws BaasException {
		String me = me();
		mayChange(id, doc(coll, id).getString("_author"), me, Grant.DELETE);
		drop(coll, id);
	}

	/** Removes a document with its grants and links. */
	static void drop(String coll, String id) {
		coll(coll).remove(id);
		grants.remove(id);
		for (java.util.Iterator<JsonObject> it = links.values().iterator(); it.hasNext(); ) {
			JsonObject l = it.next();
			if (id.equals(l.getString("source")) || id.equals(l.getString("destination"))) it.remove();
		}
	}

	static List<JsonObject> where(String coll, String field, Object value) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject d : coll(coll).values()) if (same(path(d, field), value)) list.add(d);
		return list;
	}

	// ---- links: the server calls the source "out" and the destination "in"

	static JsonObject link(String label, String source, String destination) throws BaasException {
		String me = me();
		for (String id : new String[]{source, destination}) if (findDoc(id) == null) throw notFound("document " + id);
		JsonObject l = new JsonObject().put("id", newId()).put("label", label).put("_author", me)
				.put("_creation_date", now()).put("source", source).put("destination", destination);
		links.put(l.getString("id"), l);
		return linkRow(l);
	}

	static JsonObject linkRow(JsonObject l) {
		return l.copy().put("out", findDoc(l.getString("source")).copy()).put("in", findDoc(l.getString("destination")).copy());
	}

	static List<JsonObject> links(String label, BaasQuery.Criteria c) throws BaasException {
		me();
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject l : links.values()) if (label.equals(l.getString("label"))) rows.add(linkRow(l));
		return select(rows, c);
	}

	static void deleteLink(String id) throws BaasException {
		String me = me();
		JsonObject l = links.get(id);
		if (l == null) throw notFound("link " + id);
		mayChange(id, l.getString("_author"), me);
		links.remove(id);
	}

	// ---- files

	static String upload(byte[] data, JsonObject attached, BaasACL acl) throws BaasException {
		String me = me();
		String id = newId();
		files.put(id, data.clone());
		fileInfo.put(id, new JsonObject().put("id", id).put("_author", me).put("_creation_date", now())
				.put("attachedData", attached.copy()));
		if (acl != null) for (String g : acl.grants) grant(id, g);
		return id;
	}

	static void deleteFile(String id) throws BaasException {
		String me = me();
		JsonObject f = fileInfo.get(id);
		if (f == null) throw notFound("file " + id);
		mayChange(id, f.getString("_author"), me);
		dropFile(id);
	}

	static void dropFile(String id) {
		files.remove(id);
		fileInfo.remove(id);
		grants.remove(id);
	}

	/** Serves GET /file/<id> on host:port, once per JVM; each init points it at its own store. */
	@SuppressWarnings("unchecked")
	static void serveFiles(String host, int port) {
		java.util.Properties p = System.getProperties();
		p.put("baasbox.files", new java.util.function.Function<String, byte[]>() {
			public byte[] apply(String id) {
				synchronized (LOCK) {
					byte[] b = files.get(id);
					return b == null ? null : b.clone();
				}
			}
		});
		if (p.containsKey("baasbox.http")) return;
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
			// Any request for a known id gets the bytes, with no session or grant check. The
			// content type is guessed from the first byte alone.
			server.createContext("/file/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					byte[] b = ((java.util.function.Function<String, byte[]>) System.getProperties().get("baasbox.files"))
							.apply(ex.getRequestURI().getPath().substring("/file/".length()));
					if (b == null) ex.sendResponseHeaders(404, -1);
					else {
						String type = b.length > 3 && b[0] == (byte) 0x89 ? "image/png"
								: b.length > 3 && b[0] == (byte) 0xFF ? "image/jpeg" : "application/octet-stream";
						ex.getResponseHeaders().set("Content-Type", type);
						ex.sendResponseHeaders(200, b.length);
						ex.getResponseBody().write(b);
					}
					ex.close();
				}
			});
			Thread starter = new Thread(server::start);
			starter.setDaemon(true); // its dispatcher thread inherits this, so the server never holds the JVM up
			starter.start();
			starter.join();
			p.put("baasbox.http", server);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// The port is taken: carry on without the file server.
		}
	}

	// ---- queries: where-clauses as "<path> <op> <value> [AND|OR ...]", AND binding tighter than OR

	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<>|!=|=|\\?|[^\\s=<>!?']+)");

	static List<JsonObject> select(Collection<JsonObject> rows, BaasQuery.Criteria c) throws BaasException {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject r : rows) if (c == null || matches(r, c.where, c.params)) list.add(r);
		if (c == null) return list;
		if (c.orderBy != null) sort(list, c.orderBy);
		if (c.page >= 0) {
			int from = Math.min(list.size(), c.page * c.records);
			list = new ArrayList<JsonObject>(list.subList(from, Math.min(list.size(), from + c.records)));
		}
		return list;
	}

	static boolean matches(JsonObject row, String where, Object[] params) throws BaasException {
		if (where == null || where.trim().length() == 0) return true;
		String w = where.trim();
		List<String> t = new ArrayList<String>();
		Matcher m = TOKEN.matcher(w);
		for (int at = 0; at < w.length(); at = m.end()) {
			if (!m.find(at) || m.start() != at) throw new BaasException("bad where clause: " + where);
			t.add(m.group(1));
		}
		boolean any = false, all = true;
		int p = 0;
		for (int i = 0; ; i += 4) {
			if (i + 2 >= t.size()) throw new BaasException("bad where clause: " + where);
			String op = t.get(i + 1).toUpperCase(Locale.US), v = t.get(i + 2);
			if (v.equals("?") && p >= params.length) throw new BaasException("missing parameter in " + where);
			Object want = v.equals("?") ? params[p++]
					: v.startsWith("'") ? v.substring(1, v.length() - 1).replace("''", "'") : v;
			Object have = path(row, t.get(i));
			// Only =, <> and != and LIKE are understood, joined in a flat AND/OR chain. Any other
			// operator fails as "bad operator". The BaasBox server hands the clause to OrientDB
			// SQL, which also has comparisons such as < and >, IN and parentheses.
			if (op.equals("=")) all &= same(have, want);
			else if (op.equals("<>") || op.equals("!=")) all &= !same(have, want);
			else if (op.equals("LIKE")) all &= have != null && want != null && text(have).matches(likeRegex(text(want)));
			else throw new BaasException("bad operator " + op + " in " + where);
			if (i + 3 >= t.size()) return any || all;
			String join = t.get(i + 3).toUpperCase(Locale.US);
			if (join.equals("OR")) {
				any |= all;
				all = true;
			} else if (!join.equals("AND")) throw new BaasException("bad where clause: " + where);
		}
	}

	static String likeRegex(String like) {
		StringBuilder sb = new StringBuilder("(?s)");
		for (String part : like.split("%", -1)) {
			if (sb.length() > 4) sb.append(".*");
			sb.append(Pattern.quote(part));
		}
		return sb.toString();
	}

	static Object path(JsonObject row, String path) {
		Object o = row;
		for (String k : path.split("\\.")) o = o instanceof JsonObject ? ((JsonObject) o).get(k) : null;
		return o;
	}

	/** Values compare as text, whole numbers without a fraction ("5" = 5 = 5.0, true = "true"). */
	static boolean same(Object a, Object b) {
		return a == null || b == null ? a == b : text(a).equals(text(b));
	}

	static String text(Object o) {
		if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
		}
		return String.valueOf(o);
	}

	static void sort(List<JsonObject> list, String orderBy) {
		Comparator<JsonObject> order = null;
		for (String part : orderBy.split(",")) {
			String[] w = part.trim().split("\\s+");
			final String field = w[0];
			final int sign = w.length > 1 && w[1].equalsIgnoreCase("DESC") ? -1 : 1;
			Comparator<JsonObject> c = new Comparator<JsonObject>() {
				public int compare(JsonObject x, JsonObject y) {
					return sign * compareValues(path(x, field), path(y, field));
				}
			};
			order = order == null ? c : order.thenComparing(c);
		}
		Collections.sort(list, order);
	}

	static int compareValues(Object a, Object b) {
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return text(a).compareTo(text(b));
	}
}
