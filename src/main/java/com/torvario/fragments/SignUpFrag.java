/*
 * Runs the sign-up screen: it builds a form whose name, email and password fields show a tick or
 * close icon as the user types, and whose gender, country, month and year fields open pick lists.
 * The pressed sign-up button runs validation, which calls baasboxSignup and then hands off to the
 * onComplete handler. On success, the user's details go into shared preferences and
 * checkUserInfoDoc finds or creates the user's User_Info document before opening MenuAct. When the
 * email is already taken, loginAsAdmin and fetchUserPwd work out which login path applies.
 * Facebook login, started by fbSignup, only fills in the form; the user still presses sign up. The
 * fb flag links the two paths.
 */
package com.torvario.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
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
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fragment that is also the click listener for the four pick-list fields and the listener for
 * Facebook login callbacks; the progress dialog pDialog is shown before each network step and
 * closed in the callback that ends that step.
 */
@SuppressLint("NewApi")
public class SignUpFrag extends TrackedFragment implements OnClickListener,
		OnLoginListener

{
	EditText nameEt;
	EditText emailEt;
	EditText passwordEt;
	EditText countryEt;
	EditText genderEt;
	EditText monthEt;
	EditText yearEt;
	ArrayList<String> countriesNames;
	ArrayList<String> genders;
	ArrayList<String> months;
	ArrayList<String> years;
	Dialog listDialog;
	ArrayAdapter<String> itemsAdapter;
	SharedPreferenceWriter writer;
	String month;
	String year;

	CircleProgressDialog pDialog;
	FragmentActivity act;
	String country;
	/**
	 * The inflated layout is kept across view re-creation, so the widgets and listeners made in
	 * initViews are built once per fragment instance.
	 */
	private View rootView;
	FragmentTransaction transaction;
	FragmentManager manager;
	String gender;
	TextView signupBtn;
	TextView forgotPwdTv;
	private SimpleFacebook mSimpleFacebook;
	/**
	 * Set by fbSignup. While true, a sign-up also stores the profile image id and the private
	 * Password entry, and onComplete keeps the image_id preference instead of clearing it.
	 */
	boolean fb;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		// On later calls the cached view may still be attached to its old parent, and returning a
		// view that has a parent would make the framework throw when it adds it again, so it is
		// detached first.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.sign_up_frag, container, false);
			initViews();

		} else {

			try {

				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);

			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		writer = SharedPreferenceWriter.getInstance(act);
		act.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		manager = act.getSupportFragmentManager();

		mSimpleFacebook = SimpleFacebook.getInstance(act);
		

		// Runs on every onCreateView, so the countries list is read again from assets each time
		// the view is re-created.
		initXmlPullParser();

		
		return rootView;
	}

	/**
	 * Needs act and rootView to be set first, because it builds the dialog from act and finds
	 * every widget in rootView. The years list is created here before initYearsList fills it.
	 */
	void initViews() {
		pDialog = new CircleProgressDialog(act);
		pDialog.setCanceledOnTouchOutside(false);

		pDialog.setMessage(getString(R.string.please_wait));
		years = new ArrayList<String>();
		initGendersList();
		initMonthsList();
		initYearsList();

		nameEt =(EditText)rootView.findViewById(R.id.name_et);
		nameEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {				

				// Two or more characters show the tick; for example, one character left after
				// deleting shows the close icon.
				if(s.length() >= 2){
					
					nameEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick_icon, 0);
					nameEt.setCompoundDrawablePadding(10);
									
				}else if(count < 2){
					
					nameEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close_btn, 0);
					nameEt.setCompoundDrawablePadding(10);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		emailEt = (EditText)rootView.findViewById(R.id.email_et);
		emailEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The icon follows the whole current text, not the edit: any text that does not
				// fully match EMAIL_PATTERN, including empty text, shows the close icon.
				if(s.toString().matches(MyConstant.EMAIL_PATTERN)){

					emailEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick_icon, 0);
					emailEt.setCompoundDrawablePadding(10);

				}else if ( count < 1 || !s.toString().matches(MyConstant.EMAIL_PATTERN)){

					emailEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close_btn, 0);
					emailEt.setCompoundDrawablePadding(10);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		passwordEt =(EditText)rootView.findViewById(R.id.password_et);
		passwordEt.setTypeface(Typeface.DEFAULT);
		passwordEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {				

				// Reads the field itself, not s, and uses the same six-character minimum that
				// validation enforces.
				if(passwordEt.getText().length() >= 6){

					passwordEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick_icon, 0);
					passwordEt.setCompoundDrawablePadding(10);


				}else {

					passwordEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close_btn, 0);
					passwordEt.setCompoundDrawablePadding(10);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		genderEt =(EditText)rootView.findViewById(R.id.gender_spinner);
		countryEt=(EditText)rootView.findViewById(R.id.country_spinner);
		monthEt =(EditText)rootView.findViewById(R.id.month_spinner);
		yearEt  =(EditText)rootView.findViewById(R.id.year_spinner);

		// These fields act as buttons; onClick maps each id to its list and opens showDialog.
		genderEt.setOnClickListener(this);
		countryEt.setOnClickListener(this);
		monthEt.setOnClickListener(this);
		yearEt.setOnClickListener(this);


		signupBtn=(TextView)rootView.findViewById(R.id.signup_tv);
		signupBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				InputMethodManager inputManager = (InputMethodManager) 
						act.getSystemService(Context.INPUT_METHOD_SERVICE); 
				try{
					// getCurrentFocus can return null when no view has focus; the catch keeps that
					// from stopping validation on the next line.
					inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}catch(Exception e){
					e.printStackTrace();
				}
				validation();
			}
		});
		
		forgotPwdTv =(TextView)rootView.findViewById(R.id.forgot_pwd_tv);
		forgotPwdTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Swaps the whole container for the forgot-password screen. The back stack entry
				// lets Back return to this form.
				transaction = manager.beginTransaction().replace(
						R.id.container, new ForgotPwdFrag());
				transaction.addToBackStack(null);
				transaction.commit();


			}
		});
		ClickableSpan TermsOfUse  = new ClickableSpan() {
		    @Override
		    public void onClick(View view) {
		    	((AuthenticationAct)act).openTcFrag();
		    }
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

		// Colour and link the terms-of-use and privacy-policy ranges of the text
		Spannable WordToSpan = new SpannableString(((TextView)rootView.findViewById(R.id.t_c_tv)).getText().toString());         
		
		        // The offsets are fixed character positions in the t_c_tv text; end indexes are
		        // exclusive, so the ranges are characters 38–55 and 61–74. If that text is shorter
		        // than 75 characters, setSpan throws, and if the wording changes the links land on
		        // the wrong words.
		        WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), 38, 56, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        WordToSpan.setSpan(TermsOfUse, 38, 56, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#32a1fc")), 61, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);        
		        WordToSpan.setSpan(privacyPolicy, 61, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);        

		        ((TextView)rootView.findViewById(R.id.t_c_tv)).setText(WordToSpan);
		        ((TextView)rootView.findViewById(R.id.t_c_tv)).setMovementMethod(LinkMovementMethod.getInstance());  
		
		
	}

	XmlPullParser parser ;
	void initXmlPullParser(){
		parser = Xml.newPullParser();

		try {
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();

			// Namespace processing is turned off, and a null input encoding lets the parser detect
			// the encoding of countries.xml itself. Parse or read errors are only logged, which
			// leaves countriesNames as it was.
			XmlPullParser parser = pullParserFactory.newPullParser();

			InputStream in_s = act.getApplicationContext().getAssets()
					.open("countries.xml");

			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in_s, null);

			parseXML(parser);

		}

		catch (XmlPullParserException e)

		{
			e.printStackTrace();
		}

		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the pull events until END_DOCUMENT. START_DOCUMENT starts a new list, so a reparse
	 * replaces the old names instead of adding to them. Each <country> start tag, matched without
	 * regard to case, adds its text. nextText moves the parser to the matching end tag, so the
	 * following next() goes on from there.
	 */
	private void parseXML(XmlPullParser parser) throws XmlPullParserException,
	IOException {

		int eventType = parser.getEventType();
		String countryName;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				countriesNames = new ArrayList<String>();

				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equalsIgnoreCase(
						"country")) {
					countryName = parser.nextText();
					countriesNames.add(countryName);
				} 
				break;
			}
			eventType = parser.next();
		}

	}

	void initGendersList() {

		genders = new ArrayList<String>(Arrays.asList(MyConstant.GENDER_LIST));

	}
	void initMonthsList() {

		months = new ArrayList<String>(Arrays.asList(MyConstant.MONTHS_LIST));

	}

	/**
	 * Lists 120 years in descending order, starting 13 years before the current calendar year. If
	 * the current year is Y, the list runs from Y-13 down to Y-132.
	 */
	void initYearsList() {

		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		currentYear=currentYear-13;

		for(int i=0; i< 120;i++){

			String y = String.valueOf(currentYear-i);
			years.add(y);
		}

	}
	/**
	 * Checks run in order: name, then email, then password, then gender, and only the first
	 * failure is reported in a toast. Country, month and year may be empty and are passed on as
	 * they are. A six-character password with all other fields valid except an empty gender gives
	 * the gender toast.
	 */
	private void validation()
	{
		String name=nameEt.getText().toString().trim();

		String email=emailEt.getText().toString().trim();
		String pwd=passwordEt.getText().toString().trim();
		
		String gender=genderEt.getText().toString().trim();
		String country=countryEt.getText().toString().trim();
		
		String month = monthEt.getText().toString().trim();
		
		String year = yearEt.getText().toString().trim();
		
		if(name.length() > 0)
		{
			if(email.length() > 0 && email.matches(MyConstant.EMAIL_PATTERN))
			{
				if(pwd.length() >= 6)
				{
					
					if(gender.length() > 0){
	
					// Creating user.
						baasboxSignup(email,pwd,name,gender,country,month, year);
						
					}
					else{
						
						Toast.makeText(act,"Please select gender!",Toast.LENGTH_LONG).show();
						
					}
				
				}
				else if(pwd.length()< 1){

					Toast.makeText(act,"Please provide password!",Toast.LENGTH_LONG).show();
				}
				else if(pwd.length()<6){

					Toast.makeText(act,"Please enter a combination of at least 6 characters!",Toast.LENGTH_LONG).show();
				}
			}

			else if(email.length()==0){

				Toast.makeText(act, "Please provide your email!", Toast.LENGTH_LONG).show();
			}
			else{

				Toast.makeText(act, "Please provide a valid email!", Toast.LENGTH_LONG).show();
			}
		}
		else {

			Toast.makeText(act, "Please provide your name!", Toast.LENGTH_LONG).show();
		}


	}

	/**
	 * Returns true as soon as one character is a digit; null or empty input returns false. The
	 * assignment inside the if both stores the result and ends the loop.
	 */
	public final boolean containsDigit(String s) {
		boolean containsDigit = false;

		if (s != null && !s.isEmpty()) {
			for (char c : s.toCharArray()) {
				if (containsDigit = Character.isDigit(c)) {
					break;
				}
			}
		}

		return containsDigit;
	}


	/**
	 * Builds a new untitled dialog on each call, listing the given strings. Tapping a row copies
	 * that string into et and closes the dialog, so the field's text is the chosen value.
	 */
	void showDialog(final EditText et, ArrayList<String> list){
		itemsAdapter = new ArrayAdapter<String>(act,
				R.layout.spinner_row, list);

		listDialog = new Dialog(act);
		listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		listDialog.setContentView(R.layout.list_dialog);
		listDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ListView listview = (ListView) listDialog.findViewById(R.id.list);

		listview.setAdapter(itemsAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int pos, long arg3) {

				et.setText(itemsAdapter.getItem(pos));
				listDialog.cancel();
			}
		});
		listDialog.show();
	}
	/**
	 * Null or empty email or password leaves without doing anything. Any exception while building
	 * the user is only logged; because pDialog is shown just before signup, a failure before that
	 * point leaves no dialog open.
	 */
	void baasboxSignup(final String email,String pwd,final String name, String gender, String country, String month, String year) {	

		if ((email != null) && (email.length() > 0)) {
			if ((pwd != null) && (pwd.length() > 0)) {

				try {
					
					// The private scope receives this value returned by Encryption.encrypt with
					// ENCRYPTION_KEY, while setPassword gets the password as typed.
					String encryptedPwd = new Encryption().encrypt(MyConstant.ENCRYPTION_KEY, pwd);
				
					BaasUser user = BaasUser.withUserName(email);
					user.setPassword(pwd);
					// Values in the REGISTERED scope are the ones onComplete reads back into
					// preferences after the server confirms the sign-up.
					JsonObject extras = user.getScope(BaasUser.Scope.REGISTERED);
					extras.put("Name", name);					
					extras.put("Gender", gender);
					extras.put("Country", country);
					extras.put("Month", month);
					extras.put("Year", year);

					if(fb){

						extras.put("Image_Id",SharedPreferenceWriter.getInstance(act).getString("image_id"));

					}
					if(fb){

						user.getScope(BaasUser.Scope.PRIVATE).put("Password",pwd);
					}

					
					JsonObject privateExtras = user.getScope(BaasUser.Scope.PRIVATE);
					privateExtras.put("email", email);
					privateExtras.put("Password", encryptedPwd);

					// The dialog stays open through all the chained callbacks that follow, and
					// each end branch of that chain cancels it.
					pDialog.show();
					user.signup(onComplete);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Entry point of the server result chain. A failure whose message contains "already exists"
	 * goes on to loginAsAdmin with the dialog still showing. Any other failure closes the dialog
	 * and shows the network-error string.
	 */
	private final BaasHandler<BaasUser> onComplete = new BaasHandler<BaasUser>() {    
		@Override
		public void handle(final BaasResult<BaasUser> status) {

			if (status.isFailed())
			{    					
				if(status.error().getMessage().contains("already exists"))
				{	
					loginAsAdmin();
				}
				else
				{
					pDialog.cancel();
					Toast.makeText(act,getString(R.string.network_error),Toast.LENGTH_LONG).show();

				}
			}
			else
			{
				// Reads the profile back from the returned user, not from the form, so preferences
				// hold what the server accepted.
				BaasUser user = status.value();					
				JsonObject obj = user.getScope(BaasUser.Scope.REGISTERED);
				String name = obj.getString("Name");
				String gender = obj.getString("Gender");
				String country = obj.getString("Country");
				String month = obj.getString("Month");
				String year = obj.getString("Year");
				String pwd = user.getScope(BaasUser.Scope.PRIVATE).getString("Password");
				writer.writeStringValue("name", name);		
				writer.writeStringValue("pwd", pwd);		
				writer.writeStringValue("gender", gender);		
				writer.writeStringValue("country", country);		
				writer.writeStringValue("month", month);		
				writer.writeStringValue("year", year);		
				writer.writeStringValue("email", user.getName());

				// A new account starts with every notification type switched on.
				writer.writeBooleanValue("comments_push", true);		
				writer.writeBooleanValue("likes_push", true);		
				writer.writeBooleanValue("followers_push", true);		
				writer.writeBooleanValue("mentions_push", true);		
				writer.writeBooleanValue("email_alerts_push", true);		
				writer.writeBooleanValue("messages_push", true);	
				
				// On the Facebook path, image_id was already written by onLogin, so it is only
				// cleared for email sign-ups.
				if(!fb){
					
					writer.writeStringValue("image_id","");
					
				}
				writer.writeStringValue("hair_type", "");		
				writer.writeStringValue("condition1", "");		
				writer.writeStringValue("condition2", "");		
				

				checkUserInfoDoc();				
			}
		}
	};


	void checkUserInfoDoc() {

		// Looks for User_Info documents whose _author equals the email now in the form, which is
		// also the user name given to signup.
		BaasQuery.Criteria filter = BaasQuery.builder().where("_author =?")
				.whereParams(emailEt.getText().toString().trim()).criteria();

		BaasDocument.fetchAll("User_Info",
				filter, new BaasHandler<List<BaasDocument>>() {

					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {

						if (res.isFailed()) {

							pDialog.cancel();
							Toast.makeText(act,getString(R.string.network_error),Toast.LENGTH_LONG).show();
						} else if (res.value().size() == 0) {

							// No existing document: a fresh one is created, and that path finishes
							// the navigation.
							createUserSpecificCountDoc();
						} else {

							// When several documents match, the first one's id is kept.
							writer.writeStringValue("user_doc_id", res.value().get(0).getId());
							pDialog.cancel();
							Intent i = new Intent(act, MenuAct.class);
							// Passes the EXTRA_TEXT of the intent that opened this activity on to
							// MenuAct as "url"; it is null if none was given. Finishing the
							// activity keeps Back from returning to sign-up.
							i.putExtra("url", act.getIntent().getStringExtra(Intent.EXTRA_TEXT));
							startActivity(i);
							act.finish();
						}

					}
				});

	}
	
	// Create User doc to store user specific comments and likes count.

	void createUserSpecificCountDoc() {
		// create a new doc
		BaasDocument doc = new BaasDocument("User_Info");
		doc.put("Comment_Count", 0L);// Set count to 0
		doc.put("Like_Count", 0L);
		
		// Two steps in order: save the document, then grant ALL to the registered role.
		// user_doc_id is written after the save and before the grant, so it stays stored even when
		// the grant fails.
		doc.save(new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					final BaasDocument doc = res.value();
					writer.writeStringValue("user_doc_id",doc.getId());
					doc.grantAll(Grant.ALL, "registered",
							new BaasHandler<Void>() {

						@Override
						public void handle(
								BaasResult<Void> res) {

							if (res.isSuccess()) {

								pDialog.cancel(); 

								Toast.makeText(act.getApplicationContext(), "Signup Successful !", Toast.LENGTH_LONG).show();

								// Going to home screen

								Intent i = new Intent(act, MenuAct.class);
								i.putExtra("url", act.getIntent().getStringExtra(Intent.EXTRA_TEXT));
								startActivity(i);
								act.finish();

							} else {

								pDialog.cancel();
								Toast.makeText(act,getString(R.string.network_error),Toast.LENGTH_LONG).show();
							}

						}
					});
				} else {

					pDialog.cancel();
					Toast.makeText(act,getString(R.string.network_error),Toast.LENGTH_LONG).show();
				}

			}
		});

	}

	// The email is already registered: log in as admin, then look up the existing account
	void loginAsAdmin(){

		final String username = emailEt.getText().toString().trim();


		BaasUser admin = BaasUser.withUserName(MyConstant.ADMIN_USERNAME);
		admin.setPassword(MyConstant.ADMIN_PASSWORD);

		admin.login(new BaasHandler<BaasUser>() {

			@Override
			public void handle(BaasResult<BaasUser> res) {

				if(res.isSuccess()){

					BaasUser admin = res.value();
					String email;
					String pwd;

					// Reads email and Password from the logged-in admin's private scope and passes
					// them on with the typed user name.
					JsonObject obj = admin.getScope(BaasUser.Scope.PRIVATE);
					email= obj.getString("email");
					pwd= obj.getString("Password");
					fetchUserPwd(username,email,pwd);

				}
				else{

					pDialog.cancel();

					// Messages naming socket, connect or parse errors are shown as the generic
					// network-error string; any other error text is shown as it is.
					if(res.error().getMessage().contains("java.net.Socket") || res.error().getMessage().contains("could not parse") || res.error().getMessage().contains("java.net.ConnectException")){


						Toast.makeText(act,getString(R.string.network_error),Toast.LENGTH_LONG).show();
					} else{

						Toast.makeText(act, res.error().getMessage(),Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Chooses the hint from the existing account's private Password entry. A missing value, or one
	 * equal to FB_USER_PASSWORD, points the user to Facebook login; any other value points to
	 * Forgot Password.
	 */
	void fetchUserPwd(String username, String email, String pwd){



		BaasUser.fetch(username, new BaasHandler<BaasUser>() {

			@Override
			public void handle(BaasResult<BaasUser> res) {

				if(res.isSuccess()){

					BaasUser user = res.value();
					String encPwd = user.getScope(BaasUser.Scope.PRIVATE).getString("Password");
					
					// a Facebook account signed up through the provider has no Password
					if (encPwd != null && !encPwd.equals(MyConstant.FB_USER_PASSWORD)) {

						Toast.makeText(act,"This email address is already registered with us! Please click on Forgot Password Button!",Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(act,"This email address is already registered with us! Please login via Facebook!",Toast.LENGTH_LONG).show();
						
					}
					
					// The dialog is cancelled in the logout callback, so it stays up until the
					// logout finishes.
					if(BaasUser.current()!=null){
						BaasUser.current().logout(new BaasHandler<Void>() {

							@Override
							public void handle(BaasResult<Void> arg0) {

								
								pDialog.cancel();
							}
						});
					}



				}
				else{

					pDialog.cancel();

					// A message containing "not found" means no account exists for that name; it
					// is checked before the network-error texts.
					if(res.error().getMessage().contains("not found")){
						
						Toast.makeText(act,"No account is created yet - Please register via facebook or email.",Toast.LENGTH_LONG).show();
					}
					else if(res.error().getMessage().contains("java.net.Socket") || res.error().getMessage().contains("could not parse") || res.error().getMessage().contains("java.net.ConnectException")){


						Toast.makeText(act,getString(R.string.network_error),Toast.LENGTH_LONG).show();
					} else{

						Toast.makeText(act, res.error().getMessage(),Toast.LENGTH_LONG).show();
					}
				}


			}
		});
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.country_spinner:

			showDialog(countryEt, countriesNames);

			break;

		case R.id.gender_spinner:

			showDialog(genderEt, genders);

			break;

		case R.id.month_spinner:

			showDialog(monthEt, months );

			break;

		case R.id.year_spinner:

			showDialog(yearEt, years);

			break;


		default:
			break;
		}

	}
	

	
	/**
	 * fb stays true from here on, so a later sign-up from this fragment instance takes the
	 * Facebook branches in baasboxSignup and onComplete.
	 */
	void fbSignup(){
		
		fb=true;
		pDialog.show();
		
		mSimpleFacebook.login(this);
	}
	@Override
	public void onThinking() {

	}

	/**
	 * Login errors, failures and refused permissions only close the progress dialog and show no
	 * message.
	 */
	@Override
	public void onException(Throwable throwable) {
		if ((pDialog != null) && (pDialog.isShowing())) {
			pDialog.dismiss();
		}

	}

	@Override
	public void onFail(String reason) {
		if ((pDialog != null) && (pDialog.isShowing())) {
			pDialog.dismiss();
		}
		
	}

	@Override
	public void onLogin() {

		mSimpleFacebook.getProfile(new OnProfileListener() {
			@Override
			public void onComplete(Profile response) {
				
				// Stores the public profile-picture address built from the profile id;
				// baasboxSignup later reads it back as Image_Id.
				SharedPreferenceWriter.getInstance(act).writeStringValue("image_id", "https://graph.facebook.com/"+response.getId()+"/picture?type=large");
				String email = response.getEmail();
				String name = response.getName();
				String country = response.getLocale();
				 // Keeps the part of the locale after the first underscore, so "en_GB" gives "GB".
				 // A locale with no underscore gives indexOf -1, so substring(0) keeps the whole
				 // string.
				 country = country.substring(country.indexOf("_")+1);
				String gender = response.getGender();
				String dob= response.getBirthday();
				
				if(dob!=null){
					
					if(dob.contains("/")){
						
						// For a birthday with parts m/d/y, month takes the text before the first
						// slash and year takes the text after the last slash. These are the class
						// fields, which is why they are used below. A birthday without a slash
						// leaves both unchanged.
						year  = dob.substring(dob.lastIndexOf("/") + 1);
						month = dob.substring(0, dob.indexOf("/"));
						
					}
					
				}
				
				if(name!=null){
					nameEt.setText(name);
				}
				if(email!=null){
					emailEt.setText(email);
				}
				if(dob!=null){
					if(dob.contains("/")){

						monthEt.setText(month);
					}
				}
				if(dob!=null){
					if(dob.contains("/")){

						yearEt.setText(year);
					}
				}
				if(gender!=null){
					
					genderEt.setText(gender);
				}
				// Only the form is filled here; the account is created when the user presses sign
				// up, which runs validation as on the email path.
				pDialog.cancel();


			}

		});

	}

	@Override
	public void onNotAcceptingPermissions(Permission.Type type) {
		if ((pDialog != null) && (pDialog.isShowing())) {
			pDialog.dismiss();
		}
		
	}

}
