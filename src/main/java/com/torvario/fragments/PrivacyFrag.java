/*
 * Shows the privacy text by loading a fixed web page into a WebView. A progress dialog covers the
 * page until the WebView reports that loading has finished. The header, top menu and search bar of
 * the host activity are set only when the host is a MenuAct, and the keyboard is hidden on every
 * view creation.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressDialog;

public class PrivacyFrag extends TrackedFragment {

    FragmentActivity act;
    FragmentManager manager;
    FragmentTransaction transaction;

    //Dialog
    CircleProgressDialog pDialog;


    /**
     * Reused across view recreation, so the page is loaded only once per fragment instance.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        // initialize the context
        act = getActivity();

        manager = act.getSupportFragmentManager();



        // inflate the root layout if its null
        if (rootView == null) {
            // Uses the terms-of-use layout, which holds the webview.
            rootView = inflater.inflate(R.layout.terms_of_use_frag, container,
                    false);
            initViews();
        } else {
            // The reused view is detached from its old parent before it is returned again.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }


        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // A null current focus throws here; the exception is caught and the keyboard state is
            // left alone.
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);



        // The instanceof check lets this fragment run under another activity, with the header
        // calls skipped.
        if (act instanceof MenuAct) {
            ((MenuAct) act).setHeaderTxt(getString(R.string.text_privacy).toUpperCase());
            ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
            ((MenuAct) act).setTopSearchVisibility(View.GONE);
        }

        return rootView;
    }

    void initViews() {

        //Dialog
        pDialog = new CircleProgressDialog(act);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(getString(R.string.please_wait));

        // The dialog is shown before the load starts and closed only by onPageFinished below.
        pDialog.show();

        WebView webview = (WebView) rootView.findViewById(R.id.webview);
        webview.loadUrl("http://www.terms.example/page-section/terms-of-use/");

        // The client is attached right after loadUrl, so the finished-page callback for this load
        // still reaches it.
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                pDialog.cancel();
            }


        });
    }
}
