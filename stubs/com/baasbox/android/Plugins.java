// Stands in for the BaasBox Android SDK and server: the server's push service and plugins, computed from the stored data.
package com.baasbox.android;

import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Feeds are 10 entries a page (body "page", from 0). Counters are stored and answered as strings,
 * except User_Info's Like_Count and Comment_Count, which are numbers.
 */
final class Plugins {
	static final int PAGE = 10;
	static final String[] PROFILE = {"Name", "Gender", "Country", "Hair_Type", "Condition1", "Condition2", "Image_Id"};

	static JsonObject run(Rest.Method method, String endpoint, JsonObject body) throws BaasException {
		String path = endpoint, param = null;
		int q = endpoint.indexOf('?');
		if (q >= 0) {
			path = endpoint.substring(0, q);
			for (String kv : endpoint.substring(q + 1).split("&"))
				if (kv.startsWith("Post_Id=")) param = decode(kv.substring("Post_Id=".length()));
		}
		if (path.equals("plugin/facebook.login")) return facebookLogin(body);
		String me = Store.me();
		int page = body.getInt("page", 0);
		Object data;
		if (path.equals("push/message")) data = push(body);
		else if (path.equals("plugin/fragment.trending")) data = trending(page);
		else if (path.equals("plugin/fragment.alike")) data = alike(me, page);
		else if (path.equals("plugin/fragment.contacts")) data = contacts(or(body.getString("email"), me), page);
		else if (path.equals("plugin/fragment.buddies")) data = buddies(or(body.getString("email"), me), page);
		else if (path.equals("plugin/fragment.photovideo")) data = media(newestFirst(Store.coll("Media").values()), null, page, true);
		else if (path.equals("plugin/fragment.myphotovideo"))
			data = media(newestFirst(Store.coll("Media").values()), body.getString("where"), page, false);
		else if (path.equals("plugin/fragment.favoritePhotoVideo"))
			data = media(favorites("Favorite_Media", "Media", body.getString("user")), null, page, false);
		else if (path.equals("plugin/fragment.favoriteProducts"))
			data = array(page(favorites("Favorite_Products", "Products", body.getString("user")), page));
		else if (path.equals("plugin/fragment.profile")) data = profile(body.getString("profile"), body.getString("viewer"));
		else if (path.equals("plugin/product.checkIfAlreadyLiked")) data = toggleLike(or(body.getString("userId"), me), body);
		else if (path.equals("plugin/adapter.deleteAll")) data = deleteAll(me, body);
		else if (path.equals("plugin/review.media") && method == Rest.Method.GET) data = reviews("Media_Reviews", param);
		else if (path.equals("plugin/review.media")) data = addMediaReview(body);
		else if (path.equals("plugin/review.textPost") && method == Rest.Method.GET) data = reviews("Post_Reviews", param);
		else throw Store.notFound("endpoint " + endpoint);
		return new JsonObject().putValue("data", data);
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return s;
		}
	}

	static String or(String s, String otherwise) {
		return s == null ? otherwise : s;
	}

	/** No session needed: remembers whose Facebook token this is (signupWithProvider reads it) and opens a session. */
	static JsonObject facebookLogin(JsonObject body) throws BaasException {
		String user = body.getString("username"), token = body.getString("token");
		if (user == null || token == null) throw new BaasException("username and token are required");
		Store.fbTokens.put(token, user);
		return new JsonObject().put("data", Store.newId());
	}

	/** Body {"users": [names], "message": payload}: kept per recipient (BaasBox.pushesTo). */
	static String push(JsonObject body) {
		JsonArray to = body.getArray("users");
		JsonObject message = body.getObject("message");
		for (int i = 0; i < to.size(); i++) {
			List<JsonObject> list = Store.pushes.get(to.getString(i));
			if (list == null) Store.pushes.put(to.getString(i), list = new ArrayList<JsonObject>());
			list.add(message.copy());
		}
		return "ok";
	}

	static int num(Object o) {
		try {
			return o == null ? 0 : (int) Double.parseDouble(Store.text(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static List<JsonObject> page(List<JsonObject> list, int page) {
		int from = Math.min(list.size(), page * PAGE);
		return list.subList(from, Math.min(list.size(), from + PAGE));
	}

	static JsonArray array(List<JsonObject> list) {
		JsonArray a = new JsonArray();
		for (JsonObject o : list) a.add(o.copy());
		return a;
	}

	static List<JsonObject> newestFirst(java.util.Collection<JsonObject> docs) {
		List<JsonObject> list = new ArrayList<JsonObject>(docs);
		Store.sort(list, "_creation_date DESC");
		return list;
	}

	/** The user's User_Info document with the profile fields of the REGISTERED scope over it, and _author. */
	static JsonObject owner(String name) {
		List<JsonObject> info = Store.where("User_Info", "_author", name);
		JsonObject o = info.isEmpty() ? new JsonObject() : info.get(0).copy();
		Store.User u = Store.users.get(name);
		if (u != null) for (String k : PROFILE) {
			Object v = u.scopes[BaasUser.Scope.REGISTERED.ordinal()].get(k);
			if (v instanceof String) o.put(k, (String) v);
		}
		return o.put("_author", name);
	}

	/** A talk post with _date, post: [its content document] and owner: [its author's profile]; null when the content is gone. */
	static JsonObject talkPost(JsonObject t) {
		JsonObject content = Store.findDoc(t.getString("Post_Id"));
		if (content == null) return null;
		return t.copy().put("_date", t.getString("_creation_date")).put("post", new JsonArray().add(content.copy()))
				.put("owner", new JsonArray().add(owner(t.getString("_author"))));
	}

	static JsonArray talkPosts(List<JsonObject> list, int page) {
		List<JsonObject> shown = new ArrayList<JsonObject>();
		for (JsonObject t : list) {
			JsonObject p = talkPost(t);
			if (p != null) shown.add(p);
		}
		return array(page(shown, page));
	}

	/** All talk posts, most liked and commented first, then newest first. */
	static JsonArray trending(int page) {
		List<JsonObject> list = newestFirst(Store.coll("Talk_Posts").values());
		Collections.sort(list, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return score(b) - score(a);
			}
		});
		return talkPosts(list, page);
	}

	static int score(JsonObject t) {
		return num(t.get("Like_Count")) + num(t.get("Comment_Count"));
	}

	/** Other users' talk posts whose author has the caller's hair type, newest first. */
	static JsonArray alike(String me, int page) {
		String hair = owner(me).getString("Hair_Type");
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject t : newestFirst(Store.coll("Talk_Posts").values())) {
			String author = t.getString("_author");
			if (hair != null && hair.length() > 0 && !me.equals(author) && hair.equals(owner(author).getString("Hair_Type")))
				list.add(t);
		}
		return talkPosts(list, page);
	}

	/** Talk posts of the users that user follows, newest first. */
	static JsonArray contacts(String user, int page) throws BaasException {
		Set<String> followed = Store.user(user).following;
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject t : newestFirst(Store.coll("Talk_Posts").values()))
			if (followed.contains(t.getString("_author"))) list.add(t);
		return talkPosts(list, page);
	}

	/** The profiles of user's buddies: the users user follows who follow user back. */
	static JsonArray buddies(String user, int page) throws BaasException {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (String name : Store.user(user).following)
			if (Store.users.containsKey(name) && Store.users.get(name).following.contains(user)) list.add(owner(name));
		return array(page(list, page));
	}

	/** The documents of coll named by the Post_Id of user's favorites, latest favorite first. */
	static List<JsonObject> favorites(String favorites, String coll, String user) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject f : newestFirst(Store.where(favorites, "_author", user))) {
			JsonObject d = Store.coll(coll).get(f.getString("Post_Id"));
			if (d != null && !list.contains(d)) list.add(d);
		}
		return list;
	}

	/** Media (by author when given), each with owner: [profile] or owner: profile. */
	static JsonArray media(List<JsonObject> docs, String author, int page, boolean ownerArray) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject m : docs)
			if (author == null || author.equals(m.getString("_author"))) list.add(m);
		JsonArray a = new JsonArray();
		for (JsonObject m : page(list, page)) {
			JsonObject owner = owner(m.getString("_author"));
			a.add(ownerArray ? m.copy().put("owner", new JsonArray().add(owner)) : m.copy().put("owner", owner));
		}
		return a;
	}

	/** Counts for a profile, as strings; alreadyFollowing is "1" when viewer follows profile. */
	static JsonObject profile(String profile, String viewer) throws BaasException {
		Store.User p = Store.user(profile);
		Store.User v = Store.users.get(viewer);
		return new JsonObject()
				.put("followersCount", String.valueOf(Store.followersOf(profile).size()))
				.put("followingCount", String.valueOf(p.following.size()))
				.put("postCount", String.valueOf(Store.where("Talk_Posts", "_author", profile).size()))
				.put("profileViewsCount", String.valueOf(Store.where("Profile_Views", "User_id", profile).size()))
				.put("alreadyFollowing", v != null && v.following.contains(profile) ? "1" : "0");
	}

	/**
	 * postType "media", "product" or another (a text post): the content's collection, like collection, counter, file
	 * field and favourites collection.
	 */
	static String[] kind(String postType) {
		if ("media".equalsIgnoreCase(postType))
			return new String[]{"Media", "Media_Likes", "Media_Like_Count", "Media_File_Id", "Favorite_Media"};
		if ("product".equalsIgnoreCase(postType))
			return new String[]{"Products", "Products_Likes", "Product_Like_Count", "Product_Image", "Favorite_Products"};
		return new String[]{"Text_Posts", "Likes", "Like_Count", null, null};
	}

	static void add(JsonObject d, String field, int delta) {
		d.put(field, String.valueOf(num(d.get(field)) + delta));
	}

	/**
	 * User userId likes postId, or unlikes it when it was liked; the counters follow, and a liked medium or product
	 * becomes one of the user's Favorite_Media or Favorite_Products. Answers "'true'" when now liked.
	 */
	static String toggleLike(String me, JsonObject body) throws BaasException {
		String postId = body.getString("postId");
		String[] k = kind(body.getString("postType"));
		JsonObject content = Store.doc(k[0], postId);
		int delta = 1;
		for (JsonObject like : Store.where(k[1], "Post_Id", postId))
			if (me.equals(like.getString("User_id"))) {
				Store.drop(k[1], like.getString("id"));
				delta = -1;
			}
		if (delta > 0) {
			JsonObject like = Store.save(k[1], new JsonObject().put("Post_Id", postId).put("User_id", me), null);
			Store.grant(like.getString("id"), "role:registered:ALL");
			if (k[4] != null) {
				boolean favorite = false;
				for (JsonObject f : Store.where(k[4], "Post_Id", postId)) favorite |= me.equals(f.getString("_author"));
				if (!favorite) Store.grant(Store.save(k[4], new JsonObject().put("Post_Id", postId), null)
						.getString("id"), "role:registered:ALL");
			}
		}
		add(content, k[2], delta);
		for (JsonObject t : Store.where("Talk_Posts", "Post_Id", postId)) add(t, "Like_Count", delta);
		for (JsonObject info : Store.where("User_Info", "_author", content.getString("_author")))
			info.put("Like_Count", info.getLong("Like_Count", 0) + delta);
		return delta > 0 ? "'true'" : "'false'";
	}

	/** Deletes a post (body id, postType) with its talk posts, links, likes, favorites, reviews and file. */
	static String deleteAll(String me, JsonObject body) throws BaasException {
		String id = body.getString("id");
		String[] k = kind(body.getString("postType"));
		JsonObject content = Store.doc(k[0], id);
		Store.mayChange(id, content.getString("_author"), me);
		Store.drop(k[0], id);
		String[][] hanging = {{"Talk_Posts", "Post_Id"}, {"Likes", "Post_Id"}, {"Products_Likes", "Post_Id"},
				{"Media_Likes", "Post_Id"}, {"Favorite_Products", "Post_Id"}, {"Favorite_Media", "Post_Id"},
				{"Reviews", "Product_Id"}, {"Media_Reviews", "Post_Id"}, {"Post_Reviews", "Post_Id"}};
		for (String[] h : hanging) for (JsonObject d : Store.where(h[0], h[1], id)) Store.drop(h[0], d.getString("id"));
		if (k[3] != null && content.get(k[3]) instanceof String) Store.dropFile(content.getString(k[3]));
		return "ok";
	}

	/** Reviews of a post, oldest first. */
	static JsonArray reviews(String coll, String postId) {
		return array(Store.where(coll, "Post_Id", postId));
	}

	/** Saves the caller's review of a medium (readable and writable by registered users) and recounts its reviews. */
	static JsonObject addMediaReview(JsonObject body) throws BaasException {
		JsonObject review = body.copy();
		review.remove("id");
		JsonObject saved = Store.save("Media_Reviews", review, BaasACL.grantRole("registered", Grant.ALL));
		String postId = saved.getString("Post_Id");
		String count = String.valueOf(Store.where("Media_Reviews", "Post_Id", postId).size());
		JsonObject media = Store.coll("Media").get(postId);
		if (media != null) media.put("Media_Review_Count", count);
		for (JsonObject t : Store.where("Talk_Posts", "Post_Id", postId)) t.put("Comment_Count", count);
		return saved;
	}
}
