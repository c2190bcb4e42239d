/*
 * Shows a paged list of product documents from a BaasBox backend and lets the user like, review,
 * favourite, delete and report them. There are four list modes: all products, one user's products,
 * favourites and chemical-free products. The selected tab widget decides which fetch method runs,
 * both on tab clicks and on pull-to-refresh or infinite scroll. Every fetch uses the shared paging
 * state in pageNumber, docsFinished and preLast. On page 0 a fetch replaces the parallel lists
 * products and productDocs, and later pages append to them. ProductsListAdapter reads products by
 * position, and the row actions look up the matching BaasDocument at the same index in
 * productDocs.
 */
package com.torvario.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasQuery.Criteria;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.BaasUser.Scope;
import com.baasbox.android.Grant;
import com.baasbox.android.RequestToken;
import com.baasbox.android.Rest;
import com.baasbox.android.Rest.Method;
import com.baasbox.android.SaveMode;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.app.GCMPush;
import com.torvario.app.GMailSender;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Product;
import com.torvario.customprogressbar.CircleProgressBar;
import com.torvario.imageloader.ImageLoader;
import com.torvario.pullRefresh.PullRefreshLayout;
import com.torvario.pullRefresh.PullRefreshLayout.OnRefreshListener;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyAnim;
import com.torvario.utils.Encryption;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the products page; getTracker comes from TrackedFragment and is used here for
 * analytics event and timing hits.
 */
