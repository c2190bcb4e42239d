/*
 * Shows the terms of use in a WebView loaded from a fixed web address, with a progress dialog from
 * the start of loading until onPageFinished cancels it. The view is inflated once and reused, as
 * on the settings screen. A second route, fetchTermsFile, streams the "Terms" asset, writes it to
 * terms.html in the app's private files directory through writeToFile, and loads that file into
 * the same WebView. onDestroyView deletes that file.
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
import android.widget.Toast;

import com.baasbox.android.BaasAsset;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TermsFrag extends TrackedFragment
{
	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;
	private View rootView;
	CircleProgressDialog pDialog;
	WebView webview;
	/**
	 * Fixed path inside the app's private files directory, set in initViews. Because initViews
	 * runs on the first onCreateView, the path is set before any onDestroyView reads it.
	 */
	File termsFile;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		act=getActivity();
		manager = act.getSupportFragmentManager();
		
		if(rootView==null)
		{
			rootView = inflater.inflate(R.layout.terms_of_use_frag, container, false);
			initViews();
		}else
		{
			try {
				ViewGroup parent=(ViewGroup)rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Hide keyboard!
        InputMethodManager inputManager = (InputMethodManager) 
        act.getSystemService(Context.INPUT_METHOD_SERVICE); 
        try{
        	inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 
                    InputMethodManager.HIDE_NOT_ALWAYS);	
        }catch(Exception e){
        	e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        
		if(act instanceof MenuAct){
			((MenuAct)act).setHeaderTxt(getString(R.string.text_terms).toUpperCase());
			((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
			((MenuAct)act).setTopSearchVisibility(View.GONE);
		}
		
		return rootView;
	}
	
	void initViews()
	{
		pDialog = new CircleProgressDialog(act);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(getString(R.string.please_wait));
		// Shown before the page load begins; the WebViewClient's onPageFinished cancels it.
		pDialog.show();
		
		termsFile = new File(act.getFilesDir(), "terms.html");
		
		webview = (WebView)rootView.findViewById(R.id.webview);
		
		webview.loadUrl("http://www.site.example/page-section/terms-of-use/");
		
		webview.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageFinished(WebView view, String url) {
				pDialog.cancel();
			}
		});
		
	}
	
	void fetchTermsFile()
	{
		pDialog.show();
		
		// The whole asset arrives as one byte array. A write error is only logged, and the dialog
		// is cancelled in every outcome.
		BaasAsset.streamAsset("Terms", new BaasHandler<byte []>()
		{
			@Override
			public void handle(BaasResult<byte []> res) 
			{
				if(res.isSuccess())
				{
					
					try {
						writeToFile(res.value());
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					pDialog.cancel();
				}
				else{
					pDialog.cancel();
					Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Overwrites terms.html with the given bytes, then points the WebView at the file. If the file
	 * cannot be opened, the error is logged and the WebView keeps its current page. Other IO
	 * errors propagate to the caller.
	 */
	public void writeToFile(byte[] array) throws IOException {
		 
	    FileOutputStream fos;
	    
		try {
			fos = new FileOutputStream(termsFile);
			fos.write(array);
		    fos.close();
		    
			webview.loadUrl("file:///"+termsFile.getAbsolutePath());
		    
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroyView() {
		
		//Delete terms file from File system
		if(termsFile.exists())
			termsFile.delete();
		
		super.onDestroyView();
	}
}
