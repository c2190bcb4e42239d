/*
 * Shows a help page in a WebView. When the host is a MenuAct, it also sets the header to the
 * upper-cased help title, shows the top menu and hides search. The inflated view is kept and
 * reused across onCreateView calls, so the page loads only once.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.torvario.app.MenuAct;
import com.torvario.app.R;

public class HelpFrag extends Fragment {
    private View rootView;

    FragmentActivity act;
    FragmentManager manager;
    FragmentTransaction transaction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        act = getActivity();
        manager = act.getSupportFragmentManager();

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.terms_of_use_frag, container, false);
            initViews();
        } else {
            // A kept view may still sit in its old parent, and removing it lets it be returned
            // again. A null parent throws, which is only logged.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        // Any other host activity skips the header calls and gets only the keyboard and input-mode
        // changes.
        if (act instanceof MenuAct) {
            ((MenuAct) act).setHeaderTxt(getString(R.string.text_help).toUpperCase());
            ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
            ((MenuAct) act).setTopSearchVisibility(View.GONE);
        }
        return rootView;
    }

    void initViews() {
        WebView webview = (WebView) rootView.findViewById(R.id.webview);
        // Loads a fixed remote help URL, and only on first inflation.
        webview.loadUrl("http://www.app-site.example/help");
    }
}
