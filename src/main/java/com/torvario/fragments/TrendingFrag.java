/*
 * Shows a paged, pull-to-refresh list of trending posts fetched from a BaasBox server plugin.
 * onCreateView inflates the layout once and reuses the cached view on later calls. initViews
 * connects the pull-to-refresh and scroll listeners, and both call fetchAllPosts. fetchAllPosts
 * requests the current pageNumber: page 0 builds a new list and adapter, later pages append to it,
 * and pageNumber then advances. bringPost and refreshPost re-fetch one product, media or text post
 * by its id and update or remove it in the shared posts list that the adapter displays.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.RequestToken;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonException;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.PostAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Post;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressBar;
import com.torvario.pullRefresh.PullRefreshLayout;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.ArrayList;
import java.util.HashMap;

public class TrendingFrag extends TrackedFragment {

	CircleProgressBar pBar;
	ListView postsLv;
	/**
	 * Created anew on each page-0 response and handed to the adapter; the single-post refresh
	 * methods change it in place and then notify the adapter.
	 */
	ArrayList<Post> posts;
	PostAdapter postAdapter;

	/**
	 * Authors already built for the current adapter, keyed by email, so each author is created and
	 * passed to the adapter only once.
	 */
	HashMap<String, User> users;
	FragmentManager manager;

	/**
	 * Set at the start of every fetch; the success handler subtracts it from the current time to
	 * get the load time it reports.
	 */
	long startMillis;

	/**
	 * Stored by bringPost; resumeHeaderState is where it would be read.
	 */
	boolean lastHeaderState;
	/**
	 * When true, the next successful page load scrolls the list to lastVisiblePosition and then
	 * clears the flag.
	 */
	boolean resumed;
	/**
	 * Gates paging: onScroll does nothing until the user has started a touch scroll beyond the
	 * second row.
	 */
	boolean userScrolled;
	
	PullRefreshLayout layout;

	int mLastFirstVisibleItem;
	int lastVisiblePosition;
	/**
	 * The page the next fetch requests; 0 means the response replaces the list instead of
	 * appending to it.
	 */
	int pageNumber;
	/**
	 * The list size at which the last page load was started, so seeing the bottom of the list
	 * starts only one load per list size.
	 */
	private int preLast;

	SharedPreferenceWriter writer;
	FragmentActivity act;

	RequestToken postsToken;
	/**
	 * Set by pull-to-refresh so the progress bar is not shown on top of the refresh indicator;
	 * nothing in this class sets it back to false.
	 */
	boolean hideLoader;
	
	FragmentTransaction transaction;

	/**
	 * Kept across onCreateView calls so the loaded posts and scroll state survive when the
	 * fragment's view is recreated.
	 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		act = getActivity();
		manager=act.getSupportFragmentManager();
		writer = SharedPreferenceWriter.getInstance(act);

		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// hide the soft keyboard
		try {
			if (act.getCurrentFocus() != null)
				inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The casts below require the host activity to be a MenuAct.
		act.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct) act).setTopSearchVisibility(View.GONE);

		// Only the first creation inflates the layout and loads page 0. Later calls reuse
		// rootView, which must first be detached, because a view can have only one parent. When it
		// has no parent, removeView throws a NullPointerException that the catch absorbs.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.trending_frag, container,
					false);
			
			initViews();
			
			try {
				fetchAllPosts();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {

			try {

				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reset so that coming back to the fragment does not start paging until the user
		// touch-scrolls again.
		userScrolled = false;

		return rootView;
	}

	void initViews() {
		users = new HashMap<String, User>();

		layout = (PullRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		layout.setRefreshStyle(0);
		layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				

				// A refresh aborts any request held in postsToken and resets the paging state so
				// the fetch asks for page 0, which builds a new adapter. users is cleared so that
				// every author is passed again to that new adapter through addUser.
				hideLoader = true;
				if (postsToken != null) {
					postsToken.abort();
				}

				resumed = false;
				mLastFirstVisibleItem = 0;
				pageNumber = 0;
				preLast = 0;
				users.clear();

				try {
					fetchAllPosts();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		postsLv = (ListView) rootView.findViewById(R.id.trending_post_list);
		postsLv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int currentFirstVisibleItem = postsLv
						.getFirstVisiblePosition();

				// Only a touch scroll that starts with the first visible row past index 1 enables
				// paging; scrolls at the top of the list do not.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
						&& currentFirstVisibleItem > 1) {

					userScrolled = true;

				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (userScrolled) {
					int currentFirstVisibleItem = postsLv
							.getFirstVisiblePosition();

					mLastFirstVisibleItem = currentFirstVisibleItem;

					// what is the bottom item that is visible
					int lastInScreen = firstVisibleItem + visibleItemCount;
					// load the next page once the bottom item is visible,
					// but only once per list size
					if ((lastInScreen == totalItemCount)
							&& !(preLast == lastInScreen)) {

						// The position to restore when resumed is set.
						lastVisiblePosition = lastInScreen - 1;

						try {
							fetchAllPosts();
						} catch (Exception e) {
							e.printStackTrace();
						}

						preLast = lastInScreen;

					}

				}
			}

		});
		
		pBar = (CircleProgressBar) rootView.findViewById(R.id.trending_p_bar);
	}

	/**
	 * Loads the page in pageNumber asynchronously, turns each returned entry into a Post, and adds
	 * it to posts. The progress bar and refresh indicator are hidden whether the request succeeds
	 * or fails.
	 */
	void fetchAllPosts() throws Exception {
		startMillis = System.currentTimeMillis();

		if (!hideLoader)
			if (pBar != null)
				pBar.setVisibility(View.VISIBLE);

		// fetch data from server
		BaasBox.getDefault();

		BaasBox.rest().async(Rest.Method.POST,
				"plugin/fragment.trending",
				new JsonObject().put("page", pageNumber), true,
				new BaasHandler<JsonObject>() {
					@Override
					public void handle(BaasResult<JsonObject> res) {

						if (res.isSuccess() == true) {
							// Page 0 replaces the list and adapter; any other page appends to the
							// list that already exists.
							if (pageNumber == 0) {
								posts = new ArrayList<Post>();

								postAdapter = new PostAdapter(act, manager,
										TrendingFrag.this, posts);
								postsLv.setAdapter(postAdapter);
							}

							JsonArray pluginDataList = res.value().getArray(
									"data");
							
							// Each entry must hold post and owner arrays, and only the first
							// object of each is used. An entry whose JSON cannot be read is
							// skipped.
							for (int i = 0; i < pluginDataList.size(); i++) {
								
								JsonObject talkpost, userPost, owner;
								try {
									talkpost = pluginDataList.getObject(i);

									if (talkpost.getArray("post").isArray() != true)
										continue;
									userPost = talkpost.getArray("post")
											.getObject(0);

									if (talkpost.getArray("owner")
											.isArray() != true)
										continue;
									owner = talkpost.getArray("owner")
											.getObject(0);
								} catch (JsonException e) {
									e.printStackTrace();
									continue;
								}

								// The cache is checked with the entry's _author but filled under
								// the owner's _author; owner fields that are missing become empty
								// strings.
								if (!users
										.containsKey(talkpost
												.getString("_author"))) {
									String email = owner
											.getString("_author");
									String name = "";
									String country = "";
									String hairType = "";
									String cond1 = "";
									String cond2 = "";
									String imageUrl = "";

									if (owner.contains("Name"))
										name = owner
												.getString("Name");
									if (owner.contains("Country"))
										country = owner
												.getString("Country");
									if (owner.contains("Hair_Type"))
										hairType = owner
												.getString("Hair_Type");
									if (owner.contains("Condition1"))
										cond1 = owner
												.getString("Condition1");
									if (owner.contains("Condition2"))
										cond2 = owner
												.getString("Condition2");
									if (owner.contains("Image_Id"))
										imageUrl = owner
												.getString("Image_Id");

									users.put(
											email,
											new User(email, name,
													country, hairType,
													cond1, cond2,
													imageUrl));

									postAdapter.addUser(email,
											users.get(email));
									postAdapter
											.notifyDataSetChanged();
								}
								String id = talkpost
										.getString("id");
								String date = talkpost
										.getString("_date");

								String type = talkpost
										.getString("Post_Type");
								String postId = talkpost
										.getString("Post_Id");
								String likeCount = talkpost
										.getString("Like_Count");
								String reviewsCount = talkpost
										.getString("Comment_Count");

								// The Post is built from the wrapper fields, then its post id is
								// replaced with the inner document's id, which refreshPost later
								// uses to fetch that document.
								Post post = new Post(id, talkpost
										.getString("_author"),
										date, postId, type,
										likeCount, reviewsCount);
								post.setPostId(userPost
										.getString("id"));
								// @class selects which fields are read: Products, then Media;
								// anything else is treated as a text post.
								if (userPost.getString("@class")
										.equals("Products")) {
									String p_brandName = userPost
											.getString("Brand_Name");
									String p_productName = userPost
											.getString("Product_Name");
									String p_productType = userPost
											.getString("Product_Type");
									// A rating that is not numeric throws NumberFormatException,
									// and nothing in this handler catches it.
									double p_productRating = Double.parseDouble(userPost
											.getString("Product_Avg_Rating"));
									String p_originalRating = userPost
											.getString("Product_Rating");
									String p_productImage = userPost
											.getString("Product_Image");
									String p_productLikeCount = userPost
											.getString("Product_Like_Count");
									String p_productReviewCount = userPost
											.getString("Product_Review_Count");
									boolean p_isChemFree = userPost
											.getBoolean(
													"Product_Chem_Free",
													false);

									post.setImageId(p_productImage);
									post.setBrandName(p_brandName);
									post.setProductName(p_productName);
									post.setRating(p_productRating);
									post.setProductType(p_productType);
									post.setLikeCount(p_productLikeCount);
									post.setReviewsCount(p_productReviewCount);
									post.setChemFree(p_isChemFree);
									post.setOriginalRating(p_originalRating);
								} else if (userPost
										.getString("@class")
										.equals("Media")) {
									String name = userPost
											.getString("Media_Name");
									// Only the like count goes through abs; for example "-3"
									// becomes "3", while the review count is kept as parsed.
									int m_likeCount = Math.abs(Integer.parseInt((userPost
											.getString("Media_Like_Count"))));
									int m_reviewCount = Integer
											.parseInt((userPost
													.getString("Media_Review_Count")));
									String m_mediaFile = userPost
											.getString("Media_File_Id");

									post.setImageId(m_mediaFile);
									post.setLikeCount(""
											+ m_likeCount);
									post.setReviewsCount(""
											+ m_reviewCount);
									post.setMediaName(name);
								} else {
									int t_likeCount = Math.abs(Integer.parseInt(userPost
											.getString("Like_Count")));
									int t_reviewCount = Integer
											.parseInt((userPost
													.getString("Comment_Count")));
									String message = userPost
											.getString("Message");

									post.setLikeCount(""
											+ t_likeCount);
									post.setReviewsCount(""
											+ t_reviewCount);
									post.setDesc(message);

									if (userPost
											.contains("Mentions")) {
										JsonArray arr = userPost
												.getArray("Mentions");
										// index moves the search start forward by the name's
										// length. Example: "@Ann and @Bo" finds Ann at 0, index
										// becomes 3, and Bo is then searched from 3 and found at
										// 9. A name that is not found records -1.
										int index = 0;
										for (int j = 0; j < arr
												.size(); j++) {
											JsonObject obj = arr
													.getObject(j);
											User user = new User();
											user.setName(obj
													.getString("Name"));
											user.setEmail(obj
													.getString("email"));
											user.setImageUrl(obj
													.getString("Image_Id"));

											if (!post.getMentionedUsers()
													.contains(user)) {
												post.addMentionedUser(user);
												post.addStartingIndices(message
														.indexOf(
																"@"
																		+ user.getName(),
																index));
												index += user
														.getName()
														.length();
											}
										}
									}
								}

								// Posts by "Hair App" are left out of the list, although their
								// author may already have been added to users.
								if (!talkpost.getString("_author")
										.equals("Hair App")) {
									posts.add(post);
									postAdapter
											.notifyDataSetChanged();
								}
							}
							
							// A bringPost call before this response makes the list return to the
							// row it recorded.
							if (resumed) {
								postsLv.setSelection(lastVisiblePosition);
								resumed = false;
							}
							
							getTracker().send(new HitBuilders.TimingBuilder()
							.setCategory("Trending page")
							.setValue(System.currentTimeMillis() - startMillis)
							.setLabel("Load Time")
							.build());
							
							// pageNumber advances only on success, so a failed page is requested
							// again on the next fetch.
							pageNumber++;
							pBar.setVisibility(View.GONE);
							layout.setRefreshing(false);
						} else {
							pBar.setVisibility(View.GONE);
							layout.setRefreshing(false);
						}
					}
				});
	}

	/**
	 * pos is used only to read the post id. The response then finds the post again by id, because
	 * the list may have changed while the request was running.
	 */
	void getProduct(final int pos) {

		final String postid = posts.get(pos).getPostId();

		BaasDocument.fetch("Products", postid,
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
							if (posts.size() > 0) {
								BaasDocument doc = res.value();

								String brandName = doc
										.getString("Brand_Name");
								String productName = doc
										.getString("Product_Name");
								String productType = doc
										.getString("Product_Type");
								double productRating = Double.parseDouble(doc
										.getString("Product_Avg_Rating"));
								String originalRating = doc
										.getString("Product_Rating");
								String productImage = doc
										.getString("Product_Image");
								String productLikeCount = doc
										.getString("Product_Like_Count");
								String productReviewCount = doc
										.getString("Product_Review_Count");
								boolean isChemFree = doc.getBoolean(
										"Product_Chem_Free", false);

								int position = 0;
								Post post = null;
								for (int i = 0; i < posts.size(); i++) {
									if (posts.get(i).getPostId()
											.equals(postid)) {
										post = posts.get(i);
										position = i;
										break;
									}
								}

								if (post != null) {
									post.setImageId(productImage);
									post.setBrandName(brandName);
									post.setProductName(productName);
									post.setRating(productRating);
									post.setProductType(productType);
									post.setLikeCount(productLikeCount);
									post.setReviewsCount(productReviewCount);
									post.setChemFree(isChemFree);
									post.setOriginalRating(originalRating);

									posts.set(position, post);

									postAdapter.notifyDataSetChanged();
								}

							}
						} else {
							// An error whose message contains "not found" removes the post with
							// that id from the list.
							if (res.error().getMessage().contains("not found")) {
								for (int i = 0; i < posts.size(); i++) {
									if (posts.get(i).getPostId()
											.equals(postid)) {
										posts.remove(i);
										break;
									}
								}

								postAdapter.notifyDataSetChanged();
							}
						}
					}
				});
	}

	/**
	 * Works like getProduct on the Media collection. Here the search on success skips posts with a
	 * null id, but the removal loop does not.
	 */
	void getMedia(final int pos) {

		final String postId = posts.get(pos).getPostId();

		BaasDocument.fetch("Media", postId, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					if (posts.size() > 0) {
						BaasDocument doc = res.value();

						String name = doc.getString("Media_Name");
						int likeCount = Math.abs(Integer.parseInt(doc
								.getString("Media_Like_Count")));
						int reviewCount = Integer.parseInt(doc
								.getString("Media_Review_Count"));
						String mediaFile = doc.getString("Media_File_Id");

						int position = 0;
						Post post = null;
						for (int i = 0; i < posts.size(); i++) {
							if (posts.get(i).getPostId() != null) {
								if (posts.get(i).getPostId().equals(postId)) {
									post = posts.get(i);
									position = i;
									break;
								}
							}
						}

						if (post != null) {
							post.setImageId(mediaFile);
							post.setLikeCount("" + likeCount);
							post.setReviewsCount("" + reviewCount);
							post.setMediaName(name);

							posts.set(position, post);
							postAdapter.notifyDataSetChanged();
						}

					}
				} else {
					if (res.error().getMessage().contains("not found")) {
						for (int i = 0; i < posts.size(); i++) {
							if (posts.get(i).getPostId().equals(postId)) {
								posts.remove(i);
								break;
							}
						}

						postAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * shown keeps the Post object that was displayed, so the replacement goes to wherever that
	 * object now sits. If a refresh has replaced the list, indexOf returns -1 and nothing is
	 * changed.
	 */
	void getPost(final int pos) {
		String postId = posts.get(pos).getPostId();
		final Post shown = posts.get(pos);

		// fetch data from server
		BaasDocument.fetch("Text_Posts", postId,
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess() == true) {
							BaasDocument doc = res.value();

							String id = doc.getId();
							String date = doc.getCreationDate();
							String desc = doc.getString("Message");
							String likeCount = doc.getString("Like_Count");
							String reviewsCount = doc
									.getString("Comment_Count");

							// The rebuilt post uses the document id as both its id and its post
							// id, with type "Post"; the mention offsets are computed the same way
							// as in fetchAllPosts.
							Post post = new Post(id, doc.getAuthor(), date, id,
									"Post", likeCount, reviewsCount);
							post.setDesc(desc);

							if (doc.contains("Mentions")) {
								JsonArray arr = doc.getArray("Mentions");
								int index = 0;
								for (int j = 0; j < arr.size(); j++) {
									JsonObject obj = arr.getObject(j);
									User user = new User();
									user.setName(obj.getString("Name"));
									user.setEmail(obj.getString("email"));
									user.setImageUrl(obj.getString("Image_Id"));

									if (!post.getMentionedUsers().contains(user)) {
										post.addMentionedUser(user);
										post.addStartingIndices(desc.indexOf(
												"@" + user.getName(), index));
										index += user.getName().length();
									}
								}
							}

							if (!doc.getAuthor().equals("Hair App") && posts.indexOf(shown) >= 0) {
								posts.set(posts.indexOf(shown), post);
							}

							postAdapter.notifyDataSetChanged();
						}
					}
				});
	}
	
	/**
	 * Re-fetches the post at pos and scrolls to it. Setting resumed makes the next successful page
	 * load select pos - 1. Clearing userScrolled stops paging until a new touch scroll.
	 */
	public void bringPost(int pos, boolean visibility) {
		refreshPost(pos);
		
		lastVisiblePosition = pos - 1;
		lastHeaderState = visibility;
		userScrolled = false;
		resumed = true;
		resumeHeaderState();

		postsLv.setSelection(pos);
	}
	
	/**
	 * Chooses which collection to fetch by the post's type: "Product", "Media", or the text-post
	 * collection for any other value.
	 */
	public void refreshPost(int pos) {
		if (posts.get(pos).getPostType().equals("Product")) {
			getProduct(pos);
		} else if (posts.get(pos).getPostType().equals("Media")) {
			getMedia(pos);
		} else {
			getPost(pos);
		}
	}
	
	public void resumeHeaderState() {
		if (resumed) {
		}
	}
}
