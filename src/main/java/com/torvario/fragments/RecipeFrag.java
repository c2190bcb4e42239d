/*
 * Shows the recipes screen. It inflates its layout once, reuses that view on later creations, and
 * sets the host MenuAct header to "RECIPES" with the top menu shown and the search bar hidden. The
 * fragment registers as a page-change and click listener, but its callbacks and setAddRecipeTitle
 * change no state.
 */
package com.torvario.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvario.adapters.MyPagerAdapter;
import com.torvario.adapters.ViewPagerAdapter;
import com.torvario.app.MenuAct;
import com.torvario.app.R;

public class RecipeFrag extends TrackedFragment implements
        ViewPager.OnPageChangeListener, View.OnClickListener {

    FragmentActivity act;
    FragmentManager manager;
    FragmentTransaction transaction;

    TextView addRecipesTv, viewRecipesTv;
    LinearLayout addRecipesLayout, viewRecipesLayout;

    /**
     * Kept for the fragment's life; a later onCreateView detaches it from its old parent and
     * returns it again.
     */
    private View rootView;
    private MyPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    ViewPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        // initialize the context
        act = getActivity();
        // inflate the root layout if its null
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.recipe_frag, container, false);
        } else {
            // Android will not attach a view that already has a parent, so the old parent is
            // dropped first.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((MenuAct) act).setHeaderTxt("RECIPES");
        ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct) act).setTopSearchVisibility(View.GONE);

        // The same view instance is returned on every creation after the first.
        return rootView;
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * The title argument is not stored or shown.
     */
    public void setAddRecipeTitle(String title) {

    }
}
