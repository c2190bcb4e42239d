/*
 * Reads a stored access token and secret from shared preferences and builds a fresh twitter4j
 * client with them in each method. One method checks the credentials with an account-settings
 * request, and the other posts a status and then logs an analytics event. The only state the
 * methods share is the stored preferences.
 */
package com.torvario.utils;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvario.app.HairApp;
import com.torvario.app.MenuAct;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUtils {


    /**
     * Returns true only when the account-settings request completes without a TwitterException, so
     * rejected credentials or a failed request both yield false.
     */
    public static boolean isAuthenticated(Context ctx) {

        String token = SharedPreferenceWriter.getInstance(ctx).getString("twitter_token");
        String secret = SharedPreferenceWriter.getInstance(ctx).getString("twitter_token_secret");

        AccessToken a = new AccessToken(token,secret);
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        twitter.setOAuthAccessToken(a);

        boolean isAuthenticated = false;

        try {
            // Succeeds only when the stored credentials are accepted
            twitter.getAccountSettings();
            isAuthenticated = true;
        } catch (TwitterException e) {
        }

        return isAuthenticated;
    }

    public static void sendTweet(Context ctx, String msg) throws Exception{

        String token = SharedPreferenceWriter.getInstance(ctx).getString("twitter_token");
        String secret = SharedPreferenceWriter.getInstance(ctx).getString("twitter_token_secret");

        try {
            AccessToken a = new AccessToken(token, secret);
            Twitter twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
            twitter.setOAuthAccessToken(a);
            // The analytics event below is sent only if this update returns without throwing.
            twitter.updateStatus("" + msg);

            // The cast needs ctx to be a MenuAct whose application is a HairApp. Any exception in
            // this block is caught below, so it never reaches the caller.
            Tracker t = ((HairApp) ((MenuAct) ctx).getApplication()).getTracker(
                    HairApp.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Invite Page")
                    .setAction("Invite")
                    .setLabel("InviteViaTwitter")
                    .setValue(1L)
                    .build());
        }catch (Exception e) {
        }
    }
}
