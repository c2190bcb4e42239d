/*
 * Hosts a ViewPager with a single child fragment chosen from this fragment's arguments.
 * ProductsFrag is used normally, and AddProductFrag is used when "return" is true. On each view
 * creation it hides the keyboard and sets the MenuAct header, top menu and search visibility.
 * passProduct pops the activity back stack and hands a bundle to the target WhatsOnFrag.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.torvario.adapters.MyPagerAdapter;
import com.torvario.adapters.ViewPagerAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;

import java.util.List;
import java.util.Vector;

public class MainProductsFrag extends TrackedFragment{
	private View rootView;
    FragmentTransaction transaction;
    FragmentManager manager;
    FragmentActivity act;
    ViewPagerAdapter adapter;
    private MyPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		act = getActivity();
		// The pager and its child fragment are built only when the view is first inflated; on
		// reuse the cached view is detached from its old parent and returned.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.products_frag, container, false);
            initViews();
            manager = act.getSupportFragmentManager();
            initialiseViewPager();
		} else {
			// If there is already a rootView, detach it from its old parent and reuse it
			try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }catch (Exception e){
                e.printStackTrace();
            }
		}
		// hide the keyboard when the fragment opens
		InputMethodManager inputManager = (InputMethodManager)
                act.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() may be null; that exception is caught and the keyboard is left as is.
		try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }catch(Exception e){
            e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
        ((MenuAct) act).setHeaderTxt(getString(R.string.header_product).toUpperCase());
        ((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
    	((MenuAct)act).setTopSearchVisibility(View.GONE);
        return  rootView;
	}
	
	void initViews(){
		
	}

    private void initialiseViewPager() {
        List<Fragment> fragments = new Vector<Fragment>();
        // getArguments() must be non-null here or this throws. A missing "return" key reads as
        // false, so ProductsFrag is chosen.
        if (!getArguments().getBoolean("return")) {
            Fragment productsFrag = new ProductsFrag();
            Bundle bundle1 = new Bundle();
            // With a Post_Id, the child gets Post_Id and email; otherwise it gets email and Name.
            if (getArguments().getString("Post_Id") != null) {
                bundle1.putString("Post_Id", getArguments().getString("Post_Id"));
                bundle1.putString("email",getArguments().getString("email"));
            } else {
                bundle1.putString("email", getArguments().getString("email"));
                bundle1.putString("Name",getArguments().getString("Name"));
            }
            productsFrag.setArguments(bundle1);
            fragments.add(productsFrag);
        } else {
            Fragment addProductFrag = new AddProductFrag();
            Bundle bundle = new Bundle();
            bundle.putBoolean("return", true);
            // "post" is copied only when present, so AddProductFrag may receive just the return
            // flag.
            if(getArguments().containsKey("post"))
            bundle.putParcelable("post",getArguments().getParcelable("post"));
            addProductFrag.setArguments(bundle);
            fragments.add(addProductFrag);
        }
        // The child manager keeps the pager's fragment nested under this fragment, and the list
        // always holds exactly one entry.
        mPagerAdapter = new MyPagerAdapter(getChildFragmentManager(),fragments);
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
    }
    /**
     * Position 0 is the single fragment added in initialiseViewPager, which is an AddProductFrag
     * only when "return" was true.
     */
    public Fragment getAddProductFrag(){
        return mPagerAdapter.getItem(0) ;
    }

    /**
     * Pops the top entry of the activity's back stack before passing the bundle on. The target
     * fragment must be a WhatsOnFrag, or the cast throws.
     */
    public void passProduct(Bundle bundle) {
        manager.popBackStack();
        ((WhatsOnFrag)getTargetFragment()).addProduct(bundle);
    }
}
