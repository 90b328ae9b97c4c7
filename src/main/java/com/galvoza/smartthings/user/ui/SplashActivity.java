/*
 * Runs the launch screen: it first makes the app's language match a saved choice, restarting
 * itself when they differ, and then either offers sign-up, login and possibly a language prompt to
 * a signed-out user, or syncs a signed-in user's data before going home. For a signed-in user,
 * onResume fires several ApiClient requests at once. Each success or error callback stores its
 * result through AppStorage and sets one of six loaded flags, whether parsing works or not.
 * SplashHandler polls those flags on the main thread and opens the home screen once all six are
 * set. onStop cancels the polling and pending requests, and an auth failure on the thing sync
 * wipes stored data and recreates the screen.
 */
package com.galvoza.smartthings.user.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.rrkabel.smart.R;
import app.ui.Navigator;
import logging.Logger2;
import api.ApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends ConnectedBaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Completion flags read by SplashHandler; each starts false and is set by its load's success
     * or error callback. groupsLoaded is also set by an empty thing list or a failed thing sync,
     * because groups are only requested after things arrive.
     */
    private boolean meshesLoaded;
    private boolean thingsLoaded;
    private boolean groupsLoaded;
    private boolean routinesLoaded;
    private boolean locationLoaded;
    private boolean profileLoaded;

    /**
     * Stays null when onCreate returns early to change language, so every use is null-checked.
     */
    private SplashHandler handler;

    private Dialog languageDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces light mode and a fullscreen window before any layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int currentVersion = AppStorage.getAppVersion(this);

        // Installs whose stored version is below 86 have their FCM token moved out of the legacy
        // preferences first.
        if (currentVersion < 86) {
            AppStorage.migrateFcmTokenFromLegacyPrefs(this);
        }

        // always save new app version
        if (currentVersion != 13) {
            AppStorage.saveAppVersion(this);
        }


        // Reads the device's language from the system resources, which the app's own locale
        // override does not change; API 24+ uses the first entry of the locale list, older
        // versions use the deprecated single locale.
        String systemLanguage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            systemLanguage = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        Logger2.info("System Language = %s", systemLanguage);

        // Reads the language this activity's resources use, which changeLanguage may have
        // overridden.
        String appLanguage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appLanguage = getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            appLanguage = getResources().getConfiguration().locale.getLanguage();
        }
        Logger2.info("Current App Language = %s", appLanguage);

        String language = AppStorage.getLocale(this);
        Logger2.info("Saved Language = %s", language);

        // A saved language that differs from the resources' language triggers a restart through
        // changeLanguage; returning skips initViews and the handler on an activity that is already
        // finishing. Example: saved "de" while resources report "en" restarts the screen with "de"
        // applied.
        if (language != null && !appLanguage.equalsIgnoreCase(language)) {
            changeLanguage(language);
            return;
        }

        initViews();

        if (getSessionToken() == null) {
            if (language == null) {
                // language not already selected by user so initial launch
                if (!appLanguage.equalsIgnoreCase("en") && isLanguageSupported(systemLanguage)) {
                    // The prompt appears only when the app is not already in English and the
                    // device language has a translation. Example: device "fr", app "fr", "fr" in
                    // the translated list shows the dialog; app "en" just saves "en".
                    showLanguageDialog(systemLanguage);
                } else {
                    // set language for initial launch. so that this dialog is not popped up again
                    AppStorage.setLocale(this, appLanguage);
                }
            }
        } else {
            // A signed-in user with no saved language keeps the current app language, so later
            // launches do not prompt.
            if (language == null) {
                AppStorage.setLocale(this, appLanguage);
            }

            // Tags crash reports with the session token and user.
            FirebaseCrashlytics.getInstance().setCustomKey("sessionId", getSessionToken());
            FirebaseCrashlytics.getInstance().setUserId(getSessionUser());

            // The unread count is fetched once per create and has no loaded flag, so navigation
            // never waits for it.
            loadUnreadCount();
        }

        // Created last, after the early return, so a restart for language leaves it null.
        handler = new SplashHandler(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Clears any error from a previous attempt; errorText is null if initViews never ran.
        if (errorText != null) {
            errorText.setText("");
        }

        // Only signed-in users sync. Groups are missing here because onThingsResponse requests
        // them.
        if (getSessionToken() != null) {
            loadThings();
            loadLocation();
            loadMeshes();
            loadRoutines();
            loadProfile();

            if (handler != null) {
                // The first flag check runs 2000 ms after resume.
                handler.scheduleCheck();
            }
        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    protected void onStop() {
        super.onStop();

        // close progress bar
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (languageDialog != null && languageDialog.isShowing()) {
            languageDialog.dismiss();
        }

        if (handler != null) {
            handler.cancelChecks();
        }

        // Asks the app to drop pending requests registered under TAG, so their callbacks do not
        // run on this stopped screen.
        IACEApp.getInstance().cancelPendingRequests(TAG);
    }

    private ProgressDialog progressDialog;
    private TextView errorText;
    private ProgressBar progressBar;

    private void initViews() {
        setContentView(R.layout.activity_splash);

        TextView versionTextView = findViewById(R.id.activity_splash_app_version_textview);
        // The version text is formatted from the literal name "1.3.0" and code 13.
        String versionTxt = getString(R.string.splash_activity_app_version_tv, "1.3.0", 13);
        versionTextView.setText(versionTxt);

        errorText = findViewById(R.id.activity_splash_error_msg_textview);

        progressBar = findViewById(R.id.activity_splash_progressbar);
        progressDialog = new ProgressDialog(this);

        Button signUpButton = findViewById(R.id.activity_splash_signup_button);
        Button signInButton = findViewById(R.id.activity_splash_login_button);

        // INVISIBLE rather than GONE keeps the buttons' space in the layout for signed-in users.
        if (getSessionToken() == null) {
            signUpButton.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.VISIBLE);
        } else {
            signUpButton.setVisibility(View.INVISIBLE);
            signInButton.setVisibility(View.INVISIBLE);
        }

        signUpButton.setOnClickListener(this::openSignUp);
        signInButton.setOnClickListener(this::openLogin);
    }

    /**
     * The "No" answer saves "en", so the prompt's condition is not met on later launches;
     * changeLanguage then restarts the screen.
     */
    private void onEnglishSelected(View v) {
        AppStorage.setLocale(this, "en");
        changeLanguage("en");
        languageDialog.dismiss();
    }

    private void onLanguageConfirmed(String language, View v) {
        AppStorage.setLocale(this, language);
        changeLanguage(language);
        languageDialog.dismiss();
    }

    private void openSignUp(View v) {
        Navigator.toSignUp(this);
    }

    private void openLogin(View v) {
        Navigator.toLogin(this);
    }

    private void showError(String error) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(error);
        errorText.setTextColor(Color.BLACK);
    }

    @SuppressWarnings("deprecation")
    private void changeLanguage(String lang) {
        // Sets the JVM default locale and overrides the resources' configuration through the
        // deprecated locale field, then finishes and restarts with the same intent so the new
        // instance is built with the new language.
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        finish();
        startActivity(getIntent());
    }

    /**
     * Each entry of the translated-languages array is cut after its first "-" and compared without
     * case; an entry "x-de" yields "de". An entry without "-" gives indexOf -1, so the whole entry
     * is compared.
     */
    private boolean isLanguageSupported(String language) {
        String[] translatedLanguages = getResources().getStringArray(R.array.languages_translated);
        for (String lang : translatedLanguages) {
            String code = lang.substring(lang.indexOf("-") + 1);
            if (code.equalsIgnoreCase(language)) {
                return true;
            }
        }

        return false;
    }

    public void showLanguageDialog(String language) {

        Locale locale = new Locale(language);
        // The language's name is shown in that language itself, for example "de" gives "Deutsch".
        String languageName = locale.getDisplayLanguage(locale);

        languageDialog = new Dialog(this);
        languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the user must choose Yes or No. If the dialog has no window, it
        // returns without showing.
        languageDialog.setCancelable(false);
        languageDialog.setContentView(R.layout.dailog_choose_default_language);
        Window languageDialogWindow = languageDialog.getWindow();
        if (languageDialogWindow == null)
            return;
        languageDialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView languageText = languageDialog.findViewById(R.id.dialog_choose_language_default_language_textview);

        languageText.setText(getString(R.string.dailog_language_confirmation_txt, languageName));

        Button yesButton = languageDialog.findViewById(R.id.dialog_choose_language_default_language_yes_button);
        Button noButton = languageDialog.findViewById(R.id.dialog_choose_language_default_language_no_button);

        yesButton.setOnClickListener(v -> onLanguageConfirmed(language, v));
        noButton.setOnClickListener(this::onEnglishSelected);
        languageDialog.show();

    }

    private void loadLocation() {
        ApiClient.fetchLocation(getSessionToken(), this::onLocationResponse, this::onLocationError);
    }

    private void loadUnreadCount() {
        // Unread count errors are only logged.
        ApiClient.fetchUnreadCount(getSessionToken(), this::onUnreadCountResponse, SplashActivity::logError);
    }

    private void loadProfile() {
        ApiClient.fetchProfile(getSessionToken(), this::onProfileResponse, this::onProfileError);
    }

    private void loadRoutines() {
        ApiClient.fetchRoutines(getSessionToken(), this::onRoutinesResponse, this::onRoutinesError);
    }

    public void loadGroups() {
        ApiClient.fetchGroups(getSessionToken(), this::onGroupsResponse, this::onGroupsError);
    }

    public void loadMeshes() {
        ApiClient.fetchMeshes(getSessionToken(), this::onMeshesResponse, this::onMeshesError);
    }

    private void loadThings() {
        ApiClient.syncAll(getSessionToken(), this::onThingsResponse, this::onLoadError);
    }

    private void onLocationResponse(String resp) {
        // The flag is set before parsing, so a malformed body still counts as loaded. Only the
        // code "LOCATION_DATA_AVAILABLE" stores the whole object; any other code clears the stored
        // weather data.
        locationLoaded = true;

        try {
            JSONObject locationJSON = new JSONObject(resp);
            String code = locationJSON.getString("code");
            if (code.equals("LOCATION_DATA_AVAILABLE")) {
                AppStorage.saveWeatherPref(this, locationJSON);
            } else {
                AppStorage.clearWeatherPref(this);
            }
        } catch (JSONException e) {
            Logger2.exception(e);
        }
    }

    private void onLocationError(VolleyError e) {
        locationLoaded = true;
    }

    private void onGroupsResponse(String resp) {
        try {
            JSONObject data = new JSONObject(resp);
            Logger2.info("groups json = %s", data.toString());

            JSONArray groupsJsonArray = data.getJSONArray("groups");
            // The "groups" array goes to replaceLocations; the flag below is set even if parsing
            // fails.
            AppStorage.replaceLocations(this, groupsJsonArray);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }

        groupsLoaded = true;
    }

    private void onGroupsError(VolleyError e) {
        groupsLoaded = true;
    }

    private void onUnreadCountResponse(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            int count = json.getInt("unread_count");
            AppStorage.saveUnreadNotifCount(this, count);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    private static void logError(VolleyError e) {
        Logger2.error(e.toString());
    }

    private void onMeshesResponse(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            JSONArray meshes = json.getJSONArray("meshes");
            // The "meshes" array goes to replaceGroups.
            AppStorage.replaceGroups(this, meshes);
        } catch (JSONException e) {
            Logger2.exception(e);
        }

        meshesLoaded = true;
    }

    private void onMeshesError(VolleyError e) {
        Logger2.exception(e);

        meshesLoaded = true;
    }

    private void onProfileResponse(String resp) {
        profileLoaded = true;

        // The raw body is stored without parsing.
        AppStorage.saveUserInfo(this, resp);
    }

    private void onProfileError(VolleyError e) {
        Logger2.exception(e);

        profileLoaded = true;
    }

    private void onRoutinesResponse(String resp) {
        routinesLoaded = true;

        try {
            JSONObject json = new JSONObject(resp);
            JSONArray routines = json.getJSONArray("routines");
            AppStorage.replaceAutomations(getApplicationContext(), routines);
        } catch (JSONException e) {
            Logger2.exception(e);
        }
    }

    private void onRoutinesError(VolleyError e) {
        routinesLoaded = true;
    }

    /**
     * Builds Device objects from "things", attaches each one's state from "states", assigns room
     * ids from "rooms", stores the list, and only then requests groups.
     */
    private void onThingsResponse(String resp) {
        try {
            JSONObject thingsJSON = new JSONObject(resp);

            JSONArray things = thingsJSON.getJSONArray("things");
            JSONObject rooms = thingsJSON.getJSONObject("rooms");
            JSONObject thingStates = thingsJSON.getJSONObject("states");
            Logger2.info("ROOMS = %s", rooms.toString());

            AppStorage.replaceNotifications(this, rooms);

            // Keyed by UDID, so if a UDID appears twice the later thing replaces the earlier one.
            Map<String, Device> devices = new HashMap<>(things.length());

            for (int i = 0; i < things.length(); i++) {
                JSONObject thingJSON = things.getJSONObject(i);
                Device device = new Device(thingJSON);

                DeviceState state;
                // A thing with an entry in "states" gets its "state" and "connection" objects,
                // either of which may be null because they are read with opt; a thing without an
                // entry gets DeviceState.forUdid.
                if (thingStates.has(device.getUdid())) {
                    JSONObject deviceStates = thingStates.getJSONObject(device.getUdid());
                    state = new DeviceState(device.getUdid(),
                            deviceStates.optJSONObject("state"),
                            deviceStates.optJSONObject("connection"));
                } else {
                    state = DeviceState.forUdid(device.getUdid());
                }

                device.setController(state);

                devices.put(device.getUdid(), device);
            }

            Logger2.info("UDIDS = %s", devices.keySet().toString());

            // Each room lists its device UDIDs. A UDID listed in several rooms ends up with the id
            // of whichever room is iterated last; UDIDs not among the things are ignored.
            Iterator<String> keys = rooms.keys();

            while (keys.hasNext()) {
                String id = keys.next();

                // Errors are caught per room, so one malformed room is logged and the rest still
                // get assigned.
                try {
                    JSONObject room = rooms.getJSONObject(id);

                    JSONArray udids = room.optJSONArray("udids");
                    if (udids == null) {
                        continue;
                    }

                    for (int k = 0; k < udids.length(); k++) {
                        String udid = udids.getString(k);

                        Device device = devices.get(udid);
                        if (device != null) {
                            device.setRoomId(id);
                        }
                    }
                } catch (JSONException e) {
                    Logger2.warning(e.toString());
                }
            }

            AppStorage.replaceThings(this, new ArrayList<>(devices.values()));

            // With no things there are no groups to fetch, so the groups flag is set here.
            if (things.length() > 0) {
                loadGroups();
            } else {
                groupsLoaded = true;
            }

            // refresh data manager data
            IACEApp.getInstance().getConnectionManager().resubscribeDevices();
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }

        // Set after the try, so a malformed sync still lets polling finish.
        thingsLoaded = true;
    }

    private void onLoadError(VolleyError e) {
        // Groups will not be requested after a failed sync, so both flags are set here; once the
        // other loads finish, polling goes home even after a network or timeout message.
        thingsLoaded = true;
        groupsLoaded = true;

        if (e instanceof NetworkError) {
            showError(getString(R.string.activity_splash_network_error));
        } else if (e instanceof TimeoutError) {
            showError(getString(R.string.activity_splash_slow_network));
        } else if (e instanceof AuthFailureError) {
            // Polling is stopped first so the handler cannot go home mid-logout. Storage and
            // database are cleared, then recreate() runs onCreate again against the cleared state.
            handler.cancelChecks();

            AppStorage.clearUserData(this);
            AppDatabase.getInstance(this).clearAllTables();

            showToast(R.string.app_logout_success, Toast.LENGTH_SHORT);

            recreate();
        } else {
            showError(getString(R.string.activity_splash_unknown_error));
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity alive; it runs
     * on the main looper because it touches views.
     */
    private static class SplashHandler extends Handler {

        private final WeakReference<SplashActivity> activityRef;

        SplashHandler(SplashActivity activity) {
            super(Looper.getMainLooper());

            activityRef = new WeakReference<>(activity);
        }

        public void scheduleCheck() {
            sendEmptyMessageDelayed(0, 2000);
        }

        public void cancelChecks() {
            // A null token removes every pending message and callback.
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity == null) {
                cancelChecks();
                return;
            }

            // The progress bar first appears at the first check, 2000 ms after resume.
            activity.progressBar.setVisibility(View.VISIBLE);

            if (!activity.thingsLoaded ||
                    !activity.routinesLoaded ||
                    !activity.locationLoaded ||
                    !activity.profileLoaded ||
                    !activity.groupsLoaded ||
                    !activity.meshesLoaded) {
                // Checks again every 500 ms until all flags are set. Example: the last load
                // finishes 3.1 s after resume, so checks run at 2.0, 2.5, 3.0 and 3.5 s, and the
                // screen goes home at 3.5 s.
                sendEmptyMessageDelayed(0, 500);
            } else {
                cancelChecks();

                Navigator.toHome(activity);
                activity.finish();
            }
        }
    }
}
