/*
 * Screen for entering a video link, hosted by a MenuAct, whose header and top bars onCreateView
 * sets. onCreateView also makes this fragment the add button's click handler. On click, the
 * trimmed text is checked, the keyboard is hidden, and the link goes as arguments to a new
 * AddPhotoFrag that takes this screen's place in the frame container.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.torvario.app.MenuAct;
import com.torvario.app.R;

/**
 * Takes a pasted YouTube link and opens AddPhotoFrag to post the video.
 */
public class YoutubeLinkFrag extends TrackedFragment implements View.OnClickListener {

    FragmentActivity act;
    FragmentManager manager;
    FragmentTransaction transaction;
    EditText linkEt;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        act = getActivity();
        manager = act.getSupportFragmentManager();
        rootView = inflater.inflate(R.layout.menu_youtube_link, container, false);
        linkEt = (EditText) rootView.findViewById(R.id.menu_youtube_link_et);
        rootView.findViewById(R.id.menu_youtube_add_tv).setOnClickListener(this);

        ((MenuAct) act).setHeaderTxt(getString(R.string.btn_add_video).toUpperCase());
        ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct) act).setTopSearchVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        String url = linkEt.getText().toString().trim();
        // Both tests must pass: the text must match the platform's web URL pattern and contain one
        // of the two host fragments. A well-formed link on any other host gets the toast, and the
        // screen stays.
        if (!Patterns.WEB_URL.matcher(url).matches()
                || !(url.contains("youtube.com/") || url.contains("youtu.be/"))) {
            Toast.makeText(act, getString(R.string.toast_invalid_url), Toast.LENGTH_LONG).show();
            return;
        }
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of the edit field is used because that field holds the keyboard; hiding
        // it before the swap keeps it from staying over the next screen.
        imm.hideSoftInputFromWindow(linkEt.getWindowToken(), 0);

        Fragment frag = new AddPhotoFrag();
        Bundle bundle = new Bundle();
        // The link travels under "Image_Id" with type "video"; the accounts test reads the link
        // back from the added fragment's arguments under that same key.
        bundle.putString("Image_Id", url);
        bundle.putString("type", "video");
        frag.setArguments(bundle);
        // this screen is left first, so that posting or cancelling returns to photos and videos
        manager.popBackStack();
        // The transaction goes on the back stack, so back from the added screen pops it.
        transaction = manager.beginTransaction().replace(R.id.frame_container, frag);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
