package com.torvario.app;

// The type of BaseFragment.mListener, which no screen sets.
public interface PageFragmentListener {
}
