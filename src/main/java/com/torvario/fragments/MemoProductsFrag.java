/*
 * A two-tab product screen in which a ViewPager holds a product list page and an add-product page,
 * and two tappable header layouts both drive the pager and show which page is selected.
 * onCreateView inflates the layout once and reuses the cached view on later calls. initViews must
 * run before initialiseViewPager registers the page listener, because onPageSelected restyles
 * those header views. The fragment arguments "image" and "tab" are passed to the add page and pick
 * the starting page. When the view is torn down, any non-null request tokens on the list page are
 * aborted.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvario.adapters.MyPagerAdapter;
import com.torvario.adapters.ViewPagerAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.List;
import java.util.Vector;

public class MemoProductsFrag extends TrackedFragment implements OnPageChangeListener, OnClickListener{
	 private View rootView;
	TextView viewProductsTv, addProductsTv;
	LinearLayout viewProductsLayout, addProductsLayout;
	private ViewPager mViewPager;
	FragmentTransaction transaction;
	ViewPagerAdapter adapter;
	FragmentManager manager;
	FragmentActivity act;
	private MyPagerAdapter mPagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 act = getActivity();
		// The cached rootView keeps the pages and their state across recreation. In the else
		// branch it is detached from its old parent, since a view that still has a parent cannot
		// be returned for a new container.
		if (rootView == null){
		rootView = inflater.inflate(R.layout.memo_products_frag, container, false);
		initViews();
		// The child fragment manager hosts the nested pages and must be set before
		// initialiseViewPager passes it to the adapters.
		manager = getChildFragmentManager();
		initialiseViewPager();
		}
		else {
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus returns null when nothing has focus, so the catch makes hiding the
		// keyboard best effort rather than a crash.
		try{
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){
			e.printStackTrace();
		}
		act.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		((MenuAct) act).setHeaderTxt(getString(R.string.header_product).toUpperCase());
		((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct) act).setTopSearchVisibility(View.GONE);
		return rootView;
	}

	void initViews() {
		viewProductsLayout  = (LinearLayout)rootView.findViewById(R.id.view_products_ll);
		addProductsLayout = (LinearLayout)rootView.findViewById(R.id.add_products_ll);
		viewProductsLayout.setOnClickListener(this);
		addProductsLayout.setOnClickListener(this);

		viewProductsTv = (TextView) rootView.findViewById(R.id.view_products_tab);
		viewProductsTv.setText(getString(R.string.text_memo_view_products).toUpperCase());
		addProductsTv = (TextView)rootView.findViewById(R.id.add_products_tab);
		addProductsTv.setText(getString(R.string.text_memo_add_products).toUpperCase());
		// These lines mark page 0 as selected at start-up, with a bottom padding of 10 and bold
		// text, the same styling onPageSelected gives page 0.
		viewProductsLayout.setPadding(0, 0, 0, 10);
		viewProductsTv.setTextAppearance(act, R.style.boldText);

	}


	private void initialiseViewPager() {

		// The page order is fixed: index 0 is ProductsFrag and index 1 is AddProductFrag.
		// onPageSelected, onDestroyView and the getters all cast or fetch by these indices.
		List<Fragment> fragments = new Vector<Fragment>();
		Fragment productsFrag = new ProductsFrag();
		Bundle bundle = new Bundle();
		bundle.putString("email", SharedPreferenceWriter.getInstance(act).getString("email"));
		productsFrag.setArguments(bundle);
		fragments.add(productsFrag);
		Fragment addFrag = new AddProductFrag();

		// The "image" argument reaches the add page only when the key is present; otherwise that
		// page gets no arguments.
		if(getArguments() != null && getArguments().containsKey("image")){

			Bundle bundle1 = new Bundle();
			bundle1.putString("image", getArguments().getString("image"));
			addFrag.setArguments(bundle1);
		}
		fragments.add(addFrag);
		mPagerAdapter = new MyPagerAdapter(manager, fragments);
		mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		adapter = new ViewPagerAdapter(manager);

		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);

		// getInt returns 0 when "tab" is missing, so the pager opens on the list page unless "tab"
		// is exactly 1.
		if(getArguments() != null && getArguments().getInt("tab") == 1){
			mViewPager.setCurrentItem(1);
		}
	}


	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * This runs on every page change, including those started by header clicks through
	 * setCurrentItem, and moves the padding and bold style to the header of the selected page.
	 */
	@Override
	public void onPageSelected(int arg0) {

		InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		try{
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){
			e.printStackTrace();
		}


		if (arg0 == 0) {
			// Going back to page 0 restores the add tab's title, which setAddProductTitle may have
			// changed.
			setAddProductTitle(getString(R.string.text_memo_add_products).toUpperCase());
			viewProductsLayout.setPadding(0, 0, 0, 10);
			addProductsLayout.setPadding(0, 0, 0, 0);
			viewProductsTv.setTextAppearance(act, R.style.boldText);
			addProductsTv.setTextAppearance(act, R.style.normalText);
		}
		else{
			viewProductsLayout.setPadding(0, 0, 0, 0);
			addProductsLayout.setPadding(0, 0, 0, 10);
			viewProductsTv.setTextAppearance(act, R.style.normalText);
			addProductsTv.setTextAppearance(act, R.style.boldText);
			// Each switch to page 1 clears the add form. The cast holds only while index 1 is an
			// AddProductFrag.
			AddProductFrag fragment = (AddProductFrag) mPagerAdapter.getItem(1);
			fragment.resetFormData();
		}
	}

	@Override
	public void onClick(View v) {
		// Header ids map to page indices 0 and 1; any other id is ignored.
		switch(v.getId()){
		case R.id.view_products_ll:

			mViewPager.setCurrentItem(0);
			break;
		case R.id.add_products_ll:
			mViewPager.setCurrentItem(1);
			break;
		}

	}

	/**
	 * This needs mViewPager, so it only works after onCreateView has run.
	 */
	public void setCurrentPageViewPager(int val){
		mViewPager.setCurrentItem(val);
	}
	public  Fragment getAddProductFrag(){
		return mPagerAdapter. getItem(1);
	}
	public  Fragment getViewProductFrag(){
		return mPagerAdapter. getItem(0);
	}

	public void setAddProductTitle(String val){
		addProductsTv.setText(val);
	}

	public ViewPagerAdapter getAdapter(){
		return adapter;
	}

	/**
	 * Page 0 is replaced by the given fragment, and a fresh AddProductFrag is built, so the
	 * current add page and its form are dropped.
	 */
	public void setPagerAdapter(Fragment f){
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(f);
		Fragment addFrag = new AddProductFrag();

		if(getArguments() != null && getArguments().containsKey("image")){

			Bundle bundle = new Bundle();
			bundle.putString("image", getArguments().getString("image"));
			addFrag.setArguments(bundle);
		}
		fragments.add(addFrag);
		mPagerAdapter = new MyPagerAdapter(manager, fragments);
		mViewPager.setAdapter(mPagerAdapter);
	}

	@Override
	public void onDestroyView() {

		// If page 0 is not a ProductsFrag, the cast throws and the catch skips all the aborts;
		// otherwise each non-null token is aborted in turn.
		try{
			ProductsFrag prodFrag = (ProductsFrag)mPagerAdapter.getItem(0);
			
			if(prodFrag.allProductsToken != null)
				prodFrag.allProductsToken.abort();
			
			if(prodFrag.myProductsToken != null)
				prodFrag.myProductsToken.abort();
			
			if(prodFrag.favouriteProductsToken != null)
				prodFrag.favouriteProductsToken.abort();
			
			if(prodFrag.specialProductsToken != null)
				prodFrag.specialProductsToken.abort();
			
			
		}catch(Exception e){
			e.printStackTrace();
		}



		super.onDestroyView();
	}
	
	
	
	
}
