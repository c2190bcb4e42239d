/*
 * Shows a paginated staggered grid of media loaded from three server plugin lists: all media, one
 * user's media, and that user's favorites. The selected state of three selector text views records
 * which list is current. On resume, on pull-to-refresh, on reaching the end of the grid, and on a
 * tab click or swipe, the code calls the loader for the selected list. Each loader posts its own
 * page counter. On page 0 it replaces the shared albums/albumsDocs lists and the adapter, then
 * appends one Media and one BaasDocument per item, caches each owner as a User, and advances the
 * counter. Request tokens let a tab click abort the other lists' requests, and let view
 * destruction suspend all of them.
 */
package com.torvario.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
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
import com.baasbox.android.json.JsonException;
import com.baasbox.android.json.JsonObject;
import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.MediaAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.app.TakeImage;
import com.torvario.beans.Media;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressBar;
import com.torvario.pullRefresh.PullRefreshLayout;
import com.torvario.pullRefresh.PullRefreshLayout.OnRefreshListener;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.OnSwipeTouchListener;
import com.torvario.utils.MyConstant;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The three loaders share one albums/albumsDocs pair and one adapter, so the code must keep
 * exactly one selector selected. Each response handler checks that its own selector is still
 * selected before touching the lists.
 */
public class PhotosVideosFrag extends TrackedFragment implements OnClickListener{
	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;
	/**
	 * Kept across onCreateView calls, so a fragment coming back from the back stack reuses its
	 * inflated views and listeners instead of inflating again.
	 */
	private View rootView;
	LinearLayout emptyLayout;
	TextView emptyTitleTv,emptyInfoTv;
	TextView addPhotoTv,addVideoTv;
	StaggeredGridView photosVideosGridView;
	TextView myMediaTv,myFavoriteTv,allMediaTv;
	/**
	 * Parallel to albumsDocs: index i in both lists describes the same item. At page 0 both are
	 * replaced by new lists, together with a new adapter, rather than cleared.
	 */
	ArrayList<Media> albums;
	ArrayList<BaasDocument> albumsDocs;
	/**
	 * Owner cache keyed by author email. It is created fresh in onResume and cleared on refresh,
	 * so each owner's JSON is parsed into a User once per fill. Entries are also handed to the
	 * adapter.
	 */
	HashMap<String, User> users;
	/**
	 * Request code that the add-photo click passes to getImagePickerDialog and on to
	 * startActivityForResult.
	 */
	public static final int REQUEST_CODE_IMAGEPIC = 103;
	public static final int REQUEST_CODE_IMAGEPIC_EDIT = 1031;
	public static final int REQUEST_CODE_IMAGEPIC_SHARE = 1032;
	/**
	 * Projection of the MediaStore video id and file-path columns.
	 */
	public static final String[] VIDEOTHUMBNAIL_TABLE = new String[] {
		MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };

	CircleProgressBar pBar;
	PullRefreshLayout layout;

	/**
	 * One token per list. Switching by click aborts the other two lists' tokens, and onDestroyView
	 * suspends all three.
	 */
	RequestToken allMediaToken,myMediaToken, favMediaToken;
	/**
	 * Stays false until the user drags the grid while the first visible item is past index 1. This
	 * keeps onScroll callbacks fired by layout changes from requesting another page.
	 */
	boolean userScrolled;
	/**
	 * Zero-based page index that the all-media request sends. 0 means the next response replaces
	 * the list; each handled successful response adds 1.
	 */
	int pageNumber;
	int myPageNumber;
	int favPageNumber;
	int lastVisiblePosition;
	/**
	 * The lastItem count at which a next-page fetch was last started. Page-0 responses reset it to
	 * 0, so the end of a new list can trigger a fetch again.
	 */
	int preLast;

