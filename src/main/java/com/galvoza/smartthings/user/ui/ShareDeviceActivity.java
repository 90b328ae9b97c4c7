/*
 * Lets the user give another registered user access to one device in two steps: first look up that
 * user by a ten-digit phone number or an email, then send a share request with an access level.
 * The device is identified by the "udid" intent extra. Input can be typed, sent with the Enter
 * key, or filled in from a picked contact. submitSearch validates it, lookupUser builds the check
 * URL and calls ApiClient.checkUser, and showUserInfo or showError updates the views with the
 * result. showUserInfo binds the found user id to the share button, whose click calls
 * sendShareRequest. All widget fields are bound in onCreate before any listener can run.
 */
package com.galvoza.smartthings.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.IACEApp;
import com.galvoza.base.ConnectedBaseActivity;
import com.rrkabel.smart.R;

import api.ApiClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ShareDeviceActivity is an activity that lets you share the access of a device
 * to another registered user through either their phone number or email.
 * Works with the API client {@link ApiClient}.
 */

public class ShareDeviceActivity extends ConnectedBaseActivity {

    private LinearLayout contactsLayout;
    private ProgressBar progressBar;
    private ImageButton searchButton;
    private Button shareButton;
    private EditText phoneOrEmailInput;
    private TextInputLayout phoneOrEmailLayout;
    private LinearLayout userInfoLayout;
    private TextView warningText;
    private TextView userNameView;
    private TextView userInitialsView;
    private RadioGroup accessRadioGroup;
    private RadioButton adminRadio;
    private RadioButton normalUserRadio;
    /**
     * Read from the "udid" intent extra in onCreate and sent with each share request; it stays
     * null when the extra is absent.
     */
    private String deviceUdid;
    private View successView;
    private ImageView backImage;
    private LinearLayout accessLevelLayout;
    /**
     * Labels beside the two radio buttons; clicking a label checks its radio button.
     */
    private TextView administratorLabel, normalUserLabel;
    /**
     * getSimpleName on the runtime class, so log lines carry the class name.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Method to show error when invalid input and user not found
     * @param error the request error
     */
    private void showError(com.android.volley.VolleyError error) {
        Log.e(tag, error.toString());
        // Undo the loading state set by lookupUser by hiding the spinner, showing the search
        // button again and hiding any earlier user card.
        progressBar.setVisibility(View.INVISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        userInfoLayout.setVisibility(View.INVISIBLE);
        warningText.setVisibility(View.VISIBLE);
        // Starts from the generic server message and narrows it by Volley error type. A
        // ClientError that has a body gets a fixed text; a ClientError without a body keeps the
        // generic message.
        CharSequence message = getText(R.string.app_server_error);
        if (error instanceof com.android.volley.NoConnectionError) {
            message = getText(R.string.app_no_internet);
        } else if (error instanceof com.android.volley.TimeoutError) {
            message = getText(R.string.app_timeout_error);
        } else if (error instanceof com.android.volley.ClientError) {
            if (error.networkResponse.data != null) {
                message = "Invalid Input or User doesn't exists";
                Log.e(tag, message.toString());
            }
        }
        warningText.setText(message);
    }

    /**
     * Bound to the back image; the view argument only matches the click-listener signature.
     */
    private void closeActivity(View v) {
        finish();
    }

    /**
     * Listener for search button
     * @param view view
     */
    private void onSearchClicked(View view) {
        submitSearch();
    }

    /**
     * Enter key listener
     * @param v view
     * @param keyCode keycode
     * @param event event
     * @return true if enter key is pressed
     */
    private boolean handleEnterKey(View v, int keyCode, KeyEvent event) {
        // Acts only on ACTION_DOWN, so one Enter press, which sends both a down and an up event,
        // searches once. Returning true consumes the event, and other keys pass through.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            submitSearch();
            return true;
        }
        return false;
    }

    /**
     * Helper method to validate input.
     * @param input user input, phone or Email
     * @return true if input is not a valid phone number
     */
    private boolean isInvalidPhoneNumber(String input) {
        // Valid only for exactly ten digits and nothing else. "0123456789" passes; "+910123456789"
        // and "01234 56789" fail. An empty string counts as digits-only but has length 0, so it is
        // invalid.
        if (!TextUtils.isDigitsOnly(input) || input.length() != 10) {
            return true;
        }
        return false;
    }

