/*
 * Shows one user's posts as a paged, pull-to-refresh list, loading ten links at a time from the
 * "talk_posts" links written by that user, newest first. onCreateView inflates the view once and
 * then reuses it. It adds the logged-in user's stored profile to the users map when the shown
 * email is theirs, then asks for the first page. Each successful page turns links into Post beans,
 * appends them to the list shared with PostAdapter and advances pageNumber. Scrolling to the
 * bottom loads the next page and pulling resets to the first; getProduct, getMedia and getPost
 * refresh one listed post in place.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.RequestToken;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.PostAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Post;
import com.torvario.beans.User;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.pullRefresh.PullRefreshLayout;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryFrag extends TrackedFragment {

	public static final int REQUEST_CODE_IMAGEPIC = 102;
	ListView historyList;
	ArrayList<Post> posts;
	FragmentActivity act;
	HashMap<String, User> users;
	PostAdapter postAdapter;
	/**
	 * pageNumber is the next page to request and only grows on a successful load; preLast is the
	 * row count that last triggered a load, so one bottom position asks for a page only once.
	 */
	int pageNumber, preLast, lastVisiblePosition;
	String userEmail;
	RequestToken historyToken;
	CircleProgressDialog pDialog;
	LinearLayout emptyLayout;
	TextView emptyTitleTv, emptyInfoTv;
	ImageView deleteIv; 
	/**
	 * When true, page loads skip the progress dialog; only a pull sets it and nothing clears it,
	 * so after the first pull no load shows the dialog.
	 */
	boolean hideLoader;
	PullRefreshLayout layout;
	FragmentTransaction transaction;
	FragmentManager manager;
	
	SharedPreferenceWriter writer;
	/**
	 * userScrolled stays false until a real touch scroll, so the scroll listener cannot load pages
	 * on its own.
	 */
	boolean userScrolled,visible; 
	
	/**
	 * Kept across view destruction so the list, adapter and listeners survive returning to this
	 * fragment.
	 */
	private View rootView;
	long startMillis;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		act = getActivity();
		writer = SharedPreferenceWriter.getInstance(act);
		// On a later creation the kept view is first detached from its old parent, because a view
		// with a parent cannot be added to a new container.
		if(rootView == null)
		{
			rootView = inflater.inflate(R.layout.talk_frag, container, false);
			// initViews also sets userEmail from the arguments, which fillUserList and
			// getUserHistory need, so it must run before them.
			initViews();
		}
		else 
		{
			try
			{
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		manager = act.getSupportFragmentManager();
		InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		try
		{
			// The catch also covers the case where no view has focus and getCurrentFocus returns
			// null.
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		userScrolled = false;
		//showing top bar
		((MenuAct)act).setHeaderTxt(getString(R.string.header_history).toUpperCase());

		((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct)act).setTopSearchVisibility(View.GONE);
		//filling user list which contains only logged in user's data
		fillUserList();
		//retrieve user's history data from database
		getUserHistory();
		return rootView;
	}
	
	void fillUserList()
	{
		// Only the logged-in user's own profile comes from shared preferences; another user's
		// profile is fetched by fetchProfile after a page loads.
		if(userEmail.equals(writer.getString("email")))
		{
			String email = writer.getString("email");
			String name = writer.getString("name");
			String country = writer.getString("country");
			String hairType = writer.getString("hair_type");
			String cond1 = writer.getString("condition1");
			String cond2 = writer.getString("condition2");
			String imageUrl = writer.getString("image_id");
			User user = new User(email, name, country, hairType, cond1, cond2, imageUrl);
			
			users.put(email, user);
		}
	}

	void initViews()
	{
		users = new HashMap<String, User>();
		layout = (PullRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
		layout.setRefreshStyle(0); 
		layout.setOnRefreshListener(
				new PullRefreshLayout.OnRefreshListener() 
				{
					public void onRefresh() 
					{
						hideLoader = true;
						// Aborting the pending request keeps an older page from being appended
						// after the reset below.
						if(historyToken != null)
							historyToken.abort();
						users.clear();
						fillUserList();
						// With pageNumber back at 0, the next success builds a new list and
						// adapter instead of appending.
						pageNumber = 0;
						preLast = 0;
						getUserHistory();
					}
				}
			);
		pDialog = new CircleProgressDialog(act);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(getString(R.string.please_wait));
		userEmail = getArguments().getString("email");
		historyList = (ListView)rootView.findViewById(R.id.history_list);
		historyList.setLongClickable(true);
		historyList.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				int currentFirstVisibleItem = historyList.getFirstVisiblePosition();
				// A touch scroll only counts once the first visible row is past
				// index 1, so layout-time onScroll calls do not load pages.
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL && (currentFirstVisibleItem>1))
				{
					userScrolled = true;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
			{
				if(userScrolled)
				{
					// For example, first row 3 with 7 visible out of 10 gives 10 == 10; if preLast
					// is not 10, a page is requested and preLast becomes 10. Later events at the
					// same bottom are skipped until the list grows.
					final int currentLastVisibleItem = firstVisibleItem + visibleItemCount;
					if((firstVisibleItem + visibleItemCount) == totalItemCount && preLast != currentLastVisibleItem)
					{
						lastVisiblePosition = currentLastVisibleItem - 1;
						try
						{
							getUserHistory();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						preLast = currentLastVisibleItem;
					}
				}
			}
		});
		emptyLayout = (LinearLayout)rootView.findViewById(R.id.empty_ll);
		emptyTitleTv = (TextView)rootView.findViewById(R.id.empty_title_tv);
		emptyInfoTv = (TextView)rootView.findViewById(R.id.empty_info_tv);
		
	}
	
	//retrieve post data from db
	void getUserHistory()
	{
		// Start time for the load-time hit sent when the response arrives.
		startMillis = System.currentTimeMillis();
		// Ten records per page; the page index is pageNumber, so each success moves to the
		// following ten.
		BaasQuery.Criteria filter = BaasQuery.builder()
				.where("_author = ?").whereParams(userEmail) 
				.pagination(pageNumber, 10)
				.orderBy("_creation_date DESC")
				.criteria();
		if(!hideLoader)
		{
			pDialog.show();
		}
		historyToken = BaasLink.fetchAll("talk_posts", filter, 0, new BaasHandler<List<BaasLink>>() 
		{
			 @Override 
			 public void handle(BaasResult<List<BaasLink>> res) 
			 {
		       	if(res.isSuccess())
		       	{
		       		//adding each post to arraylist
		       		if(pageNumber == 0)
		    		{
		    			// The first page replaces the list and adapter, which also drops rows from
		    			// before a refresh.
		    			posts = new ArrayList<Post>();
		    			postAdapter = new PostAdapter(act, manager, HistoryFrag.this, posts);
		    			historyList.setAdapter(postAdapter);
		    		}
		       		for(int i=0; i<res.value().size(); i++)
		       		{
		       			BaasLink link = res.value().get(i);
		       			// The link's in document carries the id, creation date, type and counts,
		       			// while its out document holds the content, and its collection decides
		       			// which fields are read below.
		       			BaasDocument parent = (BaasDocument)link.in();
	       				BaasDocument post = (BaasDocument)link.out();
	       				
	       				String id = parent.getId(); 
	       				String createdAt = parent.getCreationDate();
	       				String postType = parent.getString("Post_Type");
	       				String parentPostId = parent.getString("Post_Id");
	       				String likeCount = parent.getString("Like_Count"); 
	       				String reviewsCount = parent.getString("Comment_Count");
	       				// The counts passed here are later replaced, because each of the three
	       				// branches sets its own like and review counts.
	       				Post postBean = new Post(id, link.getAuthor(), createdAt, parentPostId, postType, likeCount, reviewsCount);
	       				postBean.setPostId(post.getId());
	       				//check for post type
	       				if(post.getCollection().equals("Products"))
	       				{
	       					String p_brandName = post.getString("Brand_Name");
	       					String p_productName = post.getString("Product_Name");
	       					String p_productType = post.getString("Product_Type");
	       					// The average rating is stored as a string and parsed to a double, and
	       					// the raw Product_Rating string is kept alongside it.
	       					double p_productRating = Double.parseDouble(post.getString("Product_Avg_Rating"));
	       					String p_originalRating = post.getString("Product_Rating");
	       					String p_productImage = post.getString("Product_Image");
	       					String p_productLikeCount = post.getString("Product_Like_Count");
	       					String p_productReviewCount = post.getString("Product_Review_Count");
	       					boolean p_isChemFree = post.getBoolean("Product_Chem_Free", false);
	       					postBean.setImageId(p_productImage);
	       					postBean.setBrandName(p_brandName);
	       					postBean.setProductName(p_productName);
	       					postBean.setRating(p_productRating);
	       					postBean.setProductType(p_productType);
	       					postBean.setLikeCount(p_productLikeCount);
	       					postBean.setReviewsCount(p_productReviewCount);
	       					postBean.setChemFree(p_isChemFree);
	       					postBean.setOriginalRating(p_originalRating);
	       				}
	       				else if(post.getCollection().equals("Media"))
	       				{
							String name = post.getString("Media_Name");
							// Math.abs shows a stored like count of -2 as 2; the review count is
							// not adjusted this way.
							int m_likeCount = Math.abs(Integer.parseInt(post.getString("Media_Like_Count")));
							int m_reviewCount = Integer.parseInt(post.getString("Media_Review_Count"));
							String m_mediaFile = post.getString("Media_File_Id");
							postBean.setImageId(m_mediaFile);
							postBean.setLikeCount(m_likeCount+"");
							postBean.setReviewsCount(m_reviewCount+"");
							postBean.setMediaName(name);
						
	       				}
	       				else
	       				{
	       					int t_likeCount = Math.abs(Integer.parseInt(post.getString("Like_Count")));
	    					int t_reviewCount = Integer.parseInt(post.getString("Comment_Count"));
	    					String message = post.getString("Message");
	    					
	    					// Each new mentioned user is added with the position of "@Name" in the
	    					// message. The search starts at index, which grows by each name's
	    					// length. For "@Ann hi @Bo", Ann is found at 0, index becomes 3, and
	    					// Bo is found at 8. A name not found records -1.
	    					if(post.contains("Mentions"))
	    					{
	    						JsonArray arr = post.getArray("Mentions");
	    						int index = 0;
	    						for(int j=0; j<arr.size(); j++)
	    						{
	    							JsonObject obj = arr.getObject(j);
	    							User user = new User();
	    							user.setName(obj.getString("Name"));
	    							user.setEmail(obj.getString("email"));
	    							user.setImageUrl(obj.getString("Image_Id"));
	    							// The duplicate check uses the list's contains, so it depends
	    							// on how User defines equality.
	    							if(!postBean.getMentionedUsers().contains(user))
	    							{
	    								postBean.addMentionedUser(user);
	    								postBean.addStartingIndices(message.indexOf("@"+user.getName(), index));
	    								index += user.getName().length();
	    							}
	    						}
	    					}
	    					postBean.setLikeCount(t_likeCount+"");
	    					postBean.setReviewsCount(t_reviewCount+"");
	    					postBean.setDesc(message);
	    					
	       				}
	       				// Links by the one excluded author name are skipped but still count toward
	       				// the page of ten, so a page can add fewer rows.
	       				if(!link.getAuthor().equals("Hair App"))
	       				{
	       					posts.add(postBean);
	       					postAdapter.notifyDataSetChanged();
	       				}
		       			// This runs for each link: the first page stops the pull spinner, and
		       			// later pages refresh the adapter again.
		       			if(pageNumber == 0)
		       			{
		       				layout.setRefreshing(false);
		       			}
		       			else
		       			{
		       				((PostAdapter)historyList.getAdapter()).notifyDataSetChanged();
		       			}
		       			// The adapter gets the local map for the logged-in user; for anyone else
		       			// the profile is requested while it is not yet in the map.
		       			if(userEmail.equals(writer.getString("email")))
		    			{
		       				((PostAdapter)historyList.getAdapter()).addUsers(users);
		    			}
		    			else
		    			{
		    				if(!users.containsKey(userEmail))
		    				{
		    					fetchProfile();
		    				}
		    			}

		       		}
		       		// Sends the time in milliseconds from building the query to handling this
		       		// response.
		       		getTracker().send(new HitBuilders.TimingBuilder()
	        			.setCategory("History page")
	        			.setValue(System.currentTimeMillis() - startMillis)
	        			.setLabel("Load Time")
	        			.build());
		       		// The empty state shows only when no rows are listed. For another user's
		       		// history, the info line is hidden and the title is replaced.
		       		if(posts.size()==0)
		       		{
		       			emptyLayout.setVisibility(View.VISIBLE);
		       			if(!userEmail.equals(SharedPreferenceWriter.getInstance(act).getString("email")))
		    			{
		       				emptyInfoTv.setVisibility(View.INVISIBLE);
		    				emptyTitleTv.setText(getString(R.string.oops));
		    			}
		       		}
		       		else
		       		{
		       			emptyLayout.setVisibility(View.GONE);
		       		}
		       		// Incremented only on success, so a failed load leaves the same page to be
		       		// requested next time.
		       		pageNumber++;
		       		pDialog.cancel();
		       	}
		       	else
		       	{
		       		// A failure only dismisses the dialog and the pull spinner; the list and page
		       		// number stay as they were.
		       		pDialog.cancel();
	    			layout.setRefreshing(false);
		       	}
		  }
	 });
	}
	
	//retrieve product data from db
	void getProduct(final int pos)
	{
		// The post is written back where it is when the response arrives, if it is still listed.
		String postid = posts.get(pos).getPostId();
		// The post is kept, not its index, so a list changed by a refresh or later pages is
		// searched again with indexOf when the response arrives.
		final Post shown = posts.get(pos);
		BaasDocument.fetch("Products", postid, new BaasHandler<BaasDocument>() 
		{
			@Override 
			public void handle(BaasResult<BaasDocument> res) 
			{ 
			  // A post no longer in the list gives -1 and the response is ignored.
			  if(res.isSuccess() && posts.indexOf(shown) >= 0) 
			  { 
				  BaasDocument doc = res.value(); 
				  String brandName = doc.getString("Brand_Name");
  					String productName = doc.getString("Product_Name");
					String productType = doc.getString("Product_Type");
					double productRating = Double.parseDouble(doc.getString("Product_Avg_Rating"));
					String originalRating = doc.getString("Product_Rating");
					String productImage = doc.getString("Product_Image");
					String productLikeCount = doc.getString("Product_Like_Count");
					String productReviewCount = doc.getString("Product_Review_Count");
					boolean isChemFree = doc.getBoolean("Product_Chem_Free", false);
					// post is the same object as shown, so the setters change the listed post
					// directly and the set below puts it back at its current index.
					Post post = shown;
   					post.setImageId(productImage);
   					post.setBrandName(brandName);
   					post.setProductName(productName);
   					post.setRating(productRating);
   					post.setProductType(productType);
   					post.setLikeCount(productLikeCount);
   					post.setReviewsCount(productReviewCount);
   					post.setChemFree(isChemFree);
   					post.setOriginalRating(originalRating);
   					posts.set(posts.indexOf(shown), post);
   					((PostAdapter)historyList.getAdapter()).notifyDataSetChanged();
			  }
			} 
		});
	}
	
	/**
	 * Refreshes a media post's name, file and counts in place, following the same rules as
	 * getProduct.
	 */
	void getMedia(final int pos)
	{
		String postId = posts.get(pos).getPostId();
		final Post shown = posts.get(pos);
		BaasDocument.fetch("Media", postId, new BaasHandler<BaasDocument>() 
		{
			@Override 
			public void handle(BaasResult<BaasDocument> res) 
			{ 
			  if(res.isSuccess() && posts.indexOf(shown) >= 0) 
			  { 
				  BaasDocument doc = res.value(); 
				  String name = doc.getString("Media_Name");
					// Unlike the page load, the like count here is not passed through Math.abs.
					int m_likeCount = Integer.parseInt(doc.getString("Media_Like_Count"));
					int m_reviewCount = Integer.parseInt(doc.getString("Media_Review_Count"));
					String m_mediaFile = doc.getString("Media_File_Id");
					Post post = shown;
   					post.setImageId(m_mediaFile);
   					post.setLikeCount(m_likeCount+"");
   					post.setReviewsCount(m_reviewCount+"");
   					post.setMediaName(name);
   					posts.set(posts.indexOf(shown), post);
   					((PostAdapter)historyList.getAdapter()).notifyDataSetChanged();
			  } 
			} 
		});
	}
	
	/**
	 * Refreshes a text post's counts and message in place; the counts are stored as strings
	 * without parsing.
	 */
	void getPost(final int pos)
	{
		String postId = posts.get(pos).getPostId();
		final Post shown = posts.get(pos);
		BaasDocument.fetch("Text_Posts", postId, new BaasHandler<BaasDocument>() 
		{
			@Override 
			public void handle(BaasResult<BaasDocument> res) 
			{ 
			  if(res.isSuccess() && posts.indexOf(shown) >= 0) 
			  { 
				  BaasDocument doc = res.value(); 
				  String likeCount, reviewCount, desc;
				  likeCount = doc.getString("Like_Count");
				  reviewCount = doc.getString("Comment_Count");
				  desc = doc.getString("Message");
				  Post post = shown;
				  post.setLikeCount(likeCount);
				  post.setReviewsCount(reviewCount);
				  post.setDesc(desc);
				  posts.set(posts.indexOf(shown), post);
				  ((PostAdapter)historyList.getAdapter()).notifyDataSetChanged();
			  }
			} 
		});
	}
	
	/**
	 * Loads the shown user's profile from the REGISTERED scope and gives the map to the adapter.
	 */
	void fetchProfile()
	{
		BaasUser.fetch(userEmail, new BaasHandler<BaasUser>() 
		{
			@Override 
			public void handle(BaasResult<BaasUser> res) 
			{ 
			    if(res.isSuccess()) 
			    {
			    	BaasUser user = res.value();
			    	JsonObject profileJson = user.getScope(BaasUser.Scope.REGISTERED);
			    	String name, country, hairType, cond1, cond2, imageUrl;
			    	// Each field missing from the profile stays an empty string rather than null.
			    	name = "";
			    	country = "";
			    	hairType = "";
			    	cond1 = "";
			    	cond2 = "";
			    	imageUrl = "";
			    	if(profileJson.contains("Name"))
			    		name = profileJson.getString("Name");
			    	if(profileJson.contains("Country"))
			    		country = profileJson.getString("Country");
			    	if(profileJson.contains("Hair_Type"))
			    		hairType = profileJson.getString("Hair_Type");
			    	if(profileJson.contains("Condition1"))
			    		cond1 = profileJson.getString("Condition1");
			    	if(profileJson.contains("Condition2"))
			    		cond2 = profileJson.getString("Condition2");
			    	if(profileJson.contains("Image_Id"))
			    		imageUrl = profileJson.getString("Image_Id");
	    			User publicUser = new User(userEmail, name, country, hairType, cond1, cond2, imageUrl);
	    			// Stored under userEmail, so later pages find it in the map and do not fetch
	    			// it again.
	    			users.put(userEmail, publicUser);
	    			((PostAdapter)historyList.getAdapter()).addUsers(users);
	    			((PostAdapter)historyList.getAdapter()).notifyDataSetChanged();
			    }
			}
		});
	}
	
	/**
	 * Scrolls the list so row pos is shown and records it as the last visible position.
	 */
	public void bringPost(int pos, boolean visibility)
	{
		lastVisiblePosition = pos;
		historyList.setSelection(pos);
	}
	
	/**
	 * The pending page request is suspended rather than aborted, which detaches its handler while
	 * the view is destroyed.
	 */
	@Override
	public void onDestroyView() 
	{
		if(historyToken != null)
			historyToken.suspend();
		super.onDestroyView();
	}

}
