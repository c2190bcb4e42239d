/*
 * Embeds a YouTube player that cues the video id given to newInstance and hides the fullscreen
 * button. The player is initialised in onCreate, and a screen view is sent to analytics once the
 * activity exists. When the view is destroyed, the stored position is passed back through
 * bringPost to the target fragment if it is one of four list fragments.
 */
package com.torvario.fragments;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.torvario.app.HairApp;

public class MyYouTubePlayerFrag extends YouTubePlayerSupportFragment {

    /**
     * Sensor portrait requires Gingerbread or later, so older versions fall back to fixed
     * portrait.
     */
    private static final int PORTRAIT_ORIENTATION = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    /**
     * Static, so it is shared by all instances and replaced by each newInstance call.
     */
    static int position;

    YouTubePlayer mPlayer;

    public static MyYouTubePlayerFrag newInstance(String videoId, int position) {
        MyYouTubePlayerFrag.position = position;
        MyYouTubePlayerFrag f = new MyYouTubePlayerFrag();
        Bundle b = new Bundle();
        b.putString("video_id", videoId);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Tracker t = ((HairApp) getActivity().getApplication()).getTracker(HairApp.TrackerName.APP_TRACKER);
        t.setScreenName("Youtube VideoPlayer Page");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void init() {
        initialize("YOUR_YOUTUBE_API_KEY",
                new YouTubePlayer.OnInitializedListener() {

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                        YouTubeInitializationResult error) {
                    }

                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                        YouTubePlayer player, boolean wasRestored) {
                        mPlayer = player;

                        player.setShowFullscreenButton(false);
                        // A restored player keeps its own state, so the video is cued only on a
                        // fresh start; cueVideo loads the video without playing it.
                        if (!wasRestored) {
                            player.cueVideo(getArguments().getString("video_id"));
                        }
                    }
                });
    }


    @Override
    public void onDestroyView() {
        // Only these four fragment types are notified, each with the saved position and true; any
        // other target is ignored.
        if (getTargetFragment() != null) {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof TrendingFrag) {
                ((TrendingFrag) targetFragment).bringPost(
                        position, true);
            } else if (targetFragment instanceof AlikeFrag) {
                ((AlikeFrag) targetFragment).bringPost(
                        position, true);
            } else if (targetFragment instanceof ContactsFrag) {
                ((ContactsFrag) targetFragment).bringPost(
                        position, true);
            } else if (targetFragment instanceof HistoryFrag) {
                ((HistoryFrag) targetFragment).bringPost(
                        position, true);
            }

        }

        super.onDestroyView();
    }
}
