/*
 * Screen for posting either an image file or a video link with a hashtag caption. onCreateView
 * reads the Image_Id and type arguments and passes the value to setImage, which shows a local
 * bitmap or fetches a video thumbnail and sets isImage or isVideo. The post button then starts a
 * chain of asynchronous saves: an image is uploaded first and its file id becomes mediaId,
 * postMedia saves a Media document, and addToTalkPosts saves a Talk_Posts document and links it.
 * pDialog stays open through the chain and closes on the first failure or at the end.
 */
package com.torvario.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.baasbox.android.BaasACL;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasLink;
import com.baasbox.android.BaasResult;
import com.baasbox.android.Grant;
import com.baasbox.android.SaveMode;
import com.baasbox.android.json.JsonObject;
import com.torvario.app.ImageHelper;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.MyConstant;
import com.torvario.utils.UtilFunctiion;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class AddPhotoFrag extends TrackedFragment implements OnClickListener {

    FragmentActivity act;
    private View rootView;
    EditText hashtagEt;
    ImageView imageIv;
    WebView videoView;
    CircleProgressDialog pDialog;
    /**
     * path is what the preview opens: a local file path for images, or the raw Image_Id argument
     * for videos. mediaId is stored as Media_File_Id: the link for videos, or the uploaded file id
     * for images.
     */
    String path, mediaId, videoId;
    int stopPosition;
    Dialog fullImgDialog;
    /**
     * Set by setImage or by the thumbnail callback; onClick needs one of them to be true before
     * posting, and it checks isImage first.
     */
    boolean isImage, isVideo;
    FragmentManager manager;
    FragmentTransaction transaction;

    /**
     * Closes an open full-size preview so the dialog does not stay on screen after the fragment
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        if (fullImgDialog != null)
            fullImgDialog.dismiss();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        act = getActivity();
        // rootView is kept across onCreateView calls so the loaded media survives a return from
        // the back stack; initViews runs only on the first inflation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.add_photo_frag, container, false);
            initViews();
        } else {
            // Detaches a reused view from its old container, since a view can have only one
            // parent; the exception from a null parent is caught.
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        manager = act.getSupportFragmentManager();
        InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        ((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct) act).setTopSearchVisibility(View.GONE);
        // Both arguments must be present and non-empty, otherwise no media is loaded. setImage
        // runs on every onCreateView, including when rootView is reused.
        if (getArguments() != null && getArguments().getString("Image_Id") != null
                && !getArguments().getString("Image_Id").equals("")
                && getArguments().getString("type") != null
                && !getArguments().getString("type").equals(""))
        {
            String type=getArguments().getString("type");
            if (type.equals("photo")){
                ((MenuAct)act).setHeaderTxt(getString(R.string.btn_add_photo));
            }else if(type.equals("video")){
                ((MenuAct)act).setHeaderTxt(getString(R.string.btn_add_video));
            }
            setImage(getArguments().getString("Image_Id"));
        }
        return rootView;
    }

    void initViews() {
        pDialog = new CircleProgressDialog(act);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(getString(R.string.please_wait));
        hashtagEt = (EditText) rootView.findViewById(R.id.hashtag_et);
        imageIv = (ImageView) rootView.findViewById(R.id.img_iv);
        imageIv.setOnClickListener(this);
        rootView.findViewById(R.id.post_tv).setOnClickListener(this);
        rootView.findViewById(R.id.cancel_tv).setOnClickListener(this);
        rootView.findViewById(R.id.preview_tv).setOnClickListener(this);
    }

    /**
     * For the video type, the id is the text after v= up to the first &, otherwise the last path
     * segment. Example: watch?v=abc&t=5 gives abc. For x?a=1&v=abc the & comes before v=, so
     * substring throws and the catch takes the rest after v=, which is again abc.
     */
    public void setImage(String path) {
        if (getArguments().getString("type").equals("video")) {
            try {
                if (path.contains("v=")) {
                    if (path.contains("&")) {
                        try {
                            videoId = path.substring(path.indexOf("v=") + 2, path.indexOf("&"));
                        } catch (Exception e) {
                            videoId = path.substring(path.indexOf("v=") + 2, path.length());
                        }
                    } else {
                        videoId = path.substring(path.indexOf("v=") + 2, path.length());
                    }

                } else if (path.contains("https:") && path.indexOf("https:") != 0) {
                    path = path.substring(path.indexOf("https:"), path.length());
                    videoId = path.substring(path.lastIndexOf("/") + 1);
                } else {
                    videoId = path.substring(path.lastIndexOf("/") + 1);
                }

            } catch (Exception e) {
                manager.popBackStack();
            }

            // An id that still contains ? is rejected: the screen is popped and a toast is shown
            // instead of fetching a thumbnail.
            if (!videoId.contains("?")) {
                setVideoThumbnail();
                mediaId = path;
            } else {
                manager.popBackStack();
                Toast.makeText(act, getString(R.string.toast_invalid_url), Toast.LENGTH_LONG).show();
            }
        } else {
            // Image branch: isImage is set even when decoding fails, but this.path, which both
            // preview and upload read, is stored only when a bitmap was decoded.
            Bitmap bmp = BitmapFactory.decodeFile(path);
            rootView.findViewById(R.id.video_icon_iv).setVisibility(View.INVISIBLE);
            isImage = true;
            if (bmp != null) {
                Bitmap roundCornerBmp = ImageHelper.getRoundedCornerBitmap(bmp, 30);
                imageIv.setImageBitmap(roundCornerBmp);
                this.path = path;
            }
        }
    }

    /**
     * Downloads the thumbnail on a background thread and applies it on the UI thread. The URL
     * (constant prefix, videoId, /0.jpg) is built in a field initializer, so a malformed URL is
     * thrown while the task is being constructed and is caught outside it.
     */
    void setVideoThumbnail() {
        try {
            new AsyncTask<Void, Void, Void>() {
                Bitmap image;
                final URL url = new URL(MyConstant.YOUTUBE_THUMBNAIL_URL + videoId + "/0.jpg");

                @Override
                protected void onPostExecute(Void result) {
                    // isVideo is set only once a thumbnail has arrived, so a video cannot be
                    // posted or previewed before then; path switches to the unmodified Image_Id
                    // argument.
                    if (image != null) {
                        Bitmap roundCornerBmp = ImageHelper.getRoundedCornerBitmap(image, 30);
                        imageIv.setImageBitmap(roundCornerBmp);
                        rootView.findViewById(R.id.video_icon_iv).setVisibility(View.VISIBLE);
                        isVideo = true;
                        path = getArguments().getString("Image_Id");
                    }
                    super.onPostExecute(result);
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // A failed download leaves image null, which onPostExecute treats as
                        // nothing to show.
                        image = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.post_tv:
                InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                try {
                    inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Checks in order: media must be loaded, the trimmed hashtag must be non-empty,
                // and it must start with #. For example, '  #pasta ' passes as #pasta, while
                // 'pasta' gets the add-hash toast. Videos go straight to postMedia because mediaId
                // already holds the link.
                if (isImage || isVideo) {
                    if (hashtagEt.getText().toString().trim().length() > 0) {
                        if (hashtagEt.getText().toString().trim().startsWith("#")) {
                            if (isImage) {
                                uploadPhoto();
                            } else if (isVideo) {
                                postMedia();
                            }
                        } else {
                            Toast.makeText(act, getString(R.string.toast_add_hash), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(act, getString(R.string.toast_add_hashtag), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(act, getString(R.string.toast_select_image), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.cancel_tv:
                manager.popBackStack();
                break;
            case R.id.preview_tv:
            case R.id.img_iv:
                // The preview button and a tap on the image share this branch; nothing happens
                // until path is set.
                if (path != null && !path.equals("")) {
                    if (isImage) {
                        showImagePreview();
                    } else if (isVideo) {
                        showVideoPreview();
                    }
                }
                break;
        }
    }

    /**
     * Shows the file at path, decoded again at full size, in a full-width dialog with no title and
     * a transparent background; the close button cancels it, and onPause dismisses it.
     */
    void showImagePreview() {
        fullImgDialog = new Dialog(act);
        fullImgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fullImgDialog.setContentView(R.layout.dialog_home_image_user);
        Window window = fullImgDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Bitmap bmp = BitmapFactory.decodeFile(path);
        ((ImageView) fullImgDialog.findViewById(R.id.iv_userImage)).setImageBitmap(bmp);
        ((ImageView) fullImgDialog.findViewById(R.id.close_iv)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fullImgDialog.cancel();
            }
        });
        fullImgDialog.show();
    }

    /**
     * Requires the YouTube app to be installed, otherwise only a toast is shown. The player
     * fragment replaces frame_container and is added to the back stack, so Back returns to this
     * screen with rootView intact.
     */
    void showVideoPreview() {
        if (UtilFunctiion.isAppInstalled("com.google.android.youtube", act)) {
            FragmentTransaction transaction = manager.beginTransaction()
                    .replace(R.id.frame_container, MyYouTubePlayerFrag.newInstance(videoId, 0));
            transaction.addToBackStack(null);
            transaction.commit();
        } else
            Toast.makeText(act, getString(R.string.toast_no_ytapp), Toast.LENGTH_LONG).show();
    }

    /**
     * Decodes and compresses the file at path, then uploads the bytes with the stored email
     * attached as User_id and read access for the registered role. On success the server file id
     * becomes mediaId and the chain continues in postMedia; on failure the dialog closes and a
     * toast is shown.
     */
    void uploadPhoto() {
        final SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(act);
        BaasFile file = new BaasFile();
        JsonObject obj = file.getAttachedData();
        obj.put("User_id", writer.getString("email"));
        pDialog.show();
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        byte[] ba = UtilFunctiion.getCompressedBitmapArray(act, bitmap);
        file.upload(BaasACL.grantRole("registered", Grant.READ), ba, new BaasHandler<BaasFile>() {
            @Override
            public void handle(BaasResult<BaasFile> res) {
                if (res.isSuccess()) {
                    BaasFile file = res.value();
                    mediaId = file.getId();
                    postMedia();
                } else {
                    pDialog.cancel();
                    // A message containing socket, parse or connect-exception text is shown as the
                    // generic network error string; any other message is shown as it is.
                    if(res.error().getMessage().contains("java.net.Socket") ||
                            res.error().getMessage().contains("could not parse") ||
                            res.error().getMessage().contains("java.net.ConnectException"))
                    {
                        Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(act, res.error().getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Saves a Media document for mediaId with both counters stored as the string 0, the trimmed
     * hashtag as its name and a lowercased copy of it. The dialog is shown only if the image
     * upload has not already opened it.
     */
    void postMedia() {
        BaasDocument doc = new BaasDocument("Media");
        doc.put("Media_File_Id", mediaId);
        doc.put("Media_Like_Count", "0");
        doc.put("Media_Review_Count", "0");
        doc.put("Media_Name", hashtagEt.getText().toString().trim());
        doc.put("Media_Lowercase_Name", hashtagEt.getText().toString().trim().toLowerCase());
        if (!pDialog.isShowing())
            pDialog.show();
        doc.save(BaasACL.grantRole("registered", Grant.UPDATE), new BaasHandler<BaasDocument>() {
            @Override
            public void handle(final BaasResult<BaasDocument> res) {
                // The new Media document id becomes the Talk_Posts post id, with an empty message
                // and the type Media.
                if (res.isSuccess()) {
                    BaasDocument doc = res.value();
                    addToTalkPosts("", doc.getId(), "Media");
                } else {
                    pDialog.cancel();
                    if(res.error().getMessage().contains("java.net.Socket") ||
                            res.error().getMessage().contains("could not parse") ||
                            res.error().getMessage().contains("java.net.ConnectException"))
                    {
                        Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(act, res.error().getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Saves a Talk_Posts entry for postId, ignoring version checks, with update access for the
     * registered role. On success it links the post to the user document under owned_by,
     * increments MenuAct's post count, links the post to the media under talk_posts, and links the
     * media to the user under media_user when a user document id is stored.
     */
    void addToTalkPosts(String msg, final String postId, final String type) {
        BaasDocument doc = new BaasDocument("Talk_Posts");
        doc.put("Post_Id", postId);
        doc.put("Post_Type", type);
        doc.put("Message", msg);
        doc.put("Like_Count", "0");
        doc.put("Comment_Count", "0");
        doc.save(SaveMode.IGNORE_VERSION, BaasACL.grantRole("registered", Grant.UPDATE), new BaasHandler<BaasDocument>() {
            @Override
            public void handle(final BaasResult<BaasDocument> res) {
                if (res.isSuccess()) {
                    SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(act);
                    BaasDocument doc = res.value();
                    BaasLink.create("owned_by", doc.getId(), SharedPreferenceWriter.getInstance(act).getString("user_doc_id"), 0, NOOP);
                    ((MenuAct) act).addPostCount();
                    BaasLink.create("talk_posts", doc.getId(), postId, 0, NOOP);
                    if (!writer.getString("user_doc_id").equals("")) {
                        BaasLink.create("media_user", postId, writer.getString("user_doc_id"), 0, NOOP);
                    }
                    // The link calls are not awaited: the dialog closes and the screen pops as
                    // soon as they have started.
                    pDialog.cancel();

                    manager.popBackStack();
                    Toast.makeText(act, getString(R.string.toast_posted), Toast.LENGTH_LONG).show();
                } else {
                    // On failure only the dialog closes; no message is shown.
                    pDialog.cancel();
                }
            }
        });

    }
}
