/*
 * Drives the signed-in user's profile screen. It shows name, email and phone from stored user
 * info, and lets the user rename themselves, change the password with a one-time code, pick an app
 * language, reach support, open linked pages, connect two assistant apps, sign out or delete the
 * account. onCreate starts three server requests (about links, support contact, assistant links);
 * their callbacks later show or hide rows and fill the link fields. onCreateView wires click
 * handlers on the inflated views. Every popup is kept in the single dialog field, so each new
 * dialog replaces the last, and cancel, error and onStop paths dismiss whichever one is current.
 * Sign-out and deletion both end by wiping AppStorage user data and every local database table and
 * opening login.
 */
package app.dashboard2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.AppDatabase;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import app.ui.Navigator;

import api.ApiClient;
import api.ApiRequest;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import util.CryptoUtils;
import util.DeviceUtils;

/**
 * Fragment hosted by UserDashboardActivity. onCreate casts getActivity() to that type, so any
 * other host throws ClassCastException there.
 */
public class UserProfileFragment extends BaseFragment {

    /**
     * Tag under which the support request is added to the app's shared request queue.
     */
    private final String tag = this.getClass().getSimpleName();
    /**
     * Host activity captured in onCreate. Nearly every handler uses it as context, for the session
     * token or for navigation, so it must be set before any request below is sent.
     */
    private UserDashboardActivity dashboardActivity;
    private TextView nameTextView;
    /**
     * Cached copy of stored user info read in onCreateView. The rename flow edits its "name" key
     * and writes the whole object back to AppStorage.
     */
    private JSONObject profileJson;
    /**
     * The one currently open popup. Each show method overwrites it, and the shared dismiss
     * handlers, error callbacks and onStop close whatever it holds.
     */
    private Dialog dialog;
    /**
     * Assistant link targets filled by onProfileLoaded. While either one is null,
     * onConnectAlexaClick only opens the installed app or its store page.
     */
    private Uri appLinkUri;
    private Uri lwaLinkUri;
    /**
     * Raw "stage" value from the assistant-links response, stored by onProfileLoaded.
     */
    private String stage;

    /**
     * Link rows keep their layout state until onAboutLinksLoaded shows each row whose key has a
     * non-empty value, or hideAboutLinks hides all seven.
     */
    private LinearLayout buyMoreLayout, privacyLayout, termsLayout, userAgreementLayout, faqLayout, userManualLayout, aboutUsLayout;
    private LinearLayout chatLayout, customerSupportLayout, deleteAccountLayout;

    /**
     * Package names looked up in the package manager to decide between launching the app and
     * opening its store listing.
     */
    private final String alexaPackage = "com.amazon.dee.app", chromecastPackage = "com.google.android.apps.chromecast.app";
    /**
     * Threshold used by isAlexaVersionSupported; the installed version code must be strictly
     * greater than this value.
     */
    private final long alexaVersionCode=866607211L;
    private final String alexaStoreUrl="https://play.google.com/store/apps/details?id=com.amazon.dee.app";
    private final String chromecastStoreUrl="https://play.google.com/store/apps/details?id=com.google.android.apps.chromecast.app";

