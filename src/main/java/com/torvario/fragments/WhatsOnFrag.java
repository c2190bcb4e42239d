/*
 * Composes and publishes a post to a BaasBox backend in one of three forms: text with @mentions, a
 * picked image tagged with a hashtag, or a product handed in from another fragment, optionally
 * with a review. Typing after an '@' runs a user search, and picking a suggestion appends the name
 * and records the user in mentionedUsers, which every later save filters against the current text.
 * post() picks the branch from shared state (imagePath, productAdded, text); each branch saves its
 * own document, then addToTalkPosts writes a feed entry, links it, raises mention notifications
 * and navigates to FlowFrag. With a "return" argument, the Post button instead rewrites an
 * existing text post's Message and pops the back stack, and pDialog spans each chain of network
 * calls.
 */
package com.torvario.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasACL;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.RequestToken;
import com.baasbox.android.SaveMode;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.UserSuggestionAdapter;
import com.torvario.app.GCMPush;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.app.TakeImage;
import com.torvario.beans.Post;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Compose screen whose fields hold the state of the post being built between user actions and the
 * asynchronous save callbacks, so they must stay consistent across the chain of saves.
 */
public class WhatsOnFrag extends TrackedFragment implements View.OnClickListener {

	/**
	 * Kept across onCreateView calls so the inflated view, and any text already typed, survive a
	 * trip to the product picker and back.
	 */
	private View rootView;
	SharedPreferenceWriter writer;
	/**
	 * Request codes for TakeImage; since startActivityForResult is called on the Activity, results
	 * arrive at the Activity rather than this fragment, and the picker here is opened with
	 * REQUEST_CODE_IMAGEPIC.
	 */
	public static final int REQUEST_CODE_IMAGEPIC = 102,
			REQUEST_CODE_IMAGEPIC_EDIT = 1021, REQUEST_CODE_IMAGEPIC_SHARE = 1022;
	FragmentActivity act;
	/**
	 * imagePath, when non-null and non-empty, makes post() take the media branch; the product
	 * fields are filled by addProduct(Bundle) and productImgUrl holds a local file path that is
	 * decoded and uploaded as a file.
	 */
	String imagePath, productName, productType, productImgUrl, brandName;
	/**
	 * Read from the "Post" argument in editUI; editedPost uses its id, and the product picker
	 * receives it.
	 */
	Post postToBeEdited;
	EditText postEt, hashtagEt;
	ImageView postIv, productImg, deleteImg, videoIconIv,productChemFreeIv;
	TextView productNameTv, ratingCountTv, commentCountTv, likeCountTv,
			productTypeTv;
	LinearLayout imgLayout;
	RelativeLayout dummyProductView;
	FragmentManager manager;
	FragmentTransaction transaction;
	CircleProgressDialog pDialog;
	/**
	 * productAdded makes post() take the product branch when no image is set; setPostImage and the
	 * delete confirmation clear it.
	 */
	boolean productAdded, isChemFree;
	/**
	 * Filled from an int in the bundle, so a pick of 4 is saved as "4.0" in Product_Rating and
	 * Product_Avg_Rating.
	 */
	double rating;
	ListView suggestionLv;
	/**
	 * Rebuilt from scratch by each successful user search and backing the suggestion list's
	 * adapter.
	 */
	ArrayList<User> suggestions;
	/**
	 * Users picked from suggestions; entries are dropped when their name leaves the text, and no
	 * new search runs once 15 are held.
	 */
	ArrayList<User> mentionedUsers;
	/**
	 * Token of the pending user search, aborted on each text change so an earlier request is
	 * cancelled before a new one starts.
	 */
	RequestToken searchToken;

