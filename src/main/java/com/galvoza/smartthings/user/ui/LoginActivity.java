/*
 * Runs the sign-in screen, which offers password login by email or by 10-digit phone number and
 * one-time-code login over either channel, switching forms by hiding the other containers and
 * revealing the chosen one with fadeInView. Each submit path validates its fields, builds a JSON
 * body with password_type, password and the stored FCM token, and passes it with a type and
 * identifier to loginRequest, which calls ApiClient.login and, on success, saves the session and
 * opens the start screen. The code paths first call requestOtp, which on an OTP_HAS_BEEN_SENT
 * reply locks the address field and reveals the code-entry form. The email and phoneNumber fields
 * are shared between forms: watchers and the send methods write them, and the code-login buttons
 * and forgot-password links read them. Inline errors are set by validation and cleared by text
 * watchers as the user types.
 */
package com.galvoza.smartthings.user.ui;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.AppStorage;
import com.galvoza.base.DialogBaseActivity;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;
import app.ui.Navigator;
import api.ApiClient;
import logging.Logger2;
import androidx.core.content.res.ResourcesCompat;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding four input panels (email/password, phone/password, email code and phone code);
 * the click handlers keep one panel visible at a time, and the dialogs come from the inherited
 * showSubtitleDialog and showErrorDialog.
 */
public class LoginActivity extends DialogBaseActivity {

    // UI references.
    private RelativeLayout emailLoginLayout;
    /**
     * Container of the phone/password form; withPhoneButton fades it in and the other form
     * switches hide it.
     */
    private RelativeLayout phoneLoginLayout;
    /**
     * Code-entry section of the phone flow; sendPhoneOtp passes it to requestOtp as the form to
     * reveal once a code is sent, and every form switch hides it again.
     */
    private RelativeLayout phoneSignInSection;
    private Button loginWithEmailButton;
    private Button withPhoneButton;
    private EditText emailEditText;
    private EditText passwordEditText;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private EditText phoneEditText;
    private EditText phonePasswordEditText;
    private TextInputLayout phoneLayout;
    private TextInputLayout signinPhoneLayout;
    private TextInputLayout phonePasswordLayout;
    /**
     * Password-login submit buttons; loginRequest swaps their label and disables them while a
     * request is in flight.
     */
    private IconButton emailLoginButton;
    private IconButton phoneLoginButton;
    /**
     * Code-request buttons; requestOtp hides the one that was used after a successful send, and
     * the change icons or form switches make it visible again.
     */
    private IconButton sendPhoneOtpButton;
    private IconButton sendEmailOtpButton;

    /**
     * Code-entry section of the email flow, revealed by requestOtp after sendEmailOtp succeeds.
     */
    private RelativeLayout otpLayout;
    /**
     * Address-entry containers for the email and phone code flows; requestOtp leaves the container
     * for its channel visible and hides the other.
     */
    private RelativeLayout emailOtpContainer;
    private RelativeLayout phoneOtpContainer;

    /**
     * Address inputs for the code flows; requestOtp disables the one for its channel after a code
     * is sent, so the address stays fixed until the matching change icon re-enables it.
     */
    private TextInputEditText signinEmailEditText;
    private TextInputLayout signinEmailLayout;
    private TextInputEditText signinPhoneEditText;

    /**
     * Fields where the received code is typed; their buttons send it as the password with
     * password_type "otp".
     */
    private TextInputEditText emailOtpEditText;
    private TextInputEditText phoneOtpEditText;
    private IconButton emailOtpLoginButton;
    private IconButton phoneOtpLoginButton;
    private TextInputLayout emailOtpLayout;
    private TextInputLayout phoneOtpLayout;

    /**
     * Change icons that stay INVISIBLE until requestOtp shows the one for its channel; tapping it
     * unlocks the address field again.
     */
    private ImageView changeEmailIcon;
    private ImageView changeNumberIcon;

    // variables
    private String phoneNumber = "";
    /**
     * With phoneNumber above, this is the state shared between forms: the email holds the latest
     * address typed or accepted, the phone number holds the raw digits without a country prefix,
     * and both feed the code logins, the prefills and the forgot-password links.
     */
    private String email = "";