    /**
     * Counts spinner selection callbacks so that the first callback does not restart the screen.
     */
    private int languageChangeCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);

        nameTextView = view.findViewById(R.id.fragment_user_profile_name_textView);
        ImageView signOut = view.findViewById(R.id.fragment_user_profilelogout_imageView);
        chatLayout = view.findViewById(R.id.fragment_user_profile_start_a_chat_linearLayout);
        customerSupportLayout = view.findViewById(R.id.fragment_user_profile_customer_support_ll);

        LinearLayout notificationsGoto = view.findViewById(R.id.fragment_user_profile_goto_notification_linearLayout);
        LinearLayout manageSharedDevices = view.findViewById(R.id.fragment_user_profile_manage_shared_devices_linearLayout);
        CardView manageMeshLayout = view.findViewById(R.id.manage_mesh_cardView);

        faqLayout = view.findViewById(R.id.fragment_user_profile_faq_ll);
        userManualLayout = view.findViewById(R.id.fragment_user_profile_user_manual);
        userAgreementLayout = view.findViewById(R.id.fragment_user_profile_user_agreement);
        termsLayout = view.findViewById(R.id.fragment_user_profile_terms_and_condition_11);
        buyMoreLayout = view.findViewById(R.id.fragment_user_profile_buy_more);
        privacyLayout = view.findViewById(R.id.fragment_user_profile_privacy_ll);
        aboutUsLayout = view.findViewById(R.id.fragment_user_profile_about_us_11);

        deleteAccountLayout = view.findViewById(R.id.fragment_user_profile_delete_account);

        // Version label formatted from the resource template with the literal values passed here.
        String strVersionName = getString(R.string.fragment_user_profile_app_version_tv, "1.3.0", 13);
        TextView appVersionTextView = view.findViewById(R.id.fragment_profile_app_version_tv);
        appVersionTextView.setText(strVersionName);

        notificationsGoto.setOnClickListener(this::onNotificationsClick);

        customerSupportLayout.setOnClickListener(this::onCustomerSupportClick);

        // Profile rows are filled from stored user info. If reading it throws JSONException, the
        // rest of this block is skipped, including the name and password click handlers, and the
        // exception is only logged.
        try {
            profileJson = AppStorage.getUserInfo(dashboardActivity);

            // optString with a default gives "" for a missing key. The checks below also treat the
            // literal text "null" as absent, so the row is hidden instead of showing that word.
            String email = profileJson.optString("email", "");
            String phone = profileJson.optString("phone", "");

            RelativeLayout nameLayout = view.findViewById(R.id.fragment_user_profileName_linearLayout);
            nameLayout.setOnClickListener(this::onDeviceNameClick);

            if (email.equals("") || email.equals("null")) {
                RelativeLayout emailLayout = view.findViewById(R.id.fragment_user_profile_selectEmail_rl);
                emailLayout.setVisibility(View.GONE);
            } else {
                TextView emailTextView = view.findViewById(R.id.fragment_user_profile_selectEmail_textView);
                emailTextView.setText(email);
            }

            // The name label is always set; it is empty when the key is missing.
            nameTextView.setText(profileJson.optString("name", ""));

            if (phone.equals("") || phone.equals("null")) {
                RelativeLayout phoneNumberLayout = view.findViewById(R.id.fragment_user_profile_selectPhoneNumber_rl);
                phoneNumberLayout.setVisibility(View.GONE);
            } else {
                TextView phoneTextView = view.findViewById(R.id.fragment_user_profile_phoneNumber_textView);
                phoneTextView.setText(phone);
            }

            RelativeLayout passwordLayout = view.findViewById(R.id.fragment_user_profile_userProfilePassword_linearLayout);
            // The email and phone captured here are the values at view creation. The password
            // dialog uses them to pick which contact to show and where the code is sent.
            passwordLayout.setOnClickListener(v -> onPasswordClick(email, phone, v));

        } catch (JSONException e) {
            Logger2.logException(e);
        }

        manageSharedDevices.setOnClickListener(this::onManageSharedDevicesClick);

        // The mesh card appears only when DeviceUtils reports mesh support for this device.
        if (DeviceUtils.isMeshSupported(dashboardActivity)) {
            manageMeshLayout.setVisibility(View.VISIBLE);
            manageMeshLayout.setOnClickListener(this::onManageMeshClick);
        } else {
            manageMeshLayout.setVisibility(View.GONE);
        }

        signOut.setOnClickListener(this::onLogoutClick);

        deleteAccountLayout.setOnClickListener(this::onDeleteAccountClick);

        Spinner lanSpinner = view.findViewById(R.id.fragment_user_profile_language_spinner);
        // Spinner items are display names cut from the languages_translated array. The index and
        // code lookups scan the same array again, so all three depend on each entry splitting
        // around its first hyphen.
        ArrayAdapter<String> arrAdapter = new ArrayAdapter<>(view.getContext(), R.layout.user_profile_lingo_spinner_item, getLanguageNames());
        lanSpinner.setAdapter(arrAdapter);
        int index = getCurrentLanguageIndex();
        // Preselects the entry whose code matches the current configuration locale, or the first
        // entry when none matches.
        lanSpinner.setSelection(index);
        lanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the display name back to a code, applies it to the resource configuration
                // at once and stores its language in AppStorage.
                String lollanguage = parent.getItemAtPosition(position).toString();
                String code = getLanguageCode(lollanguage);
                Locale locale = new Locale(code);
                Configuration config = getResources().getConfiguration();
                config.locale = locale;
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                // Store the selected language
                AppStorage.setLocale(dashboardActivity, locale.getLanguage());

                // The first callback, including the one the spinner delivers for the preselection
                // above, only reapplies the locale. From the second callback on, home is reopened
                // and this activity finished, so the UI is rebuilt under the new configuration.
                languageChangeCount++;
                if (languageChangeCount > 1) {
                    restartActivity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // don't care
            }
        });

        LinearLayout requestCallback = view.findViewById(R.id.fragment_user_profile_request_callback_linearLayout);
        requestCallback.setOnClickListener(this::onRequestCallbackClick);

        LinearLayout connectWithAlexa = view.findViewById(R.id.fragment_user_profile_connect_with_alexa_linearLayout);
        connectWithAlexa.setOnClickListener(this::onConnectAlexaClick);

        LinearLayout connectWithGoogleHome = view.findViewById(R.id.fragment_user_profile_connect_with_google_home);
        connectWithGoogleHome.setOnClickListener(this::onConnectGoogleHomeClick);

        return view;
    }

    /**
     * Checks installation by looking up package info, which throws NameNotFoundException when the
     * app is absent. An installed app with no launch intent does nothing. A missing app gets a
     * toast, a store-page view intent and a logged exception.
     */
    private void onConnectGoogleHomeClick(View v) {
        try {
            dashboardActivity.getPackageManager().getPackageInfo(chromecastPackage, 0);
            Intent intent = dashboardActivity.getPackageManager().getLaunchIntentForPackage(chromecastPackage);
            if (intent != null) {
                startActivity(intent);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // App not installed
            Toast.makeText(dashboardActivity, R.string.fragment_user_profile_install_google_home_txt, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(chromecastStoreUrl));
            startActivity(intent);
            Logger2.logException(e);
        }
    }

    private void onRequestCallbackClick(View v) {
        Navigator.goToRequestCallback(dashboardActivity);
    }


    private void onManageMeshClick(View v) {
        Navigator.goToMesh(dashboardActivity);
    }

    /**
     * Builds a state token before choosing a target. The session token and client id, joined by a
     * colon, are encrypted with the device state key and saved in AppStorage; the token is later
     * appended as the "state" query parameter.
     */
    private void onConnectAlexaClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String userId = dashboardActivity.getSessionToken();
        String accessCode = IACEApp.getInstance().getClientId();
        String password = DeviceUtils.getStateKey();
        String encryptedString = CryptoUtils.encrypt(userId + ":" + accessCode, password, true);
        AppStorage.saveAlexaStateInfo(dashboardActivity, encryptedString);
        // Until onProfileLoaded has filled both link URIs, the token is saved but not sent. The
        // handler just launches the installed app or, if it is missing, shows a toast and opens
        // the store page.
        if (appLinkUri == null || lwaLinkUri == null) {
            try {
                dashboardActivity.getPackageManager().getPackageInfo(alexaPackage, 0);
                Intent launchIntent = dashboardActivity.getPackageManager().getLaunchIntentForPackage(alexaPackage);
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }

            } catch (PackageManager.NameNotFoundException e) {
                // App not installed
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                storeIntent.setData(Uri.parse(alexaStoreUrl));
                dashboardActivity.showToast(R.string.fragment_user_profile_install_alexa_txt, Toast.LENGTH_SHORT);
                startActivity(storeIntent);
            }
            return;
        }

        if (isAlexaVersionSupported() && appLinkUri != null) {

            Uri modifiedAppLinkUri = appLinkUri.buildUpon().appendQueryParameter("state", encryptedString).build();
            intent.setData(modifiedAppLinkUri);
        } else {
            Uri modifiedLwaLinkUri = lwaLinkUri.buildUpon().appendQueryParameter("state", encryptedString).build();
            intent.setData(modifiedLwaLinkUri);
        }

        startActivity(intent);
    }

    private void onCustomerSupportClick(View v) {
        showCustomerSupportDialog();
    }


    private void onNotificationsClick(View v) {
        Navigator.goToNotifications(dashboardActivity);
    }

    /**
     * Picks the contact for the code. A real email wins; otherwise a non-empty phone is used. With
     * neither, type and value stay "" and the dialog falls to its phone branch with an empty
     * number.
     */
    private void onPasswordClick(String email, String phone, View v) {
        String type = "";
        String emailOrPhone = "";
        if (email.equals("null") || email.equals("")) {
            if (!phone.equals("")) {
                type = "phone";
                emailOrPhone = phone;
            }
        } else {
            type = "email";
            emailOrPhone = email;
        }
        showChangePasswordDialog(type, emailOrPhone);

    }

    private void onDeviceNameClick(View v) {
        showChangeDeviceNameDialog(dashboardActivity);
    }

    /**
     * The seven link handlers below all open the URL captured when onAboutLinksLoaded attached
     * them; they differ only in which row calls them.
     */
    private void onTermsClick(String url, View v) {
        openUrl(url);

    }

    private void onPrivacyClick(String url, View v) {
        openUrl(url);

    }

    private void onShopClick(String url, View v) {
        openUrl(url);

    }

    private void onAgreementClick(String url, View v) {
        openUrl(url);

    }

    private void onFaqClick(String url, View v) {
        openUrl(url);

    }

    private void onUserManualClick(String url, View v) {
        openUrl(url);

    }

    private void onAboutClick(String url, View v) {
        openUrl(url);

    }

    private void onManageSharedDevicesClick(View v) {
        Navigator.goToSharedDevices(dashboardActivity);
    }

    private void onLogoutClick(View v) {
        showLogoutDialog();
    }

    private void onDeleteAccountClick(View v) {
        showDeleteAccountDialog();
    }

    /**
     * Reads the locale text, for example "en_US"; if it contains square brackets, only the text
     * between the first "[" and "]" is kept. Each array entry's code is everything after its first
     * hyphen, and the first entry whose code equals that text wins. No match returns 0, the first
     * entry. An "en_US" locale only matches an entry coded exactly "en_US".
     */
    private int getCurrentLanguageIndex() {
        String lang = getResources().getConfiguration().locale.toString();

        if (lang.contains("[")) {
            lang = lang.substring(lang.indexOf("[") + 1, lang.indexOf("]"));
        }
        int index = 0;
        String[] languages = getResources().getStringArray(R.array.languages_translated);
        for (int i = 0; i < languages.length; i++) {
            String language = languages[i];
            String code = language.substring(language.indexOf("-") + 1);
            if (code.equals(lang)) {
                return i;
            }
        }
        return index;
    }

    /**
     * The name is everything before the character that precedes the first hyphen, so that
     * character is dropped. Example: "Xyz -ab" has its hyphen at index 4, giving substring(0, 3) =
     * "Xyz". An entry with no hyphen makes indexOf return -1, and substring then throws.
     */
    private String[] getLanguageNames() {
        String[] englishLang = getResources().getStringArray(R.array.languages_translated);
        String[] names = new String[englishLang.length];
        for (int i = 0; i < englishLang.length; i++) {
            String language = englishLang[i];
            String name = language.substring(0, language.indexOf("-") - 1);
            names[i] = name;
        }
        return names;
    }

    /**
     * Scans every entry and keeps the code of the last one whose text contains the given name,
     * because the loop never breaks. With no match the result is "en". Example: the name "Xyz" and
     * the entry "Xyz -ab" give the code "ab".
     */
    private String getLanguageCode(String name) {
        String[] languages = getResources().getStringArray(R.array.languages_translated);
        String code = "en";
        for (String s : languages) {
            if (s.contains(name)) {
                code = s.substring(s.indexOf("-") + 1);
            }
        }
        return code;
    }

    /**
     * Reopens the home screen through Navigator, then finishes the current activity so the screen
     * built under the old locale is not left behind it.
     */
    private void restartActivity() {

        Navigator.openHome(dashboardActivity);
        dashboardActivity.finish();
    }

    /**
     * Reuses the reset-device confirmation layout with account-deletion texts. Confirm starts the
     * request; cancel only dismisses.
     */
    private void showDeleteAccountDialog() {

        dialog = new Dialog(dashboardActivity);
        dialog.setContentView(R.layout.fragment_settings_reset_device_confirm_dialog);

        TextView dialogTitleTV = dialog.findViewById(R.id.settings_fragment_reset_dialog_title);
        TextView dialogSubTitleTV = dialog.findViewById(R.id.settings_fragment_reset_dialog_subtitle);
        IconButton confirmButton = dialog.findViewById(R.id.settings_fragment_reset_dialog_yes);
        Button cancelButton = dialog.findViewById(R.id.settings_fragment_reset_dialog_cancel);

        dialogTitleTV.setText(R.string.fragment_user_profile_delete_account_dialog_title);
        dialogSubTitleTV.setText(R.string.fragment_user_profile_delete_account_dialig_description);
        confirmButton.setText(R.string.dialog_delete_account_confirm_btn_text);
        cancelButton.setText(R.string.app_option_cancel);

        confirmButton.setOnClickListener(view -> onDeleteAccountConfirmed(confirmButton, cancelButton, view));
        cancelButton.setOnClickListener(this::onDeleteCancel);

        Window window = dialog.getWindow();
        // Without a window, the dialog stays in the field but is never shown.
        if (window == null) return;

        // Colour 0 is fully transparent, so only the layout's own drawing shows. The window then
        // fills the screen width and wraps its content height.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog.show();
    }

    /**
     * Both buttons are disabled and the label changed before the request, so a second tap cannot
     * start another deletion. They stay disabled until the error path dismisses the dialog.
     */
    private void onDeleteAccountConfirmed(IconButton confirmButton, Button cancelButton, View v) {
        confirmButton.setEnabled(false);
        cancelButton.setEnabled(false);
        confirmButton.setText(R.string.dialog_delete_room_btn_txt);
        requestAccountDeletion();
    }


    private void onDeleteCancel(View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * With no stored session there is nothing to send, so the user goes straight to login.
     * Otherwise the server result goes to onAccountDeleted or onAccountDeleteError.
     */
    private void requestAccountDeletion() {
        String sessionId = AppStorage.getSessionId(dashboardActivity);
        if(sessionId == null || sessionId.isEmpty()){
            Navigator.toLogin(dashboardActivity);
            return;
        }
        ApiClient.deleteAccount(
                sessionId,
                this::onAccountDeleted,
                this::onAccountDeleteError
        );
    }

    /**
     * Clears stored user data and every database table before navigating, so the login screen
     * starts with no leftover account state.
     */
    private void onAccountDeleted(String response) {
        Logger2.logInfo("Account deleted successfully");
        // Clear all user data
        AppStorage.clearUserData(dashboardActivity);
        AppDatabase.getInstance(dashboardActivity).clearAllTables();

        // Navigate to Sign In screen
        Navigator.toLogin(dashboardActivity);

        // Show success message
        Toast.makeText(dashboardActivity, "Account deleted successfully", Toast.LENGTH_SHORT).show();
    }

    /**
     * The message defaults to the server-error text and the title to empty. Connection and timeout
     * errors get their own texts. For a client error with a body, the body is parsed as JSON and
     * its "code" checked: "THINGS_ARE_NOT_RESET" gives a titled explanation and any other code
     * gives the server-error text. A body that is not JSON or lacks "code" is shown raw.
     */
    private void onAccountDeleteError(VolleyError error) {
        String alertTitle = "";
        CharSequence errorMessage = getString(R.string.app_server_error);
        if(error instanceof NoConnectionError) {
            errorMessage = getText(R.string.app_no_internet);

        } else if (error instanceof TimeoutError) {
            errorMessage = getText(R.string.app_timeout_error);

        } else if (error instanceof ClientError) {
            byte[] responseData = error.networkResponse.data;
            if (responseData != null) {
                errorMessage = new String(responseData, StandardCharsets.UTF_8);
                try {
                    JSONObject data = new JSONObject(errorMessage.toString());
                    errorMessage = data.getString("code");
                    if(errorMessage.toString().equals("THINGS_ARE_NOT_RESET")){
                        errorMessage = getString(R.string.unable_to_delete_account_text);
                        alertTitle = getString(R.string.unable_to_delete_account_title);
                    } else {
                        errorMessage = getString(R.string.app_server_error);
                    }
                } catch (JSONException e) {
                    Logger2.logException(e);
                }
            }
        }
        // The alert is shown first, then the confirmation dialog, which still has its buttons
        // disabled, is closed.
        showAlertDialog(alertTitle.toString(), errorMessage.toString());
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Plain alert with a single OK button wired to dismissOnClick; an empty title gives an alert
     * with no heading text.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(dashboardActivity);
        dialog.setMessage(message);
        dialog.setTitle(title);
        dialog.setPositiveButton(R.string.app_option_ok, UserProfileFragment::dismissOnClick);
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Static, so it serves as a method reference for the positive button without capturing this
     * fragment.
     */
    private static void dismissOnClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    /**
     * Requests the support contact from the "support.url" setting, falling back to the literal
     * default, and sends the session token. Success goes to setupWhatsappSupport; any failure
     * hides the chat row.
     */
    private void fetchSupportInfo() {
        String appId = "0";

        ApiRequest supportRequest = ApiRequest.create(
                Request.Method.GET,
                IACEApp.setting("support.url", "https://cloud.example/app/support"),
                appId,
                dashboardActivity.getSessionToken(),
                this::setupWhatsappSupport,
                this::hideChatSupport
        );

        // Queued under this fragment's tag, so the request can be cancelled together with others
        // carrying that tag.
        IACEApp.getInstance().addToRequestQueue(tag, supportRequest);
    }

    private void hideChatSupport(VolleyError e) {
        chatLayout.setVisibility(View.GONE);
    }

    /**
     * Same pattern as the delete dialog: yes disables both buttons and logs out, and cancel only
     * dismisses.
     */
    private void showLogoutDialog() {
        dialog = new Dialog(dashboardActivity);
        dialog.setContentView(R.layout.dialog_user_logout);

        IconButton logoutButton = dialog.findViewById(R.id.dialog_user_logout_yes_button);
        Button cancelButton = dialog.findViewById(R.id.dialog_user_logout_cancel_textview);

        logoutButton.setOnClickListener(view -> confirmLogout(logoutButton, cancelButton, view));
        cancelButton.setOnClickListener(this::dismissDialog);

        // Configure the dialog window
        Window window = dialog.getWindow();
        if (window == null) return;

        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog.show();
    }

    private void confirmLogout(IconButton logoutButton, Button cancelButton, View view) {
        logoutButton.setEnabled(false);
        cancelButton.setEnabled(false);
        logoutButton.setText(R.string.dialog_user_logout_btn_txt);
        requestLogout();
    }

    private void dismissDialog(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * An empty or missing session skips the server call and goes straight to login.
     */
    private void requestLogout() {
        String sessionId = AppStorage.getSessionId(dashboardActivity);
        if(sessionId == null || sessionId.isEmpty()){
            Navigator.toLogin(dashboardActivity);
            return;
        }
        ApiClient.logout(
                sessionId,
                this::onLogoutSuccess,
                this::onLogoutError
        );
    }

    /**
     * Puts the configuration locale back to the JVM default before wiping data, so the language
     * picked in the spinner no longer applies. Local storage and every table are then cleared and
     * login opened.
     */
    private void onLogoutSuccess(String response) {
        Logger2.logInfo("Logout successful");
        // Reset language to device language on logout
        Configuration config = getResources().getConfiguration();
        config.locale = java.util.Locale.getDefault();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        // Clear all user data
        AppStorage.clearUserData(dashboardActivity);
        AppDatabase.getInstance(dashboardActivity).clearAllTables();

        // Navigate to Sign In screen
        Navigator.toLogin(dashboardActivity);

        // Show success message
        Toast.makeText(dashboardActivity, "Logout successful", Toast.LENGTH_SHORT).show();
    }

    /**
     * A failed server call still logs the user out locally. Data and tables are wiped and the same
     * success toast shown, so the user sees no difference from onLogoutSuccess apart from the
     * logged error.
     */
    private void onLogoutError(VolleyError error) {
        Logger2.logError(error.toString());
        // Even if server call fails, clear local data
        AppStorage.clearUserData(dashboardActivity);
        AppDatabase.getInstance(dashboardActivity).clearAllTables();

        Navigator.toLogin(dashboardActivity);
        Toast.makeText(dashboardActivity, "Logout successful", Toast.LENGTH_SHORT).show();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Expects {"support": {"phone": ...}}. The number is put into a send link, and the chat row is
     * shown with a click handler that opens it. If either key is missing, the exception is logged
     * and the row keeps its current visibility.
     */
    private void setupWhatsappSupport(String response) {
        try {
            JSONObject root = new JSONObject(response);
            JSONObject support = root.getJSONObject("support");

            String phoneNumber = support.getString("phone");
            String url = "whatsapp://send?phone=" + phoneNumber;
            chatLayout.setVisibility(View.VISIBLE);
            chatLayout.setOnClickListener(v -> openWebLink(url, v));
        } catch (JSONException e) {
            Logger2.logThrowable(e);
        }
    }

    /**
     * Hands the URI string to the system as a view intent; the scheme decides which app opens it.
     */
    private void openWebLink(String s, View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(s));
        startActivity(intent);
    }


    private void openUrl(String termsUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(termsUrl));
        startActivity(intent);
    }

    /**
     * Fetches the assistant link set with the session token. onProfileLoaded stores the links; any
     * error is only logged.
     */
    private void loadUserProfile() {
        ApiClient.getAlexaLinks(
                dashboardActivity.getSessionToken(),
                this::onProfileLoaded,
                UserProfileFragment::logVolleyError
        );
    }

    private static void logVolleyError(VolleyError error) {
        Logger2.logThrowable(error);
    }

    /**
     * Prefills the field with the current name from profileJson. The dialog is made
     * non-cancelable, so back and outside taps do not close it; only cancel, a finished update or
     * onStop do.
     */
    private void showChangeDeviceNameDialog(UserDashboardActivity activity) {

        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_change_device_name);

        EditText nameEditText = dialog.findViewById(R.id.dialog_change_device_name_edittext);
        TextInputLayout nameTextLayout = dialog.findViewById(R.id.dialog_change_device_name_textIL);
        Button updateButton = dialog.findViewById(R.id.dialog_change_device_name_update_button);
        Button cancelButton = dialog.findViewById(R.id.dialog_change_device_name_cancel_button);

        nameEditText.setHint(getResources().getString(R.string.signin_err_no_name));
        nameTextLayout.setHint(getResources().getString(R.string.signin_err_no_name));

        // profileJson is kept current by onNameUpdated, so reopening after a rename shows the new
        // name.
        String s = profileJson.optString("name", "");
        nameEditText.setText(s);

        nameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        addErrorClearingWatcher(nameEditText, nameTextLayout);

        updateButton.setOnClickListener(view -> onNameSubmit(nameEditText, updateButton, activity, cancelButton, nameTextLayout, view));
        cancelButton.setOnClickListener(this::onChangeNameCancel);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window == null) return;

        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog.show();
    }

    /**
     * Attached to each input so that an error set by validation clears as soon as the user edits
     * the text.
     */
    private void addErrorClearingWatcher(EditText text, TextInputLayout textLayout) {
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // don't care
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textLayout.getError() != null && textLayout.getError() != "") {
                    textLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // don't care
            }
        });
    }

    /**
     * Validation runs in order. Empty text shows the warning; otherwise the trimmed name must be 3
     * to 15 characters. Examples: "Al" (2) and any 16-character name are rejected, and "Alice" (5)
     * passes. Only then is the keyboard hidden and both buttons disabled while the request runs.
     */
    private void onNameSubmit(EditText nameEditText, Button updateButton, UserDashboardActivity activity, Button cancelButton, TextInputLayout nameTextLayout, View v) {
        if (nameEditText.getText() == null || nameEditText.getText().toString().equals("")) {
            nameTextLayout.setError(activity.getString(R.string.dilaog_name_change_warning_txt));
            return;
        }

        String username = nameEditText.getText().toString().trim();
        if (username.length() <= 2 || username.length() >= 16) {
            nameTextLayout.setError(activity.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            return;
        }

        hideKeyboard();
        updateButton.setText(activity.getString(R.string.app_updating_action_txt));
        updateButton.setEnabled(false);
        cancelButton.setEnabled(false);

        // A JSONException while building the request closes the dialog and is logged. Network
        // results arrive in onNameUpdated or onNameUpdateError.
        try {
            ApiClient.updateUserName(activity.getSessionToken(), username,
                    response -> onNameUpdated(username, activity, response),
                    error -> onNameUpdateError(activity, error));
        } catch (JSONException e) {
            dialog.dismiss();
            Logger2.logException(e);
        }

    }

    /**
     * Updates the label, the cached profile and the stored user info with the trimmed name,
     * keeping all three in step. If put throws, the stored copy is saved without the new name.
     */
    private void onNameUpdated(String username, UserDashboardActivity activity, String response) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        nameTextView.setText(username);
        try {
            profileJson.put("name", username);
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        AppStorage.saveUserInfo(activity, profileJson.toString());
    }

    /**
     * Any failure shows a generic long toast and closes the dialog, discarding the typed name.
     */
    private void onNameUpdateError(UserDashboardActivity activity, VolleyError error) {
        activity.showToastText(getResources().getString(R.string.app_something_bad), Toast.LENGTH_LONG);
        dialog.dismiss();
    }

    private void onChangeNameCancel(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Uses the focused view of the current dialog; with nothing focused, the keyboard is left
     * alone.
     */
    private void hideKeyboard() {
        View view = dialog.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) dashboardActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Each link is replaced only when its key holds a non-empty string, so a missing key keeps an
     * earlier value. An unparsable response leaves the two URIs and stage as they were.
     */
    private void onProfileLoaded(String response) {

        JSONObject data;
        try {
            data = new JSONObject(response);
        } catch (JSONException e) {
            return;
        }

        String str = data.optString("app_link");
        if (!str.isEmpty()) {
            appLinkUri = Uri.parse(str);
        }

        str = data.optString("lwa_link");
        if (!str.isEmpty()) {
            lwaLinkUri = Uri.parse(str);
        }

        stage = data.optString("stage");
    }

    /**
     * True when the app is installed and its version passes the check below; false when package
     * lookup fails.
     */
    private boolean isAlexaVersionSupported() {
        try {
            PackageInfo packageInfo = dashboardActivity.getPackageManager().getPackageInfo(alexaPackage, 0);
            if(packageInfo == null) {
                return false;
            }

            // getLongVersionCode exists from API 28. Below that level the comparison is skipped
            // and any installed version counts as supported.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode() > alexaVersionCode;
            }

            return true;

        } catch (PackageManager.NameNotFoundException e) {
            // App not installed
            return false;
        }
    }

    /**
     * Builds a two-stage password dialog. First the contact row and request button are shown;
     * after a code is sent, onOtpRequested reveals setPasswordLayout and hides buttonsLayout. The
     * type decides whether the email row or the phone row is visible.
     */
    private void showChangePasswordDialog(String type, String email_or_phone) {
        if (dashboardActivity == null) {
            return;
        }

        dialog = new Dialog(dashboardActivity);
        dialog.setContentView(R.layout.dialog_change_password);

        EditText setPasswordET = dialog.findViewById(R.id.dialog_change_password_edittext);
        TextInputLayout setPasswordIL = dialog.findViewById(R.id.dialog_change_password_layout);
        EditText otpET = dialog.findViewById(R.id.dialog_change_password_otp_edittext);
        TextInputLayout otpIL = dialog.findViewById(R.id.dialog_otp_text_layout);

        LinearLayout phoneLL = dialog.findViewById(R.id.dialog_change_password_phone_ll);
        LinearLayout emailLL = dialog.findViewById(R.id.dialog_change_password_email_ll);
        TextView phoneTV = dialog.findViewById(R.id.dialog_change_password_phoneTv);
        TextView emailTV = dialog.findViewById(R.id.dialog_change_password_emailTv);

        LinearLayout buttonsLayout = dialog.findViewById(R.id.dailog_change_password_btn_ll);
        LinearLayout setPasswordLayout = dialog.findViewById(R.id.dialog_change_password_setpassword_ll);

        addErrorClearingWatcher(setPasswordET, setPasswordIL);
        addErrorClearingWatcher(otpET, otpIL);

        // Any type other than "email", including "", shows the phone row.
        if (type.equals("email")) {
            phoneLL.setVisibility(View.GONE);
            emailLL.setVisibility(View.VISIBLE);
            emailTV.setText(email_or_phone);
        } else {
            emailLL.setVisibility(View.GONE);
            phoneLL.setVisibility(View.VISIBLE);
            phoneTV.setText(email_or_phone);
        }

        IconButton update = dialog.findViewById(R.id.dialog_change_password_submit_password_OTP_button);
        IconButton request = dialog.findViewById(R.id.dialog_change_password_request_otp_btn);
        Button otpCancelBtn = dialog.findViewById(R.id.dialog_change_password_cancel_button);
        Button passwordCancel = dialog.findViewById(R.id.dialog_update_pass_cancel_action_btn);
        String finalEmail_oR_phone = email_or_phone;
        String finalType = type;
        // Submission goes through FormClickListener, which gets this fragment and the fields it
        // needs. handleSubmitClick at the end of this class exposes submitOtpPassword to callers
        // outside it.
        update.setOnClickListener(new FormClickListener(
                this,
                otpET,
                otpIL,
                setPasswordET,
                setPasswordIL,
                update,
                finalType,
                finalEmail_oR_phone
        ));
        // requestOtp receives finalType and the contact value in that order, as its email_oR_num
        // and emailOrNum parameters.
        request.setOnClickListener(view -> requestOtp(request, otpCancelBtn, finalType, finalEmail_oR_phone, setPasswordLayout, buttonsLayout, view));
        // Both cancel handlers only dismiss the current dialog, so either button closes it at any
        // stage.
        otpCancelBtn.setOnClickListener(this::onPasswordCancel);
        passwordCancel.setOnClickListener(this::onOtpCancel);

        // Configure the dialog window
        Window window = dialog.getWindow();
        if (window == null) return;

        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog.show();
    }

    private void onOtpCancel(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void onPasswordCancel(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Locks the request and cancel buttons and shows a requesting label while the code is sent.
     * Both callbacks unlock the buttons and restore the label.
     */
    private void requestOtp(
            IconButton request,
            Button otpCancelBtn,
            String email_oR_num,
            String emailOrNum,
            LinearLayout setPasswordLayout,
            LinearLayout buttonsLayout,
            View view
    ) {
        try {
            request.setEnabled(false);
            otpCancelBtn.setEnabled(false);
            hideKeyboard();
            request.setText(dashboardActivity.getString(R.string.app_requesting_action_txt));

            ApiClient.requestPasswordOtp(dashboardActivity.getSessionToken(),
                    email_oR_num,
                    emailOrNum,
                    response -> onOtpRequested(request, otpCancelBtn, setPasswordLayout, buttonsLayout, response),
                    error -> onOtpRequestError(request, otpCancelBtn, error)
            );


        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /**
     * Requires non-empty text of exactly six characters, with the length measured on the untrimmed
     * text.
     */
    private boolean isValidOtp(EditText otpET) {
        return otpET != null
                && otpET.getText() != null
                && !otpET.getText().toString().equals("")
                && otpET.getText().toString().length() == 6;
    }

    /**
     * Restores the buttons and label so the user can request again, then shows a generic toast.
     */
    private void onOtpRequestError(IconButton request, Button otpCancelBtn, VolleyError error) {
        request.setEnabled(true);
        otpCancelBtn.setEnabled(true);
        request.setText(dashboardActivity.getString(R.string.signin_activity_btn_request_otp));
        if (dashboardActivity != null) {
            dashboardActivity.showToastText(getString(R.string.app_something_bad), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reveals setPasswordLayout and hides buttonsLayout, moving the dialog from requesting a code
     * to entering it.
     */
    private void onOtpRequested(IconButton request, Button otpCancelBtn, LinearLayout setPasswordLayout, LinearLayout buttonsLayout, String response) {
        request.setEnabled(true);
        otpCancelBtn.setEnabled(true);
        request.setText(dashboardActivity.getString(R.string.signin_activity_btn_request_otp));
        dashboardActivity.showToastText(getString(R.string.dialog_profile_change_password_otp_req_btn), 1500);
        setPasswordLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.GONE);
    }

    /**
     * Checks run in order and stop at the first failure: the code must be non-blank, the new
     * password must be 6 to 36 characters as typed, and the code must then pass isValidOtp.
     * Example: code "1234" with password "secret1" passes the first two checks, fails the
     * six-character rule and shows the invalid-code error on the code field.
     */
    private void submitOtpPassword(EditText otpET, TextInputLayout otpIL, EditText setPasswordET, TextInputLayout setPasswordIL, IconButton update, String email_oR_num, String emailOrNum, View v) {

        if (otpET.getText() == null) {
            otpET.requestFocus();
            otpIL.setError(getText(R.string.signin_err_invalid_otp));
            return;
        } else if (otpET.getText().toString().trim().isEmpty()) {
            otpET.requestFocus();
            otpIL.setError(getText(R.string.signin_err_invalid_otp));
            return;
        }

        if (setPasswordET.getText() == null) {
            setPasswordIL.setError(getText(R.string.dialog_profile_change_password_pass_min_len_txt));
            return;
        } else if (setPasswordET.getText().toString().length() < 6 || setPasswordET.getText().toString().length() > 36) {
            setPasswordET.requestFocus();
            setPasswordIL.setError(getText(R.string.dialog_profile_change_password_pass_min_len_txt));
            return;
        }

        String otp = otpET.getText().toString().trim();
        String password = setPasswordET.getText().toString();

        if (isValidOtp(otpET)) {
            update.setEnabled(false);
            hideKeyboard();
            update.setText(dashboardActivity.getString(R.string.activity_binduser_submitting_txt));

            // The trimmed code and the untrimmed password go in one JSON body, while type and
            // contact value are passed as separate arguments. The result goes to onPasswordChanged
            // or onPasswordChangeError.
            try {
                JSONObject data = new JSONObject();
                data.put("otp", otp);
                data.put("password", password);

                ApiClient.updatePassword(email_oR_num,
                        emailOrNum,
                        data,
                        this::onPasswordChanged,
                        this::onPasswordChangeError
                );

            } catch (JSONException e) {
                Logger2.logException(e);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        } else {
            otpET.requestFocus();
            otpIL.setError(getText(R.string.signin_err_invalid_otp));
        }

    }

    /**
     * The toast is shown only while the host activity is neither finishing nor destroyed, because
     * the response can arrive after the user has left.
     */
    private void onPasswordChanged(String response) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (dashboardActivity != null && !dashboardActivity.isFinishing() && !dashboardActivity.isDestroyed()) {
            dashboardActivity.showToast(R.string.dialog_profile_change_password_changed_success_txt, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same error mapping as account deletion, except that a client error's "message" field is
     * shown and the text goes to the activity's subtitle dialog. A body that is not JSON or lacks
     * "message" is shown raw.
     */
    private void onPasswordChangeError(VolleyError error) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (dashboardActivity != null && !dashboardActivity.isFinishing() && !dashboardActivity.isDestroyed()) {
            CharSequence errorMessage = getString(R.string.app_server_error);
            if(error instanceof NoConnectionError) {
                errorMessage = getText(R.string.app_no_internet);

            } else if (error instanceof TimeoutError) {
                errorMessage = getText(R.string.app_timeout_error);

            } else if (error instanceof ClientError) {
                byte[] data = error.networkResponse.data;
                if (data != null) {
                    errorMessage = new String(data, StandardCharsets.UTF_8);
                    try {
                        JSONObject json = new JSONObject(errorMessage.toString());
                        errorMessage = json.getString("message");
                    } catch (JSONException e) {
                        Logger2.logException(e);
                    }
                }
            }
            dashboardActivity.showSubtitleDialog(errorMessage.toString());
        }
    }


    /**
     * Device status callbacks declared by BaseFragment; this screen does nothing with them.
     */
    @Override
    public void onDeviceOnline(String value) {
    }

    @Override
    public void onDeviceOffline(String id) {
    }

    @Override
    public void refreshDevice(String value) {
    }

    /**
     * Closes any open popup before stopping, so no dialog tied to the activity is left showing
     * after the fragment stops.
     */
    @Override
    public void onStop() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onStop();
    }

    /**
     * The host must be captured first because all three requests that follow read its session
     * token.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dashboardActivity = (UserDashboardActivity) getActivity();
        loadAboutLinks();
        fetchSupportInfo();
        loadUserProfile();
    }

    /**
     * Each of the three copy handlers copies one support resource string and confirms it with a
     * toast that formats the copied value into the message.
     */
    private void onCopyEmailClick(View v) {
        String email = getString(R.string.support_email);
        copyToClipboard(email);
        dashboardActivity.showToastText(getString(R.string.dialog_customer_support_copied_to_clipboard, email), Toast.LENGTH_SHORT);
    }

    private void onCopyFirstPhoneClick(View v) {
        String phone = getString(R.string.support_phone_1);
        copyToClipboard(phone);
        dashboardActivity.showToastText(getString(R.string.dialog_customer_support_copied_to_clipboard, phone), Toast.LENGTH_SHORT);
    }

    private void onCopySecondPhoneClick(View v) {
        String phone = getString(R.string.support_phone_2);
        copyToClipboard(phone);
        dashboardActivity.showToastText(getString(R.string.dialog_customer_support_copied_to_clipboard, phone), Toast.LENGTH_SHORT);
    }

    /**
     * Replaces the primary clip with plain text under the fixed label "label".
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) dashboardActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
    }

    private void onSupportDialogOkClick(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Cancelable, so back or an outside tap closes it. Each contact row copies its value, and OK
     * dismisses.
     */
    private void showCustomerSupportDialog() {
        dialog = new Dialog(dashboardActivity);
        dialog.setContentView(R.layout.dialog_customer_support);

        Button okBtn = dialog.findViewById(R.id.dialog_customer_support_ok_btn);
        TextView emailTV = dialog.findViewById(R.id.copy_email_to_clipboard);
        TextView firstPhoneTV = dialog.findViewById(R.id.copy_first_phone_to_clipboard);
        TextView secondPhoneTV = dialog.findViewById(R.id.copy_second_phone_to_clipboard);

        emailTV.setOnClickListener(this::onCopyEmailClick);
        firstPhoneTV.setOnClickListener(this::onCopyFirstPhoneClick);
        secondPhoneTV.setOnClickListener(this::onCopySecondPhoneClick);
        okBtn.setOnClickListener(this::onSupportDialogOkClick);

        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(0));

        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        dialog.show();
    }

    /**
     * Hides all seven link rows. Called when the about-links request fails or its response cannot
     * be parsed.
     */
    public void hideAboutLinks() {
        aboutUsLayout.setVisibility(View.GONE);
        userManualLayout.setVisibility(View.GONE);
        faqLayout.setVisibility(View.GONE);
        userAgreementLayout.setVisibility(View.GONE);
        termsLayout.setVisibility(View.GONE);
        privacyLayout.setVisibility(View.GONE);
        buyMoreLayout.setVisibility(View.GONE);
    }

    private void onAboutLinksError(VolleyError volleyError) {
        Logger2.logThrowable(volleyError);
        hideAboutLinks();
    }

    /**
     * Expects the links under an "about" object. For each of the seven keys, the row is shown with
     * a handler only when the key exists with a non-empty string; otherwise it is hidden. A
     * missing "about" object or an unparsable body hides every row. Example:
     * {"about":{"faqs":"u"}} shows only the FAQ row.
     */
    private void onAboutLinksLoaded(String response) {
        JSONObject links;

        try {
            links = new JSONObject(response);
            links = links.getJSONObject("about");

            // An empty "shop" value hides the row, the same as a missing "shop" key.
            if(links.has("shop")) {
                String str = links.optString("shop");
                if(!str.isEmpty()) {
                    buyMoreLayout.setVisibility(View.VISIBLE);
                    buyMoreLayout.setOnClickListener(v -> onShopClick(str, v));
                } else {
                    buyMoreLayout.setVisibility(View.GONE);
                }
            } else {
                buyMoreLayout.setVisibility(View.GONE);
            }

            if(links.has("privacy")) {
                String str = links.optString("privacy");
                if(!str.isEmpty()) {
                    privacyLayout.setVisibility(View.VISIBLE);
                    privacyLayout.setOnClickListener(v -> onPrivacyClick(str, v));
                } else {
                    privacyLayout.setVisibility(View.GONE);
                }
            } else {
                privacyLayout.setVisibility(View.GONE);
            }

            if(links.has("tos")) {
                String str = links.optString("tos");
                if(!str.isEmpty()) {
                    termsLayout.setVisibility(View.VISIBLE);
                    termsLayout.setOnClickListener(v -> onTermsClick(str, v));
                } else {
                    termsLayout.setVisibility(View.GONE);
                }
            } else {
                termsLayout.setVisibility(View.GONE);
            }

            if(links.has("agreement")) {
                String str = links.optString("agreement");
                if(!str.isEmpty()) {
                    userAgreementLayout.setVisibility(View.VISIBLE);
                    userAgreementLayout.setOnClickListener(v -> onAgreementClick(str, v));
                } else {
                    userAgreementLayout.setVisibility(View.GONE);
                }
            } else {
                userAgreementLayout.setVisibility(View.GONE);
            }

            if(links.has("faqs")) {
                String str = links.optString("faqs");
                if(!str.isEmpty()) {
                    faqLayout.setVisibility(View.VISIBLE);
                    faqLayout.setOnClickListener(v -> onFaqClick(str, v));
                } else {
                    faqLayout.setVisibility(View.GONE);
                }
            } else {
                faqLayout.setVisibility(View.GONE);
            }

            if(links.has("user_manual")) {
                String str = links.optString("user_manual");
                if(!str.isEmpty()) {
                    userManualLayout.setVisibility(View.VISIBLE);
                    userManualLayout.setOnClickListener(v -> onUserManualClick(str, v));
                } else {
                    userManualLayout.setVisibility(View.GONE);
                }
            } else {
                userManualLayout.setVisibility(View.GONE);
            }

            // This "about" key is looked up inside the "about" object extracted above, not at the
            // response root.
            if(links.has("about")) {
                String str = links.optString("about");
                if(!str.isEmpty()) {
                    aboutUsLayout.setVisibility(View.VISIBLE);
                    aboutUsLayout.setOnClickListener(v -> onAboutClick(str, v));
                } else {
                    aboutUsLayout.setVisibility(View.GONE);
                }
            } else {
                aboutUsLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Logger2.logError(e.toString());
            hideAboutLinks();
        }

    }

    /**
     * Success and failure both set every row to visible or gone, so the rows' initial layout state
     * lasts only until a response arrives.
     */
    private void loadAboutLinks() {
        ApiClient.getAboutLinks(dashboardActivity.getSessionToken(),
                this::onAboutLinksLoaded,
                this::onAboutLinksError
        );
    }

    /**
     * Static bridge that passes its arguments unchanged to the private submitOtpPassword, so code
     * outside this class can trigger a submission. type and value become email_oR_num and
     * emailOrNum.
     */
    public static void handleSubmitClick(UserProfileFragment fragment, EditText otpET, TextInputLayout otpIL, EditText setPasswordET, TextInputLayout setPasswordIL, IconButton update, String type, String value, View v) {
        fragment.submitOtpPassword(otpET, otpIL, setPasswordET, setPasswordIL, update, type, value, v);
    }
}
