package com.torvario.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

// Made by the products screens but given no pages and shown by no pager.
public class ViewPagerAdapter extends MyPagerAdapter {

	public ViewPagerAdapter(FragmentManager fm) {
		super(fm, new ArrayList<Fragment>());
	}
}
