/*
 * Tracked fragment base that holds a PageFragmentListener for subclasses and a child-showing flag
 * that subclasses can read.
 */
package com.torvario.fragments;

import com.torvario.app.PageFragmentListener;

public class BaseFragment extends TrackedFragment {
	
	protected PageFragmentListener mListener;

	private boolean mShowingChild;
	
	public BaseFragment(){
		
	}
	
	protected boolean isShowingChild(){
		return mShowingChild;
	}
	
	public void setShowingChild(boolean value){
		mShowingChild=value;
	}

}
