// Stands in for the BaasBox Android SDK and server: users, sessions, profile scopes and follows.
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

import java.util.List;

public class BaasUser {
	/** PRIVATE: the user and the admin; FRIEND: also the user's followers; REGISTERED: signed-in users; PUBLIC: all. */
	public enum Scope { PRIVATE, FRIEND, REGISTERED, PUBLIC }

	static BaasUser current;
	final String name;
	String password, token;
	final JsonObject[] scopes = {new JsonObject(), new JsonObject(), new JsonObject(), new JsonObject()};

	BaasUser(String name) {
		this.name = name;
	}

	public static BaasUser current() {
		return current;
	}

	public static BaasUser withUserName(String name) {
		return new BaasUser(name);
	}

	public BaasUser setPassword(String password) {
		this.password = password;
		return this;
	}

	public String getName() { return name; }
	public String getToken() { return token; }
	public JsonObject getScope(Scope scope) { return scopes[scope.ordinal()]; }

	/** A taken name fails with "... already exists"; success signs the new user in. */
	public RequestToken signup(BaasHandler<BaasUser> handler) {
		return Store.call(handler, new Store.Op<BaasUser>() {
			public BaasUser run() throws BaasException {
				if (Store.users.containsKey(name)) throw new BaasException("user " + name + " already exists");
				if (password == null || password.length() == 0) throw new BaasException("a password is required");
				Store.User u = new Store.User();
				u.name = name;
				u.password = password;
				u.created = Store.now();
				for (int s = 0; s < scopes.length; s++) u.scopes[s] = scopes[s].copy();
				Store.users.put(name, u);
				Store.login(BaasUser.this, u);
				return BaasUser.this;
			}
		});
	}

	public RequestToken login(BaasHandler<BaasUser> handler) {
		return Store.call(handler, new Store.Op<BaasUser>() {
			public BaasUser run() throws BaasException {
				Store.User u = Store.users.get(name);
				if (u == null || u.password == null || !u.password.equals(password))
					throw new BaasException("user name or password not valid");
				Store.login(BaasUser.this, u);
				return BaasUser.this;
			}
		});
	}

	/** The Facebook token must have been given to plugin facebook.login with the user's name (the e-mail). */
	public static RequestToken signupWithProvider(String provider, final String token, String secret, BaasHandler<BaasUser> handler) {
		// The provider and secret arguments are ignored here, whereas the real SDK uses the
		// provider to pick the server's social login and sends the secret along with the token.
		return Store.call(handler, new Store.Op<BaasUser>() {
			public BaasUser run() throws BaasException {
				String name = Store.fbTokens.get(token);
				if (name == null) throw new BaasException("Authentication info not valid");
				Store.User u = Store.users.get(name);
				if (u == null) {
					u = new Store.User();
					u.name = name;
					u.created = Store.now();
					Store.users.put(name, u);
				}
				BaasUser b = new BaasUser(name);
				Store.login(b, u);
				return b;
			}
		});
	}

	public RequestToken logout(BaasHandler<Void> handler) {
		return Store.call(handler, new Store.Op<Void>() {
			public Void run() {
				Store.User u = Store.users.get(name);
				if (u != null && u.token != null && u.token.equals(token)) u.token = null;
				token = null;
				if (current == BaasUser.this) current = null;
				return null;
			}
		});
	}

	/** Writes this user's scopes; only the user (or the admin) may. */
	public RequestToken save(BaasHandler<BaasUser> handler) {
		return Store.call(handler, new Store.Op<BaasUser>() {
			public BaasUser run() throws BaasException {
				String me = Store.me();
				if (!me.equals(name) && !Store.ADMIN.equals(me))
					throw new BaasException("user " + me + " is not authorized to access " + name);
				Store.User u = Store.user(name);
				for (int s = 0; s < scopes.length; s++) u.scopes[s] = scopes[s].copy();
				return BaasUser.this;
			}
		});
	}

	public RequestToken changePassword(final String newPassword, BaasHandler<Void> handler) {
		return Store.call(handler, new Store.Op<Void>() {
			public Void run() throws BaasException {
				if (!Store.me().equals(name)) throw new BaasException("only the user may change the password");
				Store.user(name).password = newPassword;
				password = newPassword;
				return null;
			}
		});
	}

	public static RequestToken fetch(final String name, BaasHandler<BaasUser> handler) {
		return Store.call(handler, new Store.Op<BaasUser>() {
			public BaasUser run() throws BaasException {
				String me = Store.me();
				return Store.seenBy(Store.user(name), me);
			}
		});
	}

	public static RequestToken fetchAll(final BaasQuery.Criteria criteria, BaasHandler<List<BaasUser>> handler) {
		return Store.call(handler, new Store.Op<List<BaasUser>>() {
			public List<BaasUser> run() throws BaasException {
				return Store.users(Store.users.values(), criteria);
			}
		});
	}

	/** The signed-in user follows this one. */
	public RequestToken follow(BaasHandler<BaasUser> handler) {
		return Store.call(handler, new Store.Op<BaasUser>() {
			public BaasUser run() throws BaasException {
				String me = Store.me();
				Store.User u = Store.user(name);
				Store.users.get(me).following.add(name);
				return Store.seenBy(u, me);
			}
		});
	}

	public RequestToken unfollow(BaasHandler<BaasUser> handler) {
		return Store.call(handler, new Store.Op<BaasUser>() {
			public BaasUser run() throws BaasException {
				String me = Store.me();
				Store.User u = Store.user(name);
				if (!Store.users.get(me).following.remove(name)) throw new BaasException(me + " does not follow " + name);
				return Store.seenBy(u, me);
			}
		});
	}

	public RequestToken followers(BaasHandler<List<BaasUser>> handler) {
		return followers(null, handler);
	}

	public RequestToken followers(final BaasQuery.Criteria criteria, BaasHandler<List<BaasUser>> handler) {
		return Store.call(handler, new Store.Op<List<BaasUser>>() {
			public List<BaasUser> run() throws BaasException {
				Store.user(name);
				return Store.users(Store.followersOf(name), criteria);
			}
		});
	}

	public RequestToken following(BaasHandler<List<BaasUser>> handler) {
		return Store.call(handler, new Store.Op<List<BaasUser>>() {
			public List<BaasUser> run() throws BaasException {
				return Store.users(Store.followedBy(name), null);
			}
		});
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BaasUser && name.equals(((BaasUser) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