public class ProductsFrag extends TrackedFragment implements
		OnClickListener {
	/**
	 * Inflated once and kept across view recreation, so views, the adapter and the loaded lists
	 * survive when the fragment comes back from the back stack.
	 */
	private View rootView;
	FragmentActivity act;
	TextView allProductsTv, myFavoriteProductsTv, myProductsTv, emptyTitleTv,
			emptyInfoTv;
	ImageView specialProductsIv;
	/**
	 * Rows shown by the adapter; index i must match productDocs index i, because row actions such
	 * as like and delete read the document at the same position.
	 */
	ArrayList<Product> products;
	ListView productsListview;
	FragmentManager manager;
	FragmentTransaction transaction;
	/**
	 * pageNumber is the next page to request (page size 10) and goes up by one after each
	 * successful load. mLastFirstVisibleItem only records the scroll position.
	 */
	int pageNumber, mLastFirstVisibleItem;
	/**
	 * docsFinished stops infinite scroll after a page comes back empty. userScrolled turns on
	 * infinite scroll once the user has touch-scrolled past the second row. hideLoader keeps the
	 * centre spinner hidden during pull-to-refresh, which has its own indicator.
	 */
	boolean docsFinished, userScrolled, hideLoader;
	/**
	 * Handles of the in-flight list requests, aborted when another tab is chosen and suspended in
	 * onDestroyView; each is null-checked before use.
	 */
	RequestToken myProductsToken, allProductsToken, favouriteProductsToken,
			specialProductsToken;
	ProductsListAdapter productsAdapter;
	LinearLayout emptyLayout;
	PullRefreshLayout layout;
	CircleProgressBar pBar;
	/**
	 * lastItem value that last triggered a page load, so repeated onScroll calls at the same
	 * bottom position do not request the same page twice.
	 */
	int preLast;
	/**
	 * Id of the product confirmed for deletion, recorded in the delete dialog and used as the
	 * filter value in deleteReviews.
	 */
	String productToBeDeleted;
	long startMillis;

	/**
	 * Static, so one list is shared by every instance of this fragment; each fetch reassigns it on
	 * page 0.
	 */
	static ArrayList<BaasDocument> productDocs;
	Dialog fullImgDialog;

	/**
	 * Reuses rootView if it exists, syncs the host activity's header and menus, then picks the
	 * first load from the arguments. Arguments must be present; when Post_Id is absent, the email
	 * argument must be non-null, because equals is called on it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		manager = act.getSupportFragmentManager();
		// Only the first creation inflates and wires the views; later calls reuse the same tree
		// and its state.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.product_frag, container, false);
			initViews();
		} else {
			// A reused rootView is still attached to its old container, and returning it while it
			// has a parent would make the framework throw when it adds the view again.
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus can return null when nothing has focus; the catch absorbs the resulting
		// exception so the keyboard-hide step is simply skipped.
		try {
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		act.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		((MenuAct) act).setHeaderTxt(getString(R.string.header_product)
				.toUpperCase());
		((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct) act).setTopSearchVisibility(View.GONE);

		// A Post_Id argument opens the fragment on one product: the list is disabled, the filter
		// tabs are hidden, and only that document is fetched.
		if (getArguments().getString("Post_Id") != null) {
			productsListview.setEnabled(false);
			rootView.findViewById(R.id.product_filter_ll).setVisibility(
					View.GONE);
			getCommentedProduct();
		} else {
			// Viewing another user's page (the email argument differs from the stored one and a
			// Name is given) starts on the user-products tab with that user's email as filter;
			// otherwise it starts on the all-products tab.
			if (!getArguments().getString("email").equals(
					SharedPreferenceWriter.getInstance(act)
							.getString("email"))
					&& getArguments().containsKey("Name")) {
				myProductsTv.setSelected(true);
				allProductsTv.setSelected(false);
				myFavoriteProductsTv.setSelected(false);
				getMyProducts();
			} else {
				getProducts();
			}
		}

		return rootView;
	}

	/**
	 * Finds the views, wires pull-to-refresh and infinite scroll to whichever tab is selected, and
	 * relabels the user tabs when another user's page is shown. The all-products tab starts
	 * selected.
	 */
	void initViews() {
		pBar = (CircleProgressBar) rootView.findViewById(R.id.p_bar);
		pBar.setVisibility(View.VISIBLE);

		layout = (PullRefreshLayout) rootView
				.findViewById(R.id.swipeRefreshLayout);
		layout.setRefreshStyle(0);
		// Refresh resets paging to page 0 and sets hideLoader so the fetch leaves the centre
		// spinner hidden; page 0 then replaces the lists and creates a new adapter.
		layout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				pageNumber = 0;
				docsFinished = false;
				preLast = 0;
				hideLoader = true;
				// Tab selection is the only record of the current mode. When none of the three
				// text tabs is selected, the special-products image is assumed selected.
				if (myProductsTv.isSelected()) {
					getMyProducts();
				} else if (myFavoriteProductsTv.isSelected()) {
					getMyFavoriteProducts();
				} else if (allProductsTv.isSelected()) {
					getProducts();
				} else {
					getSpecialProducts();
				}

			}
		});
		myProductsTv = (TextView) rootView.findViewById(R.id.my_product_tv);
		myProductsTv.setOnClickListener(this);
		myFavoriteProductsTv = (TextView) rootView
				.findViewById(R.id.my_favorite_products_tv);
		myFavoriteProductsTv.setOnClickListener(this);
		allProductsTv = (TextView) rootView.findViewById(R.id.all_products_tv);
		allProductsTv.setOnClickListener(this);
		allProductsTv.setSelected(true);
		specialProductsIv = (ImageView) rootView
				.findViewById(R.id.special_products_iv);
		specialProductsIv.setOnClickListener(this);

		emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_ll);
		emptyTitleTv = (TextView) rootView.findViewById(R.id.empty_title_tv);
		emptyInfoTv = (TextView) rootView.findViewById(R.id.empty_info_tv);

		products = new ArrayList<Product>();
		productsListview = (ListView) rootView.findViewById(R.id.products_list);
		productsListview.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int currentFirstVisibleItem = productsListview
						.getFirstVisiblePosition();

				// Infinite scroll stays off until a touch scroll happens with the first visible
				// row past index 1. This keeps the initial layout pass, where the last row may
				// already be visible, from loading page 1 early.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL
						&& currentFirstVisibleItem > 1) {
					userScrolled = true;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (userScrolled) {
					int currentFirstVisibleItem = productsListview
							.getFirstVisiblePosition();
					mLastFirstVisibleItem = currentFirstVisibleItem;
					// Bottom check: with firstVisibleItem 5, visibleItemCount 5 and totalItemCount
					// 10, lastItem is 10, which equals the total, so the next page for the
					// selected tab is fetched.
					final int lastItem = firstVisibleItem + visibleItemCount;
					// load the next page once the end of the list is reached
					if (lastItem == totalItemCount) {
						if (preLast != lastItem) {
							if (!docsFinished) {
								if (myProductsTv.isSelected()) {
									getMyProducts();
								} else if (myFavoriteProductsTv.isSelected()) {
									getMyFavoriteProducts();
								} else if (allProductsTv.isSelected()) {
									getProducts();
								} else {
									getSpecialProducts();
								}

							}
							// Recorded even when docsFinished is set, so the same bottom position
							// is not checked again until the list grows.
							preLast = lastItem;
						}
					}
				}
			}
		});

		// Builds the tab labels for another user's page. Only the trimmed length is checked; a
		// name over 5 characters is cut to its first 5 characters plus "..", so "Samantha" becomes
		// "Saman.." and the tab reads "Saman..'s products".
		if (getArguments() != null
				&& !getArguments().getString("email").equals(
						SharedPreferenceWriter.getInstance(act).getString(
								"email")) && getArguments().containsKey("Name")) {
			String name = getArguments().getString("Name");
			if (name.trim().length() > 5) {
				name = name.substring(0, 5);
				name += "..";
			}
			myProductsTv.setText(name + "'s products");
			myFavoriteProductsTv.setText(name + "'s favorites");
			// With the stored language set to fr, both labels are replaced by French text. The
			// favourites label then no longer includes the name.
			if (SharedPreferenceWriter.getInstance(act).getString("language")
					.equals("fr")) {
				myFavoriteProductsTv.setText("Ses favoris");
				myProductsTv.setText("Les produits de " + name);
			}

		}
	}

	/**
	 * Each tab click follows the same steps. It selects only the clicked tab and resets paging and
	 * scroll state. It empties both lists and detaches the adapter, aborts the other tabs'
	 * requests, then loads page 0 for the new mode.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_products_tv:
			if (!allProductsTv.isSelected()) {
				allProductsTv.setSelected(true);
			}
			myProductsTv.setSelected(false);
			myFavoriteProductsTv.setSelected(false);
			specialProductsIv.setSelected(false);

			hideLoader = false;
			userScrolled = false;
			pageNumber = 0;
			docsFinished = false;
			preLast = 0;
			userScrolled = false;
			if (products != null) {
				products.clear();
			}
			if (productDocs != null) {
				productDocs.clear();
			}
			// Detaching the adapter makes the list show nothing until the first page of the new
			// mode arrives and a new adapter is set.
			productsListview.setAdapter(null);

			if (favouriteProductsToken != null) {
				favouriteProductsToken.abort();
			}

			if (myProductsToken != null) {
				myProductsToken.abort();
			}

			if (specialProductsToken != null) {
				specialProductsToken.abort();
			}

			getProducts();
			break;

		case R.id.my_product_tv:
			if (!myProductsTv.isSelected()) {
				myProductsTv.setSelected(true);
			}
			allProductsTv.setSelected(false);
			myFavoriteProductsTv.setSelected(false);
			specialProductsIv.setSelected(false);

			hideLoader = false;
			userScrolled = false;
			pageNumber = 0;
			docsFinished = false;
			preLast = 0;
			if (products != null) {
				products.clear();
			}
			if (productDocs != null) {
				productDocs.clear();
			}
			productsListview.setAdapter(null);
			if (allProductsToken != null) {
				allProductsToken.abort();
			}

			if (favouriteProductsToken != null) {
				favouriteProductsToken.abort();
			}
			if (specialProductsToken != null) {
				specialProductsToken.abort();
			}
			getMyProducts();
			break;

		case R.id.my_favorite_products_tv:
			if (!myFavoriteProductsTv.isSelected()) {
				myFavoriteProductsTv.setSelected(true);
			}
			myProductsTv.setSelected(false);
			allProductsTv.setSelected(false);
			specialProductsIv.setSelected(false);

			// The favourites-selection analytics event is sent only when the user views their own
			// favourites: there are no arguments, the argument email matches the stored one, or no
			// Name was passed.
			if (getArguments() == null
					|| getArguments()
							.getString("email")
							.equals(SharedPreferenceWriter.getInstance(
									act).getString("email"))
					|| !getArguments().containsKey("Name"))
				getTracker()
						.send(new HitBuilders.EventBuilder()
								.setCategory("Products Page")
								.setAction("Selection")
								.setLabel("MyProductFavorites").setValue(1)
								.build());

			hideLoader = false;
			userScrolled = false;
			pageNumber = 0;
			docsFinished = false;
			preLast = 0;
			userScrolled = false;
			if (products != null) {
				products.clear();
			}
			if (productDocs != null) {
				productDocs.clear();
			}
			productsListview.setAdapter(null);
			if (allProductsToken != null) {
				allProductsToken.abort();
			}

			if (myProductsToken != null) {
				myProductsToken.abort();
			}
			if (specialProductsToken != null) {
				specialProductsToken.abort();
			}
			getMyFavoriteProducts();
			break;

		case R.id.special_products_iv:
			if (!specialProductsIv.isSelected()) {
				specialProductsIv.setSelected(true);
			}
			allProductsTv.setSelected(false);
			myProductsTv.setSelected(false);
			myFavoriteProductsTv.setSelected(false);

			hideLoader = false;
			userScrolled = false;
			pageNumber = 0;
			docsFinished = false;
			preLast = 0;
			userScrolled = false;
			if (products != null) {
				products.clear();
			}
			if (productDocs != null) {
				productDocs.clear();
			}
			productsListview.setAdapter(null);
			if (favouriteProductsToken != null) {
				favouriteProductsToken.abort();
			}

			if (myProductsToken != null) {
				myProductsToken.abort();
			}
			if (allProductsToken != null) {
				allProductsToken.abort();
			}

			getSpecialProducts();
			break;

		default:
			break;
		}
	}

	/**
	 * Appends to the shown list without notifying; callers need notifyList afterwards, and
	 * notifyList needs productsAdapter, which exists only after a page-0 load has finished.
	 */
	public void addProduct(Product product) {
		products.add(product);
	}

	public void notifyList() {
		productsAdapter.notifyDataSetChanged();
	}

	/**
	 * Switches back to the all-products tab and reloads from page 0. The lists are not cleared
	 * here; the page-0 response replaces them. The hideLoader value is left as it was.
	 */
	void refreshProductsData() {
		productsListview.setAdapter(null);
		allProductsTv.setSelected(true);
		myProductsTv.setSelected(false);
		myFavoriteProductsTv.setSelected(false);
		specialProductsIv.setSelected(false);

		pageNumber = 0;
		docsFinished = false;
		preLast = 0;
		getProducts();
	}

	/**
	 * Fetches one page of 10 product documents, newest first, excluding documents by one fixed
	 * author. The page number comes from pageNumber, which the success path advances.
	 */
	void getProducts() {
		startMillis = System.currentTimeMillis();
		Criteria filter = BaasQuery.builder()
				.where("_author <> 'Hair App'")
				.orderBy("_creation_date DESC").pagination(pageNumber, 10)
				.criteria();
		if (!hideLoader) {
			pBar.setVisibility(View.VISIBLE);
		}
		allProductsToken = BaasDocument.fetchAll("Products", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						// Results are applied only if the all-products tab is still selected, so a
						// late response from a previous mode does not overwrite the current list.
						if (res.isSuccess()) {
							if (allProductsTv.isSelected()) {
								// Page 0 starts new lists instead of clearing the old ones; the
								// adapter reads the outer products field, so it sees whichever
								// list is current.
								if (pageNumber == 0) {
									products = new ArrayList<Product>();
									productDocs = new ArrayList<BaasDocument>();
								}
								// An empty page marks the end for infinite scroll, but pageNumber
								// still advances and the empty-state layout stays hidden.
								if (res.value().size() == 0) {
									docsFinished = true;
								}
								for (BaasDocument doc : res.value()) {
									String id = doc.getId();
									String author = doc.getAuthor();
									String productId = doc.getId();
									String brandName = doc
											.getString("Brand_Name");
									String productName = doc
											.getString("Product_Name");
									String productType = doc
											.getString("Product_Type");
									// Double.parseDouble throws on a missing or non-numeric
									// Product_Avg_Rating, so every document in Products needs a
									// numeric average rating string.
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
									String time = doc.getCreationDate();

									boolean isChemFree = doc.getBoolean(
											"Product_Chem_Free", false);

									products.add(new Product(id, author,
											productId, time, productName,
											brandName, productType,
											originalRating, productRating,
											productImage, productLikeCount,
											productReviewCount, isChemFree));

									// Keeps productDocs aligned with products only because the
									// query already excludes this author; if documents by it were
									// returned, the two lists would be offset from that row on.
									if (!author.equals("Hair App")) {
										productDocs.add(doc);
									}

								}
								// The first page gets a new adapter with the remove button hidden
								// and ends the pull-to-refresh animation. Later pages only notify
								// the existing adapter.
								if (pageNumber == 0) {
									productsAdapter = new ProductsListAdapter(
											act, true);
									productsListview.setAdapter(productsAdapter);
									layout.setRefreshing(false);
								} else {
									productsAdapter.notifyDataSetChanged();
								}
								// Load time sent to analytics is measured from startMillis, which
								// is set when the request starts, to the moment this page has been
								// applied.
								getTracker()
										.send(new HitBuilders.TimingBuilder()
												.setCategory("Products page")
												.setValue(
														System.currentTimeMillis()
																- startMillis)
												.setVariable("All Products")
												.setLabel("Load Time").build());
								emptyLayout.setVisibility(View.GONE);
								pageNumber++;
								pBar.setVisibility(View.GONE);
							}
						} else {
							pBar.setVisibility(View.GONE);
							Toast.makeText(
									act,
									getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Loads the single product named by the Post_Id argument into one-element lists and a new
	 * adapter. It does not use paging state, so infinite scroll would need pageNumber and the tabs
	 * to make sense.
	 */
	void getCommentedProduct() {
		final String postId = getArguments().getString("Post_Id");
		pBar.setVisibility(View.VISIBLE);
		BaasDocument.fetch("Products", postId,
				new BaasHandler<BaasDocument>() {
					@Override
					public void handle(BaasResult<BaasDocument> res) {
						if (res.isSuccess()) {
							BaasDocument doc = res.value();
							products = new ArrayList<Product>();
							productDocs = new ArrayList<BaasDocument>();

							String id = doc.getId();
							String author = doc.getAuthor();
							String productId = doc.getId();
							String brandName = doc.getString("Brand_Name");
							String productName = doc.getString("Product_Name");
							String productType = doc.getString("Product_Type");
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
							String time = doc.getCreationDate();

							boolean isChemFree = doc.getBoolean(
									"Product_Chem_Free", false);

							products.add(new Product(id, author, productId,
									time, productName, brandName, productType,
									originalRating, productRating,
									productImage, productLikeCount,
									productReviewCount, isChemFree));

							if (!author.equals("Hair App")) {
								productDocs.add(doc);
							}
							productsAdapter = new ProductsListAdapter(act, true);
							productsListview.setAdapter(productsAdapter);
							layout.setRefreshing(false);
							emptyLayout.setVisibility(View.GONE);
							pBar.setVisibility(View.GONE);
						} else {
							pBar.setVisibility(View.GONE);
							Toast.makeText(act, getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						}
					}

				});
	}

	/**
	 * Fetches one page of documents written by the email argument, passed as a bound query
	 * parameter. This is the user-products tab for the signed-in user or for the user whose page
	 * is shown.
	 */
	void getMyProducts() {
		String email = getArguments().getString("email");
		startMillis = System.currentTimeMillis();
		Criteria filter = BaasQuery.builder()
				.where("_author =?").whereParams(email)
				.pagination(pageNumber, 10).orderBy("_creation_date DESC")
				.criteria();
		if (!hideLoader) {
			pBar.setVisibility(View.VISIBLE);
		}
		myProductsToken = BaasDocument.fetchAll("Products", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							// A response that arrives after the user has left this tab only hides
							// the spinner; failures in this mode show no toast.
							if (myProductsTv.isSelected()) {
								if (pageNumber == 0) {
									products = new ArrayList<Product>();
									productDocs = new ArrayList<BaasDocument>();
								}
								if (res.value().size() == 0) {
									docsFinished = true;
								}
								for (BaasDocument doc : res.value()) {
									String id = doc.getId();
									String author = doc.getAuthor();
									String productId = doc.getId();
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
									String time = doc.getCreationDate();

									boolean isChemFree = doc.getBoolean(
											"Product_Chem_Free", false);

									products.add(new Product(id, author,
											productId, time, productName,
											brandName, productType,
											originalRating, productRating,
											productImage, productLikeCount,
											productReviewCount, isChemFree));
									productDocs.add(doc);
								}
								if (pageNumber == 0) {
									productsAdapter = new ProductsListAdapter(
											act, true);
									productsListview.setAdapter(productsAdapter);
									layout.setRefreshing(false);
								} else {
									productsAdapter.notifyDataSetChanged();
								}
								getTracker()
										.send(new HitBuilders.TimingBuilder()
												.setCategory("Products page")
												.setValue(
														System.currentTimeMillis()
																- startMillis)
												.setVariable("My Products")
												.setLabel("Load Time").build());
								// An empty list after loading shows the empty-state layout. On
								// another user's page the info text is hidden and the title is
								// replaced by the "oops" string.
								if (products.size() == 0) {
									emptyLayout.setVisibility(View.VISIBLE);
									if (getArguments() != null
											&& !getArguments()
													.getString("email")
													.equals(SharedPreferenceWriter
															.getInstance(act)
															.getString("email"))) {
										emptyInfoTv.setVisibility(View.INVISIBLE);
										emptyTitleTv.setText(getString(R.string.oops));
									}

								} else {
									emptyLayout.setVisibility(View.GONE);
								}

								pageNumber++;
								pBar.setVisibility(View.GONE);
							} else {
								pBar.setVisibility(View.GONE);
							}
						} else {
							pBar.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Favourites come from the server plugin fragment.favoriteProducts, which takes the page
	 * number and user email and returns product objects in a data array. The user is the email
	 * argument, or the stored email when that argument is null.
	 */
	void getMyFavoriteProducts() {
		String author = getArguments().getString("email");
		startMillis = System.currentTimeMillis();
		if (author == null)
			author = SharedPreferenceWriter.getInstance(act)
					.getString("email");
		Criteria filter = BaasQuery.builder()
				.where("_author ='" + author + "'")
				.orderBy("_creation_date desc").pagination(pageNumber, 10)
				.criteria();

		if (!hideLoader) {
			pBar.setVisibility(View.VISIBLE);
		}
		BaasBox box = BaasBox.getDefault();
		box.rest()
				.async(Method.POST, "plugin/fragment.favoriteProducts",
						new JsonObject().put("page", pageNumber).put("user",
								author), true,
						new BaasHandler<JsonObject>() {
							@Override
							public void handle(BaasResult<JsonObject> res) {
								if (res.isSuccess()) {
									if (myFavoriteProductsTv.isSelected()) {
										JsonArray pluginDataList = res.value()
												.getArray("data");

										// Same page-0 reset as the other modes, done only while
										// the favourites tab is still selected.
										if (pageNumber == 0) {
											products = new ArrayList<Product>();
											productDocs = new ArrayList<BaasDocument>();
										}
										// A null data array does not set docsFinished; only an
										// empty array does.
										if (pluginDataList != null
												&& pluginDataList.size() == 0) {
											docsFinished = true;
										}
										for (int i = 0; i < pluginDataList
												.size(); i++) {
											JsonObject userPost = pluginDataList
													.getObject(i);
											String id = userPost.getString("id");
											String author = userPost
													.getString("_author");
											String productId = userPost
													.getString("id");
											String brandName = userPost
													.getString("Brand_Name");
											// Entries without a Brand_Name are skipped, and no
											// document is added for them either, so products and
											// productDocs stay aligned.
											if (brandName != null) {
												String productName = userPost
														.getString("Product_Name");
												String productType = userPost
														.getString("Product_Type");
												double productRating = Double
														.parseDouble(userPost
																.getString("Product_Avg_Rating"));
												String originalRating = userPost
														.getString("Product_Rating");
												String productImage = userPost
														.getString("Product_Image");
												String productLikeCount = userPost
														.getString("Product_Like_Count");
												String productReviewCount = userPost
														.getString("Product_Review_Count");
												// Plugin results carry the creation date as a plain
												// _creation_date field instead of BaasDocument
												// metadata.
												String time = userPost
														.getString("_creation_date");

												boolean isChemFree = userPost
														.getBoolean(
																"Product_Chem_Free",
																false);

												Product product = new Product(
														id, author, productId,
														time, productName,
														brandName,
														productType,
														originalRating,
														productRating,
														productImage,
														productLikeCount,
														productReviewCount,
														isChemFree);
												// Gives each favourite Product a fixed link id
												// string.
												product.setLinkId("fakeLinkId");
												products.add(product);

												// BaasDocument.from wraps the plugin JSON so row
												// actions can read the id, author and fields by
												// position, as for fetched documents.
												BaasDocument doc = BaasDocument.from(userPost);
												productDocs.add(doc);
											}
										}
										if (pageNumber == 0) {
											// Favourites adapters are built with hideRemoveBtn
											// false, which turns on long-press removal in getView.
											productsAdapter = new ProductsListAdapter(
													act, false);
											productsListview
													.setAdapter(productsAdapter);
											layout.setRefreshing(false);
										} else {
											productsAdapter
													.notifyDataSetChanged();
										}
										// Called on every page, so the delete icon in this mode
										// always opens the remove-favourite dialog instead of
										// deleting the product.
										productsAdapter.setFavorite();

										getTracker()
												.send(new HitBuilders.TimingBuilder()
														.setCategory(
																"Products page")
														.setValue(
																System.currentTimeMillis()
																		- startMillis)
														.setVariable(
																"My Favourite Products")
														.setLabel("Load Time")
														.build());
										emptyLayout.setVisibility(View.GONE);

										pageNumber++;
									}
									// The spinner is hidden after any successful response, even if
									// the favourites tab is no longer selected.
									pBar.setVisibility(View.GONE);
								} else {
									pBar.setVisibility(View.GONE);
									Toast.makeText(
											act,
											getString(R.string.network_error),
											Toast.LENGTH_LONG).show();
								}
							}
						});
	}

	/**
	 * Fetches one page of products whose Product_Chem_Free field is true, newest first. The
	 * spinner is always shown here, whatever hideLoader says.
	 */
	void getSpecialProducts() {
		startMillis = System.currentTimeMillis();
		Criteria filter = BaasQuery.builder()
				.orderBy("_creation_date DESC").where("Product_Chem_Free =?")
				.pagination(pageNumber, 10).whereParams(true).criteria();
		pBar.setVisibility(View.VISIBLE);
		specialProductsToken = BaasDocument.fetchAll("Products", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							// Unlike the other list modes, this callback does not check which tab
							// is selected before replacing or appending to the lists.
							if (pageNumber == 0) {
								products = new ArrayList<Product>();
								productDocs = new ArrayList<BaasDocument>();
							}
							if (res.value().size() == 0) {
								docsFinished = true;
							}
							for (BaasDocument doc : res.value()) {
								String id = doc.getId();
								String author = doc.getAuthor();
								String productId = doc.getId();
								String brandName = doc.getString("Brand_Name");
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
								String time = doc.getCreationDate();
								boolean isChemFree = doc.getBoolean(
										"Product_Chem_Free", false);

								products.add(new Product(id, author, productId,
										time, productName, brandName,
										productType, originalRating,
										productRating, productImage,
										productLikeCount, productReviewCount,
										isChemFree));
								productDocs.add(doc);
							}
							if (pageNumber == 0) {
								productsAdapter = new ProductsListAdapter(act,
										true);
								productsListview.setAdapter(productsAdapter);
								layout.setRefreshing(false);
							} else {
								productsAdapter.notifyDataSetChanged();
							}
							getTracker()
									.send(new HitBuilders.TimingBuilder()
											.setCategory("Products page")
											.setValue(
													System.currentTimeMillis()
															- startMillis)
											.setVariable("Natural Products")
											.setLabel("Load Time").build());
							emptyLayout.setVisibility(View.GONE);
							pageNumber++;
							pBar.setVisibility(View.GONE);
						} else {
							pBar.setVisibility(View.GONE);
							Toast.makeText(act, getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Row adapter over the outer products list. getItem and getItemId are not used; rows are
	 * addressed by position, and productDocs is read at the same index. Listeners are rebuilt on
	 * every bind, because recycled rows must act on their new position.
	 */
	class ProductsListAdapter extends BaseAdapter {
		Context mContext;
		/**
		 * isFavorite switches the delete icon to remove-from-favourites. hideRemoveBtn false turns
		 * on the long-press remove icon.
		 */
		boolean isFavorite, hideRemoveBtn;

		public ProductsListAdapter(Context mContext, boolean hideRemoveBtn) {
			this.mContext = mContext;
			this.hideRemoveBtn = hideRemoveBtn;
		}

		public void setFavorite() {
			isFavorite = true;
		}

		@Override
		public int getCount() {
			// Reads the outer field at call time, so after page 0 reassigns products the adapter
			// counts the new list.
			return products.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// View-holder pattern: a new row inflates product_item and stores its holder in the
			// tag, and a recycled row reuses the holder.
			if (convertView == null) {
				convertView = ((Activity) mContext).getLayoutInflater()
						.inflate(R.layout.product_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reset to the placeholder first, so a recycled row does not show the previous
			// product's image while the new one loads.
			holder.productImg.setImageResource(R.drawable.menu_products);
			final Product product = products.get(pos);
			final String productReviewCount = product.getReviewCount();
			final double avgRating = product.getProductRating();
			final String originalRating = product.getOriginalRating();
			final String likeCount = product.getLikeCount();
			final String productId = product.getId();
			final String productEmail = product.getAuthor();

			holder.productNameTv.setText(product.getBrandName() + " / "
					+ product.getProductName());
			holder.productTypeTv.setText(product.getProductType());
			// Average rating is shown with one decimal; 3.67 is displayed as "3.7".
			holder.ratingCountTv.setText(""
					+ String.format("%.1f", avgRating));
			holder.commentCountTv.setText(product.getReviewCount());
			// A review count of "0" is shown as blank instead of a zero.
			if (product.getReviewCount() != null
					&& product.getReviewCount().equals("0")) {
				holder.commentCountTv.setText("");
			}
			// A null like count leaves the text view unchanged, so a recycled row keeps whatever
			// like count it last showed.
			if (product.getLikeCount() != null) {
				if (product.getLikeCount().equals("0")) {
					holder.likeCountTv.setText("");
				} else {
					holder.likeCountTv.setText(product.getLikeCount());
				}
			}

			holder.productImg.setScaleType(ScaleType.CENTER);
			if (product.getImageId() != null
					&& !product.getImageId().equals("")) {
				// Image URL is the file endpoint plus the stored image id, with the app code as a
				// query parameter so the request carries it.
				final String url = MyConstant.FILE_URL
						+ product.getImageId()
						+ "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;

				new ImageLoader(act).DisplayImage(url,
						R.drawable.menu_products, holder.productImg);

				holder.productImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showImagePreview(url);
					}
				});

			} else {
				holder.productImg.setImageResource(R.drawable.menu_products);
				holder.productImg.setOnClickListener(null);
			}

			// The owner of a product gets the menu and delete icons; everyone else gets the report
			// icon, with the menu layout left expanded and the menu toggle hidden.
			if (product.getAuthor().equals(BaasUser.current().getName())) {
				holder.menuImg.setVisibility(View.VISIBLE);
				holder.reportImg.setVisibility(View.GONE);
				holder.deleteImg.setVisibility(View.VISIBLE);
			} else {
				holder.menuLayout.setVisibility(View.VISIBLE);
				holder.menuImg.setVisibility(View.GONE);
				holder.deleteImg.setVisibility(View.GONE);
				holder.reportImg.setVisibility(View.VISIBLE);
			}

			if (product.isChemFree()) {
				holder.chemFreeIv.setVisibility(View.VISIBLE);
			} else {
				holder.chemFreeIv.setVisibility(View.GONE);
			}

			holder.menuImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Toggles the row menu with a 300 ms animation, hiding the product's own menu
					// layout while the action menu is expanded.
					if (holder.menuLayout.getVisibility() == View.GONE) {
						holder.productMenuLayout.setVisibility(View.GONE);
						MyAnim.expand(holder.menuLayout, 300);
					} else {
						holder.productMenuLayout.setVisibility(View.VISIBLE);
						MyAnim.collapse(holder.menuLayout, 300);
					}
				}
			});

			holder.commentCountTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the review screen for this product on the back stack. The "count" key
					// is filled with the like count, and the author email goes under both email
					// and product_email.
					Fragment frag = new ReviewFrag();
					Bundle bundle = new Bundle();
					bundle.putString("count", likeCount);
					bundle.putDouble("avgRating", avgRating);
					bundle.putString("originalRating", originalRating);
					bundle.putDouble("mainRating", avgRating);
					bundle.putString("Product_Id", productId);
					bundle.putString("Product_Review_Count", productReviewCount);
					bundle.putString("email", productEmail);
					bundle.putString("product_email", productEmail);
					frag.setArguments(bundle);
					transaction = manager.beginTransaction().replace(
							R.id.frame_container, frag);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});

			holder.likeCountTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					View selectedView;
					// Passes the selected tab's view along with the position; checkIfAlreadyLiked
					// does not use the view.
					if (allProductsTv.isSelected()) {
						selectedView = allProductsTv;
					} else if (myProductsTv.isSelected()) {
						selectedView = myProductsTv;
					} else if (myFavoriteProductsTv.isSelected()) {
						selectedView = myFavoriteProductsTv;
					} else {
						selectedView = specialProductsIv;
					}
					checkIfAlreadyLiked(pos, selectedView);
				}
			});

			holder.deleteImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The same delete icon removes a favourite when the adapter was marked by
					// setFavorite, and deletes the product otherwise.
					if (!isFavorite) {
						showDeleteConfirmationDialog(pos);
					} else {
						showRemoveFavoriteConfirmationDialog(pos);
					}
				}
			});

			// Only in favourites mode: a long press shows the remove icon, a tap on the row hides
			// it again, and tapping the icon asks to remove the favourite.
			if (!hideRemoveBtn) {
				convertView.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						holder.removeImg.setVisibility(View.VISIBLE);
						return true;
					}
				});
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (holder.removeImg.getVisibility() == View.VISIBLE) {
							holder.removeImg.setVisibility(View.GONE);
						}
					}
				});

				holder.removeImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						holder.removeImg.setVisibility(View.GONE);
						showRemoveFavoriteConfirmationDialog(pos);
					}
				});
			}

			holder.reportImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showReportDialog(pos);
				}
			});
			return convertView;
		}

		class ViewHolder {
			LinearLayout productMenuLayout, menuLayout;
			ImageView menuImg, productImg, deleteImg, removeImg, reportImg,
					chemFreeIv;
			TextView productNameTv, productTypeTv, ratingCountTv,
					commentCountTv, likeCountTv;

			/**
			 * Row-level spinner; getView never changes it.
			 */
			CircleProgressBar pBar;

			public ViewHolder(View view) {
				productMenuLayout = (LinearLayout) view
						.findViewById(R.id.product_menu_ll);
				menuLayout = (LinearLayout) view
						.findViewById(R.id.menu_layout);
				menuImg = (ImageView) view.findViewById(R.id.menu_iv);
				productImg = (ImageView) view.findViewById(R.id.product_iv);
				productNameTv = (TextView) view
						.findViewById(R.id.product_name_tv);
				productTypeTv = (TextView) view.findViewById(R.id.type_tv);
				ratingCountTv = (TextView) view
						.findViewById(R.id.rating_count_tv);
				commentCountTv = (TextView) view
						.findViewById(R.id.comment_tv);
				likeCountTv = (TextView) view.findViewById(R.id.like_tv);
				deleteImg = (ImageView) view.findViewById(R.id.delete_iv);
				removeImg = (ImageView) view.findViewById(R.id.close_iv);
				reportImg = (ImageView) view.findViewById(R.id.report_iv);
				chemFreeIv = (ImageView) view
						.findViewById(R.id.chem_free_iv);

				pBar = (CircleProgressBar) view.findViewById(R.id.p_bar);
			}
		}
	}

	/**
	 * Shows the image full width in a borderless dialog with a transparent background. AQuery
	 * loads it with memory and file caching and no target width, and the close icon cancels the
	 * dialog.
	 */
	void showImagePreview(String url) {
		fullImgDialog = new Dialog(act);
		fullImgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fullImgDialog.setContentView(R.layout.dialog_home_image_user);
		LayoutParams params = fullImgDialog.getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		fullImgDialog.getWindow().setAttributes(params);
		fullImgDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		ImageView img = (ImageView) fullImgDialog
				.findViewById(R.id.iv_userImage);

		AQuery aQuery = new AQuery(img);
		aQuery.id(img).image(url, true, true, 0, 0, UtilFunctiion.imageCallback(url));

		final ImageView closeDialogIv = (ImageView) fullImgDialog
				.findViewById(R.id.close_iv);
		closeDialogIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fullImgDialog.cancel();
			}
		});
		fullImgDialog.show();
	}

	/**
	 * On confirmation it records the product id, starts the server-side delete and removes the
	 * matching talk post. deleteFromTalkPost runs immediately after deleteProduct starts, before
	 * that request's callback removes the row, so it still reads the right product at pos.
	 */
	void showDeleteConfirmationDialog(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act)
				.setMessage(
						getString(R.string.toast_sure_delete_product))
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								productToBeDeleted = productDocs.get(pos)
										.getId();
								dialog.dismiss();
								deleteProduct(pos);
								deleteFromTalkPost(pos);
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Asks before removing the product at pos from the current user's favourites.
	 */
	void showRemoveFavoriteConfirmationDialog(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act)
				.setMessage(
						getString(R.string.toast_sure_remove_fav_product))
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								removeFromFavorites(pos);
								dialog.dismiss();
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Finds this user's Favorite_Products entry for the product, deletes the favourites links
	 * whose source is that entry, then deletes the entry. The first match is taken, so the entry
	 * must exist, or get(0) throws.
	 */
	void removeFromFavorites(final int pos) {
		String email = SharedPreferenceWriter.getInstance(act).getString(
				"email");
		String productPostId = productDocs.get(pos).getId();
		Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =?").whereParams(email, productPostId)
				.criteria();
		// The spinner is hidden only in the delete callback, so a failed lookup leaves it showing.
		pBar.setVisibility(View.VISIBLE);
		BaasDocument.fetchAll("Favorite_Products", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {

							BaasDocument doc = res.value().get(0);
							// the favourite's link, found by its source: the favourite document
							BaasLink.fetchAll("favourites", BaasQuery.builder()
									.where("out.id =?").whereParams(doc.getId())
									.criteria(), 0, new BaasHandler<List<BaasLink>>() {
										@Override
										public void handle(
												BaasResult<List<BaasLink>> res) {
											if (res.isSuccess())
												for (BaasLink link : res.value())
													link.delete(0, NOOP);
										}
									});

							// The row is removed from both lists once the delete returns, whether
							// or not it succeeded, keeping the two lists the same length.
							doc.delete(new BaasHandler<Void>() {
								@Override
								public void handle(BaasResult<Void> res) {
									pBar.setVisibility(View.GONE);
									products.remove(pos);
									productDocs.remove(pos);
									productsAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				});
	}

	/**
	 * Deletes the product through the adapter.deleteAll server plugin with postType product, and
	 * removes the row from both lists only after the plugin reports success.
	 */
	void deleteProduct(final int pos) {
		BaasDocument productDoc = productDocs.get(pos);
		pBar.setVisibility(View.VISIBLE);
		BaasBox box = BaasBox.getDefault();
		box.rest()
				.async(Method.POST, "plugin/adapter.deleteAll",
						new JsonObject().put("id", productDoc.getId()).put(
								"postType", "product"), true,
						new BaasHandler<JsonObject>() {
							@Override
							public void handle(BaasResult<JsonObject> res) {
								if (res.isSuccess()) {
									productDocs.remove(pos);
									// The size check avoids an IndexOutOfBoundsException when
									// products changed, for example after a reload, while the
									// request was in flight.
									if (products.size() > pos) {
										products.remove(pos);
									}
									pBar.setVisibility(View.GONE);
									productsAdapter.notifyDataSetChanged();
								} else {
									pBar.setVisibility(View.GONE);
									Toast.makeText(
											act,
											getString(R.string.network_error),
											Toast.LENGTH_LONG).show();
								}
							}
						});
	}

	/**
	 * Deletes the first Talk_Posts document written by the current user that points to this
	 * product; failures and empty results are ignored.
	 */
	void deleteFromTalkPost(final int pos) {
		String postId = products.get(pos).getId();
		String email = SharedPreferenceWriter.getInstance(act).getString(
				"email");
		Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =?")
				.whereParams(email, postId).criteria();
		BaasDocument.fetchAll("Talk_Posts", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							List<BaasDocument> list = res.value();
							if (list.size() > 0) {
								BaasDocument doc = list.get(0);
								doc.delete(NOOP);
							}
						}
					}
				});
	}

	/**
	 * Deletes every Reviews document of productToBeDeleted and every Likes document whose Post_Id
	 * matches it. Both lookups run in parallel, and each delete is fire-and-forget.
	 */
	void deleteReviews(final int pos) {
		Criteria reviewFilter = BaasQuery.builder()
				.where("Product_Id=?").whereParams(productToBeDeleted)
				.criteria();
		Criteria likeFilter = BaasQuery.builder()
				.where("Post_Id=?").whereParams(productToBeDeleted).criteria();
		BaasDocument.fetchAll("Reviews", reviewFilter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(final BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							final List<BaasDocument> docs = res.value();
							for (int i = 0; i < docs.size(); i++) {
								BaasDocument doc = docs.get(i);
								doc.delete(NOOP);
								// The row is removed and a new adapter is set at the last review
								// in the loop; with zero reviews the block below does the same, so
								// the row is removed exactly once.
								if (i == docs.size() - 1) {
									products.remove(pos);
									productsAdapter = new ProductsListAdapter(
											act, true);
									productsListview.setAdapter(productsAdapter);
									Toast.makeText(
											act,
											getString(R.string.toast_product_deleted),
											Toast.LENGTH_LONG).show();
								}
							}
							if (docs.size() == 0) {
								products.remove(pos);
								productsAdapter = new ProductsListAdapter(act,
										true);
								productsListview.setAdapter(productsAdapter);
							}
						} else {
							Toast.makeText(
									act,
									getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});

		BaasDocument.fetchAll("Likes", likeFilter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							List<BaasDocument> docs = res.value();
							for (int i = 0; i < docs.size(); i++) {
								BaasDocument doc = docs.get(i);
								doc.delete(NOOP);
							}
						} else {
							Toast.makeText(
									act,
									getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Asks the product.checkIfAlreadyLiked plugin to record or toggle a like by this user on this
	 * product. A data value of 'true' (quotes included) means the like is now on, so the local
	 * count goes up; any other value means it was removed, so the count goes down.
	 */
	void checkIfAlreadyLiked(final int pos, final View view) {
		final BaasDocument doc = productDocs.get(pos);
		final String postId = doc.getId();
		final String userId = SharedPreferenceWriter.getInstance(act)
				.getString("email");
		pBar.setVisibility(View.VISIBLE);
		BaasBox.getDefault()
				.rest()
				.async(Rest.Method.POST, "plugin/product.checkIfAlreadyLiked",
						new JsonObject().put("userId", userId).put("postId",
								postId).put("postType", "product"), true,
						new BaasHandler<JsonObject>() {
							@Override
							public void handle(BaasResult<JsonObject> res) {
								if (res.isSuccess()) {
									// If the list was reset to fewer rows while the request ran,
									// the result is dropped; this also skips hiding the spinner.
									if (productDocs.size() > pos) {
										// The owner is notified only when another user likes the
										// post, never for their own like or for an unlike.
										if (!doc.getAuthor().equals(userId)
												&& res.value().getString("data").equals("'true'")) {
											addToNotificationHistory(
													"liked your post.", postId,
													doc.getAuthor());
										}
										if (res.value().getString("data")
												.equals("'true'")) {
											if (doc.getBoolean(
													"Product_Chem_Free", false)) {
												getTracker()
														.send(new HitBuilders.EventBuilder()
																.setCategory(
																		"Product Page")
																.setAction(
																		"Post")
																.setLabel(
																		"LikeProductPostNatural")
																.setValue(1)
																.build());
											} else {
												getTracker()
														.send(new HitBuilders.EventBuilder()
																.setCategory(
																		"Product Page")
																.setAction(
																		"Post")
																.setLabel(
																		"LikeProductPost")
																.setValue(1)
																.build());
											}
											products.get(pos).increaseLikeCount();
										} else {
											products.get(pos).decreaseLikeCount();
										}
										pBar.setVisibility(View.GONE);
										productsAdapter.notifyDataSetChanged();
									}
								} else {
									pBar.setVisibility(View.GONE);
									Toast.makeText(act,
											getString(R.string.network_error),
											Toast.LENGTH_LONG).show();
								}
							}
						});
	}

	/**
	 * Adds a favourite only if the current user has no Favorite_Products entry for this product
	 * yet, so repeated calls do not create duplicates.
	 */
	void findInFavorite(final String productPostId, final String productPostAuthor) {
		final String email = SharedPreferenceWriter.getInstance(act)
				.getString("email");
		Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =?").whereParams(email, productPostId)
				.criteria();
		BaasDocument.fetchAll("Favorite_Products", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							if (res.value().size() == 0) {
								addToFavorites(productPostId, productPostAuthor);
							}
						}
					}
				});
	}

	/**
	 * Saves the favourite entry, then links it to the product in the favourites link collection
	 * (entry as source, product as target) and opens the entry to all registered users.
	 * removeFromFavorites later finds the link by this source id.
	 */
	void addToFavorites(final String productPostId, final String productPostAuthor) {
		BaasDocument doc = new BaasDocument("Favorite_Products");
		doc.put("Post_Id", productPostId);
		doc.put("Post_Author", productPostAuthor);
		doc.save(new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					BaasLink.create("favourites", res.value().getId(),
							productPostId, 0, NOOP);
					grantPublicAccessToDoc(res.value());
				}
			}
		});
	}

	/**
	 * Records a like as a Products_Likes document, notifies the owner if the liker is someone
	 * else, and updates the product's like count. In parallel it adds 1 to the author's Like_Count
	 * in User_Info.
	 */
	void createProductLikeEntry(final int pos, final View view) {
		final String postId = productDocs.get(pos).getId();
		final String userId = SharedPreferenceWriter.getInstance(act)
				.getString("email");

		BaasDocument doc = new BaasDocument("Products_Likes");
		doc.put("Post_Id", postId);
		doc.put("User_id", userId);
		// IGNORE_VERSION saves without the version check that would otherwise reject a save on a
		// version conflict.
		doc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					// The follow-up steps run only while pos still fits productDocs, since the
					// list may have been reset during the save.
					if (productDocs.size() > pos) {
						if (!productDocs.get(pos).getAuthor().equals(userId)) {
							addToNotificationHistory(
									"liked your post.",
									postId,
									productDocs.get(pos).getAuthor());
						}
						grantPublicAccessToDoc(res.value());
						updateProductLikeCount(pos, true, view);
					}
				} else {
					pBar.setVisibility(View.GONE);
					Toast.makeText(act, getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		Criteria userFilter = BaasQuery.builder()
				.where("_author =?").whereParams(productDocs.get(pos).getAuthor())
				.criteria();
		BaasDocument.fetchAll("User_Info", userFilter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							if (res.value().size() > 0) {
								BaasDocument doc = res.value().get(0);
								// Read-modify-write on the client: a missing Like_Count counts as
								// 0, so the first like stores 1.
								doc.put("Like_Count",
										doc.getInt("Like_Count", 0) + 1);
								doc.save(NOOP);
							}
						}
					}
				});
	}

	/**
	 * Undoes a like: finds this user's Products_Likes entry for the product and deletes it, then
	 * lowers the product count. At the same time it subtracts 1 from the author's Like_Count. The
	 * first match is taken, so the like entry must exist.
	 */
	void removeProductLikeEntry(final int pos, final View view) {
		String postId = productDocs.get(pos).getId();
		String userId = SharedPreferenceWriter.getInstance(act).getString(
				"email");
		Criteria filter = BaasQuery.builder()
				.where("Post_Id=? AND User_id=?").whereParams(postId, userId)
				.criteria();
		BaasDocument.fetchAll("Products_Likes", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							BaasDocument doc = res.value().get(0);
							deleteLikeEntry(pos, doc, view);
						} else {
							Toast.makeText(act, getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});
		Criteria userFilter = BaasQuery.builder()
				.where("_author =?").whereParams(productDocs.get(pos).getAuthor())
				.criteria();
		BaasDocument.fetchAll("User_Info", userFilter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							if (res.value().size() > 0) {
								BaasDocument doc = res.value().get(0);
								doc.put("Like_Count",
										doc.getInt("Like_Count", 0) - 1);
								doc.save(NOOP);
							}
						}
					}
				});
	}

	/**
	 * Deletes one like entry and, only on success, lowers the product's like count for the row at
	 * pos.
	 */
	void deleteLikeEntry(final int pos, BaasDocument doc, final View view) {
		doc.delete(new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> res) {
				if (res.isSuccess()) {
					updateProductLikeCount(pos, false, view);
				} else {
					Toast.makeText(act, getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Changes the product's Product_Like_Count by one and saves it, and only after the save
	 * succeeds updates the local Product and refreshes the list. Likes, not unlikes, also send an
	 * analytics event tagged natural or regular by the chemical-free flag.
	 */
	void updateProductLikeCount(final int pos, final boolean increase,
			final View view) {
		final BaasDocument doc = productDocs.get(pos);
		if (!pBar.isShown()) {
			pBar.setVisibility(View.VISIBLE);
		}
		if (increase) {
			if (doc.getBoolean("Product_Chem_Free", false)) {
				getTracker()
						.send(new HitBuilders.EventBuilder()
								.setCategory("Product Page").setAction("Post")
								.setLabel("LikeProductPostNatural")
								.setValue(1).build());
			} else {
				getTracker()
						.send(new HitBuilders.EventBuilder()
								.setCategory("Product Page").setAction("Post")
								.setLabel("LikeProductPost").setValue(1).build());
			}
		}
		// The count is stored as a string. An empty value counts as "0", so "" becomes "1" on a
		// like and "7" becomes "8"; a null or non-numeric value makes this step throw.
		String likeCount = doc.getString("Product_Like_Count");

		if (likeCount.equals(""))
			likeCount = "0";

		String newCount;

		if (increase) {
			newCount = String.valueOf(Integer.parseInt(likeCount) + 1);
		} else {
			newCount = String.valueOf(Integer.parseInt(likeCount) - 1);
		}

		doc.put("Product_Like_Count", newCount);

		doc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					if (increase) {
						products.get(pos).increaseLikeCount();
					} else {
						products.get(pos).decreaseLikeCount();
					}
					grantPublicAccessToDoc(res.value());
					productsAdapter.notifyDataSetChanged();
					pBar.setVisibility(View.GONE);
				} else {
					pBar.setVisibility(View.GONE);
					Toast.makeText(act, getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Grants every permission on the document to the registered role; only a failure is reported,
	 * by a network-error toast.
	 */
	void grantPublicAccessToDoc(final BaasDocument doc) {
		doc.grantAll(Grant.ALL, "registered", new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> res) {
				if (!res.isSuccess()) {
					pBar.setVisibility(View.GONE);
					Toast.makeText(act, getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Finds the newest Like notification from the current user to the owner for this product. If
	 * one exists, its count is raised; otherwise a new notification is created and pushed.
	 */
	void addToNotificationHistory(final String msg, final String productId,
			final String postOwner) {
		String email = SharedPreferenceWriter.getInstance(act).getString(
				"email");
		Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =? AND Post_Type =? AND To_Id = ? AND Type =?")
				.whereParams(email, productId, "Product", postOwner,
						"Like").orderBy("Time desc").criteria();
		BaasDocument.fetchAll("Notifications", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							List<BaasDocument> docs = res.value();
							if (docs.size() > 0) {
								editNotificationCount(docs.get(0));
							} else {
								createNotificationEntry(msg, productId,
										postOwner);
							}
						}
					}
				});
	}

	/**
	 * Stores an unread Like notification with Count "1" as a string and the current time in
	 * milliseconds. After saving, it pushes a liked-your-post message to the owner and grants the
	 * owner update rights on it.
	 */
	void createNotificationEntry(String msg, String productId,
			final String postOwner) {
		BaasDocument doc = new BaasDocument("Notifications");
		doc.put("To_Id", postOwner);
		doc.put("Post_Type", "Product");
		doc.put("Post_Id", productId);
		doc.put("Message", msg);
		doc.put("Status", "Unread");
		doc.put("Temp_Status", "Unread");
		doc.put("Type", "Like");
		doc.put("Count", "1");
		doc.put("Time", System.currentTimeMillis());
		doc.save(new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					String name = SharedPreferenceWriter.getInstance(act)
							.getString("name");
					String email = SharedPreferenceWriter.getInstance(act)
							.getString("email");
					JsonObject msgObj = new JsonObject();
					msgObj.put("push_msg", name + " liked your post!");
					msgObj.put("push_id", "");
					msgObj.put("push_from_id", email);
					msgObj.put("push_from_name", name);
					msgObj.put("Image_Id", "");
					// The push type is the entry at index 1 of the configured push type array.
					msgObj.put("push_type", MyConstant.PUSH_TYPES_ARR[1]);
					GCMPush.sendPush(act, postOwner, msgObj);
					grantAllAccess(res.value());
				}
			}
		});
	}

	/**
	 * Count is kept as a string, so it is parsed, raised and written back: "3" becomes "4". A
	 * non-numeric Count makes parseInt throw.
	 */
	void editNotificationCount(final BaasDocument doc) {
		int count = Integer.parseInt(doc.getString("Count"));
		count++;
		doc.put("Count", "" + count);
		doc.save(new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					grantAllAccess(res.value());
				}
			}
		});
	}

	/**
	 * Grants update rights only to the user named in To_Id, which lets the recipient change the
	 * notification's status; the result is ignored.
	 */
	void grantAllAccess(BaasDocument doc) {
		doc.grant(Grant.UPDATE, doc.getString("To_Id"), new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> res) {
			}
		});
	}

	/**
	 * Custom confirmation dialog; OK starts the report chain for the product at pos and closes the
	 * dialog.
	 */
	void showReportDialog(final int pos) {
		final Dialog dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.report_dialog);
		TextView okTv = (TextView) dialog.findViewById(R.id.ok_tv);
		TextView cancelTv = (TextView) dialog.findViewById(R.id.cancel_tv);
		okTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkReportedPosts(pos);
				dialog.cancel();
			}
		});
		cancelTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * First step of reporting: if the current user already has a Reported_Posts entry for this
	 * product, it only shows a toast. Otherwise it moves on to save the report.
	 */
	void checkReportedPosts(final int pos) {
		String postId = products.get(pos).getId();
		String email = SharedPreferenceWriter.getInstance(act).getString(
				"email");
		Criteria filter = BaasQuery.builder()
				.where("_author =? AND Post_Id =?")
				.whereParams(email, postId).criteria();
		pBar.setVisibility(View.VISIBLE);
		BaasDocument.fetchAll("Reported_Posts", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {
							if (res.value().size() > 0) {
								pBar.setVisibility(View.GONE);
								Toast.makeText(
										act,
										getString(R.string.already_reported),
										Toast.LENGTH_LONG).show();
							} else {
								addToReportedPosts(pos);
							}
						} else {
							pBar.setVisibility(View.GONE);
							Toast.makeText(
									act,
									getString(R.string.toast_something_went_wrong),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Saves the report entry, then continues to loginAsAdmin; if the save fails, only the spinner
	 * is hidden.
	 */
	void addToReportedPosts(final int pos) {
		String postId = products.get(pos).getId();
		BaasDocument doc = new BaasDocument("Reported_Posts");
		doc.put("Post_Id", postId);
		doc.save(new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					loginAsAdmin(pos);
				} else {
					pBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Logs in with the configured admin account to read, from its private scope, the mail account
	 * credentials and the report recipient. It stores the recipient in preferences for SendMail,
	 * then starts the mail task. This replaces the current session, which rollbackLogin restores
	 * later.
	 */
	void loginAsAdmin(final int pos) {
		BaasUser admin = BaasUser.withUserName(MyConstant.ADMIN_USERNAME);
		admin.setPassword(MyConstant.ADMIN_PASSWORD);
		admin.login(new BaasHandler<BaasUser>() {
			@Override
			public void handle(BaasResult<BaasUser> res) {
				if (res.isSuccess()) {
					BaasUser admin = res.value();
					JsonObject obj = admin.getScope(Scope.PRIVATE);
					String email = obj.getString("email");
					String pwd = obj.getString("Password");
					SharedPreferenceWriter.getInstance(act).writeStringValue("report_email", obj.getString("report_email"));

					SendMail mail = new SendMail();
					mail.execute(email, pwd, products.get(pos).getId());
				} else {
					pBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Sends the report mail on a background thread. params are the sender account, its password
	 * and the product id. Mail errors are caught and printed, so onPostExecute always runs and the
	 * user's session is always restored.
	 */
	class SendMail extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			rollbackLogin();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// The recipient comes from the preference written in loginAsAdmin just before this
				// task started.
				GMailSender sender = new GMailSender(params[0], params[1]);
				sender.sendMail("Reported Post", "Reported PostId - "
						+ params[2], "Product Reports",
						SharedPreferenceWriter.getInstance(act).getString(
								"report_email"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Logs back in as the stored user after the report mail, decrypting the saved password with
	 * the app key. The final toast thanks the user only if this login succeeds, whatever happened
	 * to the mail.
	 */
	void rollbackLogin() {
		String userEmail = SharedPreferenceWriter.getInstance(act).getString(
				"email");
		String userPwd = SharedPreferenceWriter.getInstance(act).getString(
				"pwd");
		BaasUser user = BaasUser.withUserName(userEmail);
		user.setPassword(new Encryption().decrypt(MyConstant.ENCRYPTION_KEY, userPwd));
		user.login(new BaasHandler<BaasUser>() {
			@Override
			public void handle(BaasResult<BaasUser> res) {
				pBar.setVisibility(View.GONE);
				Toast.makeText(act,
						getString(res.isSuccess() ? R.string.thanks_for_reporting : R.string.toast_something_went_wrong),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Suspends every list request so its callback, which touches views and lists, is not delivered
	 * to a destroyed view, then lets the base class finish.
	 */
	@Override
	public void onDestroyView() {
		if (myProductsToken != null) {
			myProductsToken.suspend();
		}
		if (allProductsToken != null) {
			allProductsToken.suspend();
		}
		if (favouriteProductsToken != null) {
			favouriteProductsToken.suspend();
		}
		if (specialProductsToken != null) {
			specialProductsToken.suspend();
		}
		super.onDestroyView();
	}
}
