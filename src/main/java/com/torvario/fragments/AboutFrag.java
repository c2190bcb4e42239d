/*
 * Fragment that shows the about text from string resources and, on each view creation, hides the
 * soft keyboard and sets the header and top bars of the hosting MenuAct.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.torvario.app.MenuAct;
import com.torvario.app.R;

public class AboutFrag extends TrackedFragment{
    /**
     * Inflated once and reused across onCreateView calls, so initViews runs only on the first
     * inflation.
     */
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.about_frag, container, false);

            initViews();

        } else {
            // A reused view may still be attached to its old container, and a view can have only
            // one parent, so it is detached before being returned; a null parent throws and the
            // exception is caught.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus; the exception that follows is caught so
        // that hiding the keyboard never stops view creation.
        try{
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){
            e.printStackTrace();
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        ((MenuAct) getActivity()).setHeaderTxt(getString(R.string.text_about_curly).toUpperCase());
        ((MenuAct) getActivity()).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct) getActivity()).setTopSearchVisibility(View.GONE);

        return rootView;
    }
    void initViews(){
        TextView tv=(TextView)rootView.findViewById(R.id.tv);
        String txt=getResources().getString(R.string.about);
        tv.setText(txt);
    }
}
