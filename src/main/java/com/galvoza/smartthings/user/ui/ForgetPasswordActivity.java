/*
 * Resets a forgotten password in two stages, using either an email or a phone identifier. The
 * launching intent supplies "action" (which picks the phone or email form) and "authId" (used to
 * prefill the field when it is valid). Requesting an OTP sends a "set_password" request. When the
 * reply's code is OTP_HAS_BEEN_SENT, both identifier forms are hidden and the OTP and new-password
 * form is shown. Submitting that form sends the OTP and password for the identifier held in the
 * email or phone field, and success returns the user to login. Network errors from both requests
 * are turned into a dialog text in the same way.
 */
package com.galvoza.smartthings.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.DialogBaseActivity;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.Navigator;
import logging.Logger2;
import api.ApiClient;

public class ForgetPasswordActivity extends DialogBaseActivity {
    /**
     * email and phone carry the identifier from the first stage to the second; phone holds the
     * bare 10 digits, and "+91" is added only when a request is sent.
     */
    private String email;
    private String phone;
    private TextInputEditText otpEditText;
    private TextInputLayout otpInputLayout;
    private TextInputEditText passwordEditText;
    private TextInputLayout passwordInputLayout;
    private TextInputEditText emailEditText;
    private TextInputLayout emailInputLayout;
    private TextInputLayout phoneInputLayout;
    private RelativeLayout emailLayout;
    private RelativeLayout phoneLayout;
    private RelativeLayout updatePasswordLayout;
    private IconButton sendOtpPhoneButton;
    private TextInputEditText phoneEditText;
    private IconButton sendOtpEmailButton;
    private IconButton updateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle==null){
            // Without extras the activity returns before setContentView, so no views or listeners
            // are set up.
            return;
        }
        String action = bundle.getString("action");
        String authId = bundle.getString("authId");
        setContentView(R.layout.activity_forget_password);
        emailLayout = findViewById(R.id.activity_forget_password_email_relativelayout);
        updatePasswordLayout = findViewById(R.id.activity_forget_password_update_relativelayout);
        emailEditText = findViewById(R.id.activity_forget_password_InputEmail_editText);
        emailInputLayout = findViewById(R.id.activity_forget_password_inputLayout);
        phoneEditText = findViewById(R.id.activityForgetPasswordNumberinputEditText);
        phoneInputLayout = findViewById(R.id.activity_forget_password_InputPhoneLayout);
        phoneLayout = findViewById(R.id.activity_forget_password_relative_layout);
        otpEditText = findViewById(R.id.activity_forget_password_UserOtp_EditText);
        otpInputLayout = findViewById(R.id.activity_forget_password_UserOtp);
        passwordEditText = findViewById(R.id.activity_forget_password_UserPassword_editText);
        passwordInputLayout = findViewById(R.id.activity_forget_password_textinputlayout);
        sendOtpEmailButton = findViewById(R.id.activity_forget_password_SendOtp_Button);
        sendOtpPhoneButton = findViewById(R.id.activity_forget_password_sendotp_btn);
        updateButton = findViewById(R.id.activity_forget_password_update_button);
        TextView backToLogin = findViewById(R.id.activity_forget_password_BackToLogin_textView);
        clearErrorOnTextChange(emailEditText, emailInputLayout);
        clearErrorOnTextChange(phoneEditText, phoneInputLayout);
        clearErrorOnTextChange(passwordEditText, passwordInputLayout);
        // Only "phone" selects the phone form; any other action, including none, shows the email
        // form.
        if (action!=null&&action.equals("phone")) {
            phoneLayout.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.GONE);
            // Prefills only a bare 10-digit value; a value carrying a "+" country prefix fails
            // isDigitsOnly and leaves the field empty.
            if ((authId!=null) && TextUtils.isDigitsOnly(authId) && authId.length() == 10) {
                phoneEditText.requestFocus();
                phoneEditText.setText(authId);
            }
        } else {
            phoneLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
            if ((authId!=null) && isValidEmail(authId)) {
                emailEditText.requestFocus();
                emailEditText.setText(authId);
            }

        }

        // These keyboard-action listeners only show validation errors and return false so the
        // default action still runs; they never send a request.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (passwordEditText.getText() == null) {
                    passwordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                }
                String password = passwordEditText.getText().toString().trim();
                if (password.isEmpty() || password.length() < 6) {
                    passwordEditText.requestFocus();
                    passwordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    passwordEditText.clearFocus();
                }
                return false;
            }
        });


        otpEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (otpEditText.getText() == null) {
                    otpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
                }
                String otp = otpEditText.getText().toString().trim();
                if (otp.isEmpty()) {
                    otpEditText.requestFocus();
                    otpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    otpEditText.clearFocus();
                }
                return false;
            }
        });
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (emailEditText.getText() == null) {
                    emailInputLayout.setError(getText(R.string.signin_err_invalid_email));
                }
                // Also stores the typed email, so the field is up to date even before the OTP
                // button is pressed.
                email = emailEditText.getText().toString().trim();
                if (!isValidEmail(email)) {
                    emailInputLayout.setError(getText(R.string.signup_err_invalid_email));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    emailEditText.clearFocus();
                }
                return false;
            }
        });
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (phoneEditText.getText() == null) {
                    phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
                }
                // Stores phone even when it fails validation, and any non-null phone makes
                // submitOtpAndPassword use the phone route.
                phone = phoneEditText.getText().toString().trim();
                if (!TextUtils.isDigitsOnly(phone) || phone.length() != 10) {
                    phoneEditText.requestFocus();
                    phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    phoneEditText.clearFocus();
                }
                return false;
            }
        });
        sendOtpEmailButton.setOnClickListener(v -> onSendEmailOtpClicked(v));
        sendOtpPhoneButton.setOnClickListener(v -> onSendPhoneOtpClicked(v));
        updateButton.setOnClickListener(v -> onUpdatePasswordClicked(v));
        backToLogin.setOnClickListener(v -> onBackToLoginClicked(v));
    }

    private void onUpdatePasswordClicked(View v) {
        submitOtpAndPassword();
    }

    private void onBackToLoginClicked(View v) {
        Navigator.toLogin(this);

    }

    /**
     * The response body is not inspected; any success goes back to login.
     */
    private void onPasswordUpdated(String response) {
        Navigator.toLogin(this);

    }

    /**
     * Starts from a generic server-error text, swaps in the no-internet or timeout text for those
     * error types, and for a ClientError uses the raw body decoded as UTF-8. The text is then
     * tried as JSON: a body such as {"message":"Invalid OTP"} shows just "Invalid OTP", while the
     * resource strings are not JSON and are shown as they are through the catch branch.
     */
    private void onPasswordUpdateError(VolleyError error) {
        updateButton.setText(this.getString(R.string.activity_thing_update_txt));
        updateButton.setEnabled(true);
        CharSequence text = getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            text = getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            text = getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            if (error.networkResponse.data != null) {
                text = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                Logger2.error(text.toString());

            }
        }
        try {
            JSONObject jsonException = new JSONObject(text.toString());
            Logger2.error(text.toString());
            showSubtitleDialog(jsonException.getString("message"));
        } catch (JSONException jsonException) {
            showSubtitleDialog(text.toString());
            Logger2.error(jsonException.toString());

        }
    }
    /**
     * reqType is "email" or "phone" and reqId is the matching identifier; the button stays
     * disabled until the error callback restores it, since success leaves the screen.
     */
    private void updatePassword(String reqType, String reqId, JSONObject payload) {
        updateButton.setText(this.getString(R.string.app_updating_action_txt));
        updateButton.setEnabled(false);
        ApiClient.updatePassword(reqType,
                reqId,
                payload,
                r -> onPasswordUpdated(r),
                e -> onPasswordUpdateError(e));
    }

    private void requestEmailOtp() {
        if (emailEditText.getText() == null) {
            emailInputLayout.setError(getText(R.string.signup_err_invalid_email));
            return;
        }
        email = emailEditText.getText().toString().trim();
        if (!isValidEmail(email)) {
            emailEditText.requestFocus();
            emailInputLayout.setError(getText(R.string.signup_err_invalid_email));
            return;
        }
        // The email identifier is sent as typed, without a prefix.
        sendOtpRequest(sendOtpEmailButton, "email", email);
    }

    private void requestPhoneOtp() {
        if (phoneEditText.getText() == null) {
            phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
            return;
        }
        phone = phoneEditText.getText().toString().trim();
        if (!TextUtils.isDigitsOnly(phone) || phone.length() != 10) {
            phoneEditText.requestFocus();
            phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
            return;
        }
        // The 10 digits get a "+91" prefix, so a number like 9876543210 is sent as
        // "+919876543210".
        sendOtpRequest(sendOtpPhoneButton, "phone", "+91" + phone);
    }

    /**
     * The OTP only has to be non-empty after trimming, while the password needs at least 6 trimmed
     * characters: "abc12" is rejected and "abc123" is accepted.
     */
    private void submitOtpAndPassword() {
        //validate otp & password entry
        if (otpEditText.getText() == null) {
            otpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
            return;
        }
        String signupOtp = this.otpEditText.getText().toString().trim();
        if (signupOtp.isEmpty()) {
            otpEditText.requestFocus();
            otpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
            return;
        }
        if (passwordEditText.getText() == null) {
            passwordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
            return;
        }
        String signupPassword = this.passwordEditText.getText().toString().trim();
        if (signupPassword.isEmpty() || signupPassword.length() < 6) {
            passwordEditText.requestFocus();
            passwordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
            return;
        }
        //send the otp and new password for the email or phone account
        final JSONObject payload = new JSONObject();
        // put with a non-null key cannot fail here, so the exception is only logged.
        try {
            payload.put("otp", signupOtp);
            payload.put("password", signupPassword);
        } catch (JSONException je) {
            Logger2.debug(je.toString());
        }
        // The route depends on whether phone was ever set, not on which form is visible; an email
        // reset always has phone still null.
        if (null==phone){
        updatePassword("email", email, payload);
        }else {
            updatePassword("phone", "+91" + phone, payload);
        }
    }

    private boolean isValidEmail(String email) {
        // Uses Android's built-in email pattern, which requires a full match of the trimmed text.
        return (Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    /**
     * The button is passed into both callbacks so the one that started the request is the one
     * re-enabled.
     */
    private void sendOtpRequest(IconButton btn, String reqType, String reqId) {
        btn.setText(this.getString(R.string.app_requesting_action_txt));
        btn.setEnabled(false);
        ApiClient.requestOtp("set_password", reqType, reqId,
                r -> onOtpResponse(reqType, btn, r),
                e -> onOtpRequestError(btn, e));
    }

    private void onOtpResponse(String reqType, IconButton btn, String response) {
        Logger2.debug(" response is %s", response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String code = jsonObject.getString("code");
            // The code is compared without regard to case, and only OTP_HAS_BEEN_SENT moves on to
            // the second stage; any other code or unparseable reply keeps the identifier form and
            // shows the unable-to-send message.
            if (code.equalsIgnoreCase("OTP_HAS_BEEN_SENT")) {
                showErrorDialog(getString(R.string.otp_dialog_comfirmation_title), getString(R.string.otp_dialog_confirmation_message, reqType));
                emailLayout.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.GONE);
                updatePasswordLayout.setVisibility(View.VISIBLE);
            } else {
                showSubtitleDialog(getString(R.string.app_server_error_unable_to_send));
            }
        } catch (JSONException je) {
            showSubtitleDialog(getString(R.string.app_server_error_unable_to_send));
            Logger2.debug(je.toString());
        }
        // Runs after both the success and failure branches, so the OTP button is always usable
        // again and a new code can be requested.
        btn.setText(R.string.signin_activity_btn_request_otp);
        btn.setEnabled(true);
    }

    /**
     * Uses the same error-to-text mapping and JSON "message" extraction as onPasswordUpdateError,
     * but restores the OTP button instead of the update button.
     */
    private void onOtpRequestError(IconButton btn, VolleyError error) {
        btn.setText(getString(R.string.signin_activity_btn_request_otp));
        btn.setEnabled(true);
        CharSequence text = getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            text = getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            text = getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            if (error.networkResponse.data != null) {
                text = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                Logger2.error(text.toString());
            }
        }
        try {
            JSONObject jsonException = new JSONObject(text.toString());
            Logger2.error(text.toString());
            showSubtitleDialog(jsonException.getString("message"));
        } catch (JSONException jsonException) {
            showSubtitleDialog(text.toString());
            Logger2.error(jsonException.toString());

        }

    }

    private void onSendEmailOtpClicked(View v) {
        requestEmailOtp();
    }

    private void onSendPhoneOtpClicked(View v) {
        requestPhoneOtp();
    }

    /**
     * Attached to the email, phone and password fields; the OTP field has no such watcher, so its
     * error stays until it is set again.
     */
    void clearErrorOnTextChange(EditText editText, TextInputLayout textInputLayout) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears a shown error by setting it to the empty string.
                if (textInputLayout.getError() != null && textInputLayout.getError() != "") {
                    textInputLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