	/**
	 * Re-applies adjust-resize 200 ms after resume via a Handler on the main thread, so the
	 * keyboard resizes the layout instead of covering the compose fields.
	 */
	@Override
	public void onResume() {
		super.onResume();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				act.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		}, 200);
	}

	/**
	 * The first call inflates and wires everything; later calls reuse rootView, which must first
	 * be detached from its old parent because a view with a parent cannot be added to another
	 * container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Refreshed on every call because callbacks, dialogs and casts to MenuAct all go through
		// act.
		act=getActivity();
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.whats_on_frag, container,
					false);
			initViews();
			manager = act.getSupportFragmentManager();
		} else {
			try {
				// Removing the view from its previous parent lets the framework attach it again;
				// the catch covers a view that has no parent.
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		((MenuAct) act).setHeaderTxt(getString(R.string.header_whatson)
				.toUpperCase());
		((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct) act).setTopSearchVisibility(View.GONE);
		return rootView;
	}

	/**
	 * Binds views and listeners once per inflated rootView; editUI runs after postEt is bound
	 * because it writes into it.
	 */
	void initViews() {
		writer = SharedPreferenceWriter.getInstance(act);
		mentionedUsers = new ArrayList<User>();
		pDialog = new CircleProgressDialog(act);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(getString(R.string.please_wait));
		postIv = ((ImageView) rootView.findViewById(R.id.post_iv));
		postIv.setOnClickListener(this);
		suggestionLv = (ListView) rootView.findViewById(R.id.suggestion_lv);
		suggestionLv.setVisibility(View.GONE);
		// Forces the soft keyboard open and focuses the post text so the user can type right away.
		InputMethodManager imgr = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		postEt = (EditText) rootView.findViewById(R.id.post_et);
		imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		postEt.requestFocus();
		imgLayout = (LinearLayout) rootView.findViewById(R.id.img_ll);
		hashtagEt = (EditText) rootView.findViewById(R.id.hashtag_et);
		dummyProductView = (RelativeLayout) rootView
				.findViewById(R.id.dummy_product_view);
		dummyProductView.setOnClickListener(this);
		productImg = (ImageView) rootView.findViewById(R.id.product_iv);
		productNameTv = (TextView) rootView.findViewById(R.id.product_name_tv);
		productTypeTv = (TextView) rootView.findViewById(R.id.type_tv);
		ratingCountTv = (TextView) rootView
				.findViewById(R.id.rating_count_tv);
		productChemFreeIv = (ImageView) rootView.findViewById(R.id.chem_free_iv);
		commentCountTv = (TextView) rootView.findViewById(R.id.comment_tv);
		likeCountTv = (TextView) rootView.findViewById(R.id.like_tv);
		deleteImg = ((ImageView) rootView.findViewById(R.id.delete_iv));
		deleteImg.setOnClickListener(this);
		videoIconIv = (ImageView) rootView.findViewById(R.id.video_icon_iv);
		videoIconIv.setVisibility(View.GONE);
		rootView.findViewById(R.id.post_tv).setOnClickListener(this);
		rootView.findViewById(R.id.gallery_iv).setOnClickListener(this);
		rootView.findViewById(R.id.memo_products_iv).setOnClickListener(this);
		// Pre-fills the text from an edited post before the watcher is attached, so that setText
		// triggers no user search.
		editUI();

		postEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The list is hidden on every change and shown again only when a search result
				// arrives.
				suggestionLv.setVisibility(View.GONE);
				if (postEt.getText().toString().trim().length() > 0) {
					if (searchToken != null)
						searchToken.abort();
					// Drop mentions whose names are no longer in the text
					for (int j = 0; j < mentionedUsers.size(); j++) {
						User user = mentionedUsers.get(j);
						if (!postEt.getText().toString()
								.contains(user.getName())) {
							// Stepping j back after a removal keeps the element that shifted into
							// slot j from being skipped: removing index 1 of [A,B,C] leaves C at
							// index 1, which is checked next.
							mentionedUsers.remove(j);
							j--;
						}
					}
					// Suggest users for the word typed after the last '@'
					if (s.toString().contains("@")) {
						// A trailing space ends the mention term, so "hi @jo" searches "jo" but
						// "hi @jo " searches nothing; this also stops the setText after a pick,
						// which ends in a space, from searching again.
						if ((s.toString().charAt(s.toString().length() - 1) != ' ')) {
							// Once 15 users are mentioned no further suggestions are offered.
							if (mentionedUsers.size() < 15)
								getTop10Users(s.toString().substring(
										s.toString().lastIndexOf("@") + 1));
							else
								suggestionLv.setVisibility(View.GONE);
						}
					}
				} else
					suggestionLv.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		suggestionLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Cuts the text at its last '@' and re-adds the full name: "hey @jo" becomes "hey
				// ", then "hey  @Joanna", and finally "hey  @Joanna " with the cursor at the end.
				postEt.setText(postEt.getText()
						.toString()
						.substring(
								0,
								postEt.getText().toString()
										.lastIndexOf("@")));
				Spannable wordtoSpan = new SpannableString(
						postEt.getText().toString() +

						" @"
								+ suggestions.get(position).getName());
				// The signed-in user, matched by the email stored in preferences, is never added
				// to mentionedUsers, so they get no mention notification for their own post.
				if (!((UserSuggestionAdapter) suggestionLv.getAdapter())
						.getUsers()
						.get(position)
						.getEmail()
						.equals(SharedPreferenceWriter.getInstance(act)
								.getString("email"))) {
					// A user already in the list is not added twice, so one pick yields one
					// notification per save.
					if (!mentionedUsers
							.contains(((UserSuggestionAdapter) suggestionLv
									.getAdapter()).getUsers().get(position)))
						mentionedUsers
								.add(((UserSuggestionAdapter) suggestionLv
										.getAdapter()).getUsers().get(position));
				}
				// Setting a SpannableString through string concatenation stores plain text; the
				// trailing space is what keeps onTextChanged from searching again.
				postEt.setText(wordtoSpan + " ");
				postEt.setSelection(postEt.getText().toString().length());
			}
		});
	}

	/**
	 * Builds a prefix LIKE query with the first letter upper-cased ("jo" becomes "Jo%") on the
	 * registered-visible Name field, takes the first page of 10 ordered by Name descending, then
	 * re-sorts the page ascending on the device. An empty term hides the list, and the length
	 * check also keeps substring(0, 1) in range.
	 */
	void getTop10Users(String name) {
		if (name.length() > 0) {
			BaasQuery.Criteria filter = BaasQuery.builder()
					.where("visibleByRegisteredUsers.Name LIKE ?")
					.whereParams(
							name.substring(0, 1).toUpperCase()
									+ name.substring(1) + "%")
					.orderBy("Name DESC").pagination(0, 10).criteria();
			searchToken = BaasUser.fetchAll(filter,
					new BaasHandler<List<BaasUser>>() {
						@Override
						public void handle(BaasResult<List<BaasUser>> res) {
							if (res.isSuccess()) {
								// Results that arrive after the text was cleared are discarded, so
								// no list pops up over an empty field.
								if (postEt.getText().toString().trim().length() > 0) {
									final List<BaasUser> list = res.value();
									// A new list and adapter per result keep rows from an older
									// search out of this one.
									suggestions = new ArrayList<User>();
									suggestionLv.setAdapter(new UserSuggestionAdapter(
											act, suggestions));
									for (int i = 0; i < list.size(); i++) {
										JsonObject json = list.get(i)
												.getScope(BaasUser.Scope.REGISTERED);
										User user = new User();
										if (json.contains("Name"))
											user.setName(json.getString("Name"));
										if (json.contains("Hair_Type"))
											user.setHairType(json
													.getString("Hair_Type"));
										if (json.contains("Condition1"))
											user.setCond1(json
													.getString("Condition1"));
										if (json.contains("Condition2"))
											user.setCond2(json
													.getString("Condition2"));
										if (json.contains("Image_Id")) {
											String imageUrl = json
													.getString("Image_Id");
											
													// Values containing "http" get a size parameter and
													// the "unique_millis" preference appended; anything
													// else is treated as a stored file id and becomes
													// MyConstant.FILE_URL + id + "?X-BAASBOX-APPCODE=" +
													// MyConstant.APP_CODE.
													if (imageUrl != null && !imageUrl.equals("")) {
													
														if (imageUrl.contains("http")) {
														imageUrl = imageUrl + "?type=large&v="+SharedPreferenceWriter.getInstance(act).getLong("unique_millis");
													} else {
														imageUrl = MyConstant.FILE_URL
																+ imageUrl
																+ "?X-BAASBOX-APPCODE="
																+ MyConstant.APP_CODE;
													}
												}
											
											user.setImageUrl(imageUrl);
										}
										// The email used for mentions and notifications is the
										// account's user name, not a profile field.
										user.setEmail(list.get(i).getName());
										// Skips a user already in the list, per User's own
										// equality.
										if (!suggestions.contains(user))
											suggestions.add(user);
									}
									suggestionLv.setVisibility(View.VISIBLE);
									// Ascending sort by name, so the descending server order only
									// decides which 10 users are fetched.
									Collections
											.sort(suggestions,
													new Comparator<User>() {
														@Override
														public int compare(
																User one,
																User other) {
															return one
																	.getName()
																	.compareTo(
																			other.getName());
														}
													});
									((UserSuggestionAdapter) suggestionLv
											.getAdapter())
											.addUsers(suggestions);
									((UserSuggestionAdapter) suggestionLv
											.getAdapter())
											.notifyDataSetChanged();
									// The list height is set for at most three rows: one result
									// gives 1, five results give 3.
									if (suggestions.size() < 3)
										UtilFunctiion
												.setListViewHeightBasedOnChildren(
														suggestionLv,
														suggestions.size());
									else
										UtilFunctiion
												.setListViewHeightBasedOnChildren(
														suggestionLv, 3);
								}
							} else
								suggestionLv.setVisibility(View.GONE);
						}
					});
		} else
			suggestionLv.setVisibility(View.GONE);
	}

	/**
	 * Any arguments at all mark this as an edit: the R.id.btn_ll row is hidden and the "Post"
	 * parcel must be present, or getDesc fails.
	 */
	void editUI() {
		if (getArguments() != null) {
			rootView.findViewById(R.id.btn_ll).setVisibility(View.GONE);
			postToBeEdited = (Post) getArguments().getParcelable("Post");
			postEt.setText(postToBeEdited.getDesc());
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch that leaves the screen or saves hides the keyboard first.
		switch (v.getId()) {
		case R.id.post_tv:
			UtilFunctiion.hideSoftKeyboard(act);
			// Only the "return" flag selects the edit save; without it the normal branch selection
			// in post() applies.
			if (getArguments() != null && getArguments().getBoolean("return"))
				editedPost();
			else
				post();
			break;
		case R.id.delete_iv:
			showConfirmationDialog();
			break;
		// Opens the product list with "return" set and this fragment as target with request code
		// 1; the back-stack entry lets back navigation restore this fragment with its kept
		// rootView.
		case R.id.memo_products_iv:
			UtilFunctiion.hideSoftKeyboard(act);
			Fragment memoProductsFrag = new MainProductsFrag();
			Bundle bundle = new Bundle();
			bundle.putBoolean("return", true);
			memoProductsFrag.setArguments(bundle);
			memoProductsFrag.setTargetFragment(WhatsOnFrag.this, 1);
			transaction = manager.beginTransaction();
			transaction.replace(R.id.frame_container, memoProductsFrag);
			transaction.addToBackStack(null);
			transaction.commit();
			break;
		case R.id.post_iv:
			// The image can be changed by tapping it only in edit mode and only while the video
			// icon is hidden.
			if (getArguments() != null && getArguments().getBoolean("return")) {
				if (videoIconIv.getVisibility() != View.VISIBLE) {
					getImagePickerDialog(act, REQUEST_CODE_IMAGEPIC);
				}
			}
			break;
		case R.id.dummy_product_view:
			UtilFunctiion.hideSoftKeyboard(act);
			// In edit mode a tap on the product card reopens the product list, passing the edited
			// post along.
			if (getArguments() != null && getArguments().getBoolean("return")) {
				Fragment productsFrag = new MainProductsFrag();
				Bundle productsBundle = new Bundle();
				productsBundle.putBoolean("return", true);
				productsBundle.putParcelable("post", postToBeEdited);
				productsFrag.setArguments(productsBundle);
				productsFrag.setTargetFragment(WhatsOnFrag.this, 1);
				transaction = manager.beginTransaction();
				transaction.replace(R.id.frame_container, productsFrag);
				transaction.addToBackStack(null);
				transaction.commit();
			}
			break;
		case R.id.gallery_iv:
			UtilFunctiion.hideSoftKeyboard(act);
			getImagePickerDialog(act, REQUEST_CODE_IMAGEPIC);
			break;
		}
	}

	/**
	 * Offers camera or gallery; each choice logs an analytics event, clears imagePath and starts
	 * TakeImage with a "from" extra, so mContext must be an Activity for the cast to succeed.
	 */
	public void getImagePickerDialog(final Context mContext,
			final int requestCode) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setMessage("Choose From")
				.setPositiveButton("Camera",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								getTracker().send(new HitBuilders.EventBuilder()
								.setCategory("WhatsOn Page")
								.setAction("Add Picture")
								.setLabel("AddMediaViaCamera")
								.setValue(1)
								.build());
								// Clearing the path means a cancelled pick leaves post() without
								// an image, falling back to the product or text branch.
								imagePath = null;
								Intent i = new Intent(mContext, TakeImage.class);
								i.putExtra("from", "camera");
								((Activity) mContext).startActivityForResult(i,
										requestCode);
							}
						})
				.setNegativeButton("Gallery",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								getTracker().send(new HitBuilders.EventBuilder()
								.setCategory("WhatsOn Page")
								.setAction("Add Picture")
								.setLabel("AddMediaViaGallery")
								.setValue(1)
								.build());
								imagePath = null;
								Intent i = new Intent(mContext, TakeImage.class);
								i.putExtra("from", "gallery");
								((Activity) mContext).startActivityForResult(i,
										requestCode);
							}
						});
		builder.show();
	}

	/**
	 * Branch order is image, then product, then text: an image with hashtag "curls" shows
	 * toast_add_hash, with "#curls" it uploads, and with no hashtag it shows toast_add_hashtag.
	 * Empty text with nothing attached shows toast_add_post.
	 */
	void post() {
		if (imagePath != null && !imagePath.equals("")) {
			if (hashtagEt.getText().toString().trim().length() > 0) {
				if (hashtagEt.getText().toString().trim().startsWith("#"))
					uploadFile();
				else
					Toast.makeText(act, getString(R.string.toast_add_hash), Toast.LENGTH_LONG)
							.show();
			} else
				Toast.makeText(act, getString(R.string.toast_add_hashtag), Toast.LENGTH_LONG)
						.show();

		} else if (productAdded)
			postProduct();
		else if (postEt.getText().toString().trim().length() > 0) {
			// Logged before the save, so the event is sent even if the save fails.
			getTracker().send(new HitBuilders.EventBuilder()
			.setCategory("WhatsOn Page")
			.setAction("Post")
			.setLabel("AddWhatsOnWithTextOnly")
			.setValue(1)
			.build());
			postText();
		} else
			Toast.makeText(act, getString(R.string.toast_add_post), Toast.LENGTH_LONG).show();

	}

	/**
	 * Fetches the stored post first so only Message changes and the other fields keep their server
	 * values; on success the back stack is popped to leave the editor, and any failure cancels the
	 * dialog and shows a network toast.
	 */
	void editedPost() {
		pDialog.show();
		BaasDocument.fetch("Text_Posts", postToBeEdited.getPostId(),
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
							final BaasDocument doc = res.value();
							doc.put("Message", postEt.getText().toString()
									.trim());
							doc.save(BaasACL.grantRole("registered",
									Grant.ALL), new BaasHandler<BaasDocument>() {
								@Override
								public void handle(BaasResult<BaasDocument> saved) {
									pDialog.cancel();
									if (!saved.isSuccess()) {
										Toast.makeText(act,
												getString(R.string.network_error), Toast.LENGTH_LONG)
												.show();
										return;
									}
									try {
										manager.popBackStack();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							pDialog.cancel();
							Toast.makeText(act,
									getString(R.string.network_error), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
	}

	void postText() {
		BaasDocument doc = new BaasDocument("Text_Posts");
		doc.put("Message", postEt.getText().toString().trim());
		doc.put("Like_Count", "0");
		doc.put("Comment_Count", "0");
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
		// The Mentions key is written only when at least one mention survives the filter.
		if (mentionsArr.size() > 0)
			doc.put("Mentions", mentionsArr);
		// Showing only when hidden avoids a second show while a chain is already running.
		if (!pDialog.isShowing())
			pDialog.show();
		doc.save(BaasACL.grantRole("registered", Grant.ALL),
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
							addToTalkPosts(postEt.getText().toString().trim(),
									res.value().getId(), "Post");
						} else {
							pDialog.cancel();
							Toast.makeText(act,
									getString(R.string.network_error), Toast.LENGTH_LONG)
									.show();
						}
					}
				});

	}

	/**
	 * Decodes the picked file, compresses it with UtilFunctiion and uploads the bytes readable by
	 * registered users, tagging the file with the uploader's email; on success saveMediaPost
	 * receives the new file id.
	 */
	void uploadFile() {
		BaasFile file = new BaasFile();
		JsonObject obj = file.getAttachedData();
		obj.put("User_id", SharedPreferenceWriter.getInstance(act).getString(
				"email"));
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		byte[] ba = UtilFunctiion.getCompressedBitmapArray(act, bitmap);
		pDialog.show();
		file.upload(
				BaasACL.grantRole("registered", Grant.READ),
				ba,
				new BaasHandler<BaasFile>() {
					public void handle(BaasResult<BaasFile> res) {
						if (res.isSuccess()) {
							final BaasFile file = res.value();
							saveMediaPost(file.getId());
						} else {
							pDialog.cancel();
							Toast.makeText(act,
									getString(R.string.network_error), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
	}

	/**
	 * With a product image path the file is uploaded first and its id stored; without one,
	 * Product_Image is saved as an empty string.
	 */
	void postProduct() {
		if (productImgUrl != null && !productImgUrl.equals("")) {
			uploadProductImage();
		} else
			addProduct("");
	}

	/**
	 * Uploads the product image from its local path with read access for registered users and tags
	 * it with the uploader's email, then creates the product with the new file id.
	 */
	void uploadProductImage() {
		BaasFile file = new BaasFile();
		JsonObject obj = file.getAttachedData();
		obj.put("User_id", writer.getString("email"));
		pDialog.show();
		file.upload(BaasACL.grantRole("registered", Grant.READ), new File(
				productImgUrl), new BaasHandler<BaasFile>() {
			@Override
			public void handle(BaasResult<BaasFile> res) {
				if (res.isSuccess()) {
					final BaasFile file = res.value();
					addProduct(file.getId());
				} else {
					pDialog.cancel();
					Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

	/**
	 * Requires addProduct(Bundle) to have set brandName and productName, since both are
	 * lower-cased here. A new product starts with one rating, so Product_Rating_Count is 1 (stored
	 * as a long while the other counters are strings) and the average equals the single rating.
	 */
	void addProduct(String fileId) {
		BaasDocument doc = new BaasDocument("Products");
		doc.put("Brand_Name", brandName);
		doc.put("Brand_Lowercase_Name", brandName.toLowerCase());
		doc.put("Product_Name", productName);
		doc.put("Product_Lowercase_Name", productName.toLowerCase());
		doc.put("Product_Type", productType);
		doc.put("Product_Rating", String.valueOf(rating));
		doc.put("Product_Like_Count", "0");
		doc.put("Product_Review_Count", "0");
		doc.put("Product_Rating_Count", 1L);
		doc.put("Product_Review_Ratings", "0");
		doc.put("Product_Avg_Rating", String.valueOf(rating));
		doc.put("Product_Image", fileId);
		doc.put("Product_Chem_Free", isChemFree);
		if (!pDialog.isShowing())
			pDialog.show();
		doc.save(SaveMode.IGNORE_VERSION,
				BaasACL.grantRole("registered", Grant.ALL),
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
							getTracker().send(new HitBuilders.EventBuilder()
							.setCategory("WhatsOn Page")
							.setAction("Post")
							.setLabel("AddWhatsOnWithProduct")
							.setValue(1)
							.build());
							// A second analytics event is sent when the saved product reports
							// itself chem-free.
							if (res.value().getBoolean(
									"Product_Chem_Free", false)) {
								getTracker().send(new HitBuilders.EventBuilder()
								.setCategory("Add Product Page")
								.setAction("Post")
								.setLabel("AddNaturalProduct")
								.setValue(1)
								.build());
							}
							// The feed entry and the review are started together; both read postEt
							// now, before either callback clears it.
							addToTalkPosts("", res.value().getId(), "Product");
							// Text entered with the product becomes a review of that product;
							// without text the form is reset here and the dialog closed.
							if (postEt.getText().toString().trim().length() > 0
									&& postEt.getVisibility() == View.VISIBLE) {
								addReview(
										postEt.getText().toString().trim(),
										res.value());
							} else {
								postEt.setText("");
								dummyProductView.setVisibility(View.GONE);
								imagePath = null;
								resetProduct();
								pDialog.cancel();
							}
						} else {
							pDialog.cancel();
							Toast.makeText(act,
									getString(R.string.network_error), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
	}

	/**
	 * The Comment stored is postEt's current text untrimmed, and Rating is empty because the
	 * rating lives on the product document. On success the product's review count is raised, the
	 * form is reset and MenuAct's comment count is increased.
	 */
	void addReview(String txt, final BaasDocument productDoc) {
		String comment = postEt.getText().toString();
		String name = writer.getString("name");
		String imageId = writer.getString("image_id");
		String userId = writer.getString("email");
		BaasDocument doc = new BaasDocument("Reviews");
		doc.put("User_id", userId);
		doc.put("Image_Id", imageId);
		doc.put("Product_Id", productDoc.getId());
		doc.put("Name", name);
		doc.put("Comment", comment);
		doc.put("Rating", "");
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
		doc.save(SaveMode.IGNORE_VERSION,
				BaasACL.grantRole("registered", Grant.ALL),
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
							updateProductReviewCount(productDoc);
							postEt.setText("");
							dummyProductView.setVisibility(View.GONE);
							imagePath = null;
							((MenuAct) act).addCommentCount();
							resetProduct();
						} else {
							pDialog.cancel();
							Toast.makeText(act,
									getString(R.string.network_error), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
	}

	/**
	 * Works on the document returned by the product save, so a new product goes from "0" to "1";
	 * an empty count is treated as 0, and a non-numeric count throws NumberFormatException.
	 */
	void updateProductReviewCount(BaasDocument doc) {
		String reviewCount = doc.getString("Product_Review_Count");
		if (reviewCount.equals("") || reviewCount.equals("0"))
			reviewCount = "0";
		String newCount = String.valueOf(Integer.parseInt(reviewCount) + 1);
		doc.put("Product_Review_Count", newCount);
		// IGNORE_VERSION lets this local copy overwrite the stored product without a version
		// check.
		doc.save(SaveMode.IGNORE_VERSION,
				BaasACL.grantRole("registered", Grant.ALL),
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
							pDialog.cancel();
						} else
							Toast.makeText(act,
									getString(R.string.network_error), Toast.LENGTH_LONG)
									.show();
					}
				});
	}

	/**
	 * Creates the media record with the hashtag as its name plus a lower-case copy, then the feed
	 * entry; text typed with the image is posted as a media review.
	 */
	void saveMediaPost(String fileId) {
		BaasDocument doc = new BaasDocument("Media");
		doc.put("Media_File_Id", fileId);
		doc.put("Media_Like_Count", "0");
		doc.put("Media_Review_Count", "0");
		doc.put("Media_Name", hashtagEt.getText().toString().trim());
		doc.put("Media_Lowercase_Name", hashtagEt.getText().toString().trim()
				.toLowerCase());
		doc.save(SaveMode.IGNORE_VERSION,
				BaasACL.grantRole("registered", Grant.UPDATE),
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
							final BaasDocument doc = res.value();
							getTracker().send(new HitBuilders.EventBuilder()
							.setCategory("WhatsOn Page")
							.setAction("Post")
							.setLabel("AddWhatsOnWithMedia")
							.setValue(1)
							.build());
							addToTalkPosts("", doc.getId(), "Media");
							if (postEt.getText().toString().trim().length() > 0
									&& postEt.getVisibility() == View.VISIBLE) {
								sendMediaReview(doc.getId());
							}
							// The dialog is cancelled here, but sendMediaReview shows it again for
							// its own save.
							pDialog.cancel();
						} else {
							pDialog.cancel();
							Toast.makeText(act,
									getString(R.string.network_error), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
	}

	/**
	 * Saves the text as a review of the media post with surviving mentions; on success the media
	 * review count is raised and the whole form, hashtag and image area included, is cleared.
	 */
	void sendMediaReview(final String postId) {
		BaasDocument doc = new BaasDocument("Media_Reviews");
		doc.put("Post_Id", postId);
		doc.put("Review", postEt.getText().toString().trim());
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
		pDialog.show();
		doc.save(BaasACL.grantRole("registered", Grant.ALL),
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
							updateMediaReviewCount(postId);
							postEt.setText("");
							hashtagEt.setText("");
							imgLayout.setVisibility(View.GONE);
							imagePath = null;
							((MenuAct) act).addCommentCount();
							pDialog.cancel();
						} else {
							pDialog.cancel();
							Toast.makeText(act,
									getString(R.string.network_error), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
	}

	/**
	 * Fetches the latest Media document before adding one, so "" or "2" becomes "1" or "3" against
	 * the stored value; the outcome of the final save is not acted on.
	 */
	void updateMediaReviewCount(String postId) {
		BaasDocument.fetch("Media", postId, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					final BaasDocument doc = res.value();
					String reviewCount = doc.getString("Media_Review_Count");
					if (reviewCount.equals(""))
						reviewCount = "0";
					String newCount = String.valueOf(Integer.parseInt(reviewCount) + 1);
					doc.put("Media_Review_Count", newCount);
					doc.save(BaasACL.grantRole("registered", Grant.UPDATE),
							new BaasHandler<BaasDocument>() {
								@Override
								public void handle(BaasResult<BaasDocument> res) {
									if (res.isSuccess()) {
									}
								}
							});
				}
			}
		});
	}

	/**
	 * Writes the feed entry pointing at the saved content. Comment_Count is "0" for a plain text
	 * post (its text is the Message) and "1" when a product card or image is showing with text,
	 * because that text is saved as a review.
	 */
	void addToTalkPosts(String msg, final String postId, final String type) {
		final BaasDocument doc = new BaasDocument("Talk_Posts");
		doc.put("Post_Id", postId);
		doc.put("Post_Type", type);
		doc.put("Message", msg);
		doc.put("Like_Count", "0");
		if (dummyProductView.getVisibility() == View.GONE
				&& imgLayout.getVisibility() == View.GONE)
			doc.put("Comment_Count", "0");
		else {
			if (postEt.getText().toString().trim().length() > 0) {
				doc.put("Comment_Count", "1");
			} else {
				doc.put("Comment_Count", "0");
			}
		}
		doc.save(SaveMode.IGNORE_VERSION,
				BaasACL.grantRole("registered", Grant.UPDATE),
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
							final BaasDocument doc = res.value();
							// Links the feed entry to the user's document id from preferences and,
							// for media, the media record to the user; the links are
							// fire-and-forget.
							BaasLink.create("owned_by", res.value().getId(),
									writer.getString("user_doc_id"), 0,
									BaasHandler.NOOP);
							((MenuAct) act).addPostCount();
							// Links the feed entry to the content document it announces.
							BaasLink.create("talk_posts", doc.getId(), postId,
									0, BaasHandler.NOOP);
							if (type.equals("Media"))
								BaasLink.create("media_user", postId, writer
										.getString("user_doc_id"), 0,
										BaasHandler.NOOP);
							for (int i = 0; i < mentionedUsers.size(); i++) {
								User user = mentionedUsers.get(i);
								if (postEt.getText().toString()
										.contains("@" + user.getName())) {
									// A text post's notification points at the feed entry, while
									// product and media notifications point at the content
									// document.
									if (type.equals("Post"))
										addToNotificationHistory(
												"mentioned you.", doc.getId(),
												user.getEmail(), type);
									else
										addToNotificationHistory(
												"mentioned you.", postId,
												user.getEmail(), type);
								}
							}
							postEt.setText("");
							Toast.makeText(act.getApplicationContext(),
									getString(R.string.toast_post_added),
									Toast.LENGTH_LONG).show();
							// Navigation runs only while the fragment is attached, since the
							// callback may arrive after the user left.
							if (isAdded()) {
								try {
									if (pDialog.isShowing())
										pDialog.cancel();
									Fragment frag = new FlowFrag();
									transaction = manager
											.beginTransaction()
											.replace(R.id.frame_container,
													frag);
									transaction.addToBackStack(null);
									try {
										// popBackStack is queued before the commit, so this editor
										// is popped first and FlowFrag then replaces the container
										// on a new back-stack entry.
										manager.popBackStack();
									} catch (Exception e) {
										e.printStackTrace();
									}
									transaction.commit();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							pDialog.cancel();
							Toast.makeText(act,
									getString(R.string.network_error), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
	}

	/**
	 * Grants all rights on the document to registered users and, when finish is set, performs the
	 * same close-and-open-FlowFrag navigation regardless of the grant's outcome.
	 */
	void grantAccess(BaasDocument doc, final boolean finish) {
		doc.grantAll(Grant.ALL, "registered", new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> res) {
				if (finish) {
					if (isAdded()) {
						try {
							if (pDialog.isShowing())
								pDialog.cancel();
							Fragment frag = new FlowFrag();
							transaction = manager.beginTransaction()
									.replace(R.id.frame_container, frag);
							transaction.addToBackStack(null);
							try {
								manager.popBackStack();
							} catch (Exception e) {
								e.printStackTrace();
							}
							transaction.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Ignores a path BitmapFactory cannot decode; otherwise switches to media mode by storing the
	 * path, showing the image area and clearing any chosen product.
	 */
	public void setPostImage(String path) {
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp != null) {
			productAdded = false;
			imagePath = path;
			postIv.setImageBitmap(bmp);
			postIv.setAdjustViewBounds(true);
			imgLayout.setVisibility(View.VISIBLE);
			dummyProductView.setVisibility(View.GONE);
			resetProduct();
		}
	}

	/**
	 * On "Yes" the product card is hidden and all product state cleared, so post() falls back to
	 * text or image.
	 */
	void showConfirmationDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(act)
				.setMessage(
						getString(R.string.toast_remove_product_post)).setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dummyProductView.setVisibility(View.GONE);
								resetProduct();
								productAdded = false;
								dialog.dismiss();
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Clears the card's text and the product image path; productAdded and the product name fields
	 * are left for callers to handle.
	 */
	void resetProduct() {
		productNameTv.setText("");
		productTypeTv.setText("");
		ratingCountTv.setText("0");
		commentCountTv.setText("0");
		likeCountTv.setText("0");
		productImgUrl = null;
	}

	/**
	 * Receives the picked product, clears the image path so post() takes the product branch, and
	 * shows the card in place of the image area. A missing "rating" defaults to 1, and a missing
	 * "image" leaves the card image unchanged.
	 */
	public void addProduct(Bundle bundle) {
		productAdded = true;
		imagePath = null;
		productName = bundle.getString("productName");
		productType = bundle.getString("productType");
		brandName = bundle.getString("brandName");
		rating = bundle.getInt("rating", 1);
		productImgUrl = bundle.getString("image");
		isChemFree=bundle.getBoolean("isChemFree");
		if(isChemFree)
			productChemFreeIv.setVisibility(View.VISIBLE);
		else
			productChemFreeIv.setVisibility(View.GONE);
		productNameTv.setText(brandName + "/" + productName);
		productTypeTv.setText(productType);
		// Shows the stored double, so a rating of 4 reads "4.0".
		ratingCountTv.setText("" + rating);

		if (productImgUrl != null) {
			Bitmap bmp = BitmapFactory
					.decodeFile(productImgUrl);
			productImg.setImageBitmap(bmp);
			productImg.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		dummyProductView.setVisibility(View.VISIBLE);
		imgLayout.setVisibility(View.GONE);
	}

	/**
	 * When opened from a list with "position" and "visibility" arguments, reports them back to the
	 * target via bringPost before the view goes; only the four listed fragment types are handled.
	 */
	@Override
	public void onDestroyView() {
		if (getTargetFragment() != null && getArguments() != null
				&& getArguments().containsKey("position")
				&& getArguments().containsKey("visibility")) {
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
		}
		super.onDestroyView();
	}
	
	
	/**
	 * Looks for an existing Mention notification from this author to the same recipient for the
	 * same post and type, newest first; if one exists its Count is raised, otherwise a new entry
	 * is created. A failed query does neither.
	 */
	void addToNotificationHistory(final String msg, final String postId,
			final String postOwner, final String postType) {
		final String email = SharedPreferenceWriter.getInstance(act).getString("email");
		BaasQuery.Criteria filter = BaasQuery
				.builder()
				.where("_author =? AND Post_Id =? AND Post_Type =? AND To_Id =? AND Type =?")
				.whereParams(email, postId,postType,postOwner,"Mention")
				.orderBy("Time desc")
				.criteria();
		BaasDocument.fetchAll("Notifications", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							List<BaasDocument> docs = res.value();
							if (docs.size() > 0) {
								editNotificationCount(docs.get(0));
							} else
								createNotificationEntry(msg, postId, postOwner,postType);
						}
					}
				
				});
	}

	/**
	 * Count is stored as a string: "3" becomes "4". A missing or non-numeric Count throws
	 * NumberFormatException.
	 */
	void editNotificationCount(BaasDocument doc) {
		int count = Integer.parseInt(doc.getString("Count"));
		count++;
		doc.put("Count", "" + count);
		doc.save(BaasACL.grantRole("registered", Grant.READ),
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
						}
					}
				});
	}

	/**
	 * Creates an unread Mention notification with Count "1" and the current time in milliseconds.
	 * After saving, the recipient (identified by email) is given update rights and a push with the
	 * sender's name is sent; the push goes out whatever the grant's outcome.
	 */
	void createNotificationEntry(String msg, final String postId, final String postOwner,String postType) {
		BaasDocument doc = new BaasDocument("Notifications");
		doc.put("To_Id", postOwner);
		doc.put("Post_Type", postType);
		doc.put("Post_Id", postId);
		doc.put("Message", msg);
		doc.put("Status", "Unread");
		doc.put("Temp_Status", "Unread");
		doc.put("Type", "Mention");
		doc.put("Count", "1");
		doc.put("Time", System.currentTimeMillis());
		doc.save(BaasACL.grantRole("registered", Grant.READ),
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
							res.value().grant(Grant.UPDATE, postOwner, BaasHandler.NOOP);
							String name = SharedPreferenceWriter.getInstance(
									act).getString("name");
							String email = SharedPreferenceWriter.getInstance(
									act).getString("email");
							JsonObject msgObj = new JsonObject();
							msgObj.put("push_msg", name + " mentioned you!");
							msgObj.put("push_from_id", email);
							msgObj.put("push_id", "");
							msgObj.put("push_from_name", name);
							msgObj.put("Image_Id","");
							// The push type comes from a shared constant array so the receiver can
							// tell this push from other kinds.
							msgObj.put("push_type",MyConstant.PUSH_TYPES_ARR[3]);
							GCMPush.sendPush(act, postOwner, msgObj);
						}
					}
				});
	}
}
