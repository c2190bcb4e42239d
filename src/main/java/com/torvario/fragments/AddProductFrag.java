/*
 * Collects a product's brand, name, type, star rating, chemical-free flag and optional photo,
 * checks them, and then either hands them back to the hosting products fragment as a Bundle or
 * saves a "Products" document on the BaasBox backend. Product types are loaded from a server asset
 * each time the view is created and are offered in a list dialog. When a photo path is set, the
 * image is uploaded first and its file id is stored in the document; for an existing document that
 * already has an image, the old file is deleted before the upload. After a save the fragment
 * either pops the back stack or inserts the product into the products list, re-sorts the shared
 * document list newest first, creates a linked talk post for new products and clears the form.
 * Fields such as ratingCount, imagePath and productDoc are shared between click handling,
 * validation and the asynchronous callbacks.
 */
package com.torvario.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasACL;
import com.baasbox.android.BaasAsset;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasResult;
import com.baasbox.android.Grant;
import com.baasbox.android.SaveMode;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.app.TakeImage;
import com.torvario.beans.Product;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.UtilFunctiion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as the click listener for every interactive view in the form, dispatching on view id in
 * onClick.
 */
public class AddProductFrag extends BaseFragment implements OnClickListener{

	/**
	 * Kept across onCreateView calls so the same form, with whatever was typed, is shown again
	 * when the fragment comes back from the back stack.
	 */
	private View rootView;
	EditText brandNameEt,productNameEt,productTypeEt;
	ImageView star1Iv,star2Iv,star3Iv,star4Iv,star5Iv, chemFreeChk;
	ImageView productImgIv;
	ArrayList<String> productTypes;
	TextView addImageTv,addProductTv;
	EditText chemFreeEt;
	ArrayAdapter<String> itemsAdapter;
	Dialog listDialog;
	/**
	 * Request code for the image picker; because the picker is started from the activity, the
	 * result goes to the activity's onActivityResult, not to this fragment.
	 */
	public static final int REQUEST_CODE_IMAGEPIC = 101;
	public static final int REQUEST_CODE_IMAGEPIC_EDIT = 1011;
	public static final int REQUEST_CODE_IMAGEPIC_SHARE = 1012;
	SharedPreferenceWriter writer;
	/**
	 * 0 means no star chosen, which validation rejects; star clicks set it to 1 through 5.
	 */
	int ratingCount;
	/**
	 * When non-null, saving edits this document instead of creating a new one; it is cleared on
	 * every onCreateView and by resetFormData.
	 */
	BaasDocument productDoc = null;
	
	BaasFile file;
	/**
	 * Local path of the chosen photo; null or empty means no new image, which decides whether
	 * addProduct uploads before saving.
	 */
	String imagePath;
	FragmentManager manager;
	FragmentTransaction transaction;
	FragmentActivity act;
	CircleProgressDialog pDialog;
	/**
	 * A null value selects the "added" toast and talk post creation after a save; a non-null value
	 * selects the "updated" toast.
	 */
	Product product;
	/**
	 * The document being saved, shared between addProduct and uploadProductImage.
	 */
	BaasDocument doc;
	/**
	 * Set from the "return" argument; after a save it makes the fragment pop the back stack
	 * instead of updating the products list.
	 */
	boolean shouldReturn;
	
