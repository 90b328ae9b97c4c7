/*
 * Prefills the phone field from the stored user info, then on a tap sends a callback request for
 * the trimmed field value with the session token. The button is disabled and relabelled while the
 * request is out. Success shows the number in a toast and closes the screen; failure restores the
 * button and shows the request error.
 */
package com.galvoza.smartthings.user.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import org.json.JSONException;

import api.ApiClient;
import logging.Logger2;

/**
 * Asks the cloud for a callback on the number shown, the account's phone unless the user edits it.
 */
public class RequestCallbackActivity extends ConnectedBaseActivity {

    private TextInputEditText phoneEditText;
    private TextInputLayout phoneLayout;
    private IconButton sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_callback);
        phoneEditText = findViewById(R.id.activity_request_callback_phone_editText);
        phoneLayout = findViewById(R.id.activity_request_callback_phone_inputLayout);
        sendButton = findViewById(R.id.activity_request_callback_send_button);
        // getUserInfo can throw JSONException; the field then stays empty, and the user can still
        // type a number.
        try {
            // An account without a phone has "null" here, as the profile shows it
            String phone = AppStorage.getUserInfo(this).optString("phone", "");
            phoneEditText.setText(phone.equals("null") ? "" : phone);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
        sendButton.setOnClickListener(v -> send());
    }

    private void send() {
        // The value is trimmed before the check, so a field of only spaces counts as empty and a
        // number with stray spaces is sent without them.
        String phone = String.valueOf(phoneEditText.getText()).trim();
        if (phone.isEmpty()) {
            phoneEditText.requestFocus();
            phoneLayout.setError(getText(R.string.callback_err_no_phone));
            return;
        }
        // An earlier error is cleared once the value passes.
        phoneLayout.setError(null);
        sendButton.setText(getString(R.string.app_requesting_action_txt));
        sendButton.setEnabled(false);
        // The success lambda ignores the reply and passes on the number that was sent, for the
        // toast.
        ApiClient.requestCallback(getSessionToken(), phone, r -> onSent(phone), this::onSendError);
    }

    private void onSent(String phone) {
        showToastText(getString(R.string.callback_sent_txt, phone), Toast.LENGTH_LONG);
        finish();
    }

    private void onSendError(VolleyError error) {
        // Restores the label and enables the button so the user can retry.
        sendButton.setText(getString(R.string.callback_send_btn));
        sendButton.setEnabled(true);
        showRequestError(error);
    }
}
