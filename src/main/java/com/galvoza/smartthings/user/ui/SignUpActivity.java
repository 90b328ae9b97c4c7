/*
 * Validates the name, the id and the password in that order, stopping at the first failure with an
 * error on that field. It then sends the sign-up with the id type, the id and a JSON body of name,
 * password and FCM token. The button is disabled while the request is out. A reply that parses
 * stores the session and mi and opens the start screen, while a reply missing a required field, or
 * a request error, restores the button and shows an error.
 */
package com.galvoza.smartthings.user.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.AppStorage;
import com.galvoza.base.DialogBaseActivity;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import app.ui.Navigator;
import logging.Logger2;

/**
 * Creates an account with a name, an email or a phone number and a password, then goes on as a
 * sign-in does: the session is stored and the splash loads the account.
 */
public class SignUpActivity extends DialogBaseActivity {

    private TextInputEditText nameEditText;
    private TextInputLayout nameLayout;
    private TextInputEditText idEditText;
    private TextInputLayout idLayout;
    private TextInputEditText passwordEditText;
    private TextInputLayout passwordLayout;
    private IconButton signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        nameEditText = findViewById(R.id.activity_sign_up_name_editText);
        nameLayout = findViewById(R.id.activity_sign_up_name_inputLayout);
        idEditText = findViewById(R.id.activity_sign_up_id_editText);
        idLayout = findViewById(R.id.activity_sign_up_id_inputLayout);
        passwordEditText = findViewById(R.id.activity_sign_up_password_editText);
        passwordLayout = findViewById(R.id.activity_sign_up_password_inputLayout);
        signUpButton = findViewById(R.id.activity_sign_up_button);
        signUpButton.setOnClickListener(v -> submit());
    }

    private void submit() {
        // Errors from the last attempt are cleared first, so only the field that fails this time
        // shows one.
        nameLayout.setError(null);
        idLayout.setError(null);
        passwordLayout.setError(null);
        String name = String.valueOf(nameEditText.getText()).trim();
        if (name.isEmpty()) {
            nameEditText.requestFocus();
            nameLayout.setError(getText(R.string.signin_err_no_name));
            return;
        }
        // Digits only is a phone number (exactly ten, sent with "+91" as sign-in does); anything
        // else must be an email address.
        String id = String.valueOf(idEditText.getText()).trim();
        String type = TextUtils.isDigitsOnly(id) ? "phone" : "email";
        if (type.equals("phone") && id.length() != 10) {
            idEditText.requestFocus();
            idLayout.setError(getText(R.string.signup_err_invalid_phone));
            return;
        }
        if (type.equals("email") && !Patterns.EMAIL_ADDRESS.matcher(id).matches()) {
            idEditText.requestFocus();
            idLayout.setError(getText(R.string.signup_err_invalid_email));
            return;
        }
        // The sign-in rule: trimmed length of at least 6, and the trimmed value is sent.
        String password = String.valueOf(passwordEditText.getText()).trim();
        if (password.length() < 6) {
            passwordEditText.requestFocus();
            passwordLayout.setError(getText(R.string.signup_err_password_char_limit));
            return;
        }
        // The id is not in the body; it goes to signUp as its own argument, together with the
        // type.
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            body.put("password", password);
            body.put("fcm_id", AppStorage.getFcmToken(this));
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }
        signUpButton.setText(getString(R.string.signup_signing_up_txt));
        signUpButton.setEnabled(false);
        // Only the phone form gets the prefix: 9876543210 is sent as +919876543210, while an email
        // is sent as typed, after trimming.
        ApiClient.signUp(type, type.equals("phone") ? "+91" + id : id, body, this::onSignedUp, this::onSignUpError);
    }

    /** The answer is a sign-in's: "session", "id", "name" and the optional "mi". */
    private void onSignedUp(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            // All three getString calls run before saveSession, so a reply missing session, name
            // or id stores nothing and lands in the catch.
            AppStorage.saveSession(this, obj.getString("session"), obj.getString("name"), obj.getString("id"));
            // mi is optional and is stored as an empty string when it is absent.
            AppStorage.saveMi(this, obj.optString("mi", ""));
            // The session is saved before navigating, so the start screen finds it.
            Navigator.openStart(this);
        } catch (JSONException e) {
            Logger2.info(e.toString());
            // The catch restores the button so the user can try again.
            signUpButton.setText(getString(R.string.btn_sign_up));
            signUpButton.setEnabled(true);
            showSubtitleDialog(getString(R.string.app_server_error));
        }
    }

    private void onSignUpError(VolleyError error) {
        // Restores the button and shows the error the request returned.
        signUpButton.setText(getString(R.string.btn_sign_up));
        signUpButton.setEnabled(true);
        showRequestError(error);
    }
}