    /**
     * Created in onCreate; onStop dismisses it when it is showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Binds every view reference first and only then registers listeners, because
     * attachTextWatchers and the handlers dereference the fields that the findViewById calls fill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Locals rather than fields, since they are only needed here to attach click listeners.
        TextView signinTextView;
        TextView resetPasswordText2;
        TextView resetPasswordText;
        TextView loginViaOtpText;
        TextView loginViaSmsText;

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, otherwise the lookups find no
        // views.
        setContentView(R.layout.activity_login);

        emailLoginLayout = findViewById(R.id.activity_login_LoginVaiEmail_relativeLayout);
        loginWithEmailButton = findViewById(R.id.activity_login_loginWithEmail_button);
        withPhoneButton = findViewById(R.id.activity_login_WithPhone_button);
        emailEditText = findViewById(R.id.activity_login_LoginEmail_editText);
        emailLayout = findViewById(R.id.activity_login_LoginEmail);
        passwordEditText = findViewById(R.id.activity_login_userPassword_editText);
        passwordLayout = findViewById(R.id.activity_login_UserPassword_textInputLayout);
        phoneLoginLayout = findViewById(R.id.activity_login_VaiPhone_relativeLayout);
        phoneEditText = findViewById(R.id.activity_login_Phone_edittext);
        phoneLayout = findViewById(R.id.activity_login_Phone_textinput_layout);
        changeEmailIcon = findViewById(R.id.activity_login_change_email_iv);
        changeNumberIcon = findViewById(R.id.activity_login_change_number_iv);
        signinPhoneLayout = findViewById(R.id.activity_login_inputLayout_phone);

        phonePasswordEditText = findViewById(R.id.activity_login_user_password_editText);
        phonePasswordLayout = findViewById(R.id.activity_login_user_password_textinput_layout);
        progressDialog = new ProgressDialog(this);

        emailLoginButton = findViewById(R.id.activity_login_LoginBtn);
        phoneLoginButton = findViewById(R.id.activity_login_Login_button);

        // OTP layout
        phoneSignInSection = findViewById(R.id.activity_login_enter_otp_layout);
        otpLayout = findViewById(R.id.activity_login_otp_layout);
        emailOtpContainer = findViewById(R.id.activity_login_enter_relativeLayout);
        phoneOtpContainer = findViewById(R.id.activity_login_enterNumber_relativeLayout);

        loginViaOtpText = findViewById(R.id.activity_login_loginViaOTP_textView);
        loginViaSmsText = findViewById(R.id.activity_login_LoginViaSms_textView);

        resetPasswordText = findViewById(R.id.activity_login_forgetPassword_textView);
        resetPasswordText2 = findViewById(R.id.activity_login_forgetPassword_textView_2);

        emailOtpLoginButton = findViewById(R.id.activity_login_ViaOtp_button);
        phoneOtpLoginButton = findViewById(R.id.activity_login_viaOtp_button);

        // OTP layout
        signinEmailEditText = findViewById(R.id.activity_login_email_input_editText);
        signinEmailLayout = findViewById(R.id.activity_login_inputLayout);
        signinPhoneEditText = findViewById(R.id.activity_login_input_number_edittext);

        emailOtpEditText =  findViewById(R.id.activity_login_EnterOtp_InputEditText);
        emailOtpLayout =  findViewById(R.id.activity_login_EnterOtp_InputLayout);
        phoneOtpEditText = findViewById(R.id.activity_login_enter_otp_edittext);
        phoneOtpLayout = findViewById(R.id.activity_login_enter_otp_inputlayout);

        sendEmailOtpButton = findViewById(R.id.activity_login_SendOtp_button);
        sendPhoneOtpButton = findViewById(R.id.activity_login_sendOtp_button);

        // sign up textview
        signinTextView  = findViewById(R.id.activity_login_notRegistered_signIn_textView);

        // clear input errors as the user types
        attachTextWatchers();

        // show the email OTP form
        loginViaSmsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides every other panel and puts the email code form back in its entry state:
                // field enabled, send button shown, change icon INVISIBLE so it still keeps its
                // layout space.
                phoneLoginLayout.setVisibility(View.GONE);
                emailLoginLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.GONE);
                phoneSignInSection.setVisibility(View.GONE);
                signinEmailEditText.setEnabled(true);
                sendEmailOtpButton.setVisibility(View.VISIBLE);
                changeEmailIcon.setVisibility(View.INVISIBLE);
                phoneOtpContainer.setVisibility(View.GONE);
                fadeInView(emailOtpContainer);

                // prefill
                if (isValidEmail(email)) {
                    // Reached when the shared email passes Patterns.EMAIL_ADDRESS, for example an
                    // address typed earlier in the password form, which is then prefilled here.
                    signinEmailEditText.requestFocus();
                    signinEmailEditText.setText(email);
                } else {
                    // An invalid leftover such as "abc" is discarded, so the email code login
                    // cannot send it as the identifier.
                    email = "";
                }
            }
        });

        // show the phone OTP form
        loginViaOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the email handler for the phone code form, also resetting the prefix
                // colour to black from the tint requestOtp applies when the number is locked.
                phoneLoginLayout.setVisibility(View.GONE);
                emailLoginLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.GONE);
                phoneSignInSection.setVisibility(View.GONE);
                signinPhoneEditText.setEnabled(true);
                sendPhoneOtpButton.setVisibility(View.VISIBLE);
                signinPhoneLayout.setPrefixTextColor(ColorStateList.valueOf
                        (getResources().getColor(R.color.black)));
                changeNumberIcon.setVisibility(View.INVISIBLE);
                emailOtpContainer.setVisibility(View.GONE);
                fadeInView(phoneOtpContainer);
                // prefill
                signinPhoneEditText.requestFocus();
                // Prefills only exactly ten digits: "9876543210" passes, while "98765" or
                // "98765-43210" fail and clear phoneNumber; an empty string passes isDigitsOnly
                // but fails the length check.
                if ((TextUtils.isDigitsOnly(phoneNumber) && phoneNumber.length() == 10)) {
                    signinPhoneEditText.requestFocus();
                    signinPhoneEditText.setText(phoneNumber);
                } else {
                    phoneNumber = "";
                }
            }
        });

        // login form
        loginWithEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both toggle buttons get the same plain style, whichever one was tapped.
                styleToggleButtons();
                phoneLoginLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.GONE);
                phoneSignInSection.setVisibility(View.GONE);
                emailOtpContainer.setVisibility(View.GONE);
                phoneOtpContainer.setVisibility(View.GONE);
                // Every other panel is hidden first, so only the email/password form ends up
                // visible.
                fadeInView(emailLoginLayout);
            }

        });

        withPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                styleToggleButtons();
                emailLoginLayout.setVisibility(View.GONE);
                emailOtpContainer.setVisibility(View.GONE);
                phoneSignInSection.setVisibility(View.GONE);
                otpLayout.setVisibility(View.GONE);
                phoneOtpContainer.setVisibility(View.GONE);
                fadeInView(phoneLoginLayout);
                // Focus goes to the number field once the phone/password form is shown.
                phoneEditText.requestFocus();
            }

        });

        // Click on the Not Register? sign up button
        signinTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Navigator.toSignUp(LoginActivity.this);
            }
        });

        // LOGIN ACTION

        // password login via email
        emailLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "email" string becomes the login type passed through to ApiClient.login.
                submitEmailLogin(emailLoginButton, "email");
            }
        });

        // password login via phone
        phoneLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "phone" type goes with an identifier that submitPhoneLogin prefixes with
                // +91.
                submitPhoneLogin(phoneLoginButton, "phone");
            }
        });

        // request an OTP
        sendEmailOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation and the request are in sendEmailOtp; the handler only delegates.
                sendEmailOtp();
            }

        });

        sendPhoneOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPhoneOtp();
            }

        });

        // forget password
        resetPasswordText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the tracked phoneNumber as it stands: raw digits with no +91 prefix, or
                // empty if nothing was entered.
                Navigator.openForgotPassword(LoginActivity.this, "phone", phoneNumber);
            }
        });

        // forget password via email
        resetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the shared email as it stands, which may be empty or may not have been
                // validated.
                Navigator.openForgotPassword(LoginActivity.this, "email", email);
            }
        });

        // OTP login via email
        emailOtpLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The identifier for this login is the shared email field, normally the address
                // sendEmailOtp stored when the code was requested.
                String otp = emailOtpEditText.getText().toString().trim();

                // An empty or all-blank code shows an error and sends nothing.
                if (otp.isEmpty()) {
                    emailOtpEditText.requestFocus();

                    emailOtpLayout.setError(getText(R.string.signin_err_invalid_otp));

                    return;
                }

                // set up body
                JSONObject body = new JSONObject();
                try {
                    // password_type "otp" marks the password as a one-time code, where the
                    // password forms send "password".
                    body.put("password_type", "otp");
                    body.put("password", otp);
                    body.put("fcm_id", AppStorage.getFcmToken(LoginActivity.this));
                } catch (JSONException e) {
                    // A failed put is only logged; the request still goes out with whatever keys
                    // were already added.
                    Logger2.info(e.toString());
                }

                loginRequest(emailOtpLoginButton, "email", email, body);
            }

        });


        // OTP login via phone
        phoneOtpLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the getText() call below; a null Editable is reported like an empty code.
                if (phoneOtpEditText.getText() == null) {
                    phoneOtpEditText.requestFocus();

                    phoneOtpLayout.setError(getText(R.string.signin_err_invalid_otp));

                    return;
                }

                String otp = phoneOtpEditText.getText().toString().trim();

                if (otp.isEmpty()) {
                    phoneOtpEditText.requestFocus();

                    phoneOtpLayout.setError(getText(R.string.signin_err_invalid_otp));

                    return;
                }

                // set up body
                JSONObject body = new JSONObject();

                try {
                    body.put("password_type", "otp");
                    body.put("password", otp);
                    body.put("fcm_id", AppStorage.getFcmToken(LoginActivity.this));
                } catch (JSONException e) {
                    Logger2.info(e.toString());
                }

                // The identifier is built the same way as in sendPhoneOtp, so 9876543210 becomes
                // +919876543210, matching the number the code was requested for.
                loginRequest(phoneOtpLoginButton, "phone", "+91" + phoneNumber, body);
            }

        });

        // change number
        changeNumberIcon.bringToFront();
        // The bringToFront call above raises the icon to the top of its parent's drawing order so
        // sibling views do not cover it. On tap it unlocks number entry: the code sections are
        // hidden, the field and send button come back, and the prefix turns black again, while
        // phoneOtpContainer stays visible.
        changeNumberIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailLoginLayout.setVisibility(View.GONE);
                phoneLoginLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.GONE);
                phoneSignInSection.setVisibility(View.GONE);
                emailOtpContainer.setVisibility(View.GONE);
                signinPhoneEditText.setEnabled(true);
                sendPhoneOtpButton.setVisibility(View.VISIBLE);
                signinPhoneLayout.setPrefixTextColor(ColorStateList.valueOf
                        (getResources().getColor(R.color.black)));
                changeNumberIcon.setVisibility(View.INVISIBLE);
            }
        });

        // change email
        changeEmailIcon.bringToFront();
        changeEmailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does the same for the email flow; emailOtpContainer stays visible while the code
                // section and the other panels are hidden.
                emailLoginLayout.setVisibility(View.GONE);
                phoneLoginLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.GONE);
                phoneSignInSection.setVisibility(View.GONE);
                phoneOtpContainer.setVisibility(View.GONE);
                signinEmailEditText.setEnabled(true);
                sendEmailOtpButton.setVisibility(View.VISIBLE);
                changeEmailIcon.setVisibility(View.INVISIBLE);
            }
        });

        // EDITOR ON ACTION LISTENERS
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This local shadows the shared email field, so the editor action only validates;
                // the text watcher registered below keeps the field in sync.
                String email = emailEditText.getText().toString().trim();

                if (!isValidEmail(email)) {
                    emailLayout.setError(getText(R.string.signup_err_invalid_email));
                }

                // Only the Done action clears focus; other actions keep it.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    v.clearFocus();
                }

                // Returning false leaves the event unconsumed, so the default IME action handling
                // still runs.
                return false;
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String password = passwordEditText.getText().toString().trim();

                // The isEmpty test is covered by the length test, since any password shorter than
                // 6 characters after trimming, "" included, gets the error.
                if (password.isEmpty() || password.length()  < 6) {
                    passwordLayout.setError(getText(R.string.signup_err_password_char_limit));
                }

                return false;
            }
        });


        signinEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The shared email is assigned from the trimmed field below even when it is
                // invalid; sendEmailOtp reassigns it from the field before any code is requested.
                if (signinEmailEditText.getText() == null) {
                    signinEmailLayout.setError(getText(R.string.signin_err_invalid_email));
                }

                email = signinEmailEditText.getText().toString().trim();

                if (! isValidEmail(email)) {
                    signinEmailLayout.setError(getText(R.string.signin_err_invalid_email));
                }

                if(actionId == EditorInfo.IME_ACTION_DONE){
                    v.clearFocus();
                }

                return false;
            }
        });

        // LOGINS VIA PHONE AND RELATED OPTIONS

        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String phone = phoneEditText.getText().toString().trim();

                // Accepts exactly ten digits and otherwise keeps focus on the field with an error;
                // this local also shadows nothing shared, so phoneNumber is left to the watcher.
                if ((!TextUtils.isDigitsOnly(phone) || phone.length() != 10)) {
                    phoneEditText.requestFocus();

                    phoneLayout.setError(getText(R.string.signup_err_invalid_phone));
                }

                return false;
            }
        });

        phonePasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same 6-character rule that submitPhoneLogin enforces.
                String password = phonePasswordEditText.getText().toString().trim();

                if (password.isEmpty() || password.length()  < 6) {
                    phonePasswordLayout.setError(getText(R.string.signup_err_password_char_limit));
                }

                return false;
            }
        });


        signinPhoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (signinPhoneEditText.getText() == null) {
                    signinPhoneLayout.setError(getText(R.string.signup_err_invalid_phone));
                }

                String phone = signinPhoneEditText.getText().toString().trim();

                // Same ten-digit rule that sendPhoneOtp applies before requesting a code.
                if ((!TextUtils.isDigitsOnly(phone) || (phone.length() != 10))) {
                    signinPhoneEditText.requestFocus();

                    signinPhoneLayout.setError(getText(R.string.signup_err_invalid_phone));
                }

                if(actionId == EditorInfo.IME_ACTION_DONE){
                    v.clearFocus();
                }

                return false;
            }
        });


        // keep track of the entered email and phone number
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the shared email in step with the password form, so switching to the email
                // code form can prefill it.
                email = emailEditText.getText().toString().trim();
            }

        });

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps phoneNumber in step with the phone/password form for the code-form prefill
                // and the phone forgot-password link.
                phoneNumber = phoneEditText.getText().toString().trim();
            }
        });
    } // end on create

    /**
     * onPause, onResume and onActivityResult only delegate to the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    protected void onStop() {
        // The dialog is dismissed before the activity stops, so it does not stay attached to a
        // window that is going away.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onStop();
    }

    /**
     * TEXT UTILITY
     **/