    /**
     * Method to pick a contact's phone number from the phone's contacts app
     */
    private void pickContact() {
        // The phone_v2 directory type asks the picker for a phone-number row, so onActivityResult
        // can read Phone.NUMBER from the returned URI. Request code 1 is matched there. When no
        // app can handle the pick, nothing starts.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("vnd.android.cursor.dir/phone_v2");
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(i, 1);
        }
    }


    private void animateFadeIn(View v) {
        // Starts transparent and fades in over 700 ms while rising 50 px. Then, 2000 ms after the
        // start, fadeOutAndHide reverses this and sets the view GONE, so the success banner shows
        // only briefly.
        v.setAlpha(0);
        v.animate().alpha(1).translationYBy(-50).setDuration(700);

        // The no-argument Handler posts to the calling thread's looper, which here is the main
        // thread that runs the response callback.
        final Handler animationHandler = new Handler();
        animationHandler.postDelayed(() -> ShareDeviceActivity.fadeOutAndHide(v), 2000);
    }

    /**
     * Helper method to submit the search request to server
     */
    private void submitSearch() {
        if (phoneOrEmailInput.getText() == null) {
            phoneOrEmailLayout.setError(getText(R.string.signin_err_invalid_phone_or_email));
            return;
        }
        String input = phoneOrEmailInput.getText().toString().trim();

        // Input passes if it is either a ten-digit number or an email. Only when both checks fail
        // is the error shown, and the method then returns before any request is sent.
        if (isInvalidPhoneNumber(input)) {
            if (!isEmail(input)) {
                phoneOrEmailInput.requestFocus();
                phoneOrEmailLayout.setError(getText(R.string.signin_err_invalid_phone_or_email));
                return;
            }
        }
        // Clear the last result by hiding the success banner and unchecking the access level, so a
        // new lookup does not carry over the previous choice.
        successView.setVisibility(View.INVISIBLE);
        accessRadioGroup.clearCheck();
        hideKeyboard(ShareDeviceActivity.this);
        lookupUser(input);
    }


    private boolean isEmail(String s) {
        // Matches the platform EMAIL_ADDRESS pattern against the whole string; lookupUser calls it
        // again to choose the lookup type.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * server request for sharing the device.
     *
     * @param userId the user id
     */
    private void sendShareRequest(long userId, int priority) {
        // priority is 1 for administrator and 0 for normal user, as chosen in onShareClicked. On
        // success the share button, which onShareClicked disabled, is enabled again but hidden,
        // and the level choices are hidden too, so another share needs a new search.
        ApiClient.shareDevice(userId, deviceUdid, getSessionToken(),
                priority,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(tag, "response is" + response);
                        shareButton.setEnabled(true);
                        shareButton.setVisibility(View.GONE);
                        accessLevelLayout.setVisibility(View.INVISIBLE);
                        successView.setVisibility(View.VISIBLE);
                        animateFadeIn(successView);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Log.e(tag, error.toString());
                successView.setVisibility(View.GONE);
                shareButton.setEnabled(true);
                shareButton.setVisibility(View.VISIBLE);
                // Same classification as showError, except that a ClientError with a body uses the
                // body itself as the message.
                CharSequence message = getText(R.string.app_server_error);
                if (error instanceof com.android.volley.NoConnectionError) {
                    message = getText(R.string.app_no_internet);
                } else if (error instanceof com.android.volley.TimeoutError) {
                    message = getText(R.string.app_timeout_error);
                } else if (error instanceof com.android.volley.ClientError) {
                    if (error.networkResponse.data != null) {
                        message = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        Log.e(tag, message.toString());
                    }
                }
                // A JSON body shows its "message" field. Any other text, including the localized
                // strings above, fails to parse and is shown as it is.
                try {
                    JSONObject jObject = new JSONObject(message.toString());
                    Log.e(tag, message.toString());
                    showSubtitleDialog(jObject.getString("message"));
                } catch (JSONException j) {
                    showSubtitleDialog(message.toString());
                    Log.e(tag, j.toString());
                }
            }
        });
    }

    /**
     * server request for user lookup, either email or phone.
     *
     * @param input the user's email or phone number
     */
    private void lookupUser(String input) {
        String type;
        // Emails are sent unchanged with type "email". Anything else here is a ten-digit number
        // that submitSearch accepted; it gets the "+91" prefix and type "phone", so "0123456789"
        // becomes "+910123456789".
        if (isEmail(input)) {
            type = "email";
        } else {
            type = "phone";
            input = "+91" + input;
        }
        // The URL template comes from app settings under "checkuser.url", with a built-in default.
        // %1$s takes the encoded identifier and %2$s the type.
        String apiUri = IACEApp.setting("checkuser.url", "https://service.example/iua/app/checkUser?auth_id=%1$s&type=%2$s");
        // URL-encoding turns the leading "+" into "%2B" and "@" into "%40", so neither is misread
        // in the query string.
        String url = String.format(apiUri, URLEncoder.encode(input), type);
        // The spinner replaces the search button until showUserInfo or showError restores it.
        progressBar.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.INVISIBLE);
        ApiClient.checkUser(url, getSessionToken(), response -> showUserInfo(response), error -> showError(error));
    }

    /**
     * utility method to hide keyboard from activity
     *
     * @param activity the current activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Mirror of animateFadeIn: fades from opaque to transparent over 700 ms while moving down 50
     * px, so the net vertical offset returns to zero. The view is set GONE only when the animation
     * ends.
     */
    private static void fadeOutAndHide(final View view) {
        view.setAlpha(1);
        view.animate().alpha(0).translationYBy(50).setDuration(700)
                .withEndAction(() -> view.setVisibility(View.GONE));
    }

    /**
     * userId is the value captured when showUserInfo set this listener, so each lookup rebinds the
     * button to the newest user. With no level chosen, a toast asks for one and nothing is sent.
     * Otherwise the button stays disabled until the share response re-enables it, which blocks a
     * double submission.
     */
    private void onShareClicked(long userId, View view) {
        if (!(adminRadio.isChecked() || normalUserRadio.isChecked())) {
            String toastText = getString(R.string.share_device_activity_access_level);
            showToastText(toastText, Toast.LENGTH_LONG);
        } else {
            shareButton.setEnabled(false);

            if (adminRadio.isChecked()) {
                sendShareRequest(userId, 1);
            } else {
                sendShareRequest(userId, 0);
            }
        }
    }

    /**
     * Process the server response when user looked up.
     *
     * @param response server response
     */
    private void showUserInfo(String response) {

        try {
            Log.d(tag, "response json is=" + response);
            JSONObject respJson = new JSONObject(response);
            JSONObject userJson = respJson.optJSONObject("user");


            // A missing id defaults to 0 and missing names default to empty strings; these values
            // decide which text appears below.
            long userId = userJson.optLong("id", 0);
            String userNameHint = userJson.optString("name_hint");
            String userInitials = userJson.optString("name_initials");


            progressBar.setVisibility(View.INVISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            userInfoLayout.setVisibility(View.VISIBLE);
            accessLevelLayout.setVisibility(View.VISIBLE);
            warningText.setVisibility(View.GONE);


            // For a known user with no initials, show a generic "U" avatar and a default label.
            if (userId != 0 && userInitials.isEmpty()) {
                userInitialsView.setText("U");
                userNameView.setText(getText(R.string.dialog_share_device_user_tv));
                shareButton.setVisibility(View.VISIBLE);

            }
            if (!userInitials.isEmpty()) {

                // Only one character is shown: "AB" gives "A", while a one-character value is kept
                // as it is.
                String name = (userInitials.length() >= 2 ? userInitials.trim().substring(0, 1) : userInitials);
                userInitialsView.setText(name);
                userNameView.setText(userNameHint);

            }
            if (!userNameHint.isEmpty())
                shareButton.setVisibility(View.VISIBLE);

            // Whatever the branches above decided, the share button ends up visible for any
            // response that parses.
            if ((shareButton.getVisibility() == View.GONE) || (shareButton.getVisibility() == View.INVISIBLE)) {
                shareButton.setVisibility(View.VISIBLE);
            }


            // Replaces any listener from an earlier lookup, so a share always targets the user
            // shown last.
            shareButton.setOnClickListener(view -> ShareDeviceActivity.this.onShareClicked(userId, view));


        } catch (JSONException j) {

            // When the response does not parse, only the loading state is undone; the user card
            // and the warning keep their previous state.
            progressBar.setVisibility(View.INVISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            Log.e(tag, j.toString());
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        // Check if contact selection is successful
        if ((reqCode == 1) && (resCode == RESULT_OK)) {
            // Check for valid data
            if ((data != null) && (data.getData() != null)) {
                Uri contactUri = data.getData();
                // Query the contact's number URI
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                Cursor cursor = getContentResolver()
                        .query(contactUri, projection, null, null, null);

                // If a results exists, move to the first result
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String phoneNumber = cursor.getString(column);
                    // Reduce the number to the bare ten digits the validator expects by stripping
                    // "+91", then one leading 0, then spaces and dashes. For example, "+91
                    // 12345-67890" becomes "1234567890".
                    if (phoneNumber.startsWith("+91"))
                        phoneNumber = phoneNumber.substring(3);
                    if (phoneNumber.startsWith("0"))
                        phoneNumber = phoneNumber.substring(1);

                    phoneNumber = phoneNumber.replaceAll("\\s", "");
                    phoneNumber = phoneNumber.replaceAll("-", "");
                    // Put the picked number into the input field
                    phoneOrEmailInput.setText(phoneNumber);
                }
                // The cursor is closed whether or not it returned a row.
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetch its layout
        setContentView(R.layout.activity_share_device);

        // finish() only schedules the close, so the set-up below still runs.
        if (getIntent() != null) {
            deviceUdid = getIntent().getStringExtra("udid");
        } else {
            finish();
        }

        phoneOrEmailInput = findViewById(R.id.activity_share_device_enter_phoneNum_Email_EditText);
        phoneOrEmailLayout = findViewById(R.id.activity_share_device_enter_phoneNum_Email_EditText_textIL);
        searchButton = findViewById(R.id.activity_share_device_SearchUser_button);
        accessRadioGroup = findViewById(R.id.activity_share_device_shareDevice_radioGroup);

        contactsLayout = findViewById(R.id.select_from_contacts_linear_layout);
        adminRadio = findViewById(R.id.activity_share_device_shareDeviceActivityAdmin_radioButton);
        normalUserRadio = findViewById(R.id.activity_share_device_shareDeviceActivityNormalUser_radioButton);
        backImage = findViewById(R.id.activity_share_device_back_imageView);
        accessLevelLayout = findViewById(R.id.activity_share_device_set_access_level_ll);
        normalUserLabel = findViewById(R.id.activity_share_device_normal_user_tv);
        administratorLabel = findViewById(R.id.activity_share_device_administrator_tv);


        backImage.setOnClickListener(this::closeActivity);

        // On API level R and later the contacts shortcut is hidden, so pickContact can only be
        // reached on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contactsLayout.setVisibility(View.GONE);
        }

        administratorLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adminRadio.setChecked(true);
            }
        });

        normalUserLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalUserRadio.setChecked(true);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contactsLayout.setVisibility(View.GONE);
        }

        contactsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // warningText is bound further down; this listener can only run after onCreate has
                // finished.
                warningText.setText("");
                pickContact();
            }
        });

        userInfoLayout = findViewById(R.id.activity_share_device_dialogShareDeviceUserInfo);
        userInfoLayout.setVisibility(View.GONE);

        warningText = findViewById(R.id.activity_share_device_warning_text);
        warningText.setVisibility(View.GONE);
        successView = findViewById(R.id.activity_share_device_successfully_button);

        userInitialsView = findViewById(R.id.activity_share_device_dialogSharedDeviceUserHint);
        userNameView = findViewById(R.id.activity_share_device_dialogSharedDeviceInvalidCredentials_textView);
        shareButton = findViewById(R.id.activity_share_device_dialogSharedDevice_button);
        progressBar = findViewById(R.id.activity_share_device_ShareProgressBar);
        progressBar.setVisibility(View.INVISIBLE);
        searchButton.setOnClickListener(this::onSearchClicked);
        phoneOrEmailInput.setOnKeyListener(this::handleEnterKey);
        phoneOrEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the previous user card, so stale lookup results are not left on
                // screen while the text changes.
                userInfoLayout.setVisibility(View.GONE);
                if ((phoneOrEmailLayout.getError() != null) && (phoneOrEmailLayout.getError() != "")) {
                    phoneOrEmailLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }
}
