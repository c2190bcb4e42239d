/*
 * Screen for adding a recipe. It inflates add_recipe_frag once and reuses it, hides the soft
 * keyboard, and shows the top menu without search on the hosting MenuAct.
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

import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.sharedpreference.SharedPreferenceWriter;

public class AddRecipeFrag extends TrackedFragment{

    FragmentActivity act;
    private View rootView;
    FragmentManager manager;
    FragmentTransaction transaction;
    SharedPreferenceWriter writer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity, fragment manager and preference writer are refreshed on every
        // onCreateView, before the cached-view check, so they follow the current activity even
        // when rootView is reused.
        act = getActivity();
        manager = act.getSupportFragmentManager();
        writer = SharedPreferenceWriter.getInstance(act);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.add_recipe_frag, container, false);
            initViews();
        } else {
            // Detaches a reused view from its previous container, since a view can have only one
            // parent; a null parent throws and the exception is caught.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct) act).setTopSearchVisibility(View.GONE);

        return rootView;
    }

    /**
     * Runs only on the first inflation and binds no views.
     */
    void initViews() {

    }
}
