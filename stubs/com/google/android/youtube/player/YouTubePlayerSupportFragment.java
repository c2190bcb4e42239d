// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment, which is not served:
// its view is the player; initialize reports success with it once the view exists.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private YouTubePlayer.OnInitializedListener listener;
	private YouTubePlayerView player;

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		this.listener = listener;
		if (player != null)
			report();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		player = new YouTubePlayerView(getActivity());
		if (listener != null)
			report();
		return player;
	}

	@Override
	public void onDestroyView() {
		player = null;
		super.onDestroyView();
	}

	/** The stand-in keeps no player state over a restore, so it is never restored. */
	private void report() {
		listener.onInitializationSuccess(this, player, false);
	}
}
