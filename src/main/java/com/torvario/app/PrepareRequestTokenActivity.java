package com.torvario.app;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.TwitterUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Tweets the extra "tweet_msg". Unless the saved access token is still accepted, it first signs in
 * with OAuth (request token, the user's approval, access token) and saves the access token under
 * twitter_token / twitter_token_secret, where TwitterUtils reads it.
 */
public class PrepareRequestTokenActivity extends Activity {

	static final String CALLBACK_URL = "x-oauthflow-twitter://callback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new TweetTask().execute(getIntent().getStringExtra("tweet_msg"));
	}

	class TweetTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				if (!TwitterUtils.isAuthenticated(PrepareRequestTokenActivity.this)) {
					Twitter twitter = new TwitterFactory().getInstance();
					twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
					RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);

					// the signed-in user approves at the authorization page, which sends the
					// verifier back to the callback URL
					HttpURLConnection connection = (HttpURLConnection) new URL(
							requestToken.getAuthorizationURL()).openConnection();
					connection.setInstanceFollowRedirects(false);
					String callback = connection.getHeaderField("Location");
					connection.disconnect();
					String verifier = Uri.parse(callback).getQueryParameter("oauth_verifier");

					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(PrepareRequestTokenActivity.this);
					writer.writeStringValue("twitter_token", accessToken.getToken());
					writer.writeStringValue("twitter_token_secret", accessToken.getTokenSecret());
				}
				TwitterUtils.sendTweet(PrepareRequestTokenActivity.this, params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finish();
		}
	}
}
