/*
 * Sends a forgotten-password email to the address typed into the form. Tapping reset validates the
 * input and then runs loginAsAdmin, fetchUserPwd and checkIfEmailRegistered in turn, each started
 * from the previous step's BaasBox callback; the chain ends with SendMail on a background thread.
 * fetchUserPwd stores encryptedUserPwd before checkIfEmailRegistered decrypts it into
 * decryptedUserPwd, which SendMail later reads, so the steps must run in this order. Each branch
 * that ends the chain cancels the progress dialog, and onDetach logs out any session that is still
 * current.
 */
package com.torvario.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonObject;
import com.torvario.app.GMailSender;
import com.torvario.app.R;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.utils.Encryption;
import com.torvario.utils.UtilFunctiion;
import com.torvario.utils.MyConstant;

public class ForgotPwdFrag extends TrackedFragment {
    private View rootView;

    EditText emailEt;
    CircleProgressDialog pDialog;

    /**
     * Filled in step order: fetchUserPwd sets the encrypted value and checkIfEmailRegistered sets
     * the decrypted one. SendMail reads the decrypted value on its worker thread.
     */
    private String encryptedUserPwd, decryptedUserPwd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.forgot_pwd_frag, container, false);
            initViews();
        } else {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus may return null, so the hide call can throw; the exception is only
        // logged.
        try {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        return rootView;
    }

    void initViews() {
        emailEt = (EditText) rootView.findViewById(R.id.email_et);
        pDialog = new CircleProgressDialog(getActivity());
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(getString(R.string.please_wait));

        rootView.findViewById(R.id.reset_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilFunctiion.hideSoftKeyboard(getActivity());
                validation();
            }
        });
    }

    void validation() {
        // The trimmed text must be non-empty and match EMAIL_PATTERN before any network call. An
        // empty field shows the no-email toast and "abc" shows the invalid-email toast; only a
        // match shows the dialog and starts the chain.
        if (emailEt.getText().toString().trim().length() > 0 && emailEt.getText().toString().trim().matches(MyConstant.EMAIL_PATTERN)) {
            pDialog.show();
            loginAsAdmin();
        } else {
            if (emailEt.getText().toString().trim().length() == 0)
                Toast.makeText(getActivity(), getString(R.string.toast_no_email), Toast.LENGTH_SHORT).show();
            else if (!emailEt.getText().toString().trim().matches(MyConstant.EMAIL_PATTERN))
                Toast.makeText(getActivity(), getString(R.string.toast_valid_email), Toast.LENGTH_LONG).show();
        }
    }

    void loginAsAdmin() {
        final String username = emailEt.getText().toString().trim();

        final BaasUser admin = BaasUser.withUserName(MyConstant.ADMIN_USERNAME);
        admin.setPassword(MyConstant.ADMIN_PASSWORD);
        // On success, the admin account's private scope supplies the "email" and "Password"
        // values. These are passed down the chain and finally handed to GMailSender by SendMail.
        admin.login(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {
                    BaasUser admin = res.value();

                    JsonObject obj = admin.getScope(BaasUser.Scope.PRIVATE);
                    String email = obj.getString("email");
                    String pwd = obj.getString("Password");

                    fetchUserPwd(username, email, pwd);
                } else {
                    pDialog.cancel();

                    // Messages that mention socket or connect failures, or a parse failure, map to
                    // the generic network error; any other message is shown as it is. The later
                    // steps repeat this mapping.
                    if (res.error().getMessage().contains("java.net.Socket") || res.error().getMessage().contains("could not parse") || res.error().getMessage().contains("java.net.ConnectException"))
                        Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getActivity(), res.error().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Third step: fetches the user again, decrypts encryptedUserPwd with ENCRYPTION_KEY and sends
     * mail only when the registered scope lacks the "Is_Fb_User" key. Accounts with that key get a
     * toast instead.
     */
    void checkIfEmailRegistered(final String username, final String email, final String pwd) {
        BaasUser.fetch(username, new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {
                    try {
                        Encryption encryption = new Encryption();
                        decryptedUserPwd = encryption.decrypt(MyConstant.ENCRYPTION_KEY, encryptedUserPwd);

                        BaasUser user = res.value();
                        if (!(user.getScope(BaasUser.Scope.REGISTERED).contains("Is_Fb_User"))) {
                            // SendMail reads its arguments by position: sender email, sender
                            // password, recipient username and body template.
                            new SendMail().execute(new String[]{email, pwd, username, getString(R.string.forgot_pwd_email)});
                        } else {
                            pDialog.cancel();
                            Toast.makeText(getActivity(), getString(R.string.toast_account_via_fb), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        if (BaasUser.current() != null) {
                            BaasUser.current().logout(new BaasHandler<Void>() {
                                @Override
                                public void handle(BaasResult<Void> arg0) {
                                    pDialog.cancel();
                                    Toast.makeText(getActivity(), getString(R.string.toast_unable_get_pwd), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            pDialog.cancel();
                        }
                        e.printStackTrace();
                    }
                } else {
                    pDialog.cancel();
                    if (res.error().getMessage().contains("java.net.Socket") || res.error().getMessage().contains("could not parse") || res.error().getMessage().contains("java.net.ConnectException"))
                        Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getActivity(), res.error().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Second step: reads the user's stored "Password" value from the private scope, then hands
     * over to checkIfEmailRegistered.
     */
    void fetchUserPwd(final String username, final String email, final String pwd) {
        BaasUser.fetch(username, new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> res) {
                if (res.isSuccess()) {
                    BaasUser user = res.value();

                    JsonObject privateScope = user.getScope(BaasUser.Scope.PRIVATE);
                    encryptedUserPwd = privateScope.getString("Password");

                    checkIfEmailRegistered(username, email, pwd);
                } else {
                    pDialog.cancel();
                    // A "not found" message means no account exists for the typed address. It is
                    // checked before the network cases and gets its own toast.
                    if (res.error().getMessage().contains("not found")) {
                        Toast.makeText(getActivity(), getString(R.string.toast_no_accnt), Toast.LENGTH_LONG).show();
                    } else if (res.error().getMessage().contains("java.net.Socket") || res.error().getMessage().contains("could not parse") || res.error().getMessage().contains("java.net.ConnectException")) {
                        Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(getActivity(), res.error().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends the mail off the main thread and reports the outcome; the result is false when
     * GMailSender throws.
     */
    class SendMail extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is cancelled even after the fragment has detached. The toast is guarded
            // by isAdded because getString needs an attached fragment.
            pDialog.cancel();
            if (isAdded())
                Toast.makeText(getActivity(), getString(result ? R.string.toast_pwd_email_sent : R.string.network_error), Toast.LENGTH_LONG).show();

            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String emailBody = params[3];

            // The body template's "XXXXXX" placeholder is replaced with the decrypted password; a
            // template without it is sent unchanged.
            if (emailBody.contains("XXXXXX")) {
                emailBody = emailBody.replace("XXXXXX", decryptedUserPwd);
            }

            try {
                GMailSender sender = new GMailSender(params[0], params[1]);
                sender.sendMail("Forgotten your ExampleApp Password?", emailBody, "ExampleApp", params[2]);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
    }

    @Override
    public void onDetach() {
        // Ends the session that loginAsAdmin opened, if one is still current, and closes the
        // dialog once logout completes.
        if (BaasUser.current() != null) {
            BaasUser.current().logout(new BaasHandler<Void>() {
                @Override
                public void handle(BaasResult<Void> arg0) {
                    pDialog.cancel();
                }
            });
        }
        super.onDetach();
    }
}
