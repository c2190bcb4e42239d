/*
 * Shows a product's review thread and lets the signed-in user post a review with an optional
 * one-to-five star rating and @mentions of other users. On first creation it reads product and
 * owner data from the arguments, fetches every Reviews document for the product, sorts them oldest
 * first and then fills in each author's profile through one fetch per review. Typing after an "@"
 * runs a name-prefix user search that fills a suggestion list, and picked users stay in
 * mentionedUsers while their name remains in the text. Sending saves a review, then starts
 * independent callbacks that bump comment counters, recompute the product's review count and
 * average, grant access, append the review locally and create or increment notification documents
 * with pushes. Fields such as ratingCount, currentRating, mentionedUsers and productDoc carry
 * state between these asynchronous steps.
 */
package com.torvario.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.net.ParseException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.RequestToken;
import com.baasbox.android.SaveMode;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.ChildReviewListAdapter;
import com.torvario.adapters.UserSuggestionAdapter;
import com.torvario.app.GCMPush;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Review;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ReviewFrag extends BaseFragment implements View.OnClickListener {

	/**
	 * Cached across onCreateView calls, so a fragment coming back from the back stack reuses the
	 * inflated layout and its loaded reviews instead of inflating and fetching again.
	 */
	private View rootView;
	String productId;
	EditText postEt;
	FragmentManager manager;
	ListView reviewsLv, suggestionLv;
	FragmentTransaction transaction;
	FragmentActivity act;
	ImageView sendIv;

	LinearLayout ratingLayout;
	ImageView star1Iv, star2Iv, star3Iv, star4Iv, star5Iv;
	/**
	 * likeCount comes from the "count" argument and drives the header text; ratingCount is the
	 * star chosen in this session, 0 meaning none; uniqueRatingCount counts reviews that carry a
	 * non-empty rating, both loaded and newly posted.
	 */
	int likeCount, ratingCount, uniqueRatingCount = 0;

	CircleProgressDialog pDialog;
	String userEmail, originalRating, productEmail;
	ArrayList<Review> reviews;
	double avgRating;
	RequestToken reviewsToken;
	/**
	 * Set once the keyboard is seen open, so the list jumps to the newest review only once per
	 * keyboard appearance.
	 */
	boolean wasOpen;
	BaasDocument productDoc;
	/**
	 * Rounded rating of the last sent review, or 0 when the rating row is hidden or the rating
	 * string does not parse; updateReviewCount reads it after the save succeeds.
	 */
	int currentRating;

	/**
	 * suggestions holds the latest search result and is indexed by the tapped row; mentionedUsers
	 * holds users picked from it whose name still appears in the text.
	 */
	ArrayList<User> suggestions, mentionedUsers;
	RequestToken searchToken;

	/**
	 * commentSent makes addNotifCount run at most once per fragment instance.
	 */
	boolean nameTagAvailable, commentSent;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		act = getActivity();
		// The arguments must exist and hold these keys; userEmail is compared with the signed-in
		// email to decide whether the rating row shows.
		productId = getArguments().getString("Product_Id");
		getArguments().getString("Product_Review_Count");
		originalRating = getArguments().getString("originalRating");
		userEmail = getArguments().getString("email");
		productEmail = getArguments().getString("product_email");
	
		// Only the first call inflates and runs initViews, so reviews are fetched once per
		// instance, not on every return to this screen.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.review_frag, container, false);
			initViews();
		} else {
			// reuse the cached view: detach it from its previous parent
			try {
				// A reused view may still be attached to its old container, and adding a view that
				// has a parent throws, so it is detached first; with no parent the null cast makes
				// removeView throw, which is caught and logged.
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
	
	
		manager = act.getSupportFragmentManager();

		InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);

		try {
			// getCurrentFocus returns null when nothing has focus, and the resulting exception is
			// caught so the screen still opens.
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Resets the mode for this screen; getReviews later switches to ADJUST_RESIZE when the
		// product has no reviews.
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		
        ((MenuAct)act).setHeaderTxt(getString(R.string.header_review).toUpperCase());
        ((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct)act).setTopSearchVisibility(View.GONE);
        
		return rootView;
	}
	

	void initViews() {
		
		mentionedUsers = new ArrayList<>();
		
		// Detects the soft keyboard by comparing the root view's height with the visible window
		// frame on every layout pass.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();

				rootView.getWindowVisibleDisplayFrame(r);

				// Example: a root 1920 px tall with a visible frame from 0 to 1100 gives a
				// difference of 820, over 100, so the keyboard counts as open; wasOpen is set only
				// when there are reviews, so with an empty list the check repeats on each pass.
				int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
				if (heightDiff > 100) { // if more than 100 pixels, its probably
									// a keyboard...
					if (!wasOpen) {
						if (reviews != null && reviews.size() > 0) {
							reviewsLv.setSelection(reviews.size() - 1);
							wasOpen = true;
						}
					}
				}
				// Once the keyboard closes the flag resets, so the next opening scrolls to the
				// newest review again.
				if (heightDiff <= 100) {
					wasOpen = false;
				}
			}
		});

		pDialog = new CircleProgressDialog(act);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(getString(R.string.please_wait));

		reviewsLv = (ListView) rootView.findViewById(R.id.review_list);

		UtilFunctiion.setListViewHeightBasedOnChildren(reviewsLv);
		
		reviewsLv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the enclosing container from taking the touch so the list can scroll
				// inside it; returning false still lets the ListView handle the event.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		
		suggestionLv = (ListView) rootView.findViewById(R.id.suggestion_lv);
		ratingLayout = (LinearLayout) rootView.findViewById(R.id.rating_ll);
		
		star1Iv = (ImageView) rootView.findViewById(R.id.star_iv1);
		star2Iv = (ImageView) rootView.findViewById(R.id.star_iv2);
		star3Iv = (ImageView) rootView.findViewById(R.id.star_iv3);
		star4Iv = (ImageView) rootView.findViewById(R.id.star_iv4);
		star5Iv = (ImageView) rootView.findViewById(R.id.star_iv5);
		
		star1Iv.setOnClickListener(this);
		star2Iv.setOnClickListener(this);
		star3Iv.setOnClickListener(this);
		star4Iv.setOnClickListener(this);
		star5Iv.setOnClickListener(this);
		
		postEt = (EditText) rootView.findViewById(R.id.add_review_et);
		postEt.addTextChangedListener(new TextWatcher() {
	    	
	    	@Override
	    	public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {

	    		// The list is hidden on every edit and shown again only when a search result
	    		// arrives.
	    		suggestionLv.setVisibility(View.GONE);
	    		if (postEt.getText().toString().trim().length() > 0) {
	    			
	    			// Aborting the pending search leaves only the query for the latest text in
	    			// flight.
	    			if (searchToken != null)
	    				searchToken.abort();
	    			
	    			// Drops mentions whose name no longer appears in the text; i-- undoes the
	    			// shift after removal, e.g. removing [A, B] at index 0 moves B to 0 and i goes
	    			// to -1 then back to 0, so B is still checked.
	    			for (int i = 0; i < mentionedUsers.size(); i++) {
	    				
	    				User user = mentionedUsers.get(i);
	    				if (!postEt.getText().toString().contains(user.getName())) {
	    					mentionedUsers.remove(i);
	    					i--;
	    				}
	    			}
	    			
	    			// A search runs only when the text has an "@" and does not end in a space,
	    			// using everything after the last "@"; for example "Nice @jo" searches "jo".
	    			// At 15 mentions no further search is made.
	    			if (charSequence.toString().contains("@")) {
	    				if (charSequence.toString().charAt(charSequence.toString().length() - 1) != ' ') {
	    					if (mentionedUsers.size() < 15)
	    						getTop10Users(charSequence.toString().substring(charSequence.toString().lastIndexOf("@") + 1));
	    					else 
	    						suggestionLv.setVisibility(View.GONE);
	    				}
	    			}
	    		} else {
	    			suggestionLv.setVisibility(View.GONE);
	    		}
	    	}
	    	
	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    	
	    	@Override
	    	public void afterTextChanged(Editable s) {}
	    });
		
		suggestionLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	@Override
	    	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
	    		
	    		// Cuts the text at the last "@" to drop the partial name, then appends " @" plus
	    		// the full name and a space; "Nice @jo" becomes "Nice " and then "Nice  @Joan ".
	    		postEt.setText(postEt.getText().toString().substring(0, postEt.getText().toString().lastIndexOf("@")));
	    		
	    		Spannable wordtoSpan = new SpannableString(postEt.getText().toString() + " @" + suggestions.get(pos).getName());
		    	
		    	// The signed-in user is never added as a mention, and a user already in
		    	// mentionedUsers is not added twice, which relies on User equality.
		    	if (!((UserSuggestionAdapter)suggestionLv.getAdapter()).getUsers().get(pos).getEmail().equals(SharedPreferenceWriter.getInstance(act).getString("email")))
		    		if (!mentionedUsers.contains(((UserSuggestionAdapter)suggestionLv.getAdapter()).getUsers().get(pos)))
		    			mentionedUsers.add(suggestions.get(pos));
		    	
		    	// The trailing space makes the watcher, fired by this setText, skip a new search
		    	// because the last character is a space.
		    	postEt.setText(wordtoSpan + " ");
		    	
		    	postEt.setSelection(postEt.getText().toString().length());
	    	}
	    });
        
		postEt.setMovementMethod(new ScrollingMovementMethod());
		sendIv = (ImageView) rootView.findViewById(R.id.send_iv);
		
		String email = SharedPreferenceWriter.getInstance(act).getString("email");
		
		// The rating row is hidden when the viewer is the userEmail account; getReviews also hides
		// it when the viewer has already reviewed.
		if (userEmail.equals(email)) {
			ratingLayout.setVisibility(View.GONE);
		} else {
			ratingLayout.setVisibility(View.VISIBLE);
		}

		sendIv.setOnClickListener(this);
		
		// "count" must be a numeric string, or parseInt throws NumberFormatException here.
		likeCount = Integer.parseInt(getArguments().getString("count"));
		avgRating = getArguments().getDouble("avgRating");
		
		updateHeader();

		getReviews(productId);
	}
	
	/**
	 * Hides the header when likeCount is 0 and otherwise picks singular or plural text; the
	 * average is formatted to one decimal, e.g. 3.46 shows as "3.5", using the default locale's
	 * separator.
	 */
	void updateHeader() {
		
		if (likeCount == 0) {
			rootView.findViewById(R.id.header_ll).setVisibility(View.GONE);
		} else if (likeCount == 1) {
			((TextView) rootView.findViewById(R.id.header_tv)).setText("Hey... " + likeCount + " hair buddy ");
			((TextView) rootView.findViewById(R.id.half_tv)).setText(" this product rated " + String.format("%.1f", avgRating));
			rootView.findViewById(R.id.header_ll).setVisibility(View.VISIBLE);
		} else {
			((TextView) rootView.findViewById(R.id.header_tv)).setText("Hey... " + likeCount + " hair buddies ");
			((TextView) rootView.findViewById(R.id.half_tv)).setText(" this product rated " + String.format("%.1f", avgRating));
			rootView.findViewById(R.id.header_ll).setVisibility(View.VISIBLE);
		}
	}
	

	@Override
	public void onClick(View v) {
		
		String comment;
		switch (v.getId()) {
		
			// Each star selects itself and every lower star and sets ratingCount to its position;
			// tapping a star never clears the rating back to 0.
			case R.id.star_iv1:
				star1Iv.setSelected(true);
				star2Iv.setSelected(false);
				star3Iv.setSelected(false);
				star4Iv.setSelected(false);
				star5Iv.setSelected(false);
				
				ratingCount = 1;
				break;
				
			case R.id.star_iv2:
				star1Iv.setSelected(true);
				star2Iv.setSelected(true);
				star3Iv.setSelected(false);
				star4Iv.setSelected(false);
				star5Iv.setSelected(false);
				
				ratingCount = 2;
				break;
				
			case R.id.star_iv3:
				star1Iv.setSelected(true);
				star2Iv.setSelected(true);
				star3Iv.setSelected(true);
				star4Iv.setSelected(false);
				star5Iv.setSelected(false);
				
				ratingCount = 3;
				break;
				
			case R.id.star_iv4:
				star1Iv.setSelected(true);
				star2Iv.setSelected(true);
				star3Iv.setSelected(true);
				star4Iv.setSelected(true);
				star5Iv.setSelected(false);
				
				ratingCount = 4;
				break;
				
			case R.id.star_iv5:
				star1Iv.setSelected(true);
				star2Iv.setSelected(true);
				star3Iv.setSelected(true);
				star4Iv.setSelected(true);
				star5Iv.setSelected(true);
				
				ratingCount = 5;
				break;
			
			case R.id.send_iv:
				InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);

				try {
					inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A comment is required in every case; when the rating row is visible but no star
				// is chosen, an empty rating is sent instead of "0".
				comment = postEt.getText().toString();
				String rating = ratingCount+ "";
				
				if (ratingLayout.getVisibility() == View.GONE) {
					if (comment.trim().length() > 0)
						sendReview(comment, "");
					else
						Toast.makeText(act, getString(R.string.toast_add_review), Toast.LENGTH_SHORT).show();
				} else {
					if (comment.trim().length() > 0) {
						if (ratingCount == 0)
							sendReview(comment, "");
						else
							sendReview(comment, rating);
					} else {
						Toast.makeText(act, getString(R.string.toast_add_review), Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}

	/**
	 * An empty name, as when the text ends in "@", does nothing. The prefix gets its first letter
	 * upper-cased and matches names starting with it, so "jo" queries "Jo%", at most 10 users in
	 * descending name order.
	 */
	void getTop10Users(String name) {
		
		if (name.length() > 0) {
			BaasQuery.Criteria filter = BaasQuery.builder()
					.where("visibleByRegisteredUsers.Name LIKE ?").whereParams(name.substring(0, 1).toUpperCase() + name.substring(1) + "%")
					.orderBy("Name DESC").pagination(0, 10).criteria();
			
			// Kept so the text watcher and onDestroyView can abort it.
			searchToken = BaasUser.fetchAll(filter, new BaasHandler<List<BaasUser>>() {
				
				@SuppressWarnings("rawtypes")
				public void handle(BaasResult<List<BaasUser>> res) {
					
					if (res.isSuccess()) {
						// A new list and adapter on every response, so rows from an older search
						// never remain.
						suggestions = new ArrayList<User>();
						suggestionLv.setAdapter(new UserSuggestionAdapter(act, suggestions));
						
						// If the text was cleared before the result arrived, the suggestions are
						// left empty and hidden.
						if (postEt.getText().toString().trim().length() > 0) { 
							List<BaasUser> users = res.value();
							for (int i = 0; i < users.size(); i++) {	
								JsonObject obj = users.get(i).getScope(BaasUser.Scope.REGISTERED);
								
								User user = new User();
								
								if (obj.contains("Name"))
				    				user.setName(obj.getString("Name"));											
								
								if (obj.contains("Hair_Type"))
									user.setHairType(obj.getString("Hair_Type"));
								
								if (obj.contains("Condition1")) 
									user.setCond1(obj.getString("Condition1"));
								
								if (obj.contains("Condition2"))
									user.setCond2(obj.getString("Condition2"));
								
								// A value containing "http" gets a size parameter and a v
								// parameter from the stored unique_millis; any other non-empty
								// value is treated as a file id and turned into a FILE_URL address
								// with the app code.
								if (obj.contains("Image_Id")) {
				    				String url = obj.getString("Image_Id");									
				    				if (url != null && !url.equals("")) {
				    					if (url.contains("http"))
				    						url += "?type=large&v=" + SharedPreferenceWriter.getInstance(act).getLong("unique_millis");
				    					else
				    						url = MyConstant.FILE_URL + url + "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
				    				}
				    				user.setImageUrl(url);
								}
								
								// The BaasUser name is stored as the email, which is what
								// onItemClick compares with the signed-in email.
								user.setEmail(users.get(i).getName());		
								
								if (!suggestions.contains(user))
									suggestions.add(user);	
								}												
							
							suggestionLv.setVisibility(View.VISIBLE);
							
							// Results arrive in descending name order from the server and are
							// sorted ascending here for display.
							Collections.sort(suggestions, new Comparator<User>() {

								@Override
								public int compare(User o1, User o2) {
									return o1.getName().compareTo(o2.getName());
								}
							});	
							
							((UserSuggestionAdapter)suggestionLv.getAdapter()).addUsers(suggestions);
							((UserSuggestionAdapter)suggestionLv.getAdapter()).notifyDataSetChanged();
					   			
							// Shows at most three rows: 2 results size the list to 2 rows, 7
							// results to 3.
							if (suggestions.size() < 3) {
								UtilFunctiion.setListViewHeightBasedOnChildren(suggestionLv, suggestions.size());
							} else {
								UtilFunctiion.setListViewHeightBasedOnChildren(suggestionLv, 3);
							}
						}
					} else {
						suggestionLv.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Shows the progress dialog and aborts any earlier fetch before querying every Reviews
	 * document whose Product_Id matches.
	 */
	void getReviews(String productId) {

		BaasQuery FETCH_REVIEW_QUERY = BaasQuery.builder()
				.collection("Reviews")
				.where("Product_Id=?")
				.whereParams(productId)
				.build();
		pDialog.show();
		
		if (reviewsToken != null)
			reviewsToken.abort();
		
		reviewsToken =  FETCH_REVIEW_QUERY.query(new BaasHandler<List<JsonObject>>() {

			public void handle(BaasResult<List<JsonObject>> res) {

				if (res.isSuccess()) {
					reviews = new ArrayList<>();
					List<JsonObject> reviewsList = res.value();
					for (int i = 0; i < reviewsList.size(); i++) {

						JsonObject obj = reviewsList.get(i);
						String email = obj.getString("_author");
						String imageId = obj.getString("Image_Id");
						String userId = obj.getString("User_id");
						String comment = obj.getString("Comment");
						String rating = obj.getString("Rating");

						String time = obj.getString("_creation_date");

						String id = obj.getString("id");
						// A viewer who authored any review of this product no longer sees the
						// rating row.
						if (email.equals(SharedPreferenceWriter.getInstance(act).getString("email"))) {
							ratingLayout.setVisibility(View.GONE);
						}
						
						if (rating != null && !rating.equals("")) {
							uniqueRatingCount++;
						}
						
						Review review = new Review(id, email, comment, rating, time, imageId, userId);
						
						// Each unique mention records where "@Name" starts, searching from index,
						// which grows by the name length; for "hi @Ann and @Bo", Ann is found at
						// 3, index becomes 3, and Bo is found at 12. A name that is not found is
						// stored as -1.
						if (obj.contains("Mentions")) {
							JsonArray jsonArr = obj.getArray("Mentions");
							int index = 0;
							for (int j = 0; j < jsonArr.size(); j++) {
								
								JsonObject innerObj = jsonArr.getObject(j);
								
								User user = new User();
								user.setName(innerObj.getString("Name"));
								user.setEmail(innerObj.getString("email"));
								user.setImageUrl(innerObj.getString("Image_Id"));
								
								if (!review.getMentionedUsers().contains(user)) {
									review.addMentionedUser(user);
									
									review.addStartIndices(comment.indexOf("@" + user.getName(), index));
									index += user.getName().length();
								}
							}
						}
						
						reviews.add(review);
						try {
							// Each review's author profile is fetched separately by User_id; the
							// callback fills name and hair fields later and refreshes the adapter.
							// A thrown exception is logged so the loop continues.
							fetchUpdatedProfile(userId, review, reviewsList.size());
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The dialog closes at the last element; an empty result closes it in the
						// branch below.
						if (i == reviewsList.size() - 1) {
							pDialog.cancel();
						}
					}

					if (reviewsList.size() == 0) {
						// With no reviews the window resizes for the keyboard; otherwise the
						// unspecified mode is restored.
						act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						reviews.clear();
						pDialog.cancel();
					} else {
						act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
					}

					// Sorts oldest first by parsing _creation_date as UTC; when either date fails
					// to parse, the exception is logged and the pair compares as equal.
					Collections.sort(reviews, new Comparator<Review>() {

						@Override
						public int compare(Review lhs, Review rhs) {

							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

							int i = 0;
							try {

								Date date1 = sdf.parse(lhs.getTime());
								Date date2 = sdf.parse(rhs.getTime());
								if (date1 != null && date2 != null) {
									i = date1.compareTo(date2);
								}
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (java.text.ParseException e) {
								e.printStackTrace();
							}

							return i;
						}
					});

					reviewsLv.setAdapter(new ChildReviewListAdapter(act, manager, reviews));
					// Scrolls to the newest review, which is last after the ascending sort.
					reviewsLv.smoothScrollToPosition(reviews.size() - 1);
				} else {

					pDialog.cancel();
					
					if(isAdded())
						Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					
					// A failed fetch shows an error when attached and leaves the screen by popping
					// the back stack.
					manager.popBackStack();
				}
			}
		});
	}

	/**
	 * username is the review's User_id; fields missing from the registered scope become empty
	 * strings before being copied onto the review.
	 */
	void fetchUpdatedProfile(String username, final Review review, final int size) throws Exception {

		BaasUser.fetch(username, new BaasHandler<BaasUser>() {

			@Override
			public void handle(BaasResult<BaasUser> res) {

				if (res.isSuccess()) {

					BaasUser user = res.value();
					JsonObject obj = user.getScope(BaasUser.Scope.REGISTERED);

					String name = "", hairType = "", cond1 = "", cond2 = "";
					String imageUrl = "";

					if (obj.contains("Name")) {
						name = obj.getString("Name");
					}
					if (obj.contains("Hair_Type")) {
						hairType = obj.getString("Hair_Type");
					}
					if (obj.contains("Condition1")) {
						cond1 = obj.getString("Condition1");
					}
					if (obj.contains("Condition2")) {
						cond2 = obj.getString("Condition2");
					}
					if (obj.contains("Image_Id")) {
						imageUrl = obj.getString("Image_Id");
					}

					review.updateImageId(imageUrl);
					review.setName(name);
					review.setHairType(hairType);
					review.setCond1(cond1);
					review.setCond2(cond2);

					(((ChildReviewListAdapter) reviewsLv.getAdapter())).notifyDataSetChanged();
				} else {
					// A failed profile fetch also closes the progress dialog.
					pDialog.cancel();
					
					if(isAdded())
						Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	void sendReview(final String comment, String rating) {

		// Starts at 0 and is set only when the rating row is visible; an empty rating string makes
		// Double.valueOf throw, which is caught and leaves 0, while "4" gives 4.
		currentRating = 0;
		try {
			if (ratingLayout.getVisibility() == View.VISIBLE)
				currentRating = (int) Math.round(Double.valueOf(rating));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}

		String name = SharedPreferenceWriter.getInstance(act).getString("name");
		String imageId = SharedPreferenceWriter.getInstance(act).getString("image_id");
		// The signed-in email is stored as User_id, which fetchUpdatedProfile later uses as the
		// username.
		String userId = SharedPreferenceWriter.getInstance(act).getString("email");

		BaasDocument doc = new BaasDocument("Reviews");
		doc.put("User_id", userId);
		doc.put("Image_Id", imageId);
		doc.put("Product_Id", productId);
		doc.put("Name", name);
		doc.put("Comment", comment);

		// Rating is always written, as an empty string when the rating row is hidden.
		if (ratingLayout.getVisibility() == View.GONE)
			doc.put("Rating", "");
		else
			doc.put("Rating", rating);
		
		// Only users still written as "@Name" in the text are saved, each with the profile fields
		// copied from the suggestion.
		JsonArray mentionsArr = new JsonArray();
		for (int i = 0; i < mentionedUsers.size(); i++) {
			
			User user = mentionedUsers.get(i);
			
			if (postEt.getText().toString().contains("@" + user.getName())) {
				
				JsonObject userObj = new JsonObject();
				
				userObj.put("Name", user.getName());
				userObj.put("email", user.getEmail());
				userObj.put("Image_Id", user.getImageUrl());
				userObj.put("Hair_Type", user.getHairType());
				userObj.put("Condition1", user.getCond1());
				userObj.put("Condition2", user.getCond2());
				
				mentionsArr.add(userObj);
			}			
		}
		
		if (mentionsArr.size() > 0) 
			doc.put("Mentions", mentionsArr);
		
		// The dialog stays open until grantPublicAccessToDoc finishes or a step fails.
		pDialog.show();
		doc.save(new BaasHandler<BaasDocument>() {

			@Override
			public void handle(BaasResult<BaasDocument> res) {

				if (res.isSuccess()) {
					
					final BaasDocument doc = res.value();
					
					// Adds one to Comment_Count on the first User_Info document authored by
					// userEmail, a missing value counting as 0; the save result is not checked.
					BaasQuery.Criteria userFilter = BaasQuery.builder().where("_author =?").whereParams(userEmail).criteria();
					BaasDocument.fetchAll("User_Info", userFilter, new BaasHandler<List<BaasDocument>>() {

			            @Override
			            public void handle(BaasResult<List<BaasDocument>> res) {

			                if (res.isSuccess()) {
			                	List<BaasDocument> docs = res.value();
			                	if (docs.size() > 0) {
			                		BaasDocument userDoc = docs.get(0);
			                		userDoc.put("Comment_Count", userDoc.getInt("Comment_Count", 0) + 1);
			                		userDoc.save(NOOP);
			                	}
			                }
			            }
			        });
					
					// These calls start together and run independently; only
					// grantPublicAccessToDoc updates the list and clears the form.
					updateProductReviewCount();

					grantPublicAccessToDoc(doc);
					
					// The product owner is notified unless the owner is the one commenting.
					if (!productEmail.equals(SharedPreferenceWriter.getInstance(act).getString("email"))) {
						addToNotificationHistory("commented on your post.");
					}
					
					// One mention notification per picked user whose "@Name" is still in the text.
					for (int i = 0; i < mentionedUsers.size(); i++) {
						
						User user = mentionedUsers.get(i);
						
						if (postEt.getText().toString().contains("@" + user.getName())) {
							addToNotificationHistory("mentioned you.", productId, user.getEmail(), "Product");
						}			
					}
					
				} else {
					pDialog.cancel();
					
					if(isAdded())
						Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Looks for an earlier Mention notification from the signed-in user to this recipient for the
	 * same post, newest first; one found has its count raised, otherwise a new entry is made.
	 * Failures are ignored.
	 */
	void addToNotificationHistory(final String msg, final String productId, final String postOwner, final String postType) {
		String email = SharedPreferenceWriter.getInstance(act).getString("email");
		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =? AND Post_Type =? AND To_Id =? AND Type =?")
				.whereParams(email, productId, postType, postOwner, "Mention")
				.orderBy("Time desc")
				.criteria();

		BaasDocument.fetchAll("Notifications", filter, new BaasHandler<List<BaasDocument>>() {

			@Override
			public void handle(BaasResult<List<BaasDocument>> res) {
				if (res.isSuccess()) {
					
					List<BaasDocument> docs = res.value();
					if (docs.size() > 0) {
						
						editNotificationCount(docs.get(0));
					} else {
						createNotificationEntry(msg, productId, postOwner, postType);	
					}
				}
			}
		});
	}
	
	/**
	 * Same lookup for a Comment notification on this product; addNotifCount runs only after the
	 * first successful lookup.
	 */
	void addToNotificationHistory(final String msg) {
		String email = SharedPreferenceWriter.getInstance(act).getString("email");
		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =? AND Post_Type =? AND To_Id =? AND Type =?")
				.whereParams(email, productId, "Product", userEmail, "Comment")
				.orderBy("Time desc")
				.criteria();

		BaasDocument.fetchAll("Notifications", filter, new BaasHandler<List<BaasDocument>>() {

			@Override
			public void handle(BaasResult<List<BaasDocument>> res) {
				if (res.isSuccess()) {
					
					List<BaasDocument> docs = res.value();
					if (docs.size() > 0) {
						
						editNotificationCount(docs.get(0));
					} else {
						createNotificationEntry(msg);
					}
					
					if (!commentSent) {
						addNotifCount();
						commentSent = true;
					}
				}
			}
		});
	}
	
	void addNotifCount() {
	}
	
	/**
	 * New entries start with Count stored as the string "1", which editNotificationCount parses.
	 * After the save the recipient gets a push of type PUSH_TYPES_ARR[3] and UPDATE rights on the
	 * document, with the grant result ignored.
	 */
	void createNotificationEntry(String message, final String productId, final String postOwner, final String postType) {
		
		BaasDocument doc = new BaasDocument("Notifications");
		doc.put("To_Id", postOwner);
		doc.put("Post_Type", postType);
		doc.put("Post_Id", productId);
		doc.put("Message", message);
		doc.put("Status", "Unread");
		doc.put("Temp_Status", "Unread");
		doc.put("Type", "Mention");
		doc.put("Count", "1");
		doc.put("Time", System.currentTimeMillis());

		doc.save(new BaasHandler<BaasDocument>() {

			@Override
			public void handle(BaasResult<BaasDocument> res) {
				
				if (res.isSuccess()) {
					String name = SharedPreferenceWriter.getInstance(act).getString("name");
					String email = SharedPreferenceWriter.getInstance(act).getString("email");
					JsonObject obj = new JsonObject();
					obj.put("push_msg", name + " mentioned you!");
					obj.put("push_from_id", email);
					obj.put("push_id", "");
					obj.put("push_from_name", name);
					obj.put("Image_Id", "");
					obj.put("push_type", MyConstant.PUSH_TYPES_ARR[3]);
					GCMPush.sendPush(act, postOwner, obj);
					
					res.value().grant(Grant.UPDATE, postOwner, new BaasHandler<Void>() {

						@Override
						public void handle(BaasResult<Void> res) {
							;
						}

					});
				}
			}
		});
	}

	/**
	 * Comment version addressed to productEmail, with push type PUSH_TYPES_ARR[2] and the UPDATE
	 * grant made by grantAllAccess.
	 */
	void createNotificationEntry(String message) {
		
			BaasDocument doc = new BaasDocument("Notifications");
			doc.put("To_Id", productEmail);
			doc.put("Post_Type", "Product");
			doc.put("Post_Id", productId);
			doc.put("Message", message);
			doc.put("Status", "Unread");
			doc.put("Temp_Status", "Unread");
			doc.put("Type", "Comment");
			doc.put("Count", "1");
			doc.put("Time", System.currentTimeMillis());

			doc.save(new BaasHandler<BaasDocument>() {

				@Override
				public void handle(BaasResult<BaasDocument> res) {
					
					if (res.isSuccess()) {
						String name = SharedPreferenceWriter.getInstance(act).getString("name");
						String email = SharedPreferenceWriter.getInstance(act).getString("email");
						JsonObject obj = new JsonObject();
						obj.put("push_msg", name + " commented on your post!");
						obj.put("push_id", "");
						obj.put("push_from_id", email);
						obj.put("push_from_name", name);
						obj.put("Image_Id", "");
						obj.put("push_type", MyConstant.PUSH_TYPES_ARR[2]);
						GCMPush.sendPush(act, productEmail, obj);
						
						grantAllAccess(res.value());
					}
				}
			});
	}

	void editNotificationCount(BaasDocument doc) {
		// Count is kept as a string, so "1" becomes "2"; a non-numeric value makes parseInt throw.
		int count = Integer.parseInt(doc.getString("Count"));
		count++;
		doc.put("Count", count + "");
		doc.save(new BaasHandler<BaasDocument>() {

			@Override
			public void handle(BaasResult<BaasDocument> res) {
				
				if (res.isSuccess()) {
					String name = SharedPreferenceWriter.getInstance(act).getString("name");
					String email = SharedPreferenceWriter.getInstance(act).getString("email");
					// The push text and type follow the saved document's Type: "Mention" uses
					// index 3 and anything else uses index 2, sent to the To_Id recipient.
					boolean mention = "Mention".equals(res.value().getString("Type"));
					JsonObject obj = new JsonObject();
					obj.put("push_msg", name + (mention ? " mentioned you!" : " commented on your post!"));
					obj.put("push_from_id", email);
					obj.put("push_from_name", name);
					obj.put("Image_Id", "");
					obj.put("push_type", MyConstant.PUSH_TYPES_ARR[mention ? 3 : 2]);
					GCMPush.sendPush(act, res.value().getString("To_Id"), obj);
					
					grantAllAccess(res.value());
					
				}
			}
		});

	}

	/**
	 * Logs an analytics event labelled by Product_Chem_Free, then keeps the fetched product in
	 * productDoc for updateReviewCount, which must not run before this fetch succeeds.
	 */
	void updateProductReviewCount() {

		BaasDocument.fetch("Products", productId, new BaasHandler<BaasDocument>() {

			@Override
			public void handle(BaasResult<BaasDocument> res) {

				if (res.isSuccess()) {
		        	
	        		if (res.value().getBoolean("Product_Chem_Free", false)) {
	        			getTracker().send(new HitBuilders.EventBuilder()
			        		   		.setCategory("Review Page")
			        		   		.setAction("Review")
			        		   		.setLabel("ReviewProductPostNatural")
			        		   		.setValue(1)
			        		   		.build());
					} else {
						getTracker().send(new HitBuilders.EventBuilder()
			        		   		.setCategory("Review Page")
			        		   		.setAction("Review")
			        		   		.setLabel("ReviewProductPost")
			        		   		.setValue(1)
			        		   		.build());
					}

					productDoc = res.value();
					updateReviewCount();
				}
			}
		});
	}

	void updateReviewCount() {

		String reviewCount = productDoc.getString("Product_Review_Count");
		// An empty count is mapped to "0" because parseInt would throw on it; "4" becomes "5".
		if (reviewCount.equals("") || reviewCount.equals("0"))
			reviewCount = "0";

		reviewCount = String.valueOf((Integer.parseInt(reviewCount) + 1));
		productDoc.put("Product_Review_Count", reviewCount);

		// Example: Product_Review_Ratings "10", currentRating 4 and Product_Rating "3" give 17;
		// Product_Rating_Count rising from 4 to 5 makes the average 17 / 5 = 3.4, which also
		// updates the header's avgRating.
		double reviewRating = Double.parseDouble(productDoc.getString("Product_Review_Ratings")) + currentRating + Double.parseDouble(productDoc.getString("Product_Rating"));

		if (currentRating > 0) {
			productDoc.put("Product_Rating_Count", productDoc.getInt("Product_Rating_Count") + 1);
			avgRating = reviewRating / productDoc.getInt("Product_Rating_Count");
			productDoc.put("Product_Avg_Rating", avgRating + "");
		}

		// Product_Review_Ratings must hold an integer string here, since parseInt is used; "10"
		// with a rating of 4 becomes "14".
		String newReviewRatings = Integer.parseInt(productDoc.getString("Product_Review_Ratings")) + currentRating + "";			
		productDoc.put("Product_Review_Ratings", newReviewRatings);

		// Saved without the version check, so the server copy is overwritten with these values.
		productDoc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {

			@Override
			public void handle(BaasResult<BaasDocument> res) {

				if (res.isSuccess()) {
					updateHeader();
					
					if(isAdded())
						Toast.makeText(act, getString(R.string.toast_review_added), Toast.LENGTH_SHORT).show();
					
				} else {
					pDialog.cancel();
					
					if(isAdded())
						Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Both Talk_Posts lookups set Comment_Count to the new review count, one limited to posts
		// by the signed-in user and one taking the first post for this product; neither waits for
		// the product save.
		updateTalkPostCount(reviewCount, productDoc.getId());
		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("Post_Id =?")
				.whereParams(productDoc.getId())
				.criteria();
					      	
		final String count = reviewCount;
		BaasDocument.fetchAll("Talk_Posts", filter, new BaasHandler<List<BaasDocument>>() {

            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {

                if (res.isSuccess() && res.value().size() > 0) {
                	BaasDocument doc = res.value().get(0);
                	doc.put("Comment_Count", count);
                	doc.save(NOOP);
                }
            }
         });
	}
	
	void updateTalkPostCount(final String count, String id) {
		String email = SharedPreferenceWriter.getInstance(act).getString("email");
		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =?")
				.whereParams(email, id)
				.criteria();
					      			      	
		BaasDocument.fetchAll("Talk_Posts", filter, new BaasHandler<List<BaasDocument>>() {

            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {

                if (res.isSuccess() && res.value().size() > 0) {
                	BaasDocument doc = res.value().get(0);
                	doc.put("Comment_Count", count);
                	doc.save(NOOP);
                }
            }
         });
	}

	/**
	 * Grants every right to the registered role, then builds the new review from the saved
	 * document with the author profile read from preferences, so no profile fetch is needed.
	 */
	void grantPublicAccessToDoc(final BaasDocument doc) {

		doc.grantAll(Grant.ALL, "registered", new BaasHandler<Void>() {

			@Override
			public void handle(BaasResult<Void> res) {

				if (res.isSuccess()) {
					
					String email = doc.getAuthor();
					String imageId = doc.getString("Image_Id");
					String userId = doc.getString("User_id");
					String comment = doc.getString("Comment");
					String rating = doc.getString("Rating");
					String time = doc.getCreationDate();
					String id = doc.getId();
					
					// uniqueRatingCount also counts the new review when it carries a rating.
					if (rating != null && !rating.equals("")) {
						uniqueRatingCount++;
					}
					
					Review review = new Review(id, email, comment, rating, time, imageId, userId);
					SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(act);
					
					review.updateImageId(writer.getString("image_id"));
					review.setName(writer.getString("name"));
					review.setHairType(writer.getString("hair_type"));
					review.setCond1(writer.getString("condition1"));
					review.setCond2(writer.getString("condition2"));
					
					if (doc.contains("Mentions")) {
						JsonArray jsonArr = doc.getArray("Mentions");
						int index = 0;
						for (int j = 0; j < jsonArr.size(); j++) {
							
							JsonObject obj = jsonArr.getObject(j);
							
							User user = new User();
							user.setName(obj.getString("Name"));
							user.setEmail(obj.getString("email"));
							user.setImageUrl(obj.getString("Image_Id"));
							
							if (!review.getMentionedUsers().contains(user)) {
								review.addMentionedUser(user);
								
								review.addStartIndices(comment.indexOf("@" + user.getName(), index));
								index += user.getName().length();
							}
						}
					}
					
					// Appended at the end, matching the oldest-first order of the list.
					reviews.add(review);

				

					((ChildReviewListAdapter) (reviewsLv.getAdapter())).notifyDataSetChanged();

					reviewsLv.smoothScrollToPosition(reviews.size() - 1);
					// After a rated review the rating row hides, matching what getReviews does on
					// the next load.
					if (ratingCount > 0) {
						ratingLayout.setVisibility(View.GONE);
					}
					
					// Resets the stars, text and mentions so the next review starts empty;
					// clearing the text fires the watcher, which hides the suggestions.
					ratingCount = 0;
					star1Iv.setSelected(false);
					star2Iv.setSelected(false);
					star3Iv.setSelected(false);
					star4Iv.setSelected(false);
					star5Iv.setSelected(false);
					postEt.setText("");

					mentionedUsers.clear();
					
					updateHeader();
					((MenuAct) act).addCommentCount();
					pDialog.cancel();

				} else {
					pDialog.cancel();
					
					if(isAdded())
						Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Grants only UPDATE, to the recipient in To_Id; the result is ignored.
	 */
	void grantAllAccess(BaasDocument doc) {

		doc.grant(Grant.UPDATE, doc.getString("To_Id"), new BaasHandler<Void>() {

			@Override
			public void handle(BaasResult<Void> res) {
				;
			}

		});
	}
	
	@Override
	public void onDestroyView() {
		// When opened from a target fragment with both "position" and "visibility" arguments,
		// passes them back to whichever of the listed fragment types it is through bringPost, then
		// aborts the pending reviews and search requests.
		if (getTargetFragment() != null && getArguments() != null) {
			if (getArguments().containsKey("position") && getArguments().containsKey("visibility")) {
				Fragment frag = getTargetFragment();
				int pos = getArguments().getInt("position");
				boolean isVisible = getArguments().getBoolean("visibility");
				
				if (frag instanceof TrendingFrag)
					((TrendingFrag) frag).bringPost(pos, isVisible);
				else if (frag instanceof AlikeFrag)
					((AlikeFrag) frag).bringPost(pos, isVisible);
				else if (frag instanceof ContactsFrag)
					((ContactsFrag) frag).bringPost(pos, isVisible);
				else if (frag instanceof HistoryFrag)
					((HistoryFrag) frag).bringPost(pos, isVisible);
				else if (frag instanceof SearchFrag)
					((SearchFrag) frag).bringPost(pos, isVisible);
				
				if (reviewsToken != null)
					reviewsToken.abort();
				
				if (searchToken != null)
					searchToken.abort();
			}
		}
		
		super.onDestroyView();
	}
}
