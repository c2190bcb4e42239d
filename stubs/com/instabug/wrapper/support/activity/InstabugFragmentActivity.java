// Stand-in for Instabug's com.instabug.wrapper.support.activity.InstabugFragmentActivity (absent from the
// served Instabug): the base class of AuthenticationAct, a plain FragmentActivity here.
package com.instabug.wrapper.support.activity;

import android.support.v4.app.FragmentActivity;

public class InstabugFragmentActivity extends FragmentActivity {
}