    void clearErrorOnTextChange(EditText editText, TextInputLayout errorLayout) {
        // Each edit of the field resets the layout's error to empty text, so an error set by a
        // submit or an editor action disappears as soon as the user starts correcting it.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The error is reset only when one is present.
                if (errorLayout.getError() != null &&
                        errorLayout.getError() != "") {
                    errorLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Covers all eight input/layout pairs; it must run after the view fields are bound, because it
     * registers on them.
     */
    private void attachTextWatchers() {
        // login email
        clearErrorOnTextChange(emailEditText, emailLayout);
        clearErrorOnTextChange(passwordEditText, passwordLayout);
        clearErrorOnTextChange(phoneEditText, phoneLayout);
        clearErrorOnTextChange(phonePasswordEditText, phonePasswordLayout);

        clearErrorOnTextChange(signinEmailEditText, signinEmailLayout);
        clearErrorOnTextChange(signinPhoneEditText, signinPhoneLayout);
        clearErrorOnTextChange(emailOtpEditText, emailOtpLayout);
        clearErrorOnTextChange(phoneOtpEditText, phoneOtpLayout);
    }

    /**
     * Uses Android's Patterns.EMAIL_ADDRESS, and matches() needs the whole string to match, so a
     * value with a leading or trailing space fails.
     */
    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Checks the email and then the password; the first failure sets its error, usually focuses
     * the field, and returns without any request.
     */
    private void submitEmailLogin(final IconButton loginButton, final String type) {
        // A null Editable is treated as an invalid email.
        if (emailEditText.getText() == null) {
            emailLayout.setError(getText(R.string.signup_err_invalid_email));

            return;
        }

        // This local shadows the shared email field, so a password login does not change it here;
        // the text watcher already keeps it current.
        String email = emailEditText.getText().toString().trim();

        if (!isValidEmail(email)) {
            // focus the field and display the error
            emailEditText.requestFocus();

            emailLayout.setError(getText(R.string.signup_err_invalid_email));

            return;
        }

        if (passwordEditText.getText() == null) {
            passwordLayout.setError(getText(R.string.signup_err_password_char_limit));

            return;
        }

        String password = passwordEditText.getText().toString().trim();

        // At least 6 characters after trimming: "12345" is rejected and "123456" is accepted.
        if (password.isEmpty() || password.length() < 6) {
            passwordEditText.requestFocus();

            passwordLayout.setError(getText(R.string.signup_err_password_char_limit));

            return;
        }

        // set up body
        JSONObject body = new JSONObject();
        try {
            // Same body shape as the code logins, but with password_type "password".
            body.put("password_type", "password");
            body.put("password", password);
            body.put("fcm_id", AppStorage.getFcmToken(LoginActivity.this));
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }

        // The validated, trimmed email is the identifier, and type is the "email" string from the
        // click handler.
        loginRequest(loginButton, type, email, body);

    }

    /**
     * Phone counterpart of submitEmailLogin: a ten-digit number, then the 6-character password,
     * then the request.
     */
    private void submitPhoneLogin(final IconButton loginButton, final String type) {
        if (phoneEditText.getText() == null) {
            phoneLayout.setError(getText(R.string.signup_err_invalid_phone));

            return;
        }

        String phone = phoneEditText.getText().toString().trim();

        // Rejects anything but exactly ten digits, for example "12345" or "98765 43210".
        if ((!TextUtils.isDigitsOnly(phone) || (phone.length() != 10))) {
            phoneEditText.requestFocus();

            phoneLayout.setError(getText(R.string.signup_err_invalid_phone));

            return;
        }

        if (phonePasswordEditText.getText() == null) {
            phonePasswordLayout.setError(getText(R.string.signup_err_password_char_limit));

            return;
        }

        String password = phonePasswordEditText.getText().toString().trim();

        if (password.isEmpty() || password.length() < 6) {
            phonePasswordEditText.requestFocus();

            phonePasswordLayout.setError(getText(R.string.signup_err_password_char_limit));

            return;
        }

        // set up body
        JSONObject body = new JSONObject();

        try {
            body.put("password_type", "password");
            body.put("password", password);
            body.put("fcm_id", AppStorage.getFcmToken(LoginActivity.this));
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }

        // The +91 prefix is added only here, so 9876543210 is sent as +919876543210.
        loginRequest(loginButton, type, "+91" + phone, body);

    }

    /**
     * Shared by all four login paths: it locks the pressed button, sends the request, and on
     * either outcome restores the button or navigates away.
     */
    private void loginRequest(final IconButton loginButton, final String type, String identifier, JSONObject body) {

        // The button shows the signing-in text and is disabled, so repeat taps cannot start a
        // second request before a listener runs.
        loginButton.setText(getString(R.string.app_signing_in_action_txt));
        loginButton.setEnabled(false);

        ApiClient.login(type, identifier, body,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A successful reply must be JSON with string keys session, id and
                            // name; a missing key makes getString throw and lands in the catch
                            // below, while mi is optional and defaults to "".
                            JSONObject obj = new JSONObject(response);

                            String session = obj.getString("session");
                            String userId = obj.getString("id");
                            String userName = obj.getString("name");
                            // The session, name and id are stored before navigating, so the start
                            // screen can read them.
                            AppStorage.saveSession(LoginActivity.this, session, userName, userId);
                            AppStorage.saveMi(LoginActivity.this, obj.optString("mi", ""));
                            // start the home activity

                            loginButton.setEnabled(true);
                            Navigator.openStart(LoginActivity.this);
                        } catch (JSONException e) {
                            // A malformed success reply restores the login label, re-enables the
                            // button and shows the generic server error.
                            Logger2.info(e.toString());
                            loginButton.setText(getString(R.string.activity_splash_log_in_btn));
                            loginButton.setEnabled(true);
                            showSubtitleDialog(getString(R.string.app_server_error));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loginButton.setText(getString(R.string.activity_splash_log_in_btn));
                        loginButton.setEnabled(true);

                        // Starts from the generic server message; the chain below replaces it for
                        // connection failures, timeouts and client errors that carry a body.
                        CharSequence errMessage = getText(R.string.app_server_error);

                        if (error instanceof NoConnectionError) {
                            errMessage = getText(R.string.app_no_internet);
                        } else if (error instanceof TimeoutError) {
                            errMessage = getText(R.string.app_timeout_error);
                        } else if (error instanceof ClientError) {
                            // For a ClientError, the raw response body decoded as UTF-8 becomes
                            // the message, so the server's own text can be shown.
                            if (error.networkResponse.data != null) {
                                errMessage = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                                Logger2.error(errMessage.toString());
                            }
                        }

                        // When the message is JSON with a "message" key, only that value is shown;
                        // for example {"message":"Wrong password"} shows Wrong password. Plain
                        // resource text, a body that is not JSON, or JSON without the key throws,
                        // and the raw text is shown instead.
                        try {
                            JSONObject jObj = new JSONObject(errMessage.toString());
                            Logger2.error(errMessage.toString());
                            showSubtitleDialog(jObj.getString("message"));
                        } catch (JSONException e) {
                            showSubtitleDialog(errMessage.toString());
                            Logger2.error(e.toString());
                        }
                    }
                });

    }

