/*
 * Lets the user pick one of four interface languages, each shown as a label and a check image. The
 * stored "language" preference decides which check is selected when the view is built. Tapping an
 * unselected choice updates the checks, writes its code to preferences and calls setLanguage. That
 * method applies the code as the locale of the activity resources, and restartInLocale makes it
 * the default and recreates the activity so every screen reloads its strings.
 */
package com.torvario.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.Locale;

public class LanguageFrag extends TrackedFragment implements
View.OnClickListener {

private View rootView;
FragmentActivity act;
FragmentManager manager;
FragmentTransaction transaction;
SharedPreferenceWriter writer;
ImageView engIv, frIv,esIv,ptIv;
TextView englishTv, frenchTv, spanishTv,portuTv;
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	act = getActivity();
	manager = act.getSupportFragmentManager();
	writer = SharedPreferenceWriter.getInstance(act);
	// The view is built once per instance; on later calls it is detached from its previous parent
	// before being returned again.
	if (rootView == null) {
		rootView = inflater.inflate(R.layout.language_frag, container,
				false);
		initViews();
	} else {
		try {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	InputMethodManager inputManager = (InputMethodManager) act
			.getSystemService(Context.INPUT_METHOD_SERVICE);
	// getCurrentFocus can be null; the catch absorbs that.
	try{inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
			.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);}catch (Exception e) {
        e.printStackTrace();
	}

	act.getWindow()
			.setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
	((MenuAct)act).setHeaderTxt(getString(R.string.header_language).toUpperCase());
	((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
	((MenuAct)act).setTopSearchVisibility(View.GONE);
	return rootView;
}

void initViews() {
	englishTv = (TextView) rootView.findViewById(R.id.eng_tv);
	englishTv.setOnClickListener(LanguageFrag.this);
	frenchTv = (TextView) rootView.findViewById(R.id.fr_tv);
	frenchTv.setOnClickListener(LanguageFrag.this);
	spanishTv = (TextView) rootView.findViewById(R.id.es_tv);
	spanishTv.setOnClickListener(LanguageFrag.this);
	portuTv = (TextView) rootView.findViewById(R.id.pt_tv);
	portuTv.setOnClickListener(LanguageFrag.this);
	
	engIv = (ImageView) rootView.findViewById(R.id.eng_chk);
	engIv.setOnClickListener(LanguageFrag.this);
	frIv = (ImageView) rootView.findViewById(R.id.fr_chk);
	frIv.setOnClickListener(LanguageFrag.this);
	esIv = (ImageView) rootView.findViewById(R.id.es_chk);
	esIv.setOnClickListener(LanguageFrag.this);
	ptIv = (ImageView) rootView.findViewById(R.id.pt_chk);
	ptIv.setOnClickListener(LanguageFrag.this);
	String language = writer.getString("language");
	// Any stored value other than en, es or pt, fr included, selects the French check.
	if(language.equalsIgnoreCase("en"))
		engIv.setSelected(true);
	else if(language.equalsIgnoreCase("es"))
		esIv.setSelected(true);
	else if(language.equalsIgnoreCase("pt"))
		ptIv.setSelected(true);
	else
		frIv.setSelected(true);
}

@Override
public void onClick(View v) {
	// Each label and its check image share a case, so tapping either one selects the same
	// language.
	switch (v.getId()) {
	case R.id.eng_tv:
	case R.id.eng_chk:
		// Tapping the language already selected does nothing, so the activity is not recreated
		// needlessly.
		if (!engIv.isSelected()) {
			engIv.setSelected(true);
			frIv.setSelected(false);
			esIv.setSelected(false);
			ptIv.setSelected(false);
			writer.writeStringValue("language", "en");
			setLanguage();
		} 
		break;
	case R.id.fr_tv:
	case R.id.fr_chk:
		if (!frIv.isSelected()) {
			frIv.setSelected(true);
			engIv.setSelected(false);
			esIv.setSelected(false);
			ptIv.setSelected(false);
			writer.writeStringValue("language", "fr");
			setLanguage();
		} 
		break;
		case R.id.pt_tv:
		case R.id.pt_chk:
		if (!ptIv.isSelected()) {
			frIv.setSelected(false);
			engIv.setSelected(false);
			esIv.setSelected(false);
			ptIv.setSelected(true);
			writer.writeStringValue("language", "pt");
			setLanguage();
		} 
		break;
		case R.id.es_tv:
		case R.id.es_chk:
		if (!esIv.isSelected()) {
			frIv.setSelected(false);
			engIv.setSelected(false);
			esIv.setSelected(true);
			ptIv.setSelected(false);
			writer.writeStringValue("language", "es");
			setLanguage();
		} 
		break;
	default:
		break;
	}
}
/**
 * Reads back the code just written, so the preference and the applied locale stay the same; for
 * "pt" the resources switch to new Locale("pt").
 */
void setLanguage(){
	 String languageToLoad=writer.getString("language"); 
	    Resources res = act.getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    conf.locale = new Locale(languageToLoad);
	    res.updateConfiguration(conf, dm);
	    restartInLocale(conf.locale);
}
private void restartInLocale(Locale locale) {
    Locale.setDefault(locale);//set new locale as default
    Configuration config = new Configuration();//create Configuration
    config.locale = locale;//set config locale as selected locale
    Resources resources = getResources();//get resources
    resources.updateConfiguration(config, resources.getDisplayMetrics());//update configuration
    // Recreating rebuilds the activity and its fragments so their layouts pick up the new locale's
    // strings.
    act.recreate();
    // Shown through the activity context, and the text comes from the resources just updated, so
    // it appears in the newly selected language.
    Toast.makeText(act, getString(R.string.toast_language_changed), Toast.LENGTH_SHORT).show();
  }
}
