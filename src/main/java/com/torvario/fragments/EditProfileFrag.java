/*
 * Lets the signed-in user edit their profile text fields, profile picture and background picture.
 * The edits are saved to the BaasBox user record and a User_Info document, then copied into shared
 * preferences. On first view creation the fields are filled from preferences and the country list
 * is read from a bundled XML asset. That parse then starts a chain of server asset fetches: hair
 * types, then condition 1, then condition 2, each one starting the next only on success. Tapping a
 * field opens a list dialog backed by one of those lists. Save chooses an upload path from which
 * picked image paths are local files; on success each path goes through saveProfileChanges and
 * then addUserInfo, which pops the back stack.
 */
package com.torvario.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baasbox.android.BaasACL;
import com.baasbox.android.BaasAsset;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.RequestToken;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.app.TakeImage;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.imageloader.ImageLoader;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.UtilFunctiion;
import com.torvario.utils.MyConstant;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EditProfileFrag extends TrackedFragment implements View.OnClickListener {

	/**
	 * Host activity, cached on each onCreateView and cast to MenuAct there, so this fragment only
	 * works inside a MenuAct.
	 */
	FragmentActivity act;
	FragmentManager manager;
	SharedPreferenceWriter mPrefs;
	XmlPullParser parser;
	/**
	 * Filled by parseXML from the countries asset; it stays null until a parse reaches
	 * START_DOCUMENT.
	 */
	ArrayList<String> countriesNames;
	EditText countrySpinner, hairTypeSpinner, condition1Spinner,
			condition2Spinner;
	public static final int REQUEST_CODE_IMAGEPIC = 100;
	/**
	 * Set in onClick just before the picker opens and read by setProfilePic, because both pickers
	 * use the same request code and this flag alone decides which image receives the returned
	 * path.
	 */
	boolean bgClicked;
	CircleImageView profilePic;
	ImageView profilePicBg;
	CircleProgressDialog pDialog;
	EditText nameEt;
	TextView whatHairTv;
	/**
	 * Static, so the lists outlive this fragment instance. condition2s is reset to an empty list
	 * in initViews, while hairTypes and condition1s stay null until their fetch succeeds;
	 * showDialog opens nothing for null or empty lists.
	 */
	static ArrayList<String> hairTypes, condition1s, condition2s;
	ArrayAdapter<String> itemsAdapter;
	public static final int REQUEST_CODE_IMAGEPIC_EDIT = 1001;
	public static final int REQUEST_CODE_IMAGEPIC_SHARE = 1002;
	/**
	 * Either a local file path from setProfilePic or, for the profile image, a URL copied from
	 * fb_image_id. A value containing "http" is never uploaded and is written as Image_Id directly
	 * in saveProfileChanges.
	 */
	String imagePath, bgImagePath;
	/**
	 * Set only after updateUserProfilePicImages saves both ids; saveProfileChanges writes them
	 * again whenever they are non-empty.
	 */
	private String imageId, bgImageId;
	/**
	 * Gender, month and year are read from preferences in initViews and written back unchanged,
	 * since this screen has no inputs for them.
	 */
	String name, country, gender, hairType, condition1, condition2, month, year;

	/**
	 * Kept so onDestroyView can abort asset fetches that are still pending.
	 */
	RequestToken hairToken;
	RequestToken cond1Token;
	RequestToken cond2Token;

	Dialog listDialog;
	FragmentTransaction transaction;

	/**
	 * Kept across view recreation, so later onCreateView calls reuse the same inflated layout and
	 * whatever the user had typed.
	 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		act = getActivity();
		// Only the first call inflates and binds views; later calls reuse rootView.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.edit_profile_frag, container,
					false);
			initViews();
		} else {
			// A reused view is still attached to its old container, and a view can have only one
			// parent. It is detached here before being returned; a null parent ends in the catch.
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		manager = act.getSupportFragmentManager();
		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus can return null when nothing has focus, which is why this call sits
		// inside a try.
		try {
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		act.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

		((MenuAct) act).setHeaderTxt(getString(R.string.text_edit_profile)
				.toUpperCase());
		((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct) act).setTopSearchVisibility(View.GONE);

		// Runs on every view creation, so the country list and the server fetch chain reload each
		// time the screen is shown.
		initXmlPullParser();

		return rootView;
	}

	/**
	 * Builds the progress dialog, binds the views and click listeners, then loads saved values and
	 * images from preferences. It runs once per inflated rootView.
	 */
	void initViews() {
		pDialog = new CircleProgressDialog(act);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(getString(R.string.please_wait));
		// Starts empty so the condition 2 dialog shows nothing until initCondition2sList replaces
		// the list.
		condition2s = new ArrayList<String>();
		mPrefs = SharedPreferenceWriter.getInstance(act);
		countrySpinner = (EditText) rootView
				.findViewById(R.id.country_spinner);
		hairTypeSpinner = (EditText) rootView
				.findViewById(R.id.hair_type_spinner);
		condition1Spinner = (EditText) rootView
				.findViewById(R.id.condition1_spinner);
		condition2Spinner = (EditText) rootView
				.findViewById(R.id.condition2_spinner);
		whatHairTv = (TextView) rootView.findViewById(R.id.what_hair_tv);
		whatHairTv.setOnClickListener(this);
		countrySpinner.setOnClickListener(this);
		hairTypeSpinner.setOnClickListener(this);
		condition1Spinner.setOnClickListener(this);
		condition2Spinner.setOnClickListener(this);
		rootView.findViewById(R.id.save_changes_tv).setOnClickListener(this);

		profilePic = (CircleImageView) rootView
				.findViewById(R.id.profile_pic_iv);
		profilePic.setImageResource(R.drawable.ic_launch);
		profilePic.setOnClickListener(this);
		profilePic.editable(true);
		profilePicBg = (ImageView) rootView
				.findViewById(R.id.profile_pic_bg_iv);
		profilePicBg.setImageResource(R.drawable.app_bg);
		profilePicBg.setOnClickListener(this);

		nameEt = (EditText) rootView.findViewById(R.id.name_et);
		// Turning off long clicks stops the long-press text menu on the name field.
		nameEt.setLongClickable(false);

		name = mPrefs.getString("name");
		country = mPrefs.getString("country");
		gender = mPrefs.getString("gender");
		month = mPrefs.getString("month");
		year = mPrefs.getString("year");
		hairType = mPrefs.getString("hair_type");
		condition1 = mPrefs.getString("condition1");
		condition2 = mPrefs.getString("condition2");

		// A missing or empty preference leaves the layout's default text in place; the same rule
		// applies to each field below.
		if (name != null && !name.equals("")) {
			nameEt.setText(mPrefs.getString("name"));
		}

		if (country != null && !country.equals("")) {
			countrySpinner.setText(mPrefs.getString("country"));
		}

		if (hairType != null && !hairType.equals("")) {
			hairTypeSpinner.setText(mPrefs.getString("hair_type"));
		}

		if (condition1 != null && !condition1.equals("")) {
			condition1Spinner.setText(mPrefs.getString("condition1"));
		}

		if (condition2 != null && !condition2.equals("")) {
			condition2Spinner.setText(mPrefs.getString("condition2"));
		}

		if (mPrefs.getString("image_id") != null
				&& !mPrefs.getString("image_id").equals("")) {

			// A stored value containing "http" is a full image URL. Appending v with the current
			// milliseconds makes the URL differ on every call, e.g. ".../pic?type=large&v=" plus
			// the clock value, so the request is not served from an earlier cached copy.
			if (mPrefs.getString("image_id").contains("http")) {
				String url = mPrefs.getString("image_id") + "?type=large&v="
						+ System.currentTimeMillis();
				new ImageLoader(act).DisplayImage(url, R.drawable.ic_launch,
						profilePic);
			} else {
				// Any other value is treated as a file id and becomes FILE_URL plus the id plus
				// the app code query parameter.
				String url = MyConstant.FILE_URL
						+ mPrefs.getString("image_id")
						+ "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
				new ImageLoader(act).DisplayImage(url, R.drawable.ic_launch,
						profilePic);
			}
		} else {
			profilePic.setImageResource(R.drawable.ic_launch);
		}

		if (mPrefs.getString("bg_image_id") != null
				&& !mPrefs.getString("bg_image_id").equals("")) {

			String imageurl = MyConstant.FILE_URL
					+ mPrefs.getString("bg_image_id")
					+ "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;

			AQuery aQuery = new AQuery(profilePicBg);
			// The two true flags ask AQuery to use its memory and file caches for this URL.
			aQuery.id(profilePicBg).image(imageurl, true, true, 0, 0, UtilFunctiion.imageCallback(imageurl));
		} else {
			profilePicBg.setImageResource(R.drawable.app_bg);
			profilePicBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	}

	/**
	 * Opens countries.xml from the app assets and parses it with namespace processing off. If the
	 * asset is missing or malformed, the exception is only logged and parseXML does not finish, so
	 * the hair and condition fetch chain never starts.
	 */
	void initXmlPullParser() {
		parser = Xml.newPullParser();
		try {
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			InputStream in_s = act.getApplicationContext().getAssets()
					.open("countries.xml");

			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in_s, null);
			parseXML(parser);

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the pull-parser events until END_DOCUMENT. START_DOCUMENT makes a fresh list, so each
	 * parse replaces earlier names rather than appending to them. For a country tag, nextText
	 * returns its text and leaves the parser on the matching end tag; for example
	 * <country>Chile</country> adds "Chile". Any other tag is skipped. Once the whole document is
	 * read, the server list chain begins.
	 */
	private void parseXML(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = null;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				countriesNames = new ArrayList<String>();
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (name.equalsIgnoreCase("country")) {
					String countryName = parser.nextText();
					countriesNames.add(countryName);
				}
				break;
			}
			eventType = parser.next();
		}
		initHairTypesList();
	}

	/**
	 * Shows the progress dialog, unless it is already visible, and fetches the HairTypes asset
	 * data from a new thread. A response shaped as data.meta.hairtypes =
	 * [{"type":"A"},{"type":"B"}] gives the list ["A","B"]. Success continues to
	 * initCondition1sList; failure closes the dialog and shows a toast.
	 */
	void initHairTypesList() {
		if (!pDialog.isShowing())
			pDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				hairToken = BaasAsset.fetchData("HairTypes",
						new BaasHandler<JsonObject>() {

							@Override
							public void handle(BaasResult<JsonObject> res) {
								if (res.isSuccess()) {

									JsonArray arr = res.value().getObject("data")
											.getObject("meta")
											.getArray("hairtypes");
									hairTypes = new ArrayList<String>();
									for (int i = 0; i < arr.size(); i++) {
										String hairType = arr.getObject(i)
												.getString("type");
										hairTypes.add(hairType);
									}
									initCondition1sList();
									pDialog.cancel();
								} else {
									pDialog.cancel();
									Toast.makeText(
											act,
											getString(R.string.toast_hair_unavailable),
											Toast.LENGTH_LONG).show();

								}
							}
						});
			}
		}).start();

	}

	/**
	 * Fetches the Cond1 asset and reads every "cond" value under data.meta.conditions into
	 * condition1s. Success starts initCondition2sList and then closes the progress dialog right
	 * away, so the condition 2 fetch continues with no dialog on screen.
	 */
	void initCondition1sList() {
		cond1Token = BaasAsset.fetchData("Cond1",
				new BaasHandler<JsonObject>() {

					@Override
					public void handle(BaasResult<JsonObject> res) {
						if (res.isSuccess()) {
							JsonArray arr = res.value().getObject("data")
									.getObject("meta")
									.getArray("conditions");
							condition1s = new ArrayList<String>();
							for (int i = 0; i < arr.size(); i++) {
								String condition = arr.getObject(i)
										.getString("cond");
								condition1s.add(condition);
							}
							initCondition2sList();
							pDialog.cancel();
						} else {
							pDialog.cancel();
							Toast.makeText(
									act,
									getString(R.string.toast_hair_cond_unavailable),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Fetches the Cond2 asset in the same shape. It is reached only after the hair type and
	 * condition 1 fetches both succeeded, so assets_loaded is set to true only when all three
	 * lists loaded. A failure here shows a toast and leaves the dialog untouched, since it was
	 * already closed.
	 */
	void initCondition2sList() {
		cond2Token = BaasAsset.fetchData("Cond2",
				new BaasHandler<JsonObject>() {

					@Override
					public void handle(BaasResult<JsonObject> res) {
						if (res.isSuccess()) {
							JsonArray arr = res.value().getObject("data")
									.getObject("meta")
									.getArray("conditions");
							condition2s = new ArrayList<String>();
							for (int i = 0; i < arr.size(); i++) {
								String condition = arr.getObject(i)
										.getString("cond");
								condition2s.add(condition);
							}
							mPrefs.writeBooleanValue("assets_loaded", true);

						} else {
							Toast.makeText(
									act,
									getString(R.string.toast_hair_cond_unavailable),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Loads the profile picture off the main thread. Without fb_login the given id becomes a file
	 * URL, and the URL is built in the anonymous task's field initializer, so a malformed URL
	 * throws while the task is created and is caught by the outer try. With fb_login the id
	 * argument is ignored and the stored image_id is used instead, either as a full URL or as a
	 * file id.
	 */
	void getImage(final String id) {

		if (!mPrefs.getBoolean("fb_login")) {
			
			final String imageurl = MyConstant.FILE_URL
					+ id
					+ "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE;
			
			try {

				new AsyncTask<Void, Void, Void>() {
					Bitmap image;
					final URL url = new URL(imageurl);

					@Override
					protected void onPostExecute(Void result) {
						profilePic.setImageBitmap(image);
						super.onPostExecute(result);
					}

					@Override
					protected Void doInBackground(Void... params) {

						try {
							// decodeStream runs in the background, and onPostExecute sets whatever
							// bitmap it produced on the main thread.
							image = BitmapFactory.decodeStream(UtilFunctiion.openImage(url)
									.getInputStream());
						} catch (IOException e) {
							e.printStackTrace();
						}
						return null;

					}
				}.execute();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} else {

			new AsyncTask<Void, Void, Void>() {
				Bitmap image;
				URL url;

				@Override
				protected void onPostExecute(Void result) {
					profilePic.setImageBitmap(image);
					super.onPostExecute(result);
				}

				@Override
				protected Void doInBackground(Void... params) {

					try {

						if (!mPrefs.getString("image_id").contains("http")) {
							url = new URL(
									MyConstant.FILE_URL
											+ mPrefs.getString("image_id")
											+ "?X-BAASBOX-APPCODE=" + MyConstant.APP_CODE);
						} else {
							url = new URL(mPrefs.getString("image_id"));
						}

						image = BitmapFactory.decodeStream(UtilFunctiion.openImage(url)
								.getInputStream());
					} catch (IOException e) {
						e.printStackTrace();
					}

					return null;

				}
			}.execute();

		}
	}

	/**
	 * Opens a title-less list dialog for a non-empty list; a null or empty list opens nothing.
	 * Picking a row copies its text into the given field and closes the dialog. The item listener
	 * reads the itemsAdapter and listDialog fields, which always hold the dialog opened most
	 * recently.
	 */
	void showDialog(final EditText et, ArrayList<String> list) {
		if (list != null && list.size() > 0) {
			itemsAdapter = new ArrayAdapter<String>(act, R.layout.spinner_row,
					list);
			listDialog = new Dialog(act);
			listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			listDialog.setContentView(R.layout.list_dialog);
			listDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			ListView listview = (ListView) listDialog.findViewById(R.id.list);
			listview.setAdapter(itemsAdapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterview, View view,
						int pos, long id) {
					et.setText(itemsAdapter.getItem(pos));
					listDialog.cancel();
				}
			});
			listDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_pic_iv:
			// Only the profile image picker may show the Facebook option; the background picker
			// passes false.
			bgClicked = false;
			getImagePickerDialog(act, REQUEST_CODE_IMAGEPIC, true);
			break;
		case R.id.profile_pic_bg_iv:
			bgClicked = true;
			getImagePickerDialog(act, REQUEST_CODE_IMAGEPIC, false);
			break;
		case R.id.country_spinner:
			showDialog(countrySpinner, countriesNames);
			break;
		case R.id.hair_type_spinner:
			showDialog(hairTypeSpinner, hairTypes);
			break;
		case R.id.what_hair_tv:
			showImagePreview();
			break;
		case R.id.condition1_spinner:
			showDialog(condition1Spinner, condition1s);
			break;
		case R.id.condition2_spinner:
			showDialog(condition2Spinner, condition2s);
			break;
		case R.id.save_changes_tv:
			// The trimmed values go into fields because saveProfileChanges reads the fields, not
			// the views.
			name = nameEt.getText().toString().trim();
			country = countrySpinner.getText().toString().trim();
			hairType = hairTypeSpinner.getText().toString().trim();
			condition1 = condition1Spinner.getText().toString().trim();
			condition2 = condition2Spinner.getText().toString().trim();
			// Reject names containing special characters
			if (name.contains("!") || name.contains("@") || name.contains("#")
					|| name.contains("$") || name.contains("%")
					|| name.contains("^") || name.contains("&")
					|| name.contains("*") || name.contains("(")
					|| name.contains(")") || name.contains("-")
					|| name.contains("+") || name.contains("=")
					|| name.contains("{") || name.contains("[")
					|| name.contains("}") || name.contains("]")
					|| name.contains("|") || name.contains(":")
					|| name.contains(";") || name.contains("'")
					|| name.contains("<") || name.contains(">")
					|| name.contains(",") || name.contains("?")
					|| name.contains("/")) {
				// For example, "Jane_Doe.2" passes this check, while "Jane-Doe" is rejected
				// because of the "-".
				Toast.makeText(act,
						"Username can only contain letters, numbers, underscore and period",
						Toast.LENGTH_SHORT).show();
			} else {
				// The branches are tried in order. Both images as local files run
				// uploadBothImages; only a local profile file runs uploadImage; any non-empty
				// background path runs uploadBgImage(null); otherwise only the text fields are
				// saved. For instance, a Facebook URL in imagePath with a local background path
				// fails the first two tests and reaches the third.
				if (imagePath != null && !imagePath.equals("")
						&& !imagePath.contains("http") && (bgImagePath != null) && !bgImagePath.equals("") && !bgImagePath.contains("http")) {
					pDialog.show();
					uploadBothImages();
				} else if (imagePath != null && !imagePath.equals("")
						&& !imagePath.contains("http")) {
					pDialog.show();
					uploadImage();
				} else if (bgImagePath != null && !bgImagePath.equals("")) {
					pDialog.show();
					uploadBgImage(null);
				} else {
					pDialog.show();
					saveProfileChanges();
				}
			}
			break;
		}
	}

	/**
	 * Decodes the picked file, compresses it through the helper and uploads it with read access
	 * for the registered role, tagging it with the user's email. On success the new file id is
	 * stored as Image_Id. On failure a socket, parse or connect error shows the generic network
	 * message, and any other error shows its raw text.
	 */
	void uploadImage() {
		BaasFile profileFile = new BaasFile();
		JsonObject profileObj = profileFile.getAttachedData();
		profileObj.put("User_id", mPrefs.getString("email"));

		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		byte[] ba = UtilFunctiion.getCompressedBitmapArray(act, bitmap);

		profileFile.upload(
				BaasACL.grantRole("registered", Grant.READ), ba,
				new BaasHandler<BaasFile>() {
					@Override
					public void handle(BaasResult<BaasFile> result) {
						if (result.isSuccess()) {
							BaasFile file = result.value();
							updateUserProfilePic(file, false);
						} else {
							pDialog.cancel();
							if (result.error().getMessage()
									.contains("java.net.Socket")
									|| result.error().getMessage()
											.contains("could not parse")
									|| result
											.error()
											.getMessage()
											.contains(
													"java.net.ConnectException")) {
								Toast.makeText(act,
										act.getString(R.string.network_error),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										act,
										result.error().getMessage().toString(),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				});
	}

	/**
	 * Uploads the background file, tagged with "Bg_Image_Id-" plus the email. With a null imgFile
	 * only Bg_Image_Id is recorded. Otherwise imgFile is the profile file that uploadBothImages
	 * has already uploaded, and both ids are recorded in one user save.
	 */
	void uploadBgImage(final BaasFile imgFile) {

		BaasFile profileFile = new BaasFile();
		JsonObject profileObj = profileFile.getAttachedData();
		profileObj.put("User_id", "Bg_Image_Id-" + mPrefs.getString("email"));
		Bitmap bitmap = BitmapFactory.decodeFile(bgImagePath);
		byte[] ba = UtilFunctiion.getCompressedBitmapArray(act, bitmap);
		profileFile.upload(
				BaasACL.grantRole("registered", Grant.READ), ba,
				new BaasHandler<BaasFile>() {
					@Override
					public void handle(BaasResult<BaasFile> result) {
						if (result.isSuccess()) {
							BaasFile file = result.value();

							if (imgFile == null) {
								updateUserProfilePic(file, true);
							} else {
								updateUserProfilePicImages(imgFile, file);
							}

						} else {
							pDialog.cancel();
							if (result.error().getMessage()
									.contains("java.net.Socket")
									|| result.error().getMessage()
											.contains("could not parse")
									|| result
											.error()
											.getMessage()
											.contains(
													"java.net.ConnectException")) {
								Toast.makeText(act,
										act.getString(R.string.network_error),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										act,
										result.error().getMessage().toString(),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				});
	}

	/**
	 * Uploads the profile image first and hands the resulting file to uploadBgImage, so the two
	 * uploads run one after the other. A failure in the first upload stops the chain, and the UI
	 * is touched only while the fragment is still added.
	 */
	void uploadBothImages() {
		BaasFile profileFile = new BaasFile();
		JsonObject profileObj = profileFile.getAttachedData();
		profileObj.put("User_id", mPrefs.getString("email"));

		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		byte[] ba = UtilFunctiion.getCompressedBitmapArray(act, bitmap);
		profileFile.upload(
				BaasACL.grantRole("registered", Grant.READ), ba,
				new BaasHandler<BaasFile>() {
					@Override
					public void handle(BaasResult<BaasFile> result) {
						if (result.isSuccess()) {
							BaasFile file = result.value();
							uploadBgImage(file);
						} else {
							if (isAdded()) {
								pDialog.cancel();
								if (result.error().getMessage()
										.contains("java.net.Socket")
										|| result.error().getMessage()
												.contains("could not parse")
										|| result
												.error()
												.getMessage()
												.contains(
														"java.net.ConnectException")) {
									Toast.makeText(act,
											act.getString(R.string.network_error),
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(
											act,
											result.error().getMessage()
													.toString(),
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				});
	}

	/**
	 * Puts the new file id in the current user's registered scope under Image_Id or Bg_Image_Id
	 * and saves the user. On success saveProfileChanges saves the user a second time, with the
	 * text fields added.
	 */
	void updateUserProfilePic(final BaasFile file, boolean isBgImage) {
		BaasUser user = BaasUser.current();
		JsonObject obj = user.getScope(BaasUser.Scope.REGISTERED);
		if (!isBgImage) {
			obj.put("Image_Id", file.getId());
		} else {
			obj.put("Bg_Image_Id", file.getId());
		}
		user.save(new BaasHandler<BaasUser>() {
			@Override
			public void handle(BaasResult<BaasUser> res) {
				if (res.isSuccess()) {
					saveProfileChanges();
				} else {
					if (isAdded()) {
						pDialog.cancel();
						if (res.error().getMessage().contains("java.net.Socket")
								|| res.error().getMessage()
										.contains("could not parse")
								|| res.error()
										.getMessage()
										.contains("java.net.ConnectException")) {
							Toast.makeText(act,
									act.getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(act, res.error().getMessage()
									.toString(), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
	}

	/**
	 * Records both ids in one user save. On success it also copies them into imageId and
	 * bgImageId, which saveProfileChanges then puts into the scope again.
	 */
	void updateUserProfilePicImages(final BaasFile file, final BaasFile bgFile) {
		BaasUser user = BaasUser.current();
		JsonObject obj = user.getScope(BaasUser.Scope.REGISTERED);
		obj.put("Image_Id", file.getId());
		obj.put("Bg_Image_Id", bgFile.getId());
		user.save(new BaasHandler<BaasUser>() {
			@Override
			public void handle(BaasResult<BaasUser> res) {
				if (res.isSuccess()) {
					imageId = file.getId();
					bgImageId = bgFile.getId();
					saveProfileChanges();
				} else {
					if (isAdded()) {
						pDialog.cancel();
						if (res.error().getMessage().contains("java.net.Socket")
								|| res.error().getMessage()
										.contains("could not parse")
								|| res.error()
										.getMessage()
										.contains("java.net.ConnectException")) {
							Toast.makeText(act,
									act.getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(act, res.error().getMessage()
									.toString(), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
	}

	/**
	 * Writes every editable field, plus gender, month and year, into the registered scope and
	 * saves the user. imagePath is put after imageId, so a Facebook URL in imagePath wins as
	 * Image_Id. On success the server's values are copied into preferences, and the chain
	 * continues in addUserInfo.
	 */
	void saveProfileChanges() {

		BaasUser user = BaasUser.current();
		JsonObject obj = user.getScope(BaasUser.Scope.REGISTERED);
		obj.put("Name", name);
		obj.put("Gender", gender);
		obj.put("Month", month);
		obj.put("Year", year);
		obj.put("Country", country);
		obj.put("Hair_Type", hairType);
		obj.put("Condition1", condition1);
		obj.put("Condition2", condition2);
		if (imageId != null && !imageId.equals("")) {
			obj.put("Image_Id", imageId);
		}
		if (bgImageId != null && !bgImageId.equals("")) {
			obj.put("Bg_Image_Id", bgImageId);
		}
		if (imagePath != null && imagePath.contains("http")) {
			obj.put("Image_Id", imagePath);
		}
		
		
		
		user.save(new BaasHandler<BaasUser>() {
			@Override
			public void handle(BaasResult<BaasUser> res) {
				if (res.isSuccess()) {
					JsonObject json = res.value().getScope(
							BaasUser.Scope.REGISTERED);
					mPrefs.writeStringValue("name", json.getString("Name"));
					mPrefs.writeStringValue("country", json.getString("Country"));
					mPrefs.writeStringValue("hair_type",
							json.getString("Hair_Type"));
					mPrefs.writeStringValue("condition1",
							json.getString("Condition1"));
					mPrefs.writeStringValue("condition2",
							json.getString("Condition2"));
					// A missing Image_Id keeps whatever image_id preference existed before.
					if (json.contains("Image_Id")) {
						mPrefs.writeStringValue("image_id",
								json.getString("Image_Id"));
					}
					if (json.contains("Bg_Image_Id")) {
						mPrefs.writeStringValue("bg_image_id",
								json.getString("Bg_Image_Id"));
					} else {
						// A missing Bg_Image_Id clears the preference, so the next initViews shows
						// the default background.
						mPrefs.writeStringValue("bg_image_id", "");
					}
					addUserInfo(res.value());
				} else {
					if (isAdded()) {
						pDialog.cancel();
						if (res.error().getMessage().contains("java.net.Socket")
								|| res.error().getMessage()
										.contains("could not parse")
								|| res.error()
										.getMessage()
										.contains("java.net.ConnectException")) {
							Toast.makeText(act,
									act.getString(R.string.network_error),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(act, res.error().getMessage()
									.toString(), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}

	/**
	 * Fetches the User_Info document whose id is stored in preferences. It copies Name, Country,
	 * Hair_Type, Condition1, Condition2 and Image_Id from the user scope, each only when present,
	 * then saves the document and grants full access to the registered role. Bg_Image_Id, Gender,
	 * Month and Year are not copied.
	 */
	void addUserInfo(BaasUser user) {
		final JsonObject json = user.getScope(BaasUser.Scope.REGISTERED);
		BaasDocument.fetch("User_Info", mPrefs.getString("user_doc_id"),
				new BaasHandler<BaasDocument>() {

					@Override
					public void handle(BaasResult<BaasDocument> res) {
						// A failed fetch closes the dialog and stops, so the screen stays open
						// even though the user record has already been saved.
						if (res.isFailed()) {
							pDialog.cancel();
							Toast.makeText(act, act.getString(R.string.toast_something_went_wrong), Toast.LENGTH_SHORT).show();
							return;
						}
						BaasDocument doc = res.value();
						if (json.contains("Name")) {
							doc.put("Name", json.getString("Name"));
						}
						if (json.contains("Country")) {
							doc.put("Country", json.getString("Country"));
						}
						if (json.contains("Hair_Type")) {
							doc.put("Hair_Type", json.getString("Hair_Type"));
						}
						if (json.contains("Condition1")) {
							doc.put("Condition1", json.getString("Condition1"));
						}
						if (json.contains("Condition2")) {
							doc.put("Condition2", json.getString("Condition2"));
						}
						if (json.contains("Image_Id")) {
							doc.put("Image_Id", json.getString("Image_Id"));
						}

						doc.save(new BaasHandler<BaasDocument>() {
							@Override
							public void handle(BaasResult<BaasDocument> docResult) {
								if (docResult.isSuccess()) {
									BaasDocument doc = docResult.value();
									doc.grantAll(Grant.ALL,
											"registered",
											new BaasHandler<Void>() {
												@Override
												public void handle(
														BaasResult<Void> grantResult) {
													// After the grant finishes, an attached fragment
													// closes the dialog and leaves the screen whether
													// the grant succeeded or failed; only the toast text
													// differs.
													if (isAdded()) {
														pDialog.cancel();
														manager.popBackStack();
														if (grantResult
																.isSuccess()) {
															Toast.makeText(
																	act,
																	getString(R.string.toast_profile_updated),
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															if (isAdded()) {
																Toast.makeText(
																		act,
																		getString(R.string.toast_something_went_wrong),
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													}
												}
											});
								} else {
									pDialog.cancel();
									Toast.makeText(act, act.getString(R.string.toast_something_went_wrong), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
	}

	/**
	 * Shows a transparent dialog with camera, gallery and Facebook rows. The Facebook row is
	 * hidden when showFbOption is false or the user did not log in with Facebook. Camera and
	 * gallery start TakeImage through mContext cast to Activity, so mContext must be an Activity
	 * and the result goes to that activity with the given request code.
	 */
	public void getImagePickerDialog(final Context mContext,
			final int requestCode, boolean showFbOption) {
		final Dialog imagePickerDialog = new Dialog(act);
		imagePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imagePickerDialog.setContentView(R.layout.image_picker_dialog);
		imagePickerDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		TextView cameraTv = (TextView) imagePickerDialog
				.findViewById(R.id.camera_tv);
		TextView galleryTv = (TextView) imagePickerDialog
				.findViewById(R.id.gallery_tv);
		TextView facebookTv = (TextView) imagePickerDialog
				.findViewById(R.id.fb_tv);
		if (!showFbOption) {
			facebookTv.setVisibility(View.GONE);
		}
		
		if (!mPrefs.getBoolean("fb_login")) {
			facebookTv.setVisibility(View.GONE);
		}
		
		cameraTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imagePickerDialog.cancel();
				Intent intent = new Intent(mContext, TakeImage.class);
				intent.putExtra("from", "camera");
				((Activity) mContext).startActivityForResult(intent,
						requestCode);
			}
		});
		galleryTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imagePickerDialog.cancel();
				Intent intent = new Intent(mContext, TakeImage.class);
				intent.putExtra("from", "gallery");
				((Activity) mContext).startActivityForResult(intent,
						requestCode);
			}
		});
		facebookTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts no activity. The stored Facebook URL becomes imagePath, and because it
				// contains "http", saving writes it as Image_Id without any upload.
				imagePath = mPrefs.getString("fb_image_id");
				// unique_millis is appended as the v parameter, so this preview URL changes only
				// when that stored value changes.
				String path = mPrefs.getString("fb_image_id") + "?type=large&v="+mPrefs.getLong("unique_millis");
				new ImageLoader(act).DisplayImage(path, R.drawable.ic_launch,
						profilePic);
				imagePickerDialog.cancel();
			}
		});
		imagePickerDialog.show();
	}

	/**
	 * Receives the picked file path; a null path is ignored. The path is kept even if decoding
	 * fails, and in that case the view keeps its previous image.
	 */
	public void setProfilePic(String path) {
		if (path != null) {
			if (!bgClicked) {
				imagePath = path;
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if (bitmap != null) {
					profilePic.setImageBitmap(bitmap);
				}
			} else {
				bgImagePath = path;
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if (bitmap != null) {
					profilePicBg.setImageBitmap(bitmap);
					// Center crop fills the background view without distortion, the same as the
					// default background set in initViews.
					profilePicBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
		}
	}

	/**
	 * Opens a full-width dialog with a transparent background that shows the hair type reference
	 * drawable and a close button.
	 */
	void showImagePreview() {
		final Dialog fullImgDialog = new Dialog(act);
		fullImgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fullImgDialog.setContentView(R.layout.dialog_home_image_user);
		WindowManager.LayoutParams params = fullImgDialog.getWindow()
				.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		fullImgDialog.getWindow().setAttributes(params);
		fullImgDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		ImageView preview = (ImageView) fullImgDialog
				.findViewById(R.id.iv_userImage);
		preview.setImageResource(R.drawable.hair_types);
		ImageView closeIv = (ImageView) fullImgDialog
				.findViewById(R.id.close_iv);
		closeIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fullImgDialog.cancel();
			}
		});
		fullImgDialog.show();
	}

	/**
	 * Aborts the pending asset fetches so their handlers do not run against a destroyed view, and
	 * closes the progress dialog. The upload and save calls keep no tokens here, so their handlers
	 * cannot be aborted this way.
	 */
	@Override
	public void onDestroyView() {
		if (hairToken != null) {
			hairToken.abort();
		}
		if (cond1Token != null) {
			cond1Token.abort();
		}
		if (cond2Token != null) {
			cond2Token.abort();
		}
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.cancel();
		}
		super.onDestroyView();
	}

}
