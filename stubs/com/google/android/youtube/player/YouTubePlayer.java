// Stand-in for the YouTube Android Player API's YouTubePlayer (com.google.android.youtube.player),
// which is not served.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void setShowFullscreenButton(boolean show);

	void cueVideo(String videoId);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
	}
}
