/*
 * Hosts the sign-in screens and carries a user from Facebook login to a BaasBox account, caching
 * the profile in shared preferences before it opens MenuAct. onCreate restores an existing BaasBox
 * session or logs it out, sets the UI language and shows LoginFrag. A Facebook login runs as a
 * chain of callbacks: onLogin, the facebook.login plugin POST, baasboxLogin, saveUser, addUserInfo
 * and, when no User_Info document exists yet, add. The fields fbEmail, name, gender, month and
 * year are filled in onLogin and read later in that chain, so they must be set before baasboxLogin
 * runs. The pd dialog is shared by every step, and each failure path cancels it.
 */
package com.torvario.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.instabug.wrapper.support.activity.InstabugFragmentActivity;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.fragments.LoginFrag;
import com.torvario.fragments.PrivacyFrag;
import com.torvario.fragments.SignUpFrag;
import com.torvario.fragments.TermsFrag;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

/**
 * Implements the SimpleFacebook login and logout listeners, so mSimpleFacebook.login(this) reports
 * its outcome back through onLogin, onFail, onException and onNotAcceptingPermissions.
 */
public class AuthenticationAct extends InstabugFragmentActivity implements
        OnLoginListener, OnLogoutListener {

    /**
     * Set in onCreate, so the open* methods must not be called before onCreate has run.
     */
    FragmentManager manager;
    /**
     * Holds the most recently built transaction and is overwritten by each open* call.
     */
    FragmentTransaction transaction;
    /**
     * Text shared into the app through Intent.EXTRA_TEXT, or null when the launch intent has no
     * extras. It is handed to LoginFrag and MenuAct under the key "url".
     */
    String youtubeUrl = null;
    private SimpleFacebook mSimpleFacebook;
    /**
     * fbLogin replaces this with a new dialog, so later callbacks cancel whichever instance was
     * created last.
     */
    private CircleProgressDialog pd;
    /**
     * Filled from the Facebook profile in onLogin and never reset, so month and year can keep
     * values from an earlier login when the new birthday has no slash.
     */
    String fbEmail, country, name, gender, year, month;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes a SHA digest of each signing certificate and logs it in Base64. Both exceptions
        // are swallowed, so a failure here never stops startup.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        // Created before the session check below, because the stale-session branch calls logout on
        // it.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
        pd = new CircleProgressDialog(this);
        pd.setMessage(getString(R.string.please_wait));
        pd.setTitle("Loading");
        pd.setCancelable(false);
        // Shown at once. Every branch that follows ends by cancelling it: directly when there is
        // no user, in the logout handler, or in getUpdatedProfile's handler.
        pd.show();

        // reading url shared to the app
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.youtubeUrl = extras.getString(Intent.EXTRA_TEXT);
        }

        // There are three cases. If a BaasBox user exists but no session token is stored, both
        // Facebook and BaasBox are logged out. If a token is stored, the profile is refreshed and
        // MenuAct is opened. If there is no user, the login screen simply stays up.
        if (BaasUser.current() != null) {
            String session_token = SharedPreferenceWriter.getInstance(this).getString("session_token");
            // session_token is written when the facebook.login plugin call in onLogin succeeds. An
            // empty value means that step never completed for this user, so the cached session is
            // dropped.
            if (session_token.equals("")) {
                mSimpleFacebook.logout(this);
                pd.show();
                BaasUser.current().logout(new BaasHandler<Void>() {
                    @Override
                    public void handle(BaasResult<Void> res) {
                        if (res.isSuccess()) {
                            // On a successful logout, every notification this app posted is
                            // removed and all stored preferences are cleared before the user is
                            // asked to log in again.
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();
                            // cleared the records
                            SharedPreferenceWriter.getInstance(AuthenticationAct.this).clearPreferenceValues();
                            Toast.makeText(AuthenticationAct.this, getString(R.string.toast_login_again), Toast.LENGTH_SHORT).show();
                            pd.cancel();
                        } else {
                            pd.cancel();
                        }
                    }
                });
            } else {
                getUpdatedProfile();
            }
        } else {
            pd.cancel();
        }

        new AQuery(this).clear();
        // changing language if not set
        SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(getApplicationContext());

        // resetting assets loaded flag
        writer.writeBooleanValue("assets_loaded", false);

        // A language is chosen only once, while none is stored. Device locales fr, en, pt and es
        // are copied; any other, such as "de", leaves the value empty, so new Locale("") below
        // yields the root locale and the default resources are used.
        if (writer.getString("language").equalsIgnoreCase("")) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {
                writer.writeStringValue("language", "fr");
            } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
                writer.writeStringValue("language", "en");
            } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt")) {
                writer.writeStringValue("language", "pt");
            } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                writer.writeStringValue("language", "es");
            }
        }

        String languageToLoad = writer.getString("language");
        // The locale is applied to the JVM default and to the base context's resources before
        // setContentView, so the layout and fragments inflate with the chosen language. The
        // Configuration is built fresh, so only its locale is set.
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.authentication_act);

        // LoginFrag is placed with no back stack entry, so Back from it leaves the activity. The
        // shared URL reaches it as the "url" argument only when one was received.
        manager = getSupportFragmentManager();
        Fragment frag = new LoginFrag();
        if (youtubeUrl != null) {
            Bundle bundle = new Bundle();
            bundle.putString("url", youtubeUrl);
            frag.setArguments(bundle);
        }
        manager.beginTransaction().replace(R.id.container, frag).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so analytics sees this activity's visible
        // span.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Requires BaasUser.current() to be non-null. It fetches that user by name, copies the
     * registered-scope profile into preferences and opens MenuAct. "Name" is written
     * unconditionally, while the other fields are written only when present. On failure only the
     * dialog is hidden, leaving the login screen in place.
     */
    void getUpdatedProfile() {
        BaasUser user = BaasUser.current();
        BaasUser.fetch(user.getName(), new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {
                    JsonObject json = res.value().getScope(BaasUser.Scope.REGISTERED);
                    SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(AuthenticationAct.this);
                    writer.writeStringValue("name", json.getString("Name"));
                    if (json.contains("Country")) {
                        writer.writeStringValue("country", json.getString("Country"));
                    }
                    if (json.contains("Hair_Type")) {
                        writer.writeStringValue("hair_type", json.getString("Hair_Type"));
                    }
                    if (json.contains("Condition1")) {
                        writer.writeStringValue("condition1", json.getString("Condition1"));
                    }
                    if (json.contains("Condition2")) {
                        writer.writeStringValue("condition2", json.getString("Condition2"));
                    }
                    if (json.contains("Image_Id")) {
                        writer.writeStringValue("image_id", json.getString("Image_Id"));
                    }
                    if (json.contains("Bg_Image_Id")) {
                        writer.writeStringValue("bg_image_id", json.getString("Bg_Image_Id"));
                    }
                    // Dismissal is wrapped so that an exception from the dialog cannot stop the
                    // navigation to MenuAct below.
                    try {
                        if (pd.isShowing())
                            pd.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The URL is forwarded only when non-null, and finish keeps Back from
                    // returning to this screen.
                    Intent i = new Intent(AuthenticationAct.this, MenuAct.class);
                    if (youtubeUrl != null) {
                        i.putExtra("url", youtubeUrl);
                    }
                    startActivity(i);
                    finish();
                } else {
                    pd.cancel();
                }
            }
        });
    }

    /**
     * Builds a fresh dialog on each call, so the isShowing check applies to the new, unshown
     * instance. It then starts the Facebook login, whose result arrives in the listener methods
     * below.
     */
    public void fbLogin() {
        pd = new CircleProgressDialog(this);
        pd.setMessage(getString(R.string.please_wait));
        pd.setTitle("Loading");
        pd.setCancelable(false);
        if (pd.isShowing())
            pd.cancel();
        pd.show();
        mSimpleFacebook.login(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the login activity result to SimpleFacebook first; without it the login flow
        // would not complete and onLogin would not be called.
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    //fb sdk implementation methods
    @Override
    public void onThinking() {

    }

    @Override
    public void onException(Throwable throwable) {
        // A Facebook error ends the flow here, so the only cleanup is hiding the dialog, guarded
        // for the case where none was created.
        if (pd != null)
            if (pd.isShowing())
                pd.cancel();
    }

    @Override
    public void onFail(String reason) {
        // Same cleanup as onException, for a login that failed with a reason.
        if (pd != null)
            if (pd.isShowing())
                pd.cancel();
    }

    @Override
    public void onLogin() {
        // Fetches the profile and stores a Facebook picture URL twice. image_id may later be
        // replaced by the server's value, while fb_image_id keeps the Facebook one.
        mSimpleFacebook.getProfile(new OnProfileListener() {
            @Override
            public void onComplete(Profile response) {
                SharedPreferenceWriter.getInstance(AuthenticationAct.this).
                        writeStringValue("image_id", "https://graph.facebook.com/" + response.getId() + "/picture");
                // save separate value for facebook user
                SharedPreferenceWriter.getInstance(AuthenticationAct.this).
                        writeStringValue("fb_image_id", "https://graph.facebook.com/" + response.getId() + "/picture");
                fbEmail = response.getEmail();
                name = response.getName();
                gender = response.getGender();
                // A birthday is split on its slashes. For example, "03/15/1990" gives lastIndexOf
                // 5, so year is "1990", and indexOf 2, so month is "03". A value with no slash,
                // such as "1990", sets neither field.
                String dob = response.getBirthday();
                if (dob != null && dob.contains("/")) {
                    year = dob.substring(dob.lastIndexOf("/") + 1);
                }
                if (dob != null && dob.contains("/")) {
                    month = dob.substring(0, dob.indexOf("/"));
                }
                // The same access token is sent to the plugin and later passed to baasboxLogin for
                // signupWithProvider.
                final String token = mSimpleFacebook.getSession().getAccessToken();
                // POSTs the email and token to the server's facebook.login plugin. On success the
                // "data" string is stored as session_token, which onCreate checks on the next
                // launch, and the BaasBox login continues.
                BaasBox.getDefault().rest()
                        .async(Rest.Method.POST, "plugin/facebook.login",
                                new JsonObject()
                                        .put("username", fbEmail)
                                        .put("token", token)
                                        .put("secret", "YOUR_FACEBOOK_APP_SECRET"), true,
                                new BaasHandler<JsonObject>() {
                                    @Override
                                    public void handle(BaasResult<JsonObject> res) {
                                        if (res.isSuccess()) {
                                            String bb_session = res.value().getString("data");
                                            SharedPreferenceWriter.getInstance(AuthenticationAct.this)
                                                    .writeStringValue("session_token", bb_session);
                                            baasboxLogin(token);
                                        } else {

                                            // An authorization failure, detected by matching
                                            // substrings of the error message, logs out of
                                            // Facebook, clears preferences and application data,
                                            // then finishes and kills the process. Any other error
                                            // only hides the dialog.
                                            if (res.error().getMessage().contains("is not authorized to access")
                                                    || res.error().getMessage().contains("Authentication info not valid")) {
                                                mSimpleFacebook.logout(AuthenticationAct.this);
                                                // clear all shared preferences data
                                                SharedPreferenceWriter.getInstance(AuthenticationAct.this).clearPreferenceValues();
                                                HairApp.getInstance().clearApplicationData();
                                                finish();
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                            pd.cancel();
                                        }
                                    }
                                });
            }
        });
    }

    /**
     * Signs in, or signs up, through the facebook provider. A registered scope with no Image_Id is
     * treated as a first sign-in and filled with Facebook values and default push flags. saveUser
     * runs in both cases.
     */
    void baasboxLogin(String token) {
        BaasUser.signupWithProvider("facebook", token, "YOUR_FACEBOOK_APP_SECRET", new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {
                    BaasUser user = res.value();
                    JsonObject extras = user.getScope(BaasUser.Scope.REGISTERED);
                    if (!extras.contains("Image_Id")) {
                        extras.put("Is_Fb_User", true);
                        extras.put("Name", name);
                        extras.put("Gender", gender);
                        extras.put("Image_Id", SharedPreferenceWriter.getInstance(AuthenticationAct.this).getString("image_id"));
                        extras.put("Country", "");
                        // Month and Year fall back to empty strings when onLogin parsed no
                        // birthday.
                        if (month != null) {
                            extras.put("Month", month);
                        } else {
                            extras.put("Month", "");
                        }
                        if (year != null) {
                            extras.put("Year", year);
                        } else {
                            extras.put("Year", "");
                        }
                        extras.put("comments_push", true);
                        extras.put("likes_push", true);
                        extras.put("mentions_push", true);
                        extras.put("messages_push", true);
                        extras.put("email_alerts_push", true);

                    }
                    saveUser(user);
                } else {
                    pd.cancel();
                    // Failures are classified by message text. Timeouts, connection failures and
                    // parse errors show the generic network toast; anything else shows the raw
                    // server message.
                    if (res.error().getMessage().contains("java.net.SocketTimeoutException:")
                            || res.error().getMessage().contains("could not parse")
                            || res.error().getMessage().contains("java.net.ConnectException")
                            ) {
                        Toast.makeText(AuthenticationAct.this,
                                getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AuthenticationAct.this,
                                res.error().getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }


    /**
     * Gender and Is_Fb_User are set on every login. Name and Image_Id are replaced only when
     * present but empty. Month and Year are overwritten every time, with an empty string when no
     * birthday was parsed. The five push flags listed are forced to true before saving.
     */
    void saveUser(final BaasUser user) {
        JsonObject extras = user.getScope(BaasUser.Scope.REGISTERED);
        extras.put("Is_Fb_User", true);
        extras.put("Gender", gender);
        if (extras.contains("Country") && extras.getString("Country").equals(""))
            extras.put("Country", "");
        if (extras.contains("Name") && extras.getString("Name").equals(""))
            extras.put("Name", name);
        if (extras.contains("Image_Id") && extras.getString("Image_Id").equals(""))
            extras.put("Image_Id", SharedPreferenceWriter.getInstance(this).getString("image_id"));
        if (month != null) {
            extras.put("Month", month);
        } else {
            extras.put("Month", "");
        }
        if (year != null) {
            extras.put("Year", year);
        } else {
            extras.put("Year", "");
        }
        extras.put("comments_push", true);
        extras.put("likes_push", true);
        extras.put("mentions_push", true);
        extras.put("messages_push", true);
        extras.put("email_alerts_push", true);
        user.save(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                // Once saved, the server's copy of the profile is mirrored into preferences,
                // fb_login and visited are set, and the flow moves on to addUserInfo.
                if (res.isSuccess()) {
                    SharedPreferenceWriter.getInstance(AuthenticationAct.this).writeBooleanValue("fb_login", true);
                    BaasUser user = res.value();
                    JsonObject obj = user.getScope(BaasUser.Scope.REGISTERED);
                    String name = obj.getString("Name");
                    String gender = obj.getString("Gender");
                    String country = obj.getString("Country");
                    String month = obj.getString("Month");
                    String year = obj.getString("Year");
                    SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(AuthenticationAct.this);
                    writer.writeStringValue("name", name);
                    writer.writeStringValue("gender", gender);
                    writer.writeStringValue("country", country);
                    writer.writeStringValue("month", month);
                    writer.writeStringValue("year", year);
                    writer.writeStringValue("email", user.getName());
                    writer.writeBooleanValue("visited", true);
                    // Each push flag resolves the same way: a missing key becomes true, and a
                    // present key keeps its stored boolean. followers_push is never put by this
                    // activity, so it is true unless the server already holds a value.
                    if (obj.contains("comments_push")) {
                        if (obj.getBoolean("comments_push", false))
                            writer.writeBooleanValue("comments_push", true);
                        else writer.writeBooleanValue("comments_push", false);
                    } else writer.writeBooleanValue("comments_push", true);
                    if (obj.contains("likes_push")) {
                        if (obj.getBoolean("likes_push", false))
                            writer.writeBooleanValue("likes_push", true);
                        else writer.writeBooleanValue("likes_push", false);
                    } else writer.writeBooleanValue("likes_push", true);
                    if (obj.contains("followers_push")) {
                        if (obj.getBoolean("followers_push", false))
                            writer.writeBooleanValue("followers_push", true);
                        else writer.writeBooleanValue("followers_push", false);
                    } else writer.writeBooleanValue("followers_push", true);
                    if (obj.contains("mentions_push")) {
                        if (obj.getBoolean("mentions_push", false))
                            writer.writeBooleanValue("mentions_push", true);
                        else writer.writeBooleanValue("mentions_push", false);
                    } else writer.writeBooleanValue("mentions_push", true);
                    if (obj.contains("messages_push")) {
                        if (obj.getBoolean("messages_push", false))
                            writer.writeBooleanValue("messages_push", true);
                        else writer.writeBooleanValue("messages_push", false);
                    } else writer.writeBooleanValue("messages_push", true);

                    // Image and hair fields are copied only when non-null, so cached values from
                    // getUpdatedProfile survive when the server has none.
                    if (!obj.isNull("Image_Id")) {
                        writer.writeStringValue("image_id", obj.getString("Image_Id"));
                    }
                    if (!obj.isNull("Bg_Image_Id")) {
                        writer.writeStringValue("bg_image_id", obj.getString("Bg_Image_Id"));
                    }
                    if (!obj.isNull("Hair_Type")) {
                        writer.writeStringValue("hair_type", obj.getString("Hair_Type"));
                    }
                    if (!obj.isNull("Condition1")) {
                        writer.writeStringValue("condition1", obj.getString("Condition1"));
                    }
                    if (!obj.isNull("Condition2")) {
                        writer.writeStringValue("condition2", obj.getString("Condition2"));
                    }
                    addUserInfo(user);
                } else {
                    pd.cancel();
                    if (res.error().getMessage().contains("java.net.SocketTimeoutException:")
                            || res.error().getMessage().contains("could not parse")
                            || res.error().getMessage().contains("java.net.ConnectException")
                            ) {
                        Toast.makeText(AuthenticationAct.this,
                                getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AuthenticationAct.this,
                                res.error().getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Creates an account with the email as the username and the MyConstant.FB_USER_PASSWORD
     * password. The profile goes in the registered scope, and the email and password go in the
     * private scope.
     */
    void baasboxSignup(final String email, String name, String gender, String month, String year) {
        final BaasUser user = BaasUser.withUserName(email);
        user.setPassword(MyConstant.FB_USER_PASSWORD);
        JsonObject extras = user.getScope(BaasUser.Scope.REGISTERED);
        extras.put("Is_Fb_User", true);
        extras.put("Name", name);
        extras.put("Gender", gender);
        extras.put("Image_Id", SharedPreferenceWriter.getInstance(this).getString("image_id"));
        extras.put("Country", "");
        if (month != null) {
            extras.put("Month", month);
        } else {
            extras.put("Month", "");
        }
        if (year != null) {
            extras.put("Year", year);
        } else {
            extras.put("Year", "");
        }
        extras.put("comments_push", true);
        extras.put("likes_push", true);
        extras.put("mentions_push", true);
        extras.put("messages_push", true);
        extras.put("email_alerts_push", true);
        JsonObject privateExtras = user.getScope(BaasUser.Scope.PRIVATE);
        privateExtras.put("email", email);
        privateExtras.put("Password", MyConstant.FB_USER_PASSWORD);
        pd.show();
        user.signup(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                // On success, preferences are seeded with the server values plus empty hair
                // fields, every push flag set to true and visited set to false, unlike saveUser,
                // which sets visited to true. The flow then continues to addUserInfo.
                if (res.isSuccess()) {
                    SharedPreferenceWriter.getInstance(AuthenticationAct.this).writeBooleanValue("fb_login", true);
                    BaasUser user = res.value();
                    JsonObject obj = user.getScope(BaasUser.Scope.REGISTERED);
                    String name = obj.getString("Name");
                    String image = obj.getString("Image_Id");
                    String gender = obj.getString("Gender");
                    String country = obj.getString("Country");
                    String month = obj.getString("Month");
                    String year = obj.getString("Year");
                    String pwd = user.getScope(BaasUser.Scope.PRIVATE).getString("Password");
                    SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(AuthenticationAct.this);
                    writer.writeStringValue("name", name);
                    writer.writeStringValue("pwd", pwd);
                    writer.writeStringValue("image_id", image);
                    writer.writeStringValue("gender", gender);
                    writer.writeStringValue("country", country);
                    writer.writeStringValue("month", month);
                    writer.writeStringValue("year", year);
                    writer.writeStringValue("email", user.getName());
                    writer.writeStringValue("hair_type", "");
                    writer.writeStringValue("condition1", "");
                    writer.writeStringValue("condition2", "");
                    writer.writeBooleanValue("comments_push", true);
                    writer.writeBooleanValue("likes_push", true);
                    writer.writeBooleanValue("followers_push", true);
                    writer.writeBooleanValue("mentions_push", true);
                    writer.writeBooleanValue("email_alerts_push", true);
                    writer.writeBooleanValue("messages_push", true);
                    writer.writeBooleanValue("visited", false);
                    addUserInfo(user);
                } else {
                    pd.cancel();
                    if (res.error().getMessage().contains("already exists")) {
                        BaasUser user = BaasUser.withUserName(email);
                        user.setPassword(MyConstant.FB_USER_PASSWORD);
                        JsonObject extras = user.getScope(BaasUser.Scope.REGISTERED);
                        extras.put("email", email);
                        extras.put("Password", MyConstant.FB_USER_PASSWORD);
                    } else if (res.error().getMessage().contains("java.net.SocketTimeoutException:")
                            || res.error().getMessage().contains("could not parse")
                            || res.error().getMessage().contains("java.net.ConnectException")
                            ) {
                        Toast.makeText(AuthenticationAct.this,
                                getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AuthenticationAct.this,
                                res.error().getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Looks up User_Info documents whose _author is this user's name. If there are none, a new one
     * is created in add. Otherwise only the first document is updated with the image ids from the
     * user's registered scope.
     */
    void addUserInfo(final BaasUser user) {
        BaasQuery.Criteria clause = BaasQuery.builder()
                .where("_author =?").
                        whereParams(user.getName()).criteria();

        BaasDocument.fetchAll("User_Info", clause, new BaasHandler<List<BaasDocument>>() {
            @Override
            public void handle(BaasResult<List<BaasDocument>> res) {
                if (res.isSuccess()) {
                    if (res.value().size() == 0) {
                        add(user);
                    } else {
                        JsonObject obj = user.getScope(BaasUser.Scope.REGISTERED);
                        BaasDocument doc = res.value().get(0);
                        if (!obj.isNull("Image_Id")) {
                            doc.put("Image_Id", obj.getString("Image_Id"));
                        }
                        if (!obj.isNull("Bg_Image_Id")) {
                            doc.put("Bg_Image_Id", obj.getString("Bg_Image_Id"));
                        }
                        // The update is saved asynchronously while the code below navigates at
                        // once, so the success toast and dialog cancel can run after this activity
                        // has finished.
                        doc.save(new BaasHandler<BaasDocument>() {
                            @Override
                            public void handle(BaasResult<BaasDocument> res) {
                                if (res.isSuccess()) {
                                    pd.cancel();
                                    Toast.makeText(getApplicationContext(), getString(R.string.toast_login_success), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // The document id is cached before navigation whether or not the save
                        // succeeds. youtubeUrl is put even when null, unlike getUpdatedProfile.
                        SharedPreferenceWriter.getInstance(AuthenticationAct.this)
                                .writeStringValue("user_doc_id", doc.getId());
                        Intent i = new Intent(AuthenticationAct.this, MenuAct.class);
                        i.putExtra("url", youtubeUrl);
                        startActivity(i);
                        finish();
                    }
                } else {
                    pd.cancel();
                    Toast.makeText(AuthenticationAct.this,
                            getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds a new User_Info document with Comment_Count and Like_Count starting at 0. Each
     * profile field from the registered scope is copied only when present.
     */
    void add(final BaasUser user) {
        JsonObject obj = user.getScope(BaasUser.Scope.REGISTERED);
        final BaasDocument doc = new BaasDocument("User_Info");
        doc.put("Comment_Count", 0L);
        doc.put("Like_Count", 0L);
        if (obj.contains("Name")) {
            doc.put("Name", obj.getString("Name"));
        }
        if (obj.contains("Gender")) {
            doc.put("Gender", obj.getString("Gender"));
        }
        if (obj.contains("Image_Id")) {
            doc.put("Image_Id", obj.getString("Image_Id"));
        }
        if (obj.contains("Bg_Image_Id")) {
            doc.put("Bg_Image_Id", obj.getString("Bg_Image_Id"));
        }
        if (obj.contains("Country")) {
            doc.put("Country", obj.getString("Country"));
        }
        if (obj.contains("Month")) {
            doc.put("Month", obj.getString("Month"));
        }
        if (obj.contains("Year")) {
            doc.put("Year", obj.getString("Year"));
        }
        if (obj.contains("Hair_Type")) {
            doc.put("Hair_Type", obj.getString("Hair_Type"));
        }
        if (obj.contains("Condition1")) {
            doc.put("Condition1", obj.getString("Condition1"));
        }
        if (obj.contains("Condition2")) {
            doc.put("Condition2", obj.getString("Condition2"));
        }
        if (obj.contains("Is_Fb_User")) {
            doc.put("Is_Fb_User", obj.getBoolean("Is_Fb_User"));
        }
        // On a successful save, the id is cached and every permission on the document is granted
        // to the registered role. Navigation to MenuAct happens only if that grant succeeds; a
        // failed grant just hides the dialog.
        doc.save(new BaasHandler<BaasDocument>() {
            @Override
            public void handle(BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    final BaasDocument doc = res.value();
                    SharedPreferenceWriter.getInstance(AuthenticationAct.this).writeStringValue("user_doc_id", doc.getId());
                    doc.grantAll(Grant.ALL, "registered", new BaasHandler<Void>() {
                        @Override
                        public void handle(BaasResult<Void> res) {
                            pd.cancel();
                            if (res.isSuccess()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.login_successful), Toast.LENGTH_LONG).show();
                                Intent i = new Intent(AuthenticationAct.this, MenuAct.class);
                                i.putExtra("url", youtubeUrl);
                                startActivity(i);
                                finish();
                            }
                        }
                    });
                } else {
                    pd.cancel();
                    Toast.makeText(AuthenticationAct.this,
                            getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onNotAcceptingPermissions(Permission.Type type) {
        // Declined permissions end the login attempt, so only the dialog is hidden.
        if (pd != null) {
            if (pd.isShowing()) {
                pd.cancel();
            }
        }
    }

    /**
     * Adds the fragment to the back stack, so Back returns to the screen it replaced. openTcFrag
     * and openPrivacyFrag below follow the same pattern.
     */
    public void openSignUpTab() {
        transaction = manager.beginTransaction().replace(R.id.container, new SignUpFrag());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void openTcFrag() {
        transaction = manager.beginTransaction().replace(R.id.container, new TermsFrag());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void openPrivacyFrag() {
        transaction = manager.beginTransaction().replace(R.id.container, new PrivacyFrag());
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
