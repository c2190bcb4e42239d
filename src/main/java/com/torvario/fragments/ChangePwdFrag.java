/*
 * Lets the signed-in user change their password. initViews decrypts the stored password into
 * savedPwd and adds watchers that put a tick or close icon on each field: old password equal to
 * savedPwd, new password at least 6 characters, repeat equal to new. When update is tapped,
 * onClick checks the old password and the repeat match, then updatePwd sends the new password to
 * the server. On success the new password is stored encrypted, the authentication activity is
 * started and this activity finishes, so the user signs in again.
 */
package com.torvario.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.torvario.app.AuthenticationAct;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.sharedpreference.SharedPreferenceWriter;
import com.torvario.utils.Encryption;
import com.torvario.utils.UtilFunctiion;
import com.torvario.utils.MyConstant;

public class ChangePwdFrag extends TrackedFragment implements View.OnClickListener {

    FragmentActivity act;
    private View rootView;
    FragmentManager manager;
    FragmentTransaction transaction;
    SharedPreferenceWriter writer;
    EditText oldPwdEt, newPwdEt, repeatPwdEt;
    TextView updateTv;
    CircleProgressDialog pDialog;

    /**
     * Trimmed field values captured on click; newPwd is read again inside the async callback, and
     * savedPwd is the decrypted stored password.
     */
    String oldPwd, newPwd, savedPwd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        act = getActivity();
        writer = SharedPreferenceWriter.getInstance(act);

        // The view and savedPwd are built once and reused when the fragment returns from the back
        // stack.
        if (rootView == null) {

            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.change_pwd_frag, container, false);

            initViews(); // initialization of views
        }
        else {
            // Detach the cached view from its old container so it can be returned again; a null
            // parent is caught.
            try {
                ViewGroup parent = (ViewGroup)rootView.getParent();
                parent.removeView(rootView);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        manager = act.getSupportFragmentManager();

        // Hide keyboard if any was visible
        InputMethodManager inputManager = (InputMethodManager)act.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getCurrentFocus can be null when nothing has focus, and the exception is caught.
        try {
            inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        ((MenuAct)act).setHeaderTxt("CHANGE PASSWORD");
        ((MenuAct)act).setTopMenuVisibility(View.VISIBLE);
        ((MenuAct)act).setTopSearchVisibility(View.GONE);

        return rootView;
    }

    /************************************************************************
     * all initialize and define function
     ***********************************************************************/
    void initViews() {

        pDialog = new CircleProgressDialog(act);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(getString(R.string.please_wait));

        String encryptedPwd = writer.getString("pwd");
        // Decrypted only here, so savedPwd holds the stored password as it was when the view was
        // first created.
        savedPwd = new Encryption().decrypt(MyConstant.ENCRYPTION_KEY, encryptedPwd);

        oldPwdEt = (EditText)rootView.findViewById(R.id.old_password_et);
        oldPwdEt.setTypeface(Typeface.DEFAULT);
        oldPwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Compared on every keystroke after trimming; with a stored "abc123", typing "
                // abc123 " still shows the tick.
                if (oldPwdEt.getText().toString().trim().equals(savedPwd)) {
                    oldPwdEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick_icon, 0);
                    oldPwdEt.setCompoundDrawablePadding(10);
                }
                else {
                    oldPwdEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close_btn, 0);
                    oldPwdEt.setCompoundDrawablePadding(10);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        newPwdEt = (EditText)rootView.findViewById(R.id.new_password_et);
        newPwdEt.setTypeface(Typeface.DEFAULT);
        newPwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Counts the raw, untrimmed text, so six characters including spaces earn a tick;
                // this rule only sets the icon.
                if (newPwdEt.getText().length() >= 6) {
                    newPwdEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick_icon, 0);
                    newPwdEt.setCompoundDrawablePadding(10);
                }
                else {
                    newPwdEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close_btn, 0);
                    newPwdEt.setCompoundDrawablePadding(10);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        repeatPwdEt = (EditText)rootView.findViewById(R.id.repeat_password_et);
        repeatPwdEt.setTypeface(Typeface.DEFAULT);
        repeatPwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // This icon is recomputed only when the repeat field changes, so editing the new
                // password afterwards leaves it as it was.
                if (newPwdEt.getText().toString().trim().equals(repeatPwdEt.getText().toString().trim())) {
                    repeatPwdEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick_icon, 0);
                    repeatPwdEt.setCompoundDrawablePadding(10);
                }
                else {
                    repeatPwdEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close_btn, 0);
                    repeatPwdEt.setCompoundDrawablePadding(10);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        updateTv = (TextView)rootView.findViewById(R.id.update_tv);
        updateTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.update_tv:

                UtilFunctiion.hideSoftKeyboard(act);

                oldPwd = oldPwdEt.getText().toString().trim();
                newPwd = newPwdEt.getText().toString().trim();

                // The old password is checked first, so a repeat mismatch is reported only once
                // the old password is correct.
                if (oldPwd.equals(savedPwd)) {
                    if (newPwd.equals(repeatPwdEt.getText().toString().trim())) {
                        updatePwd();
                    }
                    else {
                        Toast.makeText(act, getString(R.string.toast_pwd_not_match), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(act, getString(R.string.toast_incorrect_pwd), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    void updatePwd() {

        BaasUser current = BaasUser.current();

        // On failure the dialog is cancelled; on success it stays up because the activity
        // finishes.
        pDialog.show();
        current.changePassword(newPwd, new BaasHandler<Void>() {
            @Override
            public void handle(BaasResult<Void> res) {
                if (res.isSuccess()) {
                    // The new password is stored under the same key so a later initViews decrypts
                    // the value now on the server.
                    String encryptedPwd = new Encryption().encrypt(MyConstant.ENCRYPTION_KEY, newPwd);
                    writer.writeStringValue("pwd", encryptedPwd);
                    // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                    // authentication activity in the task.
                    Intent i = new Intent(act, AuthenticationAct.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    act.finish();
                    Toast.makeText(act, getString(R.string.toast_login_again), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(act, getString(R.string.toast_something_went_wrong), Toast.LENGTH_LONG).show();
                    pDialog.cancel();
                }
            }
        });
    }

    /**
     * Logs in with the stored email and newPwd; the dialog is cancelled in either case, and the
     * updated message appears only on success.
     */
    void loginAgain() {

        String email = writer.getString("email");
        BaasUser user = BaasUser.withUserName(email).setPassword(newPwd);
        user.login(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> result) {
                if (result.isSuccess()) {
                    pDialog.cancel();
                    Toast.makeText(act, getString(R.string.toast_pwd_updated), Toast.LENGTH_LONG).show();
                }
                else {
                    pDialog.cancel();
                }
            }
        });
    }
}
