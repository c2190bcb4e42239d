/*
 * Runs the email login screen and the chain of asynchronous BaasBox calls behind it. A tap on the
 * login button checks the fields, then logs in as the fixed MyConstant.ADMIN_USERNAME account and
 * fetches the user named by the entered email. If that user's registered-scope Image_Id contains
 * "http", the session is logged out and a Facebook-account toast is shown. Otherwise the entered
 * credentials are used to log in through the shared onComplete handler. On success, onComplete
 * copies profile fields into SharedPreferenceWriter, makes sure a User_Info count document exists,
 * and starts MenuAct. Each failure cancels the shared progress dialog and shows a toast.
 */
package com.torvario.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.json.JsonObject;
import com.torvario.app.AuthenticationAct;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.Encryption;
import com.torvario.utils.MyConstant;

import java.util.List;

public class LoginFrag extends TrackedFragment implements View.OnClickListener {
	private View rootView;
	TextView loginTv,forgotPwdTv,fbLoginTv,registerTv;
	EditText emailEt,passwordEt;
	FragmentTransaction transaction;
	FragmentManager manager;
	FragmentActivity act;
	/**
	 * One dialog is shown at the start of loginAsAdmin and stays up across every chained callback,
	 * so each failure branch has to cancel it itself.
	 */
	CircleProgressDialog pDialog;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Refreshed on every call so the callbacks and casts below use the activity this fragment
		// is currently attached to.
		act = getActivity();
		// The inflated view is cached, so views, listeners and spans are built only once per
		// fragment instance. On reuse the view is detached first because a View can have only one
		// parent. If getParent() is null, the resulting exception is caught and printed.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.login_frag, container, false);
			initViews();
		} else {
			// If there is already a rootView, detach it from its old parent and reuse it
			try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }catch (Exception e){
                e.printStackTrace();
            }
		}
        // reset the soft input mode to unspecified
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		// Used by the forgot-password click to swap fragments in R.id.container.
		manager = act.getSupportFragmentManager();
		return  rootView;
	}

	void initViews(){
		pDialog = new CircleProgressDialog(act);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(getString(R.string.please_wait));
		loginTv = (TextView) rootView.findViewById(R.id.login_tv);
		forgotPwdTv = (TextView) rootView.findViewById(R.id.forgot_pwd_tv);
		fbLoginTv = (TextView) rootView.findViewById(R.id.fb_login_tv);
		registerTv = (TextView) rootView.findViewById(R.id.register_tv);
		emailEt = (EditText) rootView.findViewById(R.id.email_et);
		passwordEt = (EditText) rootView.findViewById(R.id.password_et);
        // Resets the typeface so the password field is drawn with the default font instead of the
        // one set by the layout or input type.
        passwordEt.setTypeface(Typeface.DEFAULT);
		loginTv.setOnClickListener(this);
		forgotPwdTv.setOnClickListener(this);
		fbLoginTv.setOnClickListener(this);
		registerTv.setOnClickListener(this);
        // Both link spans cast act to AuthenticationAct, so this fragment only works inside that
        // activity; any other host throws ClassCastException on tap.
        ClickableSpan TermsOfUse = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ((AuthenticationAct)act).openTcFrag();
            }

            // super is not called, so ClickableSpan's default link colour is not applied; only the
            // underline is set, and the colour comes from the separate ForegroundColorSpan.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        };
        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ((AuthenticationAct)act).openPrivacyFrag();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        };
        // Spans are placed at fixed character offsets that match each language's version of the
        // t_c_tv text. For "en", chars 42 up to (not including) 60 become the terms link and 65 up
        // to 79 the privacy link. If a translation changes, these offsets must change with it, and
        // an end beyond the text length throws IndexOutOfBoundsException. Languages other than
        // these four get plain text with no links.
        Spannable WordToSpan = new SpannableString(((TextView)rootView.findViewById(R.id.t_c_tv)).getText().toString());
        if(SharedPreferenceWriter.getInstance(act).getString("language").equalsIgnoreCase("en")){
        WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), 42, 60, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        WordToSpan.setSpan(TermsOfUse, 42, 60, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), 65, 79, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        WordToSpan.setSpan(privacyPolicy, 65, 79, Spannable.SPAN_INCLUSIVE_INCLUSIVE);}
        else if(SharedPreferenceWriter.getInstance(act).getString("language").equalsIgnoreCase("fr")){
            WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), 73, 93, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            WordToSpan.setSpan(TermsOfUse, 73, 93, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), 97, 125, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            WordToSpan.setSpan(privacyPolicy, 97, 125, Spannable.SPAN_INCLUSIVE_INCLUSIVE);}
        else if(SharedPreferenceWriter.getInstance(act).getString("language").equalsIgnoreCase("es")){
            WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), 53, 75, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            WordToSpan.setSpan(TermsOfUse, 53, 75, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), 86, 108, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            WordToSpan.setSpan(privacyPolicy, 86, 108, Spannable.SPAN_INCLUSIVE_INCLUSIVE);}
        else if(SharedPreferenceWriter.getInstance(act).getString("language").equalsIgnoreCase("pt")){
            WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), 43, 61, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            WordToSpan.setSpan(TermsOfUse, 43, 61, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), 64, 87, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            WordToSpan.setSpan(privacyPolicy, 64, 87, Spannable.SPAN_INCLUSIVE_INCLUSIVE);}
        ((TextView)rootView.findViewById(R.id.t_c_tv)).setText(WordToSpan);
        ((TextView)rootView.findViewById(R.id.t_c_tv)).setMovementMethod(LinkMovementMethod.getInstance());
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.login_tv:
            InputMethodManager inputManager = (InputMethodManager)
                    act.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus() can return null when nothing has focus; the NullPointerException
            // is caught and the keyboard is simply left as it is.
            try {
                inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }catch(Exception e){
                e.printStackTrace();
            }
			// The inner else binds to the password check. So a valid email with an empty password
			// shows toast_provide_pwd, an empty email shows toast_provide_email, and a non-empty
			// email that fails EMAIL_PATTERN shows toast_valid_email. Only after both checks pass
			// does loginAsAdmin run.
			if(emailEt.getText().toString().trim().length()>0 && emailEt.getText().toString().trim().matches(MyConstant.EMAIL_PATTERN))
			if(passwordEt.getText().toString().trim().length()>0)
            loginAsAdmin();
			else
				Toast.makeText(act, getString(R.string.toast_provide_pwd), Toast.LENGTH_LONG).show();
			else if(emailEt.getText().toString().trim().length()==0)
				Toast.makeText(act, getString(R.string.toast_provide_email), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(act, getString(R.string.toast_valid_email), Toast.LENGTH_LONG).show();
			break;
		case R.id.forgot_pwd_tv:
			// Added to the back stack so that Back returns to this login screen.
			transaction = manager.beginTransaction().replace(R.id.container,new ForgotPwdFrag());
			transaction.addToBackStack(null);
			transaction.commit();
			break;
		case R.id.register_tv:
			((AuthenticationAct)act).openSignUpTab();
			break;
		case R.id.fb_login_tv:
			((AuthenticationAct)act).fbLogin();
			break;

		}
	}

    /**
     * Starts the chain by logging in as the fixed account from MyConstant; on success
     * checkIfEmailRegistered runs under that session with the email captured here.
     */
    void loginAsAdmin(){
        final String username = emailEt.getText().toString().trim();
        BaasUser admin = BaasUser.withUserName(MyConstant.ADMIN_USERNAME);
        admin.setPassword(MyConstant.ADMIN_PASSWORD);
        pDialog.show();
        admin.login(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {
                    checkIfEmailRegistered(username);
                } else {
                    pDialog.cancel();
                    // Errors are sorted by substring of the message. Socket, "could not parse" and
                    // ConnectException failures show the generic network_error string, and any
                    // other failure shows the raw server message.
                    if (res.error().getMessage().contains("java.net.Socket") || res.error().getMessage().contains("could not parse") || res.error().getMessage().contains("java.net.ConnectException")) {
                        Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(act, res.error().getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

	/**
	 * Fetches the entered email's user record. An Image_Id containing "http" is taken as a
	 * Facebook-created account: the current session is logged out and toast_account_via_fb is
	 * shown if the logout succeeds. Any other record moves on to baasboxLogin.
	 */
	void checkIfEmailRegistered(String username){
        BaasUser.fetch(username, new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if(res.isSuccess()){
                    // A missing scope or other runtime error here is caught; the dialog is
                    // cancelled with no toast.
                    try{
                    BaasUser user = res.value();
                    JsonObject json = user.getScope(BaasUser.Scope.REGISTERED);
                    if(json.getString("Image_Id")!=null && json.getString("Image_Id").contains("http")){
                        pDialog.cancel();
                        BaasUser.current().logout(new BaasHandler<Void>() {
                            @Override
                            public void handle(BaasResult<Void> res) {
                                if(res.isSuccess())
                                    Toast.makeText(act, getString(R.string.toast_account_via_fb), Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(act, getString(R.string.toast_something_went_wrong), Toast.LENGTH_LONG).show();
                            }
                        });

                    }else {
                        // Re-reads both fields at callback time, so edits made while the requests
                        // were running are the values used.
                        baasboxLogin(emailEt.getText().toString().trim(), passwordEt.getText().toString().trim());
                    }
                    }catch(Exception e){
                        pDialog.cancel();
                        e.printStackTrace();
                    }
                }else{
                    pDialog.cancel();
                    if (res.error().getMessage().contains("java.net.Socket") || res.error().getMessage().contains("could not parse") || res.error().getMessage().contains("java.net.ConnectException")) {
                        Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    }else{
                        // For non-network fetch failures the fixed session is logged out, the
                        // logout result is ignored, and the server message is shown.
                        BaasUser.current().logout(new BaasHandler<Void>() {
                            @Override
                            public void handle(BaasResult<Void> res) {

                            }
                        });
                        Toast.makeText(act, res.error().getMessage(), Toast.LENGTH_LONG).show();}
                }

            }
        });
    }


	/**
	 * Logs in only when both values are non-empty; otherwise it returns without reaching
	 * onComplete.
	 */
	void baasboxLogin(String email,String pwd){
		if(email!=null && email.length()>0 && pwd!=null && pwd.length()>0){
			BaasUser user = BaasUser.withUserName(email);
			user.setPassword(pwd);
			user.login(onComplete);
		}
	}


	/**
	 * Shared completion handler for the user's own login; it classifies failures the same way as
	 * loginAsAdmin.
	 */
	private final BaasHandler<BaasUser> onComplete = new BaasHandler<BaasUser>() {
		@Override
		public void handle(BaasResult<BaasUser> result) {
			if (result.isFailed()) {
                pDialog.cancel();
				if(result.error().getMessage().contains("java.net.Socket") || result.error().getMessage().contains("could not parse")||result.error().getMessage().contains("java.net.ConnectException"))
					Toast.makeText(act,getString(R.string.network_error), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(act,result.error().getMessage(), Toast.LENGTH_LONG).show();
			}
			else {
				// Fires the User_Info lookup asynchronously. The profile copy and the activity
				// launch below do not wait for it to finish.
				addUserInfoDoc();
                SharedPreferenceWriter.getInstance(act).writeBooleanValue("fb_login", false);
				try {
					// Profile fields come from the REGISTERED scope and are written under
					// lowercase keys; the email key takes the BaasBox user name.
					BaasUser user = result.get();
					final JsonObject obj = user.getScope(BaasUser.Scope.REGISTERED);
					String name = obj.getString("Name");
					String gender = obj.getString("Gender");
					String country = obj.getString("Country");
					String month = obj.getString("Month");
					String year = obj.getString("Year");
					SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(act);
					writer.writeStringValue("name",name);
					writer.writeStringValue("gender", gender);
					writer.writeStringValue("country", country);
					writer.writeStringValue("month", month);
					writer.writeStringValue("year", year);
					writer.writeStringValue("email", user.getName());
                    // All six notification flags are reset to true on every successful login.
                    writer.writeBooleanValue("comments_push", true);
                    writer.writeBooleanValue("likes_push", true);
                    writer.writeBooleanValue("followers_push",true);
                    writer.writeBooleanValue("mentions_push",true);
                    writer.writeBooleanValue("email_alerts_push",true);
                    writer.writeBooleanValue("messages_push",true);
                    // Optional fields are written only when present; otherwise that key is left
                    // untouched.
                    if(!obj.isNull("Image_Id"))
						writer.writeStringValue("image_id", obj.getString("Image_Id"));
                    if(!obj.isNull("Bg_Image_Id"))
                        writer.writeStringValue("bg_image_id", obj.getString("Bg_Image_Id"));
                    if(!obj.isNull("Hair_Type"))
                        writer.writeStringValue("hair_type", obj.getString("Hair_Type"));
                    if(!obj.isNull("Condition1"))
                        writer.writeStringValue("condition1", obj.getString("Condition1"));
                    if(!obj.isNull("Condition2"))
                        writer.writeStringValue("condition2", obj.getString("Condition2"));
                    // Encrypts the untrimmed field text, while the login itself used the trimmed
                    // value.
                    String pwd = new Encryption().encrypt(MyConstant.ENCRYPTION_KEY, passwordEt.getText().toString());
                    writer.writeStringValue("pwd",pwd);
				} catch (BaasException e) {
					e.printStackTrace();
				}
                // The dialog is cancelled only while the fragment is attached, and the toast is
                // shown only when act is set.
                if (isAdded())
				    pDialog.cancel();
                if(act!=null)
				Toast.makeText(act.getApplicationContext(),getString(R.string.toast_login_success),Toast.LENGTH_LONG).show();
				// An optional "url" argument is forwarded to MenuAct, and finishing act removes
				// the login screen from the task.
				Intent i = new Intent(act,MenuAct.class);
                if(getArguments() != null && getArguments().getString("url") != null)
                    i.putExtra("url",getArguments().getString("url"));
				startActivity(i);
				act.finish();
			}
		}
	};

	/**
	 * Looks up the user's User_Info document, which holds the comment and like count of the user,
	 * and creates it if it does not exist yet.
	 */
	void addUserInfoDoc(){
	  	String userEmail = emailEt.getText().toString().trim();
		// The "?" placeholder is bound to the email, which selects User_Info documents whose
		// _author is this user.
		BaasQuery.Criteria filter = BaasQuery.builder().where("_author =?").whereParams(userEmail).criteria();
		BaasDocument.fetchAll("User_Info", filter, new BaasHandler<List<BaasDocument>>() {
			@Override
			public void handle(BaasResult<List<BaasDocument>> res) {
				if(res.isSuccess()){
					// An empty result creates the document; otherwise the first match's id is
					// stored as user_doc_id. A failed fetch writes nothing.
					if(res.value().size()==0)
						createUserSpecificCountDoc();
					else
						SharedPreferenceWriter.getInstance(act).writeStringValue("user_doc_id",res.value().get(0).getId());
				}
			}
		});
	}

	void createUserSpecificCountDoc(){
		// Both counters start at 0 as Long values. Once saved, the id is stored, and Grant.ALL is
		// given to the "registered" role with the result ignored.
		BaasDocument doc = new BaasDocument("User_Info");
		doc.put("Comment_Count", 0L);
		doc.put("Like_Count", 0L);
		doc.save(new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if(res.isSuccess()){
					BaasDocument doc = res.value();
					SharedPreferenceWriter.getInstance(act).writeStringValue("user_doc_id",doc.getId());
					doc.grantAll(Grant.ALL, "registered", new BaasHandler<Void>() {

						@Override
						public void handle(BaasResult<Void> res) {
						}
					});
				}
			}
		});
	}
}