	/**
	 * Shared start time for the load-time analytics hits; each loader call overwrites it.
	 */
	long startMillis;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act=getActivity();
		manager=act.getSupportFragmentManager();
		// Inflate and wire the views only the first time. Later calls reuse rootView, which must
		// first be detached from its old parent, because a view can have only one parent.
		if (rootView == null) {
			// Inflate the layout for this fragment
			rootView = inflater.inflate(R.layout.media_frag, container, false);
			initViews();

			// A "url" argument opens AddPhotoFrag straight away, passing that url as Image_Id with
			// type "video". The transaction goes on the back stack, so Back returns to this grid.
			if (getArguments() != null && getArguments().getString("url") != null) {
				Fragment addPhotosFrag=new AddPhotoFrag();
				String url = getArguments().getString("url");
				Bundle b = new Bundle();
				b.putString("Image_Id", url);
				b.putString("type", "video");
				addPhotosFrag.setArguments(b);

				transaction=manager.beginTransaction().replace(R.id.frame_container, addPhotosFrag);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		} 
		else {
			// getParent() is null when the view is not attached. The resulting exception is caught
			// and only printed.
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() may return null when nothing has focus; that case lands in the catch.
		try {
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The casts below require the hosting activity to be a MenuAct; any other host throws
		// ClassCastException.
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		((MenuAct)act).setHeaderTxt(getString(R.string.header_media).toUpperCase());
		((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct)act).setTopSearchVisibility(View.GONE);
		return rootView;
	}

	/**
	 * Must run before onResume, which reads the selectors' selected state. The scroll, swipe and
	 * refresh listeners only fire after the selector fields below have been assigned.
	 */
	void initViews() {

		pBar=(CircleProgressBar)rootView.findViewById(R.id.p_bar);
		pBar.setVisibility(View.VISIBLE);

		layout=(PullRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
		layout.setRefreshStyle(0);
		layout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh resets all three counters and the owner cache, then reloads the
				// current list from page 0. It passes false because the pull-refresh spinner
				// already shows progress.
				pageNumber=0;
				favPageNumber=0;
				myPageNumber=0;
				userScrolled=false;
				users.clear();

				if(myMediaTv.isSelected()){
					getMyMediaItems(false);
				}else if(myFavoriteTv.isSelected()){
					getMyFavoriteMediaItems(false);
				}else if(allMediaTv.isSelected()){
					getAllMediaItems(false);
				}

			}
		});

		photosVideosGridView=(StaggeredGridView)rootView.findViewById(R.id.grid_view);
		photosVideosGridView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger drag sets userScrolled, and only once the first visible item is
				// past index 1. Flings and programmatic scrolls never set it.
				int currentFirstVisibleItem = photosVideosGridView.getFirstVisiblePosition();
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					if (currentFirstVisibleItem > 1) {
						userScrolled = true;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (userScrolled) {
					// Example: firstVisibleItem 8 plus visibleItemCount 6 gives lastItem 14, which
					// equals totalItemCount 14, so the end is reached. preLast then becomes 14 and
					// blocks repeat fetches until a new page raises the total, say to 24.
					int lastItem = firstVisibleItem + visibleItemCount;
					if (lastItem == totalItemCount) {
						if (preLast != lastItem) {  //to avoid multiple calls for last item
							lastVisiblePosition = lastItem-1;

							if(myMediaTv.isSelected()){
								getMyMediaItems(true);
							}else if(myFavoriteTv.isSelected()){
								getMyFavoriteMediaItems(true);

							}else if(allMediaTv.isSelected()){
								getAllMediaItems(true);
							}

							preLast = lastItem;

						}
					}
				}
			}
		});

		// Swipe left steps All, then My, then Favorites; swipe right steps back. Each step
		// installs fresh empty lists and a fresh adapter, resets that list's counter and loads
		// page 0. No tokens are aborted here, but late responses for another list are dropped by
		// their handlers' selection checks.
		photosVideosGridView.setOnTouchListener(new OnSwipeTouchListener(act) {
			@Override
			public void onSwipeTop() {

			}

			@Override
			public void onSwipeRight() {
				if(myFavoriteTv.isSelected()){
					allMediaTv.setSelected(false);
					myFavoriteTv.setSelected(false);
					myMediaTv.setSelected(true);
					albums=new ArrayList<Media>();
					albumsDocs=new ArrayList<BaasDocument>();
					photosVideosGridView.setAdapter(new MediaAdapter(act, manager, albums,albumsDocs,PhotosVideosFrag.this));
					myPageNumber=0;
					getMyMediaItems(true);
					// The favorites analytics event is sent when there is no username argument, or
					// when that username equals the stored email, i.e. the user's own media.
					String email = SharedPreferenceWriter.getInstance(act).getString("email");
					if (getArguments() != null && getArguments().getString("username") != null) {
						if(getArguments().getString("username").equals(email)){
							getTracker().send(new HitBuilders.EventBuilder().setCategory("Media Page").setAction("Selection").setLabel("MyMediaFavorites").setValue(1).build());
						}
					}else{
						getTracker().send(new HitBuilders.EventBuilder().setCategory("Media Page").setAction("Selection").setLabel("MyMediaFavorites").setValue(1).build());
					}
				}else if(myMediaTv.isSelected()){
					myMediaTv.setSelected(false);
					myFavoriteTv.setSelected(false);
					allMediaTv.setSelected(true);
					albums=new ArrayList<Media>();
					albumsDocs=new ArrayList<BaasDocument>();
					photosVideosGridView.setAdapter(new MediaAdapter(act, manager, albums,albumsDocs,PhotosVideosFrag.this));
					pageNumber=0;
					getAllMediaItems(true);
				}
			}

			@Override
			public void onSwipeLeft() {
				if(allMediaTv.isSelected()){
					myMediaTv.setSelected(true);
					myFavoriteTv.setSelected(false);
					allMediaTv.setSelected(false);
					albums=new ArrayList<Media>();
					albumsDocs=new ArrayList<BaasDocument>();
					photosVideosGridView.setAdapter(new MediaAdapter(act, manager, albums,albumsDocs,PhotosVideosFrag.this));
					myPageNumber=0;
					getMyMediaItems(true);

				}else if(myMediaTv.isSelected()){
					myMediaTv.setSelected(false);
					myFavoriteTv.setSelected(true);
					allMediaTv.setSelected(false);
					albums=new ArrayList<Media>();
					albumsDocs=new ArrayList<BaasDocument>();
					photosVideosGridView.setAdapter(new MediaAdapter(act, manager, albums,albumsDocs,PhotosVideosFrag.this));
					favPageNumber=0;
					getMyFavoriteMediaItems(true);
				}
			}

			@Override
			public void onSwipeBottom() {

			}

		});

		myMediaTv=(TextView)rootView.findViewById(R.id.my_media_tv);
		myMediaTv.setOnClickListener(this);

		myFavoriteTv=(TextView)rootView.findViewById(R.id.my_favorites_tv);
		myFavoriteTv.setOnClickListener(this);

		allMediaTv=(TextView)rootView.findViewById(R.id.all_media_tv);
		allMediaTv.setOnClickListener(this);
		// All media is the default. The block below switches to My media when the arguments name a
		// user other than the signed-in one.
		allMediaTv.setSelected(true);

		emptyLayout=(LinearLayout)rootView.findViewById(R.id.empty_ll);
		emptyLayout.setVisibility(View.GONE);

		emptyTitleTv=(TextView)rootView.findViewById(R.id.empty_title_tv);
		emptyInfoTv=(TextView)rootView.findViewById(R.id.empty_info_tv);

		addPhotoTv=(TextView)rootView.findViewById(R.id.add_photo_tv);
		addVideoTv=(TextView)rootView.findViewById(R.id.add_video_tv);

		addPhotoTv.setOnClickListener(this);
		addVideoTv.setOnClickListener(this);

		String email =SharedPreferenceWriter.getInstance(act).getString("email");
		if (getArguments() != null && getArguments().getString("username") != null && !(getArguments().getString("username").equals(email))) {
			String name = getArguments().getString("name");
			// Long names are cut to five characters: "Alexandra" has length 9 > 5, so the labels
			// read "Alexa..'s media".
			if (name.trim().length() > 5) {
				name = name.substring(0, 5) + "..";
			}
			myMediaTv.setText(name+"'s media");
			myFavoriteTv.setText(name+"'s Favorites");

			// For French, both labels are replaced, and the favorites label drops the name.
			if(SharedPreferenceWriter.getInstance(act).getString("language").equals("fr")){
				myMediaTv.setText("Les medias de "+name);
				myFavoriteTv.setText("Ses favoris");
			}
			myMediaTv.setSelected(true);
			allMediaTv.setSelected(false);
			myFavoriteTv.setSelected(false);
		}
	}

	/**
	 * Every resume reloads the selected list from page 0 with the loader visible. It also creates
	 * a new owner cache, which the refresh listener and the loaders rely on being non-null.
	 */
	@Override
	public void onResume() {
		super.onResume();

		pageNumber = 0;
		favPageNumber = 0;
		myPageNumber = 0;

		users = new HashMap<String, User>();

		if (myMediaTv.isSelected()) {
			getMyMediaItems(true);
		}else if(myFavoriteTv.isSelected()){
			getMyFavoriteMediaItems(true);
		}else {
			getAllMediaItems(true);		
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.add_photo_tv:
			// The picked image comes back through the activity's onActivityResult with
			// REQUEST_CODE_IMAGEPIC, because getImagePickerDialog starts TakeImage from the
			// activity.
			getImagePickerDialog(act,REQUEST_CODE_IMAGEPIC);
			break;

		case R.id.add_video_tv:
			// Opens the YouTube-link screen on the back stack, so Back returns here.
			transaction=manager.beginTransaction().replace(R.id.frame_container, new YoutubeLinkFrag());
			transaction.addToBackStack(null);
			transaction.commit();
			break;

		case R.id.all_media_tv:
			// Only acts when switching to a new list. The lists are cleared in place and the
			// adapter notified, so the grid empties at once. The other two requests are aborted
			// and page 0 is fetched. The other selectors are deselected in every case.
			if(!allMediaTv.isSelected()){
				allMediaTv.setSelected(true);

				pageNumber=0;
				if(albums != null){
					albums.clear();
				}
				if(albumsDocs != null){
					albumsDocs.clear();
				}
				if(photosVideosGridView.getAdapter() !=null){
					((MediaAdapter)photosVideosGridView.getAdapter()).notifyDataSetChanged();
				}
				if (favMediaToken != null) {
					favMediaToken.abort();
				}
				if (myMediaToken != null) {
					myMediaToken.abort();
				}
				getAllMediaItems(true);	

			}
			myMediaTv.setSelected(false);
			myFavoriteTv.setSelected(false);
			break;

		case R.id.my_media_tv:
			if(!myMediaTv.isSelected()){
				myMediaTv.setSelected(true);

				myPageNumber=0;
				if(albums != null){
					albums.clear();
				}
				if(albumsDocs != null){
					albumsDocs.clear();
				}
				if(photosVideosGridView.getAdapter() !=null){
					((MediaAdapter)photosVideosGridView.getAdapter()).notifyDataSetChanged();
				}
				if (allMediaToken != null) {
					allMediaToken.abort();
				}
				if (favMediaToken != null) {
					favMediaToken.abort();
				}
				getMyMediaItems(true);	

			}
			allMediaTv.setSelected(false);
			myFavoriteTv.setSelected(false);
			break;

		case R.id.my_favorites_tv:
			if(!myFavoriteTv.isSelected()){
				myFavoriteTv.setSelected(true);

				favPageNumber=0;
				if(albums != null){
					albums.clear();
				}
				if(albumsDocs != null){
					albumsDocs.clear();
				}
				if(photosVideosGridView.getAdapter() !=null){
					((MediaAdapter)photosVideosGridView.getAdapter()).notifyDataSetChanged();
				}

				if (allMediaToken != null) {
					allMediaToken.abort();
				}
				if (myMediaToken != null) {
					myMediaToken.abort();
				}
				getMyFavoriteMediaItems(true);	
				String email =SharedPreferenceWriter.getInstance(act).getString("email");
				if (getArguments() != null && getArguments().getString("username") != null) {
					if(getArguments().getString("username").equals(email)){
						getTracker().send(new HitBuilders.EventBuilder().setCategory("Media Page").setAction("Selection").setLabel("MyMediaFavorites").setValue(1).build());
					}
				}else{
					getTracker().send(new HitBuilders.EventBuilder().setCategory("Media Page").setAction("Selection").setLabel("MyMediaFavorites").setValue(1).build());
				}
			}
			myMediaTv.setSelected(false);
			allMediaTv.setSelected(false);
			break;

		default:
			break;
		} 
	}

	/**
	 * Both buttons start TakeImage with the "from" extra set to "camera" or "gallery". mContext is
	 * cast to Activity, so it must be an Activity, and the result goes to that activity's
	 * onActivityResult.
	 */
	public void getImagePickerDialog(final Context mContext, final int requestCode) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext).setMessage("Choose From")
				.setPositiveButton("Camera",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getTracker().send(new HitBuilders.EventBuilder().setCategory("Media Page").setAction("Post").setLabel("AddMediaViaCamera").setValue(1).build());

						Intent camera=new Intent(mContext,TakeImage.class);
						camera.putExtra("from","camera");
						((Activity) mContext).startActivityForResult(camera, requestCode);
					}
				})
				.setNegativeButton("Gallery",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getTracker().send(new HitBuilders.EventBuilder().setCategory("Media Page").setAction("Post").setLabel("AddMediaViaGallery").setValue(1).build());

						Intent gallery=new Intent(mContext,TakeImage.class);
						gallery.putExtra("from","gallery");
						((Activity) mContext).startActivityForResult(gallery, requestCode);
					}});
		dialogBuilder.show();
	}

	/**
	 * Loads one page of a single author's media. The author is the "username" argument when
	 * present, otherwise the stored email. It is sent as "where" along with myPageNumber.
	 */
	void getMyMediaItems(boolean showLoader){
		String author=getArguments() != null ? getArguments().getString("username") : null;

		startMillis = System.currentTimeMillis();
		if(author == null){
			author =SharedPreferenceWriter.getInstance(act).getString("email");
		}
		if(showLoader){
			pBar.setVisibility(View.VISIBLE);
		}
		myMediaToken=BaasBox.getDefault().rest().async(Rest.Method.POST, "plugin/fragment.myphotovideo", new JsonObject().put("page",myPageNumber).put("where", author), true, new BaasHandler<JsonObject>() {

			@Override
			public void handle(BaasResult<JsonObject> res) {
				if (res.isSuccess()) {

					// Responses that arrive after the user has left My media are ignored, apart
					// from hiding the empty layout.
					if(myMediaTv.isSelected()){
						JsonArray pluginDataList=res.value().getArray("data");
						// An empty page after the first only stops the spinners; myPageNumber is
						// not advanced. An empty first page falls through, so the empty state
						// below can be shown.
						if(pluginDataList.size()==0 && myPageNumber>0){
							pBar.setVisibility(View.GONE);
							layout.setRefreshing(false);
						}else{

							// On the first page, the new lists and adapter replace the old ones,
							// preLast is reset, and any already cached owners are handed to the
							// new adapter.
							if(myPageNumber==0){
								preLast=0;
								albums=new ArrayList<Media>();
								albumsDocs=new ArrayList<BaasDocument>();
								photosVideosGridView.setAdapter(new MediaAdapter(act,manager,albums,albumsDocs,PhotosVideosFrag.this));
								if(users != null){
									((MediaAdapter)photosVideosGridView.getAdapter()).addUsers(users);
								}
							}

							// The owner object of the first item serves every item on the page.
							// This fits a request filtered to one author.
							JsonObject userObject=pluginDataList.size()==0 ? null : pluginDataList.getObject(0).getObject("owner");
							for(int i=0;i<pluginDataList.size();i++){
								JsonObject jsObject=pluginDataList.getObject(i);

								// The check uses the item's _author, but the User is stored under
								// the owner's _author email.
								if(!users.containsKey(jsObject.getString("_author"))){
									String email=userObject.getString("_author"),name="",country="",hairType="",cond1="",cond2="",imageUrl="";

									if(userObject.contains("Name")){
										name=userObject.getString("Name");
									}
									if(userObject.contains("Country")){
										country=userObject.getString("Country");
									}
									if(userObject.contains("Hair_Type")){
										hairType=userObject.getString("Hair_Type");
									}
									if(userObject.contains("Condition1")){
										cond1=userObject.getString("Condition1");

									}
									if(userObject.contains("Condition2")){
										cond2=userObject.getString("Condition2");
									}

									if(userObject.contains("Image_Id")){
										imageUrl=userObject.getString("Image_Id");
									}	 
									// The User is stored first with the raw Image_Id, then stored
									// again below under the same key with the resolved URL, which
									// replaces it.
									users.put(email, new User(email,name,country,hairType,cond1,cond2,imageUrl));

									if(imageUrl!=null && !imageUrl.equals("")){

										// URLs containing "http" get "?type=large&v=" plus the
										// stored unique_millis. Any other id is treated as a
										// server file id: "abc" becomes FILE_URL +
										// "abc?X-BAASBOX-APPCODE=" + APP_CODE.
										if (imageUrl.contains("http")) {
											imageUrl = imageUrl + "?type=large&v="
													+ SharedPreferenceWriter.getInstance(act).getLong("unique_millis");
										} else {
											imageUrl = MyConstant.FILE_URL + imageUrl
													+ "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
										}
									}
									users.put(email, new User(email,name,country,hairType,cond1,cond2,imageUrl));
									((MediaAdapter)photosVideosGridView.getAdapter()).addUser(email,users.get(email));
									((MediaAdapter)photosVideosGridView.getAdapter()).notifyDataSetChanged();
								}
								String userName=userObject.getString("Name");
								String id=jsObject.getString("id");
								String name=jsObject.getString("Media_Name");
								// The counts arrive as strings. A non-numeric value makes parseInt
								// throw NumberFormatException out of the handler.
								int likeCount=Integer.parseInt(jsObject.getString("Media_Like_Count"));
								int reviewCount=Integer.parseInt(jsObject.getString("Media_Review_Count"));
								String mediaFile=jsObject.getString("Media_File_Id");

								Media m=new Media("GET THE linkId",id,jsObject.getString("_author"),name,userName,likeCount,reviewCount, mediaFile);
								m.setUserImgUrl("n/a");

								// The document is rebuilt from the item JSON with the embedded
								// owner removed, so albumsDocs holds only the media fields.
								BaasDocument doc=new BaasDocument("media");
								doc=BaasDocument.from(jsObject);
								doc.remove("owner");
								albums.add(m);
								albumsDocs.add(doc);

								((MediaAdapter)photosVideosGridView.getAdapter()).notifyDataSetChanged();
							}

							layout.setRefreshing(false);
							getTracker().send(new HitBuilders.TimingBuilder().setCategory("Media page").setValue(System.currentTimeMillis() - startMillis).setVariable("My Media").setLabel("Load Time").build());
							// The page counter advances only after a successful,
							// non-empty-or-first page has been handled.
							myPageNumber=myPageNumber+1;
							pBar.setVisibility(View.GONE);
							layout.setRefreshing(false);
							// An empty first page shows the empty layout. When viewing another
							// user, the info line is hidden and the title shows the "oops" text.
							if(albums.size()==0){
								emptyLayout.setVisibility(View.VISIBLE);
								if (getArguments() != null && getArguments().getString("username") != null && !getArguments().getString("username").equals(SharedPreferenceWriter.getInstance(act).getString("email"))){
									emptyInfoTv.setVisibility(View.INVISIBLE);
									emptyTitleTv.setText(getString(R.string.oops));
								}

							}else{
								emptyLayout.setVisibility(View.GONE);
							}
						}
					}else{
						emptyLayout.setVisibility(View.GONE);
					}
				} else {
					// Any failure shows the generic network-error toast, whatever the cause.
					layout.setRefreshing(false);
					pBar.setVisibility(View.GONE);
					Toast.makeText(act,getString(R.string.network_error),Toast.LENGTH_LONG).show();
				}
			}
		});
	}


	/**
	 * Loads one page of an author's favorites, sending favPageNumber and the same author rule as
	 * My media, under the key "user".
	 */
	void getMyFavoriteMediaItems(boolean showLoader){
		String author=getArguments() != null ? getArguments().getString("username") : null;
		startMillis = System.currentTimeMillis();
		if(author == null){
			author =SharedPreferenceWriter.getInstance(act).getString("email");
		}
		// Unlike the other loaders, a false showLoader explicitly hides the progress bar.
		if(showLoader){
			pBar.setVisibility(View.VISIBLE);
		}else{
			pBar.setVisibility(View.GONE);
		}
		favMediaToken=BaasBox.getDefault().rest().async(Rest.Method.POST, "plugin/fragment.favoritePhotoVideo", new JsonObject().put("page",favPageNumber).put("user", author), true, new BaasHandler<JsonObject>() {

			@Override
			public void handle(BaasResult<JsonObject> res) {
				if (res.isSuccess()) {

					if(myFavoriteTv.isSelected()){

						JsonArray pluginDataList=res.value().getArray("data");

						// The first page installs an adapter switched into favorite mode with
						// setFavorite(), seeded with the cached owners.
						if(favPageNumber==0){
							preLast=0;
							albums=new ArrayList<Media>();
							albumsDocs=new ArrayList<BaasDocument>();
							MediaAdapter m=new MediaAdapter(act,manager, albums,albumsDocs,PhotosVideosFrag.this);
							m.setFavorite();
							photosVideosGridView.setAdapter(m);

							if(users != null){
								m.addUsers(users);
							}
						}
						JsonObject userObject = null;
						// An empty page only stops the spinners. The counter still advances below
						// and the empty layout stays hidden, so this list never shows the empty
						// state.
						if(pluginDataList.size()==0){
							layout.setRefreshing(false);
							pBar.setVisibility(View.GONE);

							((MediaAdapter)photosVideosGridView.getAdapter()).notifyDataSetChanged();
						}

						for(int i=0;i<pluginDataList.size();i++){
							JsonObject jsObject=pluginDataList.getObject(i);
							// Favorites can come from many authors, so the owner is read per item.
							userObject = jsObject.getObject("owner");

							if(!users.containsKey(jsObject.getString("_author"))){
								String email=userObject.getString("_author"),name="",country="",hairType="",cond1="",cond2="",imageUrl="";

								if(userObject.contains("Name")){
									name=userObject.getString("Name");
								}
								if(userObject.contains("Country")){
									country=userObject.getString("Country");
								}
								if(userObject.contains("Hair_Type")){
									hairType=userObject.getString("Hair_Type");
								}
								if(userObject.contains("Condition1")){
									cond1=userObject.getString("Condition1");

								}
								if(userObject.contains("Condition2")){
									cond2=userObject.getString("Condition2");
								}

								if(userObject.contains("Image_Id")){
									imageUrl=userObject.getString("Image_Id");
								}	 
								users.put(email, new User(email,name,country,hairType,cond1,cond2,imageUrl));

								if(imageUrl!=null && !imageUrl.equals("")){

									if (imageUrl.contains("http")) {
										imageUrl = imageUrl + "?type=large&v="
												+ SharedPreferenceWriter.getInstance(act).getLong("unique_millis");
									} else {
										imageUrl = MyConstant.FILE_URL + imageUrl
												+ "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
									}
								}
								users.put(email, new User(email,name,country,hairType,cond1,cond2,imageUrl));
								((MediaAdapter)photosVideosGridView.getAdapter()).addUser(email,users.get(email));
								((MediaAdapter)photosVideosGridView.getAdapter()).notifyDataSetChanged();
							}

							String userName=userObject.getString("Name");
							String id=jsObject.getString("id");
							String name=jsObject.getString("Media_Name");
							int likeCount=Integer.parseInt(jsObject.getString("Media_Like_Count"));
							int reviewCount=Integer.parseInt(jsObject.getString("Media_Review_Count"));
							String mediaFile=jsObject.getString("Media_File_Id");

							Media m=new Media("GET THE linkId",id,jsObject.getString("_author"),name,userName,likeCount,reviewCount, mediaFile);
							m.setUserImgUrl("n/a");

							BaasDocument doc=new BaasDocument("media");
							doc=BaasDocument.from(jsObject);
							doc.remove("owner");
							albums.add(m);
							albumsDocs.add(doc);

							((MediaAdapter)photosVideosGridView.getAdapter()).notifyDataSetChanged();
							// The spinners stop after the last item of a non-empty page.
							if(i==pluginDataList.size()-1){
								pBar.setVisibility(View.GONE);
								layout.setRefreshing(false);
							}
						}
						getTracker().send(new HitBuilders.TimingBuilder().setCategory("Media page").setValue(System.currentTimeMillis() - startMillis).setVariable("My Favourite Media").setLabel("Load Time").build());

						favPageNumber=favPageNumber+1;
						emptyLayout.setVisibility(View.GONE);
					}
				} else {
					layout.setRefreshing(false);
					pBar.setVisibility(View.GONE);
					// Socket, parse and connection errors map to the generic network-error text;
					// any other error shows the server's message as is.
					if(res.error().getMessage().contains("java.net.Socket") || res.error().getMessage().contains("could not parse") || res.error().getMessage().contains("java.net.ConnectException")){
						Toast.makeText(act,getString(R.string.network_error),Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(act,res.error().getMessage(),Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Loads one page of all media, sending only pageNumber. No author filter is applied.
	 */
	void getAllMediaItems(boolean showLoader){
		startMillis = System.currentTimeMillis();
		if(showLoader){
			pBar.setVisibility(View.VISIBLE);
		}
		allMediaToken=BaasBox.getDefault().rest().async(Rest.Method.POST, "plugin/fragment.photovideo", new JsonObject().put("page",pageNumber), true, new BaasHandler<JsonObject>() {

			@Override
			public void handle(BaasResult<JsonObject> res) {
				if (res.isSuccess()) {
					if(allMediaTv.isSelected()){
						JsonArray pluginDataList=res.value().getArray("data");
						// The first page gets fresh lists and a fresh adapter. Cached owners are
						// not handed over here; they are added one by one as they are parsed.
						if(pageNumber==0){
							preLast=0;
							albums=new ArrayList<Media>();
							albumsDocs=new ArrayList<BaasDocument>();
							photosVideosGridView.setAdapter(new MediaAdapter(act, manager, albums,albumsDocs,PhotosVideosFrag.this));
						}
						for(int i=0;i<pluginDataList.size();i++){
							JsonObject jsObject;
							JsonObject userObject;
							try {
								jsObject=pluginDataList.getObject(i);
								// Here the owner arrives as an array and its first element is
								// used. An item whose owner cannot be read as an array throws
								// JsonException and is skipped, as is a non-array owner.
								if(jsObject.getArray("owner").isArray()){
									userObject=jsObject.getArray("owner").getObject(0);
								}else{
									continue;
								}
							} catch (JsonException e) {
								e.printStackTrace();
								continue;
							}

							if(!users.containsKey(jsObject.getString("_author"))){
								String email=userObject.getString("_author"),name="",country="",hairType="",cond1="",cond2="",imageUrl="";

								if(userObject.contains("Name")){
									name=userObject.getString("Name");
								}
								if(userObject.contains("Country")){
									country=userObject.getString("Country");
								}
								if(userObject.contains("Hair_Type")){
									hairType=userObject.getString("Hair_Type");
								}
								if(userObject.contains("Condition1")){
									cond1=userObject.getString("Condition1");

								}
								if(userObject.contains("Condition2")){
									cond2=userObject.getString("Condition2");
								}

								if(userObject.contains("Image_Id")){
									imageUrl=userObject.getString("Image_Id");
								}	 
								users.put(email, new User(email,name,country,hairType,cond1,cond2,imageUrl));

								if(imageUrl!=null && !imageUrl.equals("")){

									if (imageUrl.contains("http")) {
										imageUrl = imageUrl + "?type=large&v="
												+ SharedPreferenceWriter.getInstance(act).getLong("unique_millis");
									} else {
										imageUrl = MyConstant.FILE_URL + imageUrl
												+ "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
									}
								}
								users.put(email, new User(email,name,country,hairType,cond1,cond2,imageUrl));
								((MediaAdapter)photosVideosGridView.getAdapter()).addUser(email,users.get(email));
								((MediaAdapter)photosVideosGridView.getAdapter()).notifyDataSetChanged();
							}

							String id=jsObject.getString("id");
							String userName=userObject.getString("Name");
							String name=jsObject.getString("Media_Name");
							int likeCount=Integer.parseInt(jsObject.getString("Media_Like_Count"));
							int reviewCount=Integer.parseInt(jsObject.getString("Media_Review_Count"));
							String mediaFile=jsObject.getString("Media_File_Id");

							Media media=new Media("GET THE linkId",id,jsObject.getString("_author"),name,userName,likeCount,reviewCount,mediaFile);
							media.setUserImgUrl("n/a");

							if(allMediaTv.isSelected()){
								BaasDocument doc=new BaasDocument("media");
								doc=BaasDocument.from(jsObject);
								doc.remove("owner");
								albums.add(media);
								albumsDocs.add(doc);
								((MediaAdapter)photosVideosGridView.getAdapter()).notifyDataSetChanged();
							}

						}	//for loop

						// The first page only stops the refresh indicator; later pages notify the
						// adapter once more after the loop.
						if(pageNumber==0){

							layout.setRefreshing(false);
						}else{
							((MediaAdapter)photosVideosGridView.getAdapter()).notifyDataSetChanged();
						}
						getTracker().send(new HitBuilders.TimingBuilder().setCategory("Media page").setValue(System.currentTimeMillis() - startMillis).setVariable("All Media").setLabel("Load Time").build());

						pageNumber=pageNumber+1;
						pBar.setVisibility(View.GONE);
						layout.setRefreshing(false);
						// A successful All-media load always leaves the empty layout hidden.
						if(emptyLayout.getVisibility()==View.VISIBLE){
							emptyLayout.setVisibility(View.GONE);						}
					}
				} else {
					layout.setRefreshing(false);
					pBar.setVisibility(View.GONE);
					if(res.error().getMessage().contains("java.net.Socket") || res.error().getMessage().contains("could not parse") || res.error().getMessage().contains("java.net.ConnectException")){
						Toast.makeText(act,getString(R.string.network_error),Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(act,res.error().getMessage(),Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * The three requests are suspended rather than aborted, so their handlers, which touch this
	 * fragment's views, are held back while the view is destroyed.
	 */
	@Override
	public void onDestroyView() {
		if(allMediaToken!=null){
			allMediaToken.suspend();
		}
		if(myMediaToken!=null){
			myMediaToken.suspend();
		}
		if (favMediaToken != null) {
			favMediaToken.suspend();
		}
		super.onDestroyView();
	}
}
