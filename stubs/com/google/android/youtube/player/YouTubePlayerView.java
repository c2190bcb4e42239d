// Stand-in for the YouTube Android Player API's YouTubePlayerView, which is not served: the player's
// view, which takes the video id it is given and shows it.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer {

	private String videoId;

	public YouTubePlayerView(Context context) {
		this(context, null);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.BLACK);
		setTextColor(Color.WHITE);
	}

	@Override
	public void setShowFullscreenButton(boolean show) {
		// the stand-in has no fullscreen button
	}

	@Override
	public void cueVideo(String videoId) {
		this.videoId = videoId;
		setText("YouTube video " + videoId);
	}

	/** The video cued, or null. */
	public String getVideoId() {
		return videoId;
	}
}
