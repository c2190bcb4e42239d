/*
 * Shows a paged feed of posts from the signed-in user's contacts, loaded from a server plugin and
 * shown by a PostAdapter in a pull-to-refresh list. getUserHistory asks for one page at a time.
 * Page 0 rebuilds the list and adapter, and each successful reply appends its posts and advances
 * pageNumber. Pull-to-refresh resets paging and the author cache, and the scroll listener loads
 * the next page when the last row comes into view. refreshPost re-fetches a single post by its
 * type, and bringPost also makes the next page load jump back to a chosen row.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.RequestToken;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonArray;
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
import java.util.List;

public class ContactsFrag extends TrackedFragment {

	/**
	 * Kept across onCreateView calls, so a recreated view reuses the same layout, list and adapter
	 * instead of inflating new ones.
	 */
	private View rootView;
	PullRefreshLayout layout;
	CircleProgressBar pBar;
	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;

	/**
	 * Set by bringPost. The next successful page load selects lastVisiblePosition and then clears
	 * this flag.
	 */
	boolean resumed;
	/**
	 * Page index sent with the next request. When it is 0, the reply replaces posts and the
	 * adapter instead of appending to them.
	 */
	int pageNumber;
	/**
	 * True during pull-to-refresh, so only the pull indicator shows and the circular progress bar
	 * stays hidden for that load.
	 */
	boolean hideLoader;
	/**
	 * Row that a resumed page load scrolls back to. The scroll listener sets it to the last row,
	 * and bringPost sets it to the row above the chosen post.
	 */
	int lastVisiblePosition;
	ArrayList<BaasUser> followingUserList;
	ArrayList<Post> posts;
	PostAdapter postAdapter;
	RequestToken postsToken;
	boolean userScrolled;
	/**
	 * List total at which the last scroll-triggered load fired. A new load starts only once the
	 * total differs from it, and refresh resets it to 0.
	 */
	int preLast;
	int mLastFirstVisibleItem;
	boolean lastHeaderState;

	ListView historyList;

	LinearLayout emptyLayout;
	ImageView chibbyIv;

	TextView clickMeTv;
	/**
	 * Start time for the load-time analytics hit. Only fetchFollowingList sets it.
	 */
	long startMillis;
	
	/**
	 * Author profiles already passed to the adapter, keyed by email. Refresh clears it, so page 0
	 * rebuilds them.
	 */
	HashMap<String, User> users;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		act = getActivity();

		// The first call inflates the layout and wires the views. Later calls reuse rootView,
		// which must first be detached from its old parent, because a view that still has a parent
		// cannot be added to a new container.
		if (rootView == null) {
			rootView = inflater
					.inflate(R.layout.contacts_frag, container, false);
			this.initViews();
		} else {
			try {
				// If rootView has no parent, the null parent throws here and the catch ignores it.
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		manager = act.getSupportFragmentManager();
		
		// Hides any open keyboard left by the previous screen, but only when some view currently
		// has focus.
		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			if (act.getCurrentFocus() != null) {
				inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		act.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		
		((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct) act).setTopSearchVisibility(View.GONE);

		// Scrolls caused by restoring the view don't count as the user's, so onScroll starts no
		// load until a touch scroll happens.
		this.userScrolled = false;
		return rootView;
	}

	@SuppressWarnings("deprecation")
	void initViews() {
		
		users = new HashMap<String,User>();

		this.emptyLayout = (LinearLayout) rootView
				.findViewById(R.id.empty_ll);
		this.emptyLayout.setVisibility(View.GONE);

		this.chibbyIv = (ImageView) rootView.findViewById(R.id.chibby_iv);
		this.chibbyIv.setVisibility(View.GONE);

		this.clickMeTv = (TextView) rootView.findViewById(R.id.empty_info_tv);
		// Opens CommunityFrag on tab 2 for the stored email of the current user. Adding it to the
		// back stack lets Back return to this list.
		this.clickMeTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userEmail = SharedPreferenceWriter.getInstance(act)
						.getString("email");
				Fragment followersFrag = new CommunityFrag();
				Bundle bundle = new Bundle();
				bundle.putInt("tab", 2);
				bundle.putString("username", userEmail);
				followersFrag.setArguments(bundle);

				transaction = manager.beginTransaction();
				transaction.replace(R.id.frame_container, followersFrag);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		

		this.layout = (PullRefreshLayout) this.rootView
				.findViewById(R.id.swipeRefreshLayout);
		this.layout
				.setRefreshStyle(0);
		this.layout
				.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Resets paging so the request asks for page 0, which rebuilds the list.
						// preLast is zeroed so scroll loads can fire again for any total.
						hideLoader = true;
						pageNumber = 0;
						preLast = 0;
						users.clear();
						try {
							getUserHistory();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		pBar = (CircleProgressBar) rootView.findViewById(R.id.p_bar);

		historyList = (ListView) rootView.findViewById(R.id.history_list);
	

		historyList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Only a touch-driven scroll arms the listener. Flings and programmatic
				// setSelection calls alone never set this flag.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
					userScrolled = true;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				if (userScrolled) {
					
					final int currentFirstVisibleItem = historyList.getFirstVisiblePosition();

					mLastFirstVisibleItem = currentFirstVisibleItem;

					// Example: firstVisibleItem 5 and visibleItemCount 10 give lastItem 15. If the
					// list holds 15 rows, the last row is visible and a load is due.
					final int lastItem = firstVisibleItem + visibleItemCount;
					if (lastItem == totalItemCount) {
						// Guards against repeated loads. Once a load fires at total 15, preLast is
						// 15, so more scroll events at that total are ignored until new rows
						// change the total.
						if (preLast != lastItem) {
							lastVisiblePosition = lastItem - 1;
							hideLoader = false;
							try {
								getUserHistory();
							} catch (Exception e) {
								e.printStackTrace();
							}
							preLast = lastItem;
						}
					}
				}
			}

		});

	}

	@SuppressWarnings("unused")
	void fetchFollowingList() {
		// Marks the start time that getUserHistory reports as load time once its page arrives.
		startMillis = System.currentTimeMillis();
		final BaasUser user = BaasUser.current();
		if (user != null) {
			if (!hideLoader)
				if (pBar != null)
					pBar.setVisibility(View.VISIBLE);

			// Asks the server for the users the current user follows. An empty list shows the
			// empty state, and a non-empty one goes on to load the feed.
			user.following(new BaasHandler<List<BaasUser>>() {

				@Override
				public void handle(BaasResult<List<BaasUser>> res) {
					if (res.isSuccess()) {
						final List<BaasUser> followers = res.value();
						followingUserList = new ArrayList<BaasUser>();
						for (int i = 0; i < followers.size(); i++)
							followingUserList.add(followers.get(i));

						if (followingUserList.size() > 0) {
							emptyLayout.setVisibility(View.GONE);
							chibbyIv.setVisibility(View.GONE);

							try {
								getUserHistory();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							emptyLayout.setVisibility(View.VISIBLE);
							chibbyIv.setVisibility(View.VISIBLE);
							if (pBar != null)
								pBar.setVisibility(View.INVISIBLE);
							layout.setRefreshing(false);
						}

					} else {
						// On failure, the progress bar and refresh indicator are hidden and a
						// network error toast is shown.
						if (pBar != null)
							pBar.setVisibility(View.INVISIBLE);
						layout.setRefreshing(false);
						Toast.makeText(act,
								getString(R.string.network_error),
								Toast.LENGTH_LONG).show();
					}
				}
			});

		}

	}


	
@SuppressWarnings("deprecation")
void getUserHistory() throws Exception{
	
	// The stored email identifies the user to the plugin, together with the page number.
	final String email = SharedPreferenceWriter.getInstance(act).getString(
			"email");

	if (!hideLoader)
		pBar.setVisibility(View.VISIBLE);
	
	// Calls the server plugin with the page and email. The reply's "data" array holds one entry
	// per post, and each entry carries "post" and "owner" arrays whose first objects are used.
	BaasBox.getDefault().rest().async(Rest.Method.POST, "plugin/fragment.contacts",
			new JsonObject().put("page", pageNumber).put("email", email),
			true, new BaasHandler<JsonObject>() {
				@Override
				public void handle(BaasResult<JsonObject> res) {
					if (res.isSuccess()) {
						
						// The first page replaces the list and adapter, so a refresh drops all
						// earlier rows.
						if(pageNumber == 0){
							posts = new ArrayList<Post>();
							postAdapter = new PostAdapter(act,manager,ContactsFrag.this, posts);
							historyList.setAdapter(postAdapter);
						}
						
						final JsonObject result = res.value();

						JsonArray pluginDataList = result.getArray("data");
						

						for (int i = 0; i < pluginDataList.size(); i++) {
							JsonObject talkpost;
							JsonObject userPost;
							JsonObject owner;
							// entries without a post or an owner are skipped
							try {
								talkpost = pluginDataList.getObject(i);
								if (!talkpost.getArray("post").isArray())
									continue;
								userPost = talkpost
										.getArray("post").getObject(0);
								if (!talkpost.getArray("owner").isArray())
									continue;
								owner = talkpost.getArray("owner").getObject(0);
							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}

							int likeCount, reviewCount;

							String id = talkpost.getString("id"), date = talkpost
									.getString("_date");

							String type = talkpost
									.getString("Post_Type");
							// gets post id
							String postId = talkpost
									.getString("Post_Id");

							String talkLikeCount = talkpost
									.getString("Like_Count");
							String reviewsCount = talkpost
									.getString("Comment_Count");
							
							String description = "";
							
							// Each author's User is built once per cache lifetime. The check uses
							// the post's _author, while the entry is stored under the owner's
							// _author, with absent owner fields left as "".
							if(!users.containsKey(talkpost.getString("_author"))){
								
								String email = "",
										name = "",
										country = "",
										hairType = "",
										cond1 = "",
										cond2 = "",
										imageUrl = "";
											
										// The owner's _author serves as the email key for both the
										// cache and the adapter.
										email = owner.getString("_author");
									
									if(owner.contains("Name"))
										name = owner.getString("Name");
									if(owner.contains("Country"))
										country = owner.getString("Country");
									if(owner.contains("Hair_Type"))
										hairType = owner.getString("Hair_Type");
									if(owner.contains("Condition1"))
										cond1 = owner.getString("Condition1");
									if(owner.contains("Condition2"))
										cond2 = owner.getString("Condition2");
									if(owner.contains("Image_Id"))
										imageUrl = owner.getString("Image_Id");
									
								users.put(email, new User(email, name, country, hairType, cond1, cond2, imageUrl));
								postAdapter.addUser(email, users.get(email));
								postAdapter.notifyDataSetChanged();
								
							}

							Post post = new Post(id, talkpost.getString("_author"), date,
									postId, type, talkLikeCount,
									reviewsCount);
							
							// The post id is overwritten with the embedded document's id, which
							// refreshPost and the fetch methods later use to look the post up.
							post.setPostId(userPost.getString("id"));

							// The embedded document's "@class" decides which fields are read.
							// Products and Media set image and counts, and anything else is
							// treated as a text post with a message and mentions.
							if (userPost.getString("@class").equals(
									"Products")) {
								String p_brandName = userPost
										.getString("Brand_Name");

								String p_productName = userPost
										.getString("Product_Name");

								String p_productType = userPost
										.getString("Product_Type");

								// Product_Avg_Rating must be numeric text, or parseDouble throws.
								double p_productRating = Double
										.parseDouble(userPost
												.getString("Product_Avg_Rating"));

								String originalRating = userPost
										.getString("Product_Rating");

								String p_productImage = userPost
										.getString("Product_Image");
								
								String p_productLikeCount = userPost
										.getString("Product_Like_Count");

								String p_productReviewCount = userPost
										.getString("Product_Review_Count");

								boolean isChemFree = userPost.getBoolean(
										"Product_Chem_Free", false);
								
								post.setImageId(p_productImage);
								post.setBrandName(p_brandName);
								post.setProductName(p_productName);
								post.setRating(p_productRating);
								post.setProductType(p_productType);
								post.setLikeCount(p_productLikeCount);
								post.setReviewsCount(p_productReviewCount);
								post.setChemFree(isChemFree);
								post.setOriginalRating(originalRating);


							} else if (userPost.getString("@class")
									.equals("Media")) {
								String name = userPost
										.getString("Media_Name");
								// A negative stored like count is shown as its absolute value, for
								// example -3 becomes 3.
								likeCount = Math.abs(Integer
										.parseInt(userPost
												.getString("Media_Like_Count")));
								reviewCount = Integer.parseInt(userPost
										.getString("Media_Review_Count"));
								String mediaFile = userPost
										.getString("Media_File_Id");

								post.setImageId(mediaFile);
								
								post.setLikeCount(likeCount + "");
								post.setReviewsCount(reviewCount + "");
								
								post.setMediaName(name);
								
							} else {

								// A Like_Count that is missing or not a number falls back to 0
								// instead of aborting the entry. Comment_Count has no such
								// fallback.
								try {
									likeCount = Math.abs(Integer
											.parseInt(userPost
													.getString("Like_Count")));
								} catch (Exception e) {
									e.printStackTrace();
									likeCount = 0;
								}
								reviewCount = Integer.parseInt(userPost
										.getString("Comment_Count"));

								description = userPost
										.getString("Message");
								
								post.setLikeCount(likeCount + "");
								post.setReviewsCount(reviewCount + "");
								post.setDesc(description);
								
								if (userPost.contains("Mentions")) {
									JsonArray mentions = userPost
											.getArray("Mentions");

									// ind is the lowest position from which the next mention is
									// searched. Example: in "hi @Ann and @Bob", Ann is found at 3
									// and ind becomes 3, then "@Bob" is searched from 3 and found
									// at 12. A mention missing from the text records -1.
									int ind = 0;
									for (int j = 0; j < mentions
											.size(); j++) {
										JsonObject mention = mentions
												.getObject(j);
										User user = new User();
										user.setName(mention
												.getString("Name"));
										user.setEmail(mention
												.getString("email"));
										user.setImageUrl(mention
												.getString("Image_Id"));

										if (!post.getMentionedUsers()
												.contains(user)) {
											post.addMentionedUser(user);
											post.addStartingIndices(description
													.indexOf(
															"@"
																	+ user.getName(),
															ind));
											ind += user.getName()
													.length();
										}
									}
								}

							}

							 // Posts authored by "Hair App" are left out of the feed, though their
							 // author may still have been cached above.
							 if (!talkpost.getString(
							 "_author").equals("Hair App")) {
								 posts.add(post);
								 postAdapter.notifyDataSetChanged();
							 }

						}

						// After bringPost, the next page load jumps back to the row the user came
						// from.
						if (resumed) {
							historyList.setSelection(lastVisiblePosition);
							resumed = false;
						}
						
						// Reports the time since startMillis as the page's load time.
						getTracker().send(
								new HitBuilders.TimingBuilder()
										.setCategory("My Buddies Posts page")
										.setValue(
												System.currentTimeMillis() - startMillis)
										.setLabel("Load Time").build());

						// The empty state depends on the raw "data" count. Page 0 with entries
						// that were all skipped or filtered still hides it.
						if (pageNumber == 0 && pluginDataList.size() == 0) {
							emptyLayout.setVisibility(View.VISIBLE);
							chibbyIv.setVisibility(View.VISIBLE);
						} else {
							emptyLayout.setVisibility(View.GONE);
							chibbyIv.setVisibility(View.GONE);
						}

						// pageNumber advances only on success. After a failure the same page is
						// requested again, and preLast still blocks a scroll retry at the same
						// total until a refresh.
						pageNumber++;
						pBar.setVisibility(View.GONE);
						layout.setRefreshing(false);

					} else {
						// On failure, the indicators are hidden and paging state is left
						// untouched.
						pBar.setVisibility(View.GONE);
						layout.setRefreshing(false);
					}
				}
			});

}


	
/**
 * Re-reads the product document behind the post at pos and copies its fields onto that post. The
 * post is found again by id once the reply arrives, because the list may have changed meanwhile.
 */
void getProduct(final int pos) {
	
	final String postid = posts.get(pos).getPostId();
	
	BaasDocument.fetch("Products", postid, new BaasHandler<BaasDocument>() {
		@Override
		public void handle(BaasResult<BaasDocument> res) {

			if (res.isSuccess()) {

				BaasDocument doc = res.value();
				
				String brandName = doc.getString("Brand_Name");

				String productName = doc.getString("Product_Name");

				String productType = doc.getString("Product_Type");

				double productRating = Double.parseDouble(doc
						.getString("Product_Avg_Rating"));

				String originalRating = doc.getString("Product_Rating");

				String productImage = doc.getString("Product_Image");

				String productLikeCount = doc.getString("Product_Like_Count");

				String productReviewCount = doc
						.getString("Product_Review_Count");

				boolean isChemFree = doc.getBoolean("Product_Chem_Free",
						false);
				
				// Finds the first post with the fetched id. If none is left, nothing is updated.
				int position = 0;
				Post post = null;
				for(int i = 0 ;i<posts.size();i++){
					if(posts.get(i).getPostId().equals(postid)){
						post = posts.get(i);
						position = i;
						break;
					}
						
				}
				if (post == null)
					return;
							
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

			} else if (res.error().getMessage().contains("not found")) {
				
				// When the server reports the document as not found, the first post with that id
				// is removed from the feed. Other errors leave the list unchanged.
				for(int i = 0 ;i<posts.size();i++){
					if(posts.get(i).getPostId().equals(postid)){
						posts.remove(i);
						break;
					}
				}
				
				postAdapter.notifyDataSetChanged();
				
			}
		}
	});

}
	
	
	/**
	 * Same as getProduct, but reads the "Media" document and sets the media name, file id and
	 * counts. A like or review count that is not an integer throws on parse.
	 */
	void getMedia(final int pos) {
			
		final String postId = posts.get(pos).getPostId();
		
		BaasDocument.fetch("Media", postId, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {

				if (res.isSuccess()) {

					BaasDocument doc = res.value();
					
					String name = doc.getString("Media_Name");
					int likeCount = Integer
							.parseInt(doc.getString("Media_Like_Count"));
					int reviewCount = Integer.parseInt(doc
							.getString("Media_Review_Count"));
					String mediaFile = doc.getString("Media_File_Id");
					
					int position = 0;
					Post post = null;
					for(int i = 0 ;i<posts.size();i++){
						if(posts.get(i).getPostId().equals(postId)){
							post = posts.get(i);
							position = i;
							break;
						}
							
					}
					if (post == null)
						return;

					post.setImageId(mediaFile);
					
					post.setLikeCount(likeCount + "");
					post.setReviewsCount(reviewCount + "");
					
					post.setMediaName(name);

					posts.set(position, post);
					postAdapter.notifyDataSetChanged();

				} else if (res.error().getMessage().contains("not found")) {
					
					for(int i = 0 ;i<posts.size();i++){
						if(posts.get(i).getPostId().equals(postId)){
							posts.remove(i);
							break;
						}
					}
					
					postAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Fetches from the "Media" collection and applies the same fields as getMedia, with the same
	 * lookup and not-found removal.
	 */
	void getTextPost(final int pos) {
		
		final String postId = posts.get(pos).getPostId();
		
		BaasDocument.fetch("Media", postId, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {

				if (res.isSuccess()) {

					BaasDocument doc = res.value();
					
					String name = doc.getString("Media_Name");
					int likeCount = Integer
							.parseInt(doc.getString("Media_Like_Count"));
					int reviewCount = Integer.parseInt(doc
							.getString("Media_Review_Count"));
					String mediaFile = doc.getString("Media_File_Id");
					
					int position = 0;
					Post post = null;
					for(int i = 0 ;i<posts.size();i++){
						if(posts.get(i).getPostId().equals(postId)){
							post = posts.get(i);
							position = i;
							break;
						}
							
					}
					if (post == null)
						return;

					post.setImageId(mediaFile);
					
					post.setLikeCount(likeCount + "");
					post.setReviewsCount(reviewCount + "");
					
					post.setMediaName(name);

					posts.set(position, post);
					postAdapter.notifyDataSetChanged();

				} else if (res.error().getMessage().contains("not found")) {
					
					for(int i = 0 ;i<posts.size();i++){
						if(posts.get(i).getPostId().equals(postId)){
							posts.remove(i);
							break;
						}
					}
					
					postAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Rebuilds the talk post at pos from its document. The result is written back where that
	 * post now is.
	 */
	void getPost(final int pos) {

		final String postId = posts.get(pos).getPostId();
		final Post shown = posts.get(pos);
		
		BaasDocument.fetch("Talk_Posts", postId, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {

				if (res.isSuccess()) {

					BaasDocument doc = res.value();
					
					String id = doc.getId();
					String date = doc.getCreationDate();

					String description = doc.getString("Message");
					String type = doc.getString("Post_Type");
					String postId = doc.getString("Post_Id");
					String likeCount = doc.getString("Like_Count");
					String reviewsCount = doc.getString("Comment_Count");
					

					// For a plain "Post", the Post_Id field is replaced by the document's own id.
					if (type.equals("Post"))
						postId = id;
				
					// Only the message is set on top of the constructor fields, so product or
					// media details from the old row are not carried over. A failed fetch changes
					// nothing.
					Post post = new Post(id, doc.getAuthor(), date, postId, type,
							likeCount, reviewsCount);
					
					post.setDesc(description);
					
					// A "Hair App" post keeps its old row, and a row no longer in the list is left.
					if(!doc.getAuthor().equals("Hair App") && posts.indexOf(shown) >= 0)
						posts.set(posts.indexOf(shown), post);
					
					postAdapter.notifyDataSetChanged();
					
				}

			}
		});
	}

	/**
	 * Refreshes the post at pos and scrolls to it. It sets resumed, so the next successful page
	 * load selects the row above pos.
	 */
	public void bringPost(int pos, boolean visibility) {
		refreshPost(pos);
		this.lastVisiblePosition = pos - 1;
		this.lastHeaderState = visibility;
		// Clearing userScrolled keeps the setSelection below from triggering a page load through
		// onScroll.
		this.userScrolled = false;
		this.resumed = true;
		resumeHeaderState();
		historyList.setSelection(pos);
	}
		
	/**
	 * Chooses a fetch by the post type: "Product" goes to getProduct, "Media" goes to getMedia,
	 * and any other type goes to getPost. pos must be a valid index into posts.
	 */
	public void refreshPost(int pos) {
			
		if (posts.get(pos).getPostType()
				.equals("Product")) {
			getProduct(pos);
		} else if (posts.get(pos)
				.getPostType().equals("Media")) {
			getMedia(pos);
		} 	else
			getPost(pos);
	}
	
	public void resumeHeaderState() {
		if (resumed){
	}
}
	
	/**
	 * Suspends the request held by postsToken, if one is set, before the fragment pauses.
	 */
	@Override
		public void onPause() {
			if(postsToken!=null)
		      postsToken.suspend();
		    super.onPause();
		}
}
