/*
 * Runs the add-device flow. The "wifi" intent extra sets the connect mode. The user picks a device
 * type, or the picker is skipped when only one type is supported. Setup instructions for that type
 * and mode are fetched from the server and shown with optional animations and a video guide. On
 * confirm, the screen checks location permission and service, then opens quick connect or a wifi
 * scan. A wifi scan result leads to a device-info fetch, local storage and binding: a
 * ConnectivityManager network request on Android Q and later, or LegacyBindTask before that.
 * connectMode, authToken, networkCallback and actionInProgress are shared across these steps.
 */
package com.galvoza.smartthings.things.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.LocationPermissionActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.rrkabel.smart.R;

import api.ApiClient;
import binding.DeviceInfoFetcher;
import binding.LegacyBindTask;
import logging.Logger2;
import app.ui.Navigator;
import util.CryptoUtils;
import util.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceActivity extends LocationPermissionActivity {

    /**
     * Hash of the session token and client id joined by ":", rebuilt in onStart; passed to quick
     * connect, wifi setup and each event-tracker call.
     */
    private String authToken;
    /**
     * Given to the wifi scan screen; onActivityResult handles only results carrying this code and
     * passes the rest to the superclass.
     */
    private final int requestCode = 888;
    /**
     * Loaded once in onCreate. A size of one skips the type picker, and in showInstructions it is
     * what makes the mode switch appear.
     */
    private List<Device.DeviceType> allThingTypes;
    /**
     * Subsets of allThingTypes filtered by name in setupTypeSelection; a type whose name matches
     * several filters appears in several tabs. They stay null when the picker is skipped.
     */
    private List<Device.DeviceType> fanTypes,lightTypes,geyserTypes;
    private RelativeLayout lightButtonLayout,fanButtonLayout,geyserButtonLayout;
    private TextView modeText, switchModeText,fanLabel,lightLabel,geyserLabel;
    private LinearLayout modeSwitchLayout;
    private CardView selectTypeCard, instructionsCard, wifiSettingsCard, bindingProgressCard;
    private ImageView backButton;
    private TextView instructionsText, unhappyInstructionsText;
    /**
     * Either "quick" or "wifi", always compared ignoring case; it is sent with each instruction
     * request, picks the animation files and decides where confirm navigates.
     */
    private String connectMode;
    /**
     * Replaced by a new dialog on every instruction request; dismissed once instructions are
     * parsed, and in onStop.
     */
    private ProgressDialog fetchProgressDialog;

    private Button confirmButton;
    private CheckBox setupModeCheckBox;
    /**
     * Blocks a second video launch from repeated taps; cleared in onResume and when the in-app
     * video dialog is dismissed.
     */
    private boolean actionInProgress = false;
    private NestedScrollView scrollView;
    private Dialog videoDialog;
    private WifiManager wifiManager;
    /**
     * Non-null only while an Android Q binding request is registered; onStop and
     * releaseDeviceNetwork unregister it and set it back to null so it is never unregistered
     * twice.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private LottieAnimationView happyAnimation,unhappyAnimation;


    @Override
    public void onBackPressed() {
        // The system back key follows the same rules as the on-screen back arrow.
        goBackOrExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        Bundle extras = getIntent().getExtras();
        // Only whether the "wifi" extra is present matters; a missing extra or bundle means quick
        // mode.
        String wifiConfirmed = extras != null ? extras.getString("wifi") : null;


        Window w = getWindow();
        // draw the layout behind a transparent status bar
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        w.setStatusBarColor(Color.TRANSPARENT);


        backButton = findViewById(R.id.activity_add_device_back_iv);
        modeText = findViewById(R.id.activity_add_device_mode_tv);
        modeSwitchLayout = findViewById(R.id.activity_add_device_mode_switch_ll);
        switchModeText = findViewById(R.id.activity_add_device_switch_mode_tv);
        selectTypeCard = findViewById(R.id.activity_add_device_select_type_cv);
        instructionsCard = findViewById(R.id.activity_add_device_mode_instructions_cv);
        instructionsText = findViewById(R.id.activity_add_device_instructions_tv);
        unhappyInstructionsText = findViewById(R.id.activity_add_device_unhappy_instructions_tv);
        setupModeCheckBox = findViewById(R.id.activity_add_device_mode_setup_cb);
        confirmButton = findViewById(R.id.activity_add_device_confirm_button);
        happyAnimation = findViewById(R.id.activity_add_device_lottie_animation);
        unhappyAnimation = findViewById(R.id.activity_add_device_lottie_unhappy_animation);
        wifiSettingsCard = findViewById(R.id.activity_add_device_wifi_settings_instructions_cv);
        bindingProgressCard = findViewById(R.id.activity_add_device_binding_progress_cv);
        scrollView = findViewById(R.id.activity_add_device_scroll_bar);
        fanButtonLayout = findViewById(R.id.select_fan);
        lightButtonLayout = findViewById(R.id.select_light);
        geyserButtonLayout = findViewById(R.id.select_gyser);
        fanLabel = findViewById(R.id.select_fan_tv);
        lightLabel = findViewById(R.id.select_light_tv);
        geyserLabel = findViewById(R.id.select_gyser_tv);

        if (wifiConfirmed == null) {
            connectMode = "quick";
        } else {
            connectMode = "wifi";
        }

        if (connectMode.equalsIgnoreCase("quick")) {
            modeText.setText(R.string.quick_connect_mode);
        } else {
            modeText.setText(R.string.wifi_mode_full);
        }

        // Must be loaded before setupTypeSelection, which reads it immediately.
        allThingTypes = Device.getSupportedTypes();

        setupTypeSelection();

        // Kept for onAvailable, which reads the DHCP server address of the device network from it.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    }


    @Override
    protected void onPause() {
        // Dismissing fires onVideoDialogDismiss, which stops and releases the player and clears
        // actionInProgress.
        if (this.videoDialog != null && this.videoDialog.isShowing()) {
            this.videoDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag after returning from an external YouTube viewer, a path with no dismiss
        // callback to reset it.
        actionInProgress = false;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on each start so it follows the current session token; for a token "s" and
        // client id "c" the hashed input is "s:c".
        authToken = CryptoUtils.hash(getSessionToken() + ":" + IACEApp.getInstance().getClientId());
    }


    @Override
    protected void onStop() {
        if (fetchProgressDialog != null && fetchProgressDialog.isShowing()) {
            fetchProgressDialog.dismiss();
        }
        // Only Q and later register a callback. Leaving the screen ends a pending binding request
        // and unbinds the process from the device network, so app traffic returns to the default
        // network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (networkCallback != null) {
                getConnectivityManager().unregisterNetworkCallback(networkCallback);
                getConnectivityManager().bindProcessToNetwork(null);
                networkCallback = null;
            }
        }
        super.onStop();
    }

    private void setupTypeSelection() {
        modeText.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this::onBackClicked);

        // With exactly one supported type, instructions are requested straight away and no tabs or
        // adapters are built.
        if (allThingTypes.size() == 1) {
            requestInstructions(allThingTypes.get(0).getType(), allThingTypes.get(0).getSubType());
            return;
        }

        showTypeSelection();

        // Categories come only from lowercase substrings of each enum constant's name.
        fanTypes = allThingTypes.stream().filter(AddDeviceActivity::isFanType).collect(Collectors.toList());
        lightTypes =  allThingTypes.stream().filter(AddDeviceActivity::isRgbOrCctType).collect(Collectors.toList());
        geyserTypes =  allThingTypes.stream().filter(AddDeviceActivity::isGeyserType).collect(Collectors.toList());

        RecyclerView recyclerView = findViewById(R.id.activity_add_device_select_type_rv);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        // The AtomicReference is a mutable holder captured by all three tab lambdas, so any tab
        // click can swap the adapter; the fan list is shown first.
        AtomicReference<ThingTypeAdapter> adapterAt = new AtomicReference<>(new ThingTypeAdapter(this, fanTypes, this::requestInstructions));
        lightButtonLayout.setOnClickListener((View view)->onLightTabSelected(adapterAt,recyclerView,view));
        fanButtonLayout.setOnClickListener((View view)->onFanTabSelected(adapterAt,recyclerView,view));
        geyserButtonLayout.setOnClickListener((View view)->onGeyserTabSelected(adapterAt,recyclerView,view));
        recyclerView.setAdapter(adapterAt.get());
    }

    /**
     * Matches any constant whose name contains "fan" in any letter case.
     */
    private static boolean isFanType(Device.DeviceType deviceType) {

        String deviceName=deviceType.name();
        return deviceName.toLowerCase().contains("fan");
    }
    /**
     * Matches names containing "rgb" or "cct" in any case; these fill the light tab.
     */
    private static boolean isRgbOrCctType(Device.DeviceType deviceType) {

        String deviceName=deviceType.name();
        return deviceName.toLowerCase().contains("rgb") || deviceName.toLowerCase().contains("cct");
    }
    private static boolean isGeyserType(Device.DeviceType deviceType){

        String deviceName=deviceType.name();
        return deviceName.toLowerCase().contains("geyser");
    }
    /**
     * Each tab handler marks its own tab off-white with dark text, resets the other two to accent
     * with white text, and installs a fresh adapter over its own list.
     */
    private void onLightTabSelected(AtomicReference<ThingTypeAdapter> adapterAt, RecyclerView recyclerView,View view){
 		lightButtonLayout.setBackgroundColor(getResources().getColor(R.color.off_white));
        lightLabel.setTextColor(getResources().getColor(R.color.off_black));

        fanButtonLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        fanLabel.setTextColor(getResources().getColor(R.color.white));

        geyserButtonLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        geyserLabel.setTextColor(getResources().getColor(R.color.white));


        adapterAt.set(new ThingTypeAdapter(this,lightTypes, this::requestInstructions));
        recyclerView.setAdapter(adapterAt.get());

    }
    private void onFanTabSelected(AtomicReference<ThingTypeAdapter> adapterAt, RecyclerView recyclerView,View view){
        lightButtonLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        lightLabel.setTextColor(getResources().getColor(R.color.white));

        fanButtonLayout.setBackgroundColor(getResources().getColor(R.color.off_white));
        fanLabel.setTextColor(getResources().getColor(R.color.off_black));

        geyserButtonLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        geyserLabel.setTextColor(getResources().getColor(R.color.white));

        adapterAt.set(new ThingTypeAdapter(this,fanTypes, this::requestInstructions));
        recyclerView.setAdapter(adapterAt.get());

    }
    private void onGeyserTabSelected(AtomicReference<ThingTypeAdapter> adapterAt, RecyclerView recyclerView,View view){
        lightButtonLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        lightLabel.setTextColor(getResources().getColor(R.color.white));

        fanButtonLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        fanLabel.setTextColor(getResources().getColor(R.color.white));

        geyserButtonLayout.setBackgroundColor(getResources().getColor(R.color.off_white));
        geyserLabel.setTextColor(getResources().getColor(R.color.off_black));

        adapterAt.set(new ThingTypeAdapter(this,geyserTypes, this::requestInstructions));
        recyclerView.setAdapter(adapterAt.get());

    }

    private void onBackClicked(View view) {
        goBackOrExit();
    }

    /**
     * From the picker, or when only one type exists so there is no picker, back goes home. From
     * the instructions or binding card it returns to the picker. The type count is read again from
     * Device rather than from allThingTypes.
     */
    private void goBackOrExit() {
        if (selectTypeCard.getVisibility() == View.VISIBLE || Device.getSupportedTypes().size() == 1) {
            Navigator.openHome(this);
        } else {
            showTypeSelection();
        }
    }

    /**
     * Only the picker card and mode label remain visible; instructions, wifi settings and binding
     * progress are hidden.
     */
    private void showTypeSelection() {
        selectTypeCard.setVisibility(View.VISIBLE);
        instructionsCard.setVisibility(View.GONE);
        modeText.setVisibility(View.VISIBLE);
        wifiSettingsCard.setVisibility(View.GONE);
        bindingProgressCard.setVisibility(View.GONE);
    }

    /**
     * Shows the progress dialog, then asks for instructions by type, locale and current
     * connectMode. subType is not sent to the server; the callback carries it on for the label,
     * icon and animations.
     */
    private void requestInstructions(final int type, final String subType) {
        String locale = AppStorage.getLocale(this);
        showFetchProgress();
        ApiClient.fetchInstructions(getSessionToken(), String.valueOf(type), "", locale, connectMode,
                (response) -> this.onInstructionsLoaded(type, subType, response),
                (err) -> this.onInstructionsError(err));
    }

    /**
     * "happy" and "unhappy" are required, and a missing key throws JSONException, which closes the
     * screen with a toast. "confirmation" and "video" are optional. An empty happy or confirmation
     * text falls back to a default string; an empty unhappy text is kept as is.
     */
    private void onInstructionsLoaded(final int type, final String subType, String response) {
        try {
            JSONObject json = new JSONObject(response);
            Logger2.i("Response: %s", response);


            String happyText = json.getString("happy");
            String unhappyText= json.getString("unhappy");

            String confirmText = json.optString("confirmation", "");
            // Checking isNull first keeps a JSON null from being turned into text, so no video
            // button appears for it.
            String videoUrl= json.isNull("video")?"":json.optString("video", "");

            happyText = happyText.isEmpty() ? getString(R.string.activity_add_device_instructions_default) : happyText;
            confirmText = confirmText.isEmpty() ? getString(R.string.activity_add_device_instructions_confirm_default) : confirmText;

            // The progress dialog must go before the instructions card becomes interactive.
            fetchProgressDialog.dismiss();
            showInstructions(type, subType, happyText,unhappyText, confirmText, videoUrl);
        } catch (JSONException e) {
            Logger2.e(e.toString());
            showToastText(getString(R.string.add_device_activity_failed_to_fetch_instructions), Toast.LENGTH_SHORT);
            finish();
        }
    }

    /**
     * Any request failure closes the activity instead of leaving a blank card.
     */
    private void onInstructionsError(VolleyError err) {
        showToastText(getString(R.string.add_device_activity_failed_to_fetch_instructions), Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * OK handler of the binding error dialog. It navigates back first, then deletes the stored
     * thing by udid, then closes the dialog. A deletion failure is only logged.
     */
    private void onRemoveThingClicked(String udid, Dialog customDialog, View view) {
        goBackOrExit();
        try {
            AppStorage.deleteThing(this, udid);
        } catch (JSONException e) {
            Logger2.w("Unable to remove thing!");
        }
        customDialog.dismiss();
    }

    private void showInstructions(final int type, final String subType, String happyText,String unhappyText, String confirmText,  String videoUrl) {
        // Resets scroll so the instructions card starts at its top after the picker is hidden.
        this.scrollView.scrollTo(0, 0);
        selectTypeCard.setVisibility(View.GONE);
        instructionsCard.setVisibility(View.VISIBLE);
        wifiSettingsCard.setVisibility(View.GONE);
        bindingProgressCard.setVisibility(View.GONE);

        // The quick/wifi switch appears only when the picker was skipped; otherwise mode label and
        // switch are hidden.
        if (allThingTypes.size() == 1) {
            modeText.setVisibility(View.VISIBLE);
            modeSwitchLayout.setVisibility(View.VISIBLE);
            // Re-registered on every show so the toggle uses the type now on screen.
            this.modeSwitchLayout.setOnClickListener((View view) -> this.onModeToggleClicked(type, subType, view));
        } else {
            modeText.setVisibility(View.GONE);
            modeSwitchLayout.setVisibility(View.GONE);
        }

        TextView selectedTypeTitle = findViewById(R.id.activity_add_device_selected_type_title);
        ImageView selectedTypeIcon = findViewById(R.id.activity_add_device_selected_type_icon);

        selectedTypeTitle.setText(Device.labelFor(type, subType));
        // The icon is looked up by name; type 5 gives "ic_thing_dark_5". getIdentifier returns 0
        // when there is no such drawable, which selects the generic board icon.
        int iconRes = getResources().getIdentifier("ic_thing_dark_" + type, "drawable", getApplicationContext().getPackageName());
        if (iconRes != 0) {
            selectedTypeIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), iconRes));
        } else {
            selectedTypeIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }

        LinearLayout videoLayout = findViewById(R.id.add_device_video_guide_layout);
        // INVISIBLE keeps the layout's space. It becomes visible only for a YouTube link, opened
        // externally, or an .mp4 link, played in-app.
        videoLayout.setVisibility(View.INVISIBLE);
        if (videoUrl != null) {
            if (videoUrl.contains("youtube.com")) {
                videoLayout.setVisibility(View.VISIBLE);
                videoLayout.setOnClickListener((View view) -> this.onYoutubeClicked(videoUrl, view));
            } else if (videoUrl.endsWith(".mp4")) {
                videoLayout.setVisibility(View.VISIBLE);
                videoLayout.setOnClickListener((View view) -> this.onMp4Clicked(videoUrl, view));
            }
        }

        // Server texts are HTML and are rendered with legacy mode.
        instructionsText.setText(HtmlCompat.fromHtml(happyText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        unhappyInstructionsText.setText(HtmlCompat.fromHtml(unhappyText, HtmlCompat.FROM_HTML_MODE_LEGACY));

        // if lottie animation exists for this thing, show it
        loadAnimations(connectMode,type,subType);

        // The checkbox is cleared on every show, so each confirm needs a fresh tick. Its label is
        // the confirmation text that onConfirmClicked quotes back.
        setupModeCheckBox.setChecked(false);
        setupModeCheckBox.setText(confirmText);
        confirmButton.setOnClickListener((View view) -> this.onConfirmClicked(confirmText, view));
    }


    /**
     * Builds "<type>[_<subType>]_<happy|unhappy>_<wifi|quick>.json"; type 2 with subType "a" in
     * wifi mode gives "2_a_happy_wifi.json". Only the happy file is checked in the assets root,
     * and both views are shown or hidden together.
     */
    private void loadAnimations(String mode, final int type, final String subType){
        String thingType =String.valueOf(type);
        if (!subType.isEmpty()) {
            thingType += "_" + subType;
        }
        String filenameHappy;
        String filenameUnhappy;
        if(mode.equalsIgnoreCase("wifi")){
            filenameHappy = thingType + "_happy_wifi.json";
            filenameUnhappy = thingType + "_unhappy_wifi.json";
        }
        else{
            filenameHappy = thingType + "_happy_quick.json";
            filenameUnhappy = thingType + "_unhappy_quick.json";
        }
        try {
            String[] filenames = getResources().getAssets().list("");
            if (Arrays.asList(filenames).contains(filenameHappy)) {
                happyAnimation.setVisibility(View.VISIBLE);
                unhappyAnimation.setVisibility(View.VISIBLE);
                // Running animations are cancelled before their source is swapped.
                happyAnimation.cancelAnimation();
                unhappyAnimation.cancelAnimation();
                happyAnimation.setAnimation(filenameHappy);
                unhappyAnimation.setAnimation(filenameUnhappy);
                happyAnimation.playAnimation();
                unhappyAnimation.playAnimation();
            } else {
                happyAnimation.setVisibility(View.GONE);
                unhappyAnimation.setVisibility(View.GONE);
            }
        } catch (IOException e) {
            Logger2.i(e.toString());
        }
    }


    /**
     * Flips mode, labels and animations, then fetches instructions again. The reload runs
     * showInstructions, which loads animations once more for the new mode.
     */
    private void onModeToggleClicked(final int type, final String subType, View view) {
        if (connectMode.equalsIgnoreCase("quick")) {
            connectMode = "wifi";
            modeText.setText(R.string.wifi_mode_full);
            switchModeText.setText(R.string.quick_conn_mode);
            loadAnimations("wifi",type,subType);
        } else {
            connectMode = "quick";
            modeText.setText(R.string.quick_connect_mode);
            switchModeText.setText(R.string.wifi_mode);
            loadAnimations("quick",type,subType);
        }
        requestInstructions(type, subType);
    }

    /**
     * ACTION_VIEW hands the link to whichever app handles it; the flag stays set until onResume.
     */
    private void onYoutubeClicked(String videoUrl, View view) {
        if (!actionInProgress) {
            actionInProgress = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(videoUrl));
            startActivity(intent);
        }
    }
    /**
     * A tap on the dialog's root layout closes the video.
     */
    private void dismissVideoDialog(View view){
        videoDialog.dismiss();
    }
    /**
     * Cancel, such as the back key, also ends in dismiss, so cleanup lives in one place.
     */
    private void onVideoDialogCancel(DialogInterface dialog){
        videoDialog.dismiss();
    }
    /**
     * The single cleanup point for the player. It runs after a tap, a cancel or an onPause
     * dismiss, and it lets the next video tap through.
     */
    private void onVideoDialogDismiss(ExoPlayer player,DialogInterface dialog){
        actionInProgress = false;
        player.stop();
        player.release();

    }


    private void onMp4Clicked(String videoUrl, View view) {
        if (!actionInProgress) {
            actionInProgress = true;
            playGuideVideo(videoUrl);
        }
    }

    /**
     * Checks run in order: checkbox, location permission, location service. Each failure returns,
     * so the user taps again after fixing it. A confirmation text "Tick Here" produces the toast
     * "Please tick here".
     */
    private void onConfirmClicked(String text, View view) {
        if (this.setupModeCheckBox.getVisibility() == View.VISIBLE && !this.setupModeCheckBox.isChecked()) {
            showToastText("Please " + text.toLowerCase(), Toast.LENGTH_SHORT);
            return;
        }

        if (!hasLocationPermission()) {
            requestLocationPermission();
            return;
        }

        if (!isLocationServiceEnabled()) {
            showLocationPermissionDialog();
            return;
        }

        // Quick mode finishes this screen. Wifi mode stays open and waits for the scan result
        // under requestCode.
        if (connectMode.equalsIgnoreCase("quick")) {
            Navigator.openQuickConnect(this, authToken);
            finish();
        } else {
            Navigator.openWifiScan(this, this.requestCode);
        }
    }

    /**
     * A dialog cannot be shown for an activity that is finishing or destroyed, so nothing is built
     * then.
     */
    private void playGuideVideo(String videoUrl) {
        if (isFinishing() || isDestroyed())
            return;

        this.videoDialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_NoActionBar);
        videoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        videoDialog.setContentView(R.layout.guide_video_player_dialog);
        videoDialog.setCancelable(true);

        // A new player is built for each dialog and released when that dialog is dismissed.
        ExoPlayer player =new ExoPlayer.Builder(videoDialog.getContext()).build();

        StyledPlayerView playerView = videoDialog.findViewById(R.id.guide_video_player_view);
        RelativeLayout guideDialog=videoDialog.findViewById(R.id.guide_video_player_dialog_layout);
        playerView.setPlayer(player);
        MediaItem mediaItem= MediaItem.fromUri(videoUrl);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
        videoDialog.show();
        // Listeners are attached after show(); all closing paths reach onVideoDialogDismiss.
        guideDialog.setOnClickListener(this::dismissVideoDialog);
        videoDialog.setOnCancelListener(this::onVideoDialogCancel);
        videoDialog.setOnDismissListener((DialogInterface dialog)->onVideoDialogDismiss(player,dialog));
    }

    /**
     * Indeterminate spinner. The field always points to the latest dialog, which is the one the
     * success path dismisses.
     */
    private void showFetchProgress() {
        fetchProgressDialog = ProgressDialog.show(this, "",
                getString(R.string.add_device_activity_fetch_instructions), true);
        fetchProgressDialog.setIndeterminate(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful scan yields udid and ssid and switches to the binding progress card before
        // device info is requested. Cancel or missing data shows a snackbar and leaves the current
        // card.
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                String udid = data.getStringExtra("udid");
                String ssid = data.getStringExtra("ssid");

                selectTypeCard.setVisibility(View.GONE);
                instructionsCard.setVisibility(View.GONE);
                wifiSettingsCard.setVisibility(View.GONE);
                bindingProgressCard.setVisibility(View.VISIBLE);

                onWifiScanned(udid, ssid);

            } else {
                showSnackbar(getString(R.string.app_wifi_scan_failed), Toast.LENGTH_SHORT);
                return;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Device info is fetched asynchronously; the request event is logged right after it is issued,
     * before any reply.
     */
    private void onWifiScanned(final String udid, final String ssid) {
        ApiClient.fetchDeviceInfo(
                getSessionToken(),
                udid,
                new DeviceInfoResponseListener(ssid),
                new DeviceInfoErrorListener(udid));
        IACEApp.getInstance().getEventTracker().logDeviceInfoRequested(udid, getSessionUser(), authToken);
    }

    /**
     * Carries the scanned ssid, which is stored only on bridge devices. bindOnAndroidQ builds its
     * wifi request from device.getSsid().
     */
    private class DeviceInfoResponseListener implements Response.Listener<String> {
        private final String ssid;

        DeviceInfoResponseListener(String ssid) {
            this.ssid = ssid;
        }

        @Override
        public void onResponse(String response) {
            Device device;
            Logger2.i(response);
            try {
                // An unparsable reply shows the binding error dialog with a null udid plus a
                // server-error snackbar.
                device = new Device(new JSONObject(response));
                if (device.isBridge()) {
                    device.setSsid(this.ssid);
                }
            } catch (JSONException e) {
                Logger2.e(e);
                showBindingErrorDialog(null);
                showSnackbar(getString(R.string.app_server_error), Toast.LENGTH_SHORT);
                return;
            }

            IACEApp.getInstance().getEventTracker().logDeviceInfoReceived(device.getUdid(), getSessionUser(), authToken);
            IACEApp.getInstance().getConnectionManager().resubscribeDevice(device.getUdid());
            // Three paths: plugged-in devices are stored with a fixed token and go straight to the
            // added screen; library version below 3 takes the older path; 3 and above bind from
            // this screen.
            if (device.isPluggedIn()) {
                device.setUserAccessToken("plugged-in");
                AppStorage.storeThing(getApplicationContext(), device);
                Navigator.openThingAdded(AddDeviceActivity.this, device.getUdid(), null,null);
            } else {
                // The version string must be numeric; "2" takes the older path and "3" the newer
                // one.
                if (Integer.parseInt(device.getLibraryVersion()) < 3) {
                    Logger2.i("Device has older firmware");
                    boolean deviceFound = false;
                    // Linear scan of stored things by udid. A known device is not stored again; it
                    // opens settings when it has network info and wifi setup otherwise, then this
                    // screen closes.
                    for (Device thing : AppStorage.getAllThings(getApplicationContext())) {
                        if (thing.getUdid().equals(device.getUdid())) {
                            deviceFound = true;
                            break;
                        }
                    }

                    if (deviceFound) {
                        if (device.hasNetworkInfo()) {
                            Navigator.openThingSettings(AddDeviceActivity.this, device.getUdid());
                        } else {
                            Navigator.openThingWifiSetup(AddDeviceActivity.this, device.getUdid(), authToken);
                        }
                        finish();
                        return;
                    }

                    // New older-firmware devices get a stored record and a default state. A
                    // failure shows the error dialog, whose OK removes the record by udid.
                    try {
                        AppStorage.storeThing(getApplicationContext(), device);
                        AppStorage.insertDeviceState(getApplicationContext(), DeviceState.forUdid(device.getUdid()));
                    } catch (JSONException e) {
                        Logger2.e(e);
                        showBindingErrorDialog(device.getUdid());
                        showSnackbar(getString(R.string.app_something_bad), Toast.LENGTH_SHORT);
                        return;
                    }
                    Navigator.openThing(AddDeviceActivity.this, device.getUdid(),"NEW");
                } else {
                    Logger2.i("Device has new firmware");
                    // Stored before binding starts, so a failed bind can delete it through the
                    // error dialog; a state insert failure is only logged.
                    AppStorage.storeThing(getApplicationContext(), device);

                    try {
                        AppStorage.insertDeviceState(getApplicationContext(), DeviceState.forUdid(device.getUdid()));
                    } catch (JSONException e) {
                        Logger2.w(e.toString());
                    }

                    // Android Q and later join the device network through a network request;
                    // earlier versions use LegacyBindTask.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        bindOnAndroidQ(device);
                    } else {
                        bindDeviceLegacy(device);
                    }
                    // Logged as soon as binding is launched, before its asynchronous result.
                    IACEApp.getInstance().getEventTracker().logBindingStarted(device.getUdid(), getSessionUser(), authToken);
                }
            }
        }
    }

    private class DeviceInfoErrorListener implements Response.ErrorListener {
        private final String udid;

        DeviceInfoErrorListener(String udid) {
            this.udid = udid;
        }

        /**
         * Picks the message by error type: no connection, timeout, or for a client error the raw
         * response body decoded as UTF-8. Anything else keeps the generic server error.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            CharSequence errMsg = getText(R.string.app_server_error);
            if (error instanceof NoConnectionError) {
                errMsg = getText(R.string.app_no_internet);
            } else if (error instanceof TimeoutError) {
                errMsg = getText(R.string.app_timeout_error);
            } else if (error instanceof ClientError) {
                byte[] responseData = error.networkResponse.data;
                if (responseData != null) {
                    errMsg = new String(responseData, StandardCharsets.UTF_8);
                    Logger2.e(errMsg.toString());
                }
            }

            showSnackbar(errMsg.toString(), Toast.LENGTH_SHORT);
            IACEApp.getInstance().getEventTracker().logDeviceInfoFailed(udid, getSessionUser(), authToken);
        }
    }

    /**
     * udid is null when device info could not be parsed. OK removes that thing and navigates back.
     * The dialog is shown only while the activity is alive.
     */
    private void showBindingErrorDialog(String udid) {
        Dialog customDialog = new Dialog(this);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(customDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        customDialog.setContentView(R.layout.error_custom_dialog);

        TextView errorDialogTitle = customDialog.findViewById(R.id.error_custom_dialog_title);
        TextView errorDialogSubTitle = customDialog.findViewById(R.id.error_custom_dialog_subtitle);
        Button okButton = customDialog.findViewById(R.id.error_custom_dialog_ok_button);
        errorDialogTitle.setText(getString(R.string.error_binding_title));
        errorDialogSubTitle.setText(getString(R.string.error_binding_subtitle));
        okButton.setOnClickListener((View view) -> this.onRemoveThingClicked(udid, customDialog, view));
        if (!isFinishing() && !isDestroyed()) {
            customDialog.show();
        }
    }

    private void bindOnAndroidQ(Device device) {
        NetworkRequest wifiRequest = NetworkUtils.buildWifiRequest(device.getSsid());

        // The callback captures device for logging and for saving the bind result.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);

                // Binding the process routes this app's sockets over the device network so its
                // DHCP server can be reached.
                getConnectivityManager().bindProcessToNetwork(network);
                // The DHCP server address is an int; NetworkUtils turns it into bytes for
                // InetAddress.
                byte[] addrBytes = NetworkUtils.ipToBytes(wifiManager.getDhcpInfo().serverAddress);

                String deviceIp;
                try {
                    InetAddress deviceAddr = InetAddress.getByAddress(addrBytes);
                    deviceIp = deviceAddr.getHostAddress();
                } catch (UnknownHostException e) {
                    Logger2.e(e);
                    // If the bytes do not form an address, the host falls back to the
                    // "device.host" app setting with its built-in default.
                    deviceIp = IACEApp.setting("device.host", "192.168.4.1");
                }
                // Asks the device for its bind result at that address; the outcome comes back in
                // handleDeviceInfo.
                new DeviceInfoFetcher(getSessionToken()).fetch(deviceIp, this::handleDeviceInfo);
            }

            @Override
            public void onLost(Network network) {
                // Losing the network clears the process binding and logs it, but does not
                // navigate.
                getConnectivityManager().bindProcessToNetwork(null);
                IACEApp.getInstance().getEventTracker().logBindingNetworkLost(device.getUdid(), getSessionUser(), authToken);
                super.onLost(network);
            }

            @Override
            public void onUnavailable() {
                getConnectivityManager().bindProcessToNetwork(null);
                IACEApp.getInstance().getEventTracker().logBindingNetworkLost(device.getUdid(), getSessionUser(), authToken);
                super.onUnavailable();
                Navigator.openRetry(AddDeviceActivity.this);
            }

            // status 3: bound, status 4: binding failed
            private void handleDeviceInfo(int status, String result) {
                // Statuses other than 3 and 4 are ignored, so the screen keeps waiting.
                switch (status) {
                    case 4:
                        releaseDeviceNetwork();
                        showBindingErrorDialog(device.getUdid());
                        break;

                    case 3:
                        // The result is split on "::". "M1::V2" gives model "M1" and variant "V2";
                        // "M1" gives a null variant and a log line; "" gives an empty model, which
                        // takes the failure branch.
                        String modelId = result.split("::")[0];

                        String variantId=null;
                        try {
                             variantId=result.split("::")[1];
                        }catch (IndexOutOfBoundsException e){
                            Logger2.e("Model Id not received");
                        }
                        if (modelId != null && !modelId.isEmpty()) {
                            // The model id is stored as the user access token before the device is
                            // saved.
                            device.setUserAccessToken(modelId);
                            AppStorage.saveThing(AddDeviceActivity.this, device);
                            Navigator.openThingAdded(AddDeviceActivity.this, device.getUdid(), modelId,variantId);
                            // finish() leads to onStop, which unregisters the callback and unbinds
                            // the process.
                            finish();
                        } else {
                            releaseDeviceNetwork();
                            showBindingErrorDialog(device.getUdid());
                            return;
                        }

                        break;

                    default:
                        break;
                }
            }
        };

        // The 60000 ms timeout makes onUnavailable fire if the device network is not found in
        // time.
        getConnectivityManager().requestNetwork(wifiRequest, networkCallback, 60000);
    }


    /**
     * Unregisters only when a callback exists, so later calls and onStop do not unregister it
     * again; the process binding is always cleared.
     */
    private void releaseDeviceNetwork() {
        if (networkCallback != null) {
            getConnectivityManager().unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        getConnectivityManager().bindProcessToNetwork(null);
    }

    private void bindDeviceLegacy(Device device) {
        // The legacy task reports through handleBindingStatus with the device captured.
        new LegacyBindTask(getApplicationContext(), device.getUdid(), getSessionToken())
                .start((status, result) -> AddDeviceActivity.this.handleBindingStatus(device, status, result));
    }

    // status 3: bound, status 4: binding failed
    private void handleBindingStatus(Device device, int status, String result) {
        // On success, bridges pass the task result as the last argument to the added screen and
        // other devices pass null; success is logged either way. Failure shows the error dialog
        // and a snackbar and logs it. Other statuses do nothing.
        switch (status) {
            case 3:
                if (device.isBridge()) {
                    Navigator.openThingAdded(AddDeviceActivity.this, device.getUdid(), null,result);
                } else {
                    Navigator.openThingAdded(AddDeviceActivity.this, device.getUdid(), null,null);
                }
                IACEApp.getInstance().getEventTracker().logBindingSucceeded(device.getUdid(), getSessionUser(), authToken);
                break;

            case 4:
                showBindingErrorDialog(device.getUdid());
                showSnackbar("Failed to bind device with user", Toast.LENGTH_SHORT);
                IACEApp.getInstance().getEventTracker().logBindingFailed(device.getUdid(), getSessionUser(), authToken);
                break;

            default:
                break;
        }
    }
}