	public static AddProductFrag newInstance(){
		return new AddProductFrag();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		// The layout is inflated and wired only the first time; later calls reuse the same view.
		if(rootView==null){
			rootView = inflater.inflate(R.layout.add_product_frag, container,false);
			initViews();
		}
		
		else{
			// A reused view can still be attached to its previous parent, and a view may have only
			// one parent, so it is detached first; a null parent throws here and is caught.
			try{
				ViewGroup parent = (ViewGroup)rootView.getParent();
				parent.removeView(rootView);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		manager = act.getSupportFragmentManager();
		
		
      
		InputMethodManager inputManager = (InputMethodManager)act.
		    	        getSystemService(Context.INPUT_METHOD_SERVICE); 

		   // getCurrentFocus can return null when nothing has focus; the resulting exception is
		   // caught so the view is still returned.
		   try {
			inputManager.hideSoftInputFromWindow((act.
						    	       getCurrentFocus().getWindowToken()),
						    	        InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		
		((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct)act).setTopSearchVisibility(View.GONE);
		
		// Resetting here makes each entry into the screen start as a new product rather than an
		// edit.
		productDoc = null;
		
		// Runs on every onCreateView, so types are refetched and the progress dialog is shown each
		// time; pDialog must already exist, which initViews guarantees.
		fetchProductTypes();
		return rootView;
	}
	
	/**
	 * Runs only on the first inflate; creates the progress dialog, binds views and listeners, and
	 * applies the "image" and "return" arguments.
	 */
	void initViews(){
		pDialog = new CircleProgressDialog(act);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(getString(R.string.please_wait));
		writer = SharedPreferenceWriter.getInstance(act);
		brandNameEt = (EditText)rootView.findViewById(R.id.brand_name_et);
		productNameEt = (EditText)rootView.findViewById(R.id.product_name_et);
		productTypeEt = (EditText)rootView.findViewById(R.id.product_type_et);
		productTypeEt.setOnClickListener(this);
		star1Iv = (ImageView)rootView.findViewById(R.id.star_iv1);
		star2Iv = (ImageView)rootView.findViewById(R.id.star_iv2);
		star3Iv = (ImageView)rootView.findViewById(R.id.star_iv3);
		star4Iv = (ImageView)rootView.findViewById(R.id.star_iv4);
		star5Iv = (ImageView)rootView.findViewById(R.id.star_iv5);
		star1Iv.setOnClickListener(this);
		star2Iv.setOnClickListener(this);
		star3Iv.setOnClickListener(this);
		star4Iv.setOnClickListener(this);
		star5Iv.setOnClickListener(this);
		productImgIv = (ImageView)rootView.findViewById(R.id.product_img_iv);
		addImageTv = (TextView)rootView.findViewById(R.id.upload_photo_tv);
		addImageTv.setOnClickListener(this);
		addProductTv = (TextView)rootView.findViewById(R.id.add_product_tv);
		addProductTv.setOnClickListener(this);
		chemFreeEt = (EditText)rootView.findViewById(R.id.chem_free_et);
		chemFreeEt.setOnClickListener(this);
		chemFreeChk = (ImageView)rootView.findViewById(R.id.chem_free_chk);
		chemFreeChk.setOnClickListener(this);
		
		
		// Tapping empty space in the form hides the soft keyboard; a null focus view is caught.
		rootView.findViewById(R.id.parent).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		// An "image" argument pre-fills the photo preview and imagePath as if the user had picked
		// it.
		if(getArguments()!=null && (getArguments()).containsKey("image")){
			setProductImage(getArguments().getString("image"));
		}
		
		if(getArguments()!=null && getArguments().getBoolean("return")){
			shouldReturn = true;
		}
		
	}
	
	/**
	 * Reads the "ProductTypes" asset and expects data.meta.products to be an array of objects with
	 * a "type" string. productTypes stays null until a fetch succeeds, and while it is null
	 * tapping the type field shows a toast instead of the list.
	 */
	void fetchProductTypes(){
		pDialog.show();
		
		BaasAsset.fetchData("ProductTypes", new BaasHandler<JsonObject>() {
			
			@Override
			public void handle(BaasResult<JsonObject> res) {
				if(res.isSuccess()){
					JsonArray arr = res.value().getObject("data").getObject("meta").getArray("products");
					productTypes = new ArrayList<String>();
					for(int i=0;i<arr.size();i++){
						String productType = arr.getObject(i).getString("type");
						productTypes.add(productType);
					}
					
					// Case-insensitive ordering, so "apple" sorts before "Banana" although
					// uppercase letters come first in plain compareTo.
					Collections.sort(productTypes, new Comparator<String>() {

						@Override
						public int compare(String s1, String s2) {
							return s1.compareToIgnoreCase(s2);
						}
					});
					pDialog.cancel();
				}else{
					pDialog.cancel();
					Toast.makeText(act, getString(R.string.toast_product_type_unavailable), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.product_type_et :
			if(productTypes!=null)
				showDialog(productTypeEt, productTypes);
			else
				Toast.makeText(act, getString(R.string.toast_product_type_unavailable), Toast.LENGTH_SHORT).show();
			break;
		case R.id.chem_free_chk :
		case R.id.chem_free_et :
			// The checkbox image and its label toggle the same selected state, which is read when
			// the product is saved.
			if(chemFreeChk.isSelected())
				chemFreeChk.setSelected(false);
			else
				chemFreeChk.setSelected(true);
			break;
		// Each star selects itself and every star before it; for example tapping star 3 selects
		// stars 1 to 3, clears 4 and 5 and sets ratingCount to 3.
		case R.id.star_iv1 :
			star1Iv.setSelected(true);
			star2Iv.setSelected(false);
			star3Iv.setSelected(false);
			star4Iv.setSelected(false);
			star5Iv.setSelected(false);
			ratingCount = 1;
			break;
		case R.id.star_iv2 :
			star1Iv.setSelected(true);
			star2Iv.setSelected(true);
			star3Iv.setSelected(false);
			star4Iv.setSelected(false);
			star5Iv.setSelected(false);
			ratingCount = 2;
			break;
		case R.id.star_iv3 :
			star1Iv.setSelected(true);
			star2Iv.setSelected(true);
			star3Iv.setSelected(true);
			star4Iv.setSelected(false);
			star5Iv.setSelected(false);
			ratingCount = 3;
			break;
		case R.id.star_iv4 :
			star1Iv.setSelected(true);
			star2Iv.setSelected(true);
			star3Iv.setSelected(true);
			star4Iv.setSelected(true);
			star5Iv.setSelected(false);
			ratingCount = 4;
			break;
		case R.id.star_iv5 :
			star1Iv.setSelected(true);
			star2Iv.setSelected(true);
			star3Iv.setSelected(true);
			star4Iv.setSelected(true);
			star5Iv.setSelected(true);
			ratingCount = 5;
			break;
		case R.id.upload_photo_tv :
			getImagePickerDialog(act, REQUEST_CODE_IMAGEPIC);
			break;
		// The keyboard is hidden before validation so toasts and dialogs are not covered; a null
		// focus view is caught.
		case R.id.add_product_tv :
			InputMethodManager inputManager = (InputMethodManager)act.
		    	        getSystemService(Context.INPUT_METHOD_SERVICE); 

		   try {
			inputManager.hideSoftInputFromWindow((act.
						    	       getCurrentFocus().getWindowToken()),
						    	        InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		   
			validation();
			break;
		}
			
	}
	
	/**
	 * Checks brand, product name, type and rating in that order, and the first one missing shows
	 * its toast and stops. Text is trimmed first, so a field holding only spaces counts as empty.
	 */
	void validation(){
		if(brandNameEt.getText().toString().trim().length()>0){
			if(productNameEt.getText().toString().trim().length()>0){
				if(productTypeEt.getText().toString().trim().length()>0){
					if(ratingCount>0){
						pDialog.show();
						// In "return" mode nothing is saved here: the values go to passProduct,
						// and the cast requires the fragment in frame_container to be a
						// MainProductsFrag.
						if(getArguments()!=null && getArguments().getBoolean("return")){
							String productName = productNameEt.getText().toString().trim();
							String productType = productTypeEt.getText().toString().trim();
							String brandName = brandNameEt.getText().toString().trim();
							int rating = ratingCount;
							Bundle bundle = new Bundle();
							bundle.putString("productName", productName);
							bundle.putString("productType", productType);
							bundle.putString("brandName", brandName);
							bundle.putInt("rating", rating);
							// imagePath may be null or empty here when no photo was chosen.
							bundle.putString("image", imagePath);
							if(chemFreeChk.isSelected())
								bundle.putBoolean("isChemFree", true);
							else
								bundle.putBoolean("isChemFree", false);
							pDialog.cancel();
							((MainProductsFrag)manager.findFragmentById(R.id.frame_container)).passProduct(bundle);
						}
						else
							addProduct();
					}else
						Toast.makeText(act, getString(R.string.toast_add_rating), Toast.LENGTH_LONG).show();
				}else
					Toast.makeText(act, getString(R.string.toast_select_product_type), Toast.LENGTH_LONG).show();
			}else
				Toast.makeText(act, getString(R.string.toast_enter_product_name), Toast.LENGTH_LONG).show();
		}
		else
			 Toast.makeText(act, getString(R.string.toast_enter_brand_name),  Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds a title-less dialog listing the given strings; picking a row writes it into the given
	 * field and closes the dialog.
	 */
	void showDialog(final EditText et,ArrayList<String> list){
		itemsAdapter = new ArrayAdapter<String>(act, R.layout.spinner_row,list);
		listDialog = new Dialog(act);
		listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		listDialog.setContentView(R.layout.list_dialog);
		listDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ListView listview = (ListView)listDialog.findViewById(R.id.list);
		listview.setAdapter(itemsAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int pos, long arg3) {
				// The adapter field is read at click time, which is the adapter just created above
				// because the dialog is modal.
				et.setText(itemsAdapter.getItem(pos));
				listDialog.cancel();
			}
		});
		listDialog.show();
	}
	
	/**
	 * Offers Camera as the positive button and Gallery as the negative one; each logs an analytics
	 * event and starts TakeImage with a "from" extra. mContext must be an Activity because it is
	 * cast to start the picker.
	 */
	public void getImagePickerDialog(final Context mContext, final int requestCode) {

	    AlertDialog.Builder builder = new AlertDialog.Builder(
	            mContext).setMessage("Choose From")
                .setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	getTracker().send(new HitBuilders.EventBuilder()
					      .setCategory("Add Product Page").setAction("Add Picture")
					      .setLabel("AddProductViaCamera")
					      .setValue(1L).build());
                    	// The earlier path is dropped before picking, so a new one arrives only
                    	// through setProductImage.
                    	imagePath = null;
                        Intent intent=new Intent(mContext, TakeImage.class);
                        intent.putExtra("from", "camera");
                        ((Activity) mContext).startActivityForResult(intent, requestCode);
                    }
                });

	        builder.setNegativeButton("Gallery", new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	getTracker().send(new HitBuilders.EventBuilder()
					      .setCategory("Add Product Page").setAction("Add Picture")
					      .setLabel("AddProductViaGallery")
					      .setValue(1L).build());
	            	imagePath = null;
	                Intent intent=new Intent(mContext, TakeImage.class);
	                intent.putExtra("from", "gallery");
	                ((Activity) mContext).startActivityForResult(intent, requestCode);				}
	        });
	        builder.show();
	    
	}
	
	/**
	 * Picks one of four paths: a new document with a new image uploads it; an existing document
	 * with an old image and a new image deletes the old file and then uploads; an existing
	 * document without an image but with a new one uploads; anything else saves directly, keeping
	 * the stored image id or "".
	 */
	void addProduct(){
		final String productName = productNameEt.getText().toString().trim();
		final String productType = productTypeEt.getText().toString().trim();
		final String brandName = brandNameEt.getText().toString().trim();
		final int rating = ratingCount;
		if(productDoc==null && imagePath!=null && !imagePath.equals("")){
			uploadProductImage();
		}else if(productDoc!=null && !productDoc.getString("Product_Image").equals("") && imagePath!=null && !imagePath.equals("")){
			pDialog.show();
			// remove the old image before uploading the new one
			BaasFile.delete(productDoc.getString("Product_Image"),new BaasHandler<Void>() {
				
				@Override
				public void handle(BaasResult<Void> res) {
					// The upload goes ahead whether or not the delete succeeded; on failure a
					// network error toast is also shown.
					if(res.isSuccess()){
						uploadProductImage();
					}else{
						pDialog.cancel();
						uploadProductImage();
						Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
					}
				}
			});
		}else if(productDoc!=null && productDoc.getString("Product_Image").equals("") && imagePath!=null && !imagePath.equals("")){
			uploadProductImage();
		}else{
		// An existing document is edited in place, so the save updates it rather than creating a
		// new record.
		if(productDoc==null)
			doc = new BaasDocument("Products");
		else
			doc = productDoc;
		
		doc.put("Brand_Name", brandName);
		// Lowercase copies of the brand and product names are stored alongside the names as typed.
		doc.put("Brand_Lowercase_Name", brandName.toLowerCase());
		doc.put("Product_Name", productName);
		doc.put("Product_Lowercase_Name", productName.toLowerCase());
		doc.put("Product_Type", productType);
		// The rating is stored as a string and parsed back with Integer.parseInt once the save
		// returns.
		doc.put("Product_Rating", String.valueOf(rating));
		
		if(chemFreeChk.isSelected())
			doc.put("Product_Chem_Free", true);
		else
			doc.put("Product_Chem_Free", false);
		
		if(productDoc==null)
			doc.put("Product_Image", "");
		else
			doc.put("Product_Image", productDoc.getString("Product_Image"));
	
		
		// The like, review and review-rating counters start at "0" only for new documents, so an
		// edit keeps the existing counts.
		if(productDoc==null)
			doc.put("Product_Like_Count", "0");
		if(productDoc==null)
		doc.put("Product_Review_Count", "0");
		if(productDoc==null)
		doc.put("Product_Review_Ratings", "0");
		
		// A new document's average is its own rating, for example "4" for four stars; an existing
		// one is overwritten only while its review ratings are still "0", and otherwise keeps its
		// average.
		if(productDoc==null)
		doc.put("Product_Avg_Rating", String.valueOf(rating));
		else if(productDoc.getString("Product_Review_Ratings").equals("0")){
			doc.put("Product_Avg_Rating", String.valueOf(rating));
		}
		
		
		// Set to 1 on every save, for new and existing documents alike.
		doc.put("Product_Rating_Count", 1L);
		
		
		// The document is saved with full access for the "registered" role.
		doc.save(BaasACL.grantRole("registered", Grant.ALL), new BaasHandler<BaasDocument>() {
			
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if(res.isSuccess()){
					BaasDocument doc = res.value();
					if(doc.getBoolean("Product_Chem_Free", false))
						getTracker().send(new HitBuilders.EventBuilder()
					      .setCategory("Add Product Page").setAction("Post")
					      .setLabel("AddNaturalProduct")
					      .setValue(1L).build());
					// In return mode the screen simply closes; the list update, talk post and form
					// reset below are skipped.
					if(shouldReturn){
						manager.popBackStack();
					}else{	
				String id = doc.getId();
				String author = doc.getAuthor();
				String productId = doc.getId();
				String time = doc.getCreationDate();
				String brandName = doc.getString("Brand_Name");
				String productName = doc.getString("Product_Name");
				String productType = doc.getString("Product_Type");
				int productRating = Integer.parseInt(doc.getString("Product_Rating"));
				String originalRating = doc.getString("Product_Rating");
				String productImage = doc.getString("Product_Image");
				String productLikeCount = doc.getString("Product_Like_Count");
				String productReviewCount = doc.getString("Product_Review_Count");
				boolean isChemFree = doc.getBoolean("Product_Chem_Free", false);
				
					
				// Both the id and productId arguments receive the saved document's id.
				Product product = new Product(id,author,productId,time,productName,brandName,productType,originalRating,productRating,productImage,productLikeCount,productReviewCount,isChemFree);
				
				// The casts require a MemoProductsFrag in frame_container whose view product
				// fragment is a ProductsFrag; any exception in this block is swallowed, and the
				// finally block still runs.
				try {
					((ProductsFrag)((MemoProductsFrag)manager.findFragmentById(R.id.frame_container)).getViewProductFrag()).addProduct(product);
					pDialog.cancel();
					((ProductsFrag)((MemoProductsFrag)manager.findFragmentById(R.id.frame_container)).getViewProductFrag()).notifyList();
					ProductsFrag.productDocs.add(doc);
					
					// newest first
					Collections.sort(ProductsFrag.productDocs, new Comparator<BaasDocument>() {

						@Override
						public int compare(BaasDocument d1, BaasDocument d2) {
							int i = 0;
							// A new formatter is built for each comparison; the pattern expects a
							// numeric zone offset such as +0000 after the milliseconds.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							try {
								Date date1 = sdf.parse(d1.getCreationDate());
								Date date2 = sdf.parse(d2.getCreationDate());
								if(date1!=null && date2!=null)
									i = date2.compareTo(date1);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							return i;
						}
					});
					
				} catch (Exception e) {
					
				}finally{
					// A product field of null means an add, so a talk post is created for the new
					// id and the "added" toast is shown; otherwise the "updated" toast is shown.
					// The form is then cleared, the list refreshed and the pager moved to its
					// first page.
					pDialog.cancel();	
					if(AddProductFrag.this.product==null){
						addToTalkPosts("", id, "Product");
						Toast.makeText(act, getString(R.string.toast_product_added), Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(act, getString(R.string.toast_product_updated), Toast.LENGTH_LONG).show();
					resetFormData();
					((ProductsFrag)((MemoProductsFrag)manager.findFragmentById(R.id.frame_container)).getViewProductFrag()).refreshProductsData();
					((MemoProductsFrag)manager.findFragmentById(R.id.frame_container)).setCurrentPageViewPager(0);
				}
				
					}
				// product here is the field, not the local Product built above, which is scoped to
				// the else block; the file deleted is the one named in productDoc's Product_Image.
				if(product!=null && imagePath!=null && !product.getImageId().equals("")){
					BaasFile.delete(productDoc.getString("Product_Image"),new BaasHandler<Void>() {
						
						@Override
						public void handle(BaasResult<Void> res) {
						}
					});
				}
				
			}else{
				pDialog.cancel();
				Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
			}
		});
		
	}
	}
	
	/**
	 * Attaches the stored email as "User_id" to the file metadata, decodes and compresses the
	 * image at imagePath, and uploads it readable by the "registered" role. On success it fills
	 * and saves the document with the new file id as Product_Image. If the image cannot be
	 * decoded, nothing is uploaded or saved.
	 */
	void uploadProductImage(){
		file = new BaasFile();
		JsonObject obj = file.getAttachedData();
		obj.put("User_id", writer.getString("email"));
	
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		
		if(bitmap!=null){
			byte[] ba = UtilFunctiion.getCompressedBitmapArray(act, bitmap);
		
		file.upload(BaasACL.grantRole("registered", Grant.READ), ba, new BaasHandler<BaasFile>() {
			
			@Override
			public void handle(BaasResult<BaasFile> res) {
				if(res.isSuccess()){
					String imageId = res.value().getId();
					final String productName = productNameEt.getText().toString().trim();
					final String productType = productTypeEt.getText().toString().trim();
					final String brandName = brandNameEt.getText().toString().trim();
					final int rating = ratingCount;
					if(productDoc==null)
						doc = new BaasDocument("Products");
					else
						doc = productDoc;
					
					doc.put("Brand_Name", brandName);
					doc.put("Brand_Lowercase_Name", brandName.toLowerCase());
					doc.put("Product_Name", productName);
					doc.put("Product_Lowercase_Name", productName.toLowerCase());
					doc.put("Product_Type", productType);
					doc.put("Product_Rating", String.valueOf(rating));
					// The new file id replaces any earlier image reference in the document.
					doc.put("Product_Image", imageId);
					if(chemFreeChk.isSelected())
						doc.put("Product_Chem_Free", true);
					else
						doc.put("Product_Chem_Free", false);
					if(productDoc==null)
						doc.put("Product_Like_Count", "0");
					if(productDoc==null)
					doc.put("Product_Review_Count", "0");
					if(productDoc==null)
					doc.put("Product_Review_Ratings", "0");
					
					if(productDoc==null)
					doc.put("Product_Avg_Rating", String.valueOf(rating));
					else{
						// For an existing document the average adds the stored review ratings, the
						// new rating and the old Product_Rating, then divides by the review count;
						// for example ratings "8", a new 4 and an old "3" over count "2" give 15 /
						// 2 = 7.5.
						double total = Double.parseDouble(productDoc.getString("Product_Review_Ratings"))+rating+Double.parseDouble(productDoc.getString("Product_Rating"));
						double avgRating = total/Integer.parseInt(productDoc.getString("Product_Review_Count"));
						doc.put("Product_Avg_Rating", String.valueOf(avgRating));
					}
					doc.put("Product_Rating_Count", 1L);
					
					
					doc.save(BaasACL.grantRole("registered", Grant.ALL), new BaasHandler<BaasDocument>() {
						
						@Override
						public void handle(BaasResult<BaasDocument> res) {
							if(res.isSuccess()){
								BaasDocument doc = res.value();
								if(doc.getBoolean("Product_Chem_Free", false))
								getTracker().send(new HitBuilders.EventBuilder()
							      .setCategory("Add Product Page").setAction("Post")
							      .setLabel("AddNaturalProduct")
							      .setValue(1L).build());
								// Return mode closes the screen without the list update, talk post
								// or form reset.
								if(shouldReturn){
									manager.popBackStack();
								}else{
						String id = doc.getId();
						String author = doc.getAuthor();
						String productId = doc.getId();
						String time = doc.getCreationDate();
						String brandName = doc.getString("Brand_Name");
						String productName = doc.getString("Product_Name");
						String productType = doc.getString("Product_Type");
						int productRating = Integer.parseInt(doc.getString("Product_Rating"));
						String originalRating = doc.getString("Product_Rating");
						String productImage = doc.getString("Product_Image");
						String productLikeCount = doc.getString("Product_Like_Count");
						String productReviewCount = doc.getString("Product_Review_Count");
						boolean isChemFree = doc.getBoolean("Product_Chem_Free", false);
						
							
						Product product = new Product(id,author,productId,time,productName,brandName,productType,originalRating,productRating,productImage,productLikeCount,productReviewCount,isChemFree);
						
						// Same list update as in addProduct; the casts require a MemoProductsFrag
						// in frame_container holding a ProductsFrag.
						try {
							((ProductsFrag)((MemoProductsFrag)manager.findFragmentById(R.id.frame_container)).getViewProductFrag()).addProduct(product);
							pDialog.cancel();
							((ProductsFrag)((MemoProductsFrag)manager.findFragmentById(R.id.frame_container)).getViewProductFrag()).notifyList();
							ProductsFrag.productDocs.add(doc);
							
							// newest first
							Collections.sort(ProductsFrag.productDocs, new Comparator<BaasDocument>() {

								@Override
								public int compare(BaasDocument d1, BaasDocument d2) {
									int i = 0;
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
									sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
									try {
										Date date1 = sdf.parse(d1.getCreationDate());
										Date date2 = sdf.parse(d2.getCreationDate());
										if(date1!=null && date2!=null)
											i = date2.compareTo(date1);
									} catch (ParseException e) {
										e.printStackTrace();
									}
									return i;
								}
							});
							
						} catch (Exception e) {
							// Returning from the catch still runs the finally block before the
							// method exits.
							return;
						}finally{
							pDialog.cancel();	
							// A product field of null means an add, so a talk post is created and
							// the "added" toast shown; otherwise the "updated" toast is shown.
							if(AddProductFrag.this.product==null){
								addToTalkPosts("", id, "Product");
								Toast.makeText(act, getString(R.string.toast_product_added), Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(act, getString(R.string.toast_product_updated), Toast.LENGTH_LONG).show();
							resetFormData();
							((ProductsFrag)((MemoProductsFrag)manager.findFragmentById(R.id.frame_container)).getViewProductFrag()).refreshProductsData();
							((MemoProductsFrag)manager.findFragmentById(R.id.frame_container)).setCurrentPageViewPager(0);
						}
						
									}
								}
								else{
									pDialog.cancel();
									Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
								}
							}
					});
				}else{
					pDialog.cancel();
					Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	}
	
	/**
	 * Puts the form back into add mode: it restores the button and title text, clears the product
	 * and document references, the text fields, the star selection and the rating, and hides the
	 * photo preview. Nothing happens if the view was never inflated.
	 */
	void resetFormData(){
		if(rootView!=null){
			((TextView)rootView.findViewById(R.id.add_product_tv)).setText(getString(R.string.btn_add_product).toUpperCase());
			((TextView)rootView.findViewById(R.id.add_product_title)).setText(getString(R.string.text_add_product));
			product = null;
			productDoc = null;
			imagePath = null;
			brandNameEt.setText("");
			productNameEt.setText("");
			productTypeEt.setText("");
			// imagePath ends as "" rather than null, and addProduct treats both as no image.
			imagePath = "";
			ratingCount = 0;
			star1Iv.setSelected(false);
			star2Iv.setSelected(false);
			star3Iv.setSelected(false);
			star4Iv.setSelected(false);
			star5Iv.setSelected(false);
			productImgIv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null path is ignored. Otherwise the path is stored even if decoding fails, and the preview
	 * is shown only when a bitmap is decoded.
	 */
	public void setProductImage(String path){
		if(path==null)
			return;
		
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel instead of four for ARGB_8888, halving the preview's
		// memory; dithering softens the reduced colour depth.
		options.inPreferredConfig = Bitmap.Config.RGB_565;  
		options.inDither=true;
		
		imagePath = path;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if(bitmap!=null){
			productImgIv.setVisibility(View.VISIBLE);
			productImgIv.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Creates a "Talk_Posts" document with the given message and zeroed like and comment counts,
	 * saved with full access for the "registered" role and without a version check. A failed save
	 * is silently ignored.
	 */
	void addToTalkPosts(String msg,final String postId,final String type){
		final BaasDocument doc = new BaasDocument("Talk_Posts");
		doc.put("Post_Id", postId);
		doc.put("Post_Type", type);
		doc.put("Message", msg);
		doc.put("Like_Count", "0");
		doc.put("Comment_Count", "0");
		
		doc.save(SaveMode.IGNORE_VERSION,BaasACL.grantRole("registered", Grant.ALL),new BaasHandler<BaasDocument>() {
			
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if(res.isSuccess()){
					// On success the post is linked to the user document id from shared
					// preferences and to the posted item, and the activity's post count is
					// increased; both link calls ignore their results.
					BaasDocument doc = res.value();
					// link the post to the current user and to the posted item
					BaasLink.create("owned_by",doc.getId(),writer.getString("user_doc_id"),0,BaasHandler.NOOP);
					((MenuAct)act).addPostCount();
					BaasLink.create("talk_posts",doc.getId(),postId,0,BaasHandler.NOOP);
				}
			}
		});
	}
}