    /**
     * Sends a code request for a channel ("email" or "phone") and identifier; type is "login" from
     * both callers, btn is the pressed send button, and otpForm is the code-entry section to
     * reveal on success.
     */
    private void requestOtp(final IconButton btn, final String type, final String channel, final String identifier, final View otpForm) {
        // The button is disabled for the duration, and both listeners restore it.
        btn.setText(getString(R.string.app_requesting_action_txt));
        btn.setEnabled(false);

        ApiClient.requestOtp(type, channel, identifier,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The raw reply is logged before parsing.
                        Logger2.info("sign up response is %s", response);

                        try {
                            JSONObject jObj = new JSONObject(response);

                            // A reply without a code string throws here and is reported as unable
                            // to send.
                            String code = jObj.getString("code");

                            // Only this exact code counts as success; any other value shows the
                            // unable-to-send message and leaves the forms unchanged.
                            if (code.equals("OTP_HAS_BEEN_SENT")) {
                                emailLoginLayout.setVisibility(View.GONE);
                                phoneLoginLayout.setVisibility(View.GONE);

                                // confirm that the OTP has been sent
                                showErrorDialog(getString(R.string.otp_dialog_comfirmation_title),
                                        getString(R.string.otp_dialog_confirmation_message, channel));

                                // The channel decides which address field is locked: email
                                // disables its input and shows its change icon, and phone also
                                // tints the number prefix.
                                if (channel.equals("email")) {
                                    emailOtpContainer.setVisibility(View.VISIBLE);
                                    phoneOtpContainer.setVisibility(View.GONE);
                                    changeEmailIcon.setVisibility(View.VISIBLE);
                                    signinEmailEditText.setEnabled(false);
                                } else {
                                    phoneOtpContainer.setVisibility(View.VISIBLE);
                                    emailOtpContainer.setVisibility(View.GONE);
                                    signinPhoneEditText.setEnabled(false);
                                    signinPhoneLayout.setPrefixTextColor(ColorStateList.valueOf
                                            (getResources().getColor(R.color.schedule_error_image_tint)));
                                    changeNumberIcon.setVisibility(View.VISIBLE);
                                }
                                // The send button is hidden, so the change icon is the way to
                                // request a code for another address.
                                btn.setVisibility(View.GONE);
                                // The code-entry section passed by the caller is revealed last,
                                // after the address panel is set up.
                                fadeInView(otpForm);
                            } else {
                                showSubtitleDialog(getString(R.string.app_server_error_unable_to_send));
                            }
                        } catch (JSONException e) {
                            showSubtitleDialog(getString(R.string.app_server_error_unable_to_send));
                            Logger2.info(e.toString());
                        }

                        // Runs after the success, failure and parse-error branches alike,
                        // restoring the label and enabling the button, which stays hidden after a
                        // successful send.
                        btn.setText(getString(R.string.signin_activity_btn_request_otp));
                        btn.setEnabled(true);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error handling matches loginRequest's error listener: connection,
                        // timeout and client-body messages, and then the "message" key if the text
                        // is JSON.
                        btn.setText(getString(R.string.signin_activity_btn_request_otp));
                        btn.setEnabled(true);

                        CharSequence errMessage = getText(R.string.app_server_error);

                        if (error instanceof NoConnectionError) {
                            errMessage = getText(R.string.app_no_internet);
                        } else if (error instanceof TimeoutError) {
                            errMessage = getText(R.string.app_timeout_error);
                        } else if (error instanceof ClientError) {
                            if (error.networkResponse.data != null) {
                                errMessage = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                                Logger2.error(errMessage.toString());
                            }
                        }

                        try {
                            JSONObject jObj = new JSONObject(errMessage.toString());
                            Logger2.error(errMessage.toString());
                            showSubtitleDialog(jObj.getString("message"));
                        } catch (JSONException e) {
                            showSubtitleDialog(errMessage.toString());
                            Logger2.error(e.toString());
                        }
                    }
                });
    }

    /**
     * Copies the animator's current float into translationY, in pixels; with fadeInView's 0 to 1
     * range, halfway through the value is 0.5.
     */
    private static void applyTranslation(View otpLayout, ValueAnimator animation) {
        otpLayout.setTranslationY((float) animation.getAnimatedValue());
    }

    /**
     * Gives both toggle buttons the same plain background, accent text colour and accent icon
     * tint, so neither one looks selected afterwards.
     */
    private void styleToggleButtons() {
        withPhoneButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_plain_button, null));
        withPhoneButton.setTextColor(getResources().getColor(R.color.colorAccent));
        withPhoneButton.setCompoundDrawableTintList(ColorStateList.
                valueOf(getResources().getColor(R.color.colorAccent)));

        loginWithEmailButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_plain_button, null));
        loginWithEmailButton.setTextColor(getResources().getColor(R.color.colorAccent));
        loginWithEmailButton.setCompoundDrawableTintList(ColorStateList.
                valueOf(getResources().getColor(R.color.colorAccent)));
    }

    /**
     * Makes the view visible at once and then animates its translationY from 0 to 1 pixel; no
     * alpha is changed.
     */
    private void fadeInView (View otpLayout) {
        otpLayout.setVisibility(View.VISIBLE);

        ValueAnimator animation = ValueAnimator.ofFloat(0F, 1F);

        // Each run lasts 500 ms.
        animation.setDuration(500);

        animation.addUpdateListener(animator -> applyTranslation(otpLayout, animator));

        // A repeat count of 1 plays the animation twice, so the whole effect takes 1000 ms.
        animation.setRepeatCount(1);

        animation.start();
    }

    /**
     * Stores the field text untrimmed in the shared email before validating it, so even an invalid
     * entry replaces the previous value when no request is sent.
     */
    private void sendEmailOtp() {
        if (signinEmailEditText.getText() == null) {
            signinEmailLayout.setError(getText(R.string.signin_err_invalid_email));

            return;
        }

        // The text is not trimmed here, so an address with a trailing space fails isValidEmail
        // below.
        email = signinEmailEditText.getText().toString();

        if (!isValidEmail(email)) {
            signinEmailEditText.requestFocus();

            signinEmailLayout.setError(getText(R.string.signin_err_invalid_email));

            return ;
        }

        // The email code section otpLayout is the form that requestOtp reveals on success.
        requestOtp(sendEmailOtpButton, "login", "email", email, otpLayout);
    }

    /**
     * Phone counterpart of sendEmailOtp; phoneNumber keeps the raw ten digits, and the +91 prefix
     * is added only to the identifier that is sent.
     */
    private void sendPhoneOtp() {
        if (signinPhoneEditText.getText() == null) {
            signinPhoneLayout.setError(getText(R.string.signin_err_invalid_phone));

            return;
        }

        phoneNumber = signinPhoneEditText.getText().toString();

        // The same ten-digit rule as the other phone checks, applied to the untrimmed text, so a
        // trailing space fails isDigitsOnly.
        if ((!TextUtils.isDigitsOnly(phoneNumber) || phoneNumber.length() != 10)){
            signinPhoneEditText.requestFocus();

            signinPhoneLayout.setError(getText(R.string.signin_err_invalid_phone));

            return ;
        }

        // 9876543210 is requested as +919876543210, the same identifier the phone code login
        // builds later.
        requestOtp(sendPhoneOtpButton, "login", "phone", "+91"+phoneNumber, phoneSignInSection);
    }

}
