/*
 * Edits one LED scene of the device shown by the hosting dashboard activity, then saves it to the
 * server and sends it to the device. onCreate builds a key-to-scene map from the device's
 * component config and then lays the scenes kept in the user config over it. onCreateView picks
 * the scene whose key came in the "selected_scene" argument and wires the state grid, flash-mode
 * list and the colour, temperature and intensity controls to it. Control listeners write into the
 * state selected in SceneColorAdapter, while flash-mode changes resize the scene's state list.
 * Saving checks the scene, merges it into the stored scene map and posts it; on success the scene
 * is pushed to the device, the local copy is updated and stored, and the scenes fragment replaces
 * this one.
 */
package app.cylebex;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

import androidx.core.content.res.ResourcesCompat;

import app.led.ColorMath;

import z9.ColorAttribute;
import z9.ColorTempAttribute;
import z9.ComponentInfo;
import z9.LedScene;
import z9.SceneControllerInfo;
import z9.SceneState;

/**
 * As a DashboardFragment it can be registered with the activity through setActiveFragment; its
 * updateDevice override has an empty body, so device state updates leave this screen unchanged.
 */
public class CyleBexEditFragment extends DashboardFragment {

    private static final String TAG = CyleBexEditFragment.class.getSimpleName() ;
    /**
     * Hosting activity, cast in onCreate; it supplies the device, session token, toasts and
     * dialogs that most handlers here rely on.
     */
    private ThingDashboardActivity dashboardActivity;

    //LED Control
    private ComponentInfo currentCapability;
    private SceneControllerInfo scenesCapability;

    /**
     * Null when the device config has no colorRGB or colorHSV component; showSceneState then hides
     * the colour wheel tab and panel.
     */
    private ColorAttribute rgbCapability;
    /**
     * Null when there is no colorTemp component; its range also decides in isColorTempFixed
     * whether the temperature slider is offered.
     */
    private ColorTempAttribute colorTempCapability;

    private SeekBar intensitySeekBar;
    private ImageView deleteButton;

    private LinearLayout colorWheelLayout, colorTempLayout;
    private ColorSeekBar colorPicker;
    private CardView colorPreviewCard;
    private SeekBar whiteTempSeekBar;
    private RelativeLayout rgbPanel, colorTempPanel;

    private TextView brightnessValue;
    private TextView flashSpeedLabel;
    private FlashModeAdapter flashModeAdapter;
    private SceneColorAdapter sceneColorAdapter;
    /**
     * Key of the scene to edit, read from the fragment arguments; it is looked up as a key in
     * scenesByName, not matched against display names.
     */
    private String selectedSceneName;


    /**
     * Maps scene key to scene in the order keys were first met; user-config entries replace
     * component entries of the same key without moving them, because LinkedHashMap keeps a key's
     * first insertion position.
     */
    private LinkedHashMap<String, LedScene> scenesByName;
    /**
     * Scene under edit, or null when the selected key is unknown; state edits and flash-mode
     * changes change it in place until it is saved.
     */
    private LedScene currentScene;
    private View colorConfigView;
    private SeekBar flashSpeedSeekBar;
    private Button saveButton;
    private JSONArray scenesArray;
    /**
     * Maps scene key to display name, filled from the scenes component and later used to name the
     * user-config scenes too.
     */
    private JSONObject sceneValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // The fragment expects its arguments to hold the "selected_scene" key, and the bundle is
        // read before any check.
        selectedSceneName = bundle.getString("selected_scene");

        dashboardActivity = (ThingDashboardActivity) getActivity();
        // Without the activity nothing is loaded and the scene map stays unset.
        if (dashboardActivity == null) {
            return;
        }

        scenesByName = new LinkedHashMap<>();
        sceneValues = new JSONObject();
        JSONObject components = dashboardActivity.getDevice().getConfigJson();
        if (components != null) {
            // Each top-level key is one component; the "type" of its object decides which
            // attribute wrapper is built.
            Iterator<String> keys = components.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                try {
                    currentCapability = new ComponentInfo(k, components.getJSONObject(k));
                    if(currentCapability.getType().equalsIgnoreCase("scenes")){
                        scenesCapability = new SceneControllerInfo(k, components.getJSONObject(k));
                        scenesArray = scenesCapability.getScenes();
                        sceneValues = scenesCapability.getSceneNames();
                        // Each array entry is an object with a single key, the scene key, and its
                        // display name comes from sceneValues; a key missing there throws, and the
                        // per-component catch then skips the rest of this component's scenes.
                        for (int i = 0; i < scenesArray.length(); i++) {
                            JSONObject sceneObject = scenesArray.getJSONObject(i);
                            String key = sceneObject.keys().next();
                            LedScene scene_ = new LedScene(key, sceneValues.getString(key), sceneObject.getJSONObject(key));
                            scenesByName.put(key, scene_);
                        }
                    }else if (currentCapability.getType().equalsIgnoreCase("colorRGB") || currentCapability.getType().equalsIgnoreCase("colorHSV")) {
                        rgbCapability = new ColorAttribute(k, components.getJSONObject(k));
                    } else if (currentCapability.getType().equalsIgnoreCase("colorTemp")) {
                        colorTempCapability = new ColorTempAttribute(k, components.getJSONObject(k));
                    }
                } catch (JSONException e) {
                    // A malformed component is only logged, and the loop goes on with the next
                    // key.
                    Log.e(TAG, e.toString());
                }
            }
        }
        //Get scenes additionally
        try {
            // Scenes the user already saved live in the user config under "scene"; when that
            // object has no "scene" key, the outer catch only logs and the component scenes stay
            // as they are.
            JSONObject udidObject = dashboardActivity.getDevice().getUserConfigJson();
            JSONObject sceneValues = udidObject.getJSONObject("scene");
            Iterator<String> keys = sceneValues.keys();
            while(keys.hasNext()){
                String key = keys.next();
                try {
                    JSONObject eachSceneObject = sceneValues.getJSONObject(key);
                    // This uses the field sceneValues filled by the capabilities loop, not the local
                    // of the same name above, to look up display names. A state key missing there
                    // is skipped and keeps its capability version.
                    LedScene scene_ = new LedScene(key, this.sceneValues.getString(key), eachSceneObject);
                    scenesByName.put(key, scene_);
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }

        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_led_scenes_edit, container, false);
        // A key with no entry leaves currentScene null; the name field is then blank and both
        // adapters receive null.
        currentScene = scenesByName.get(selectedSceneName);

        String name = "";
        if (currentScene != null) name = currentScene.getName();
        TextInputEditText sceneNameTextInputEditText = view.findViewById(R.id.fragment_switch_scenes_edit_scene_name_textInputEditText);
        sceneNameTextInputEditText.setText(name);

        ImageView backImageView = view.findViewById(R.id.dialog_led_scenes_edit_back_imageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClicked(view);
            }
        });


        colorPicker = view.findViewById(R.id.dialog_device_config_led_color_vertical_color_picker);
        colorPreviewCard = view.findViewById(R.id.dialog_device_config_led_color_image);
        whiteTempSeekBar = view.findViewById(R.id.fragment_LED_Scene_dashboardWhiteGradient_Seekbar);
        intensitySeekBar = view.findViewById(R.id.fragment_LED_Scene_dashboardIntensity_Seekbar);

        deleteButton = view.findViewById(R.id.image_delete);
        ImageView imageColorWheel = view.findViewById(R.id.image_color_wheel);
        ImageView ellipse = view.findViewById(R.id.image_ellipse);

        colorWheelLayout = view.findViewById(R.id.image_color_wheel_linearLayout);
        colorTempLayout = view.findViewById(R.id.image_color_temp_linearLayout);
        rgbPanel = view.findViewById(R.id.select_rgb_color_relative_layout);
        colorTempPanel = view.findViewById(R.id.fragment_LED_Scene_dashboardColorTemp_linearLayout);

        RecyclerView flashModeRecyclerView = view.findViewById(R.id.dialog_led_scenes_edit_led_flash_mode_recycler_view);

        this.colorConfigView = view.findViewById(R.id.dialog_led_scenes_led_color_config);
        this.brightnessValue = view.findViewById(R.id.fragment_LED_dashboard_Brightness_value);
        this.flashSpeedLabel = view.findViewById(R.id.dialog_led_scenes_edit_led_flash_speed_label);
        this.saveButton = view.findViewById(R.id.dialog_led_scenes_edit_save_changes_button);
        this.flashSpeedSeekBar = view.findViewById(R.id.dialog_led_flash_speed_seekbar);

        RecyclerView sceneColorRecyclerView = view.findViewById(R.id.dialog_led_scenes_edit_scene_color_recycler_view);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteClicked(view);
            }
        });


        ellipse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onColorTempClicked(view);
            }
        });
        imageColorWheel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onColorWheelClicked(view);
            }
        });

        colorPicker.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int ii, int i) {
                onColorPicked(ii, i);

            }
        });

        // The colour config panel starts hidden; showSceneState toggles it when a state is picked
        // in the grid.
        colorConfigView.setVisibility(View.GONE);
        // The state grid shows five states per row.
        sceneColorRecyclerView.setLayoutManager(new GridLayoutManager(
                this.getActivity(), 5, RecyclerView.VERTICAL, false
        ));

        // The adapter gets the config view and reports each pick through showSceneState, which
        // loads the picked state's values into the controls.
        sceneColorAdapter = new SceneColorAdapter(currentScene, dashboardActivity, this.colorConfigView, new SceneColorAdapter.SceneColorListener() {
            @Override
            public void onStateSelected(SceneState eachState, boolean showColorConfig) {
                showSceneState(eachState, showColorConfig);
            }
        });

        sceneColorRecyclerView.setAdapter(sceneColorAdapter);

        flashModeRecyclerView.setLayoutManager(new LinearLayoutManager(
                this.dashboardActivity, LinearLayoutManager.HORIZONTAL, false
        ));

        // A flash-mode pick first resizes the state list and then shows or hides the speed slider,
        // so the list is already resized when the slider is redrawn.
        this.flashModeAdapter = new FlashModeAdapter(this.dashboardActivity, currentScene, new FlashModeAdapter.FlashModeListener() {
            @Override
            public void onFlashModeSelected(int flashMode) {
                onFlashModeChanged(flashMode);
                updateFlashSpeedView(flashMode);
            }
        });

        flashModeRecyclerView.setAdapter(this.flashModeAdapter);

        // The stored delay is shown up front; updateFlashSpeedView applies it again whenever a
        // non-zero flash mode is picked.
        if (currentScene != null) flashSpeedSeekBar.setProgress(currentScene.getFlashDelay());

        whiteTempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressChanged, boolean fromUser) {
                // progress 0..100 maps to 6000..3000 K
                int i = 6000 - (progressChanged * 3000) / 100;
                // Worked example: progress 50 gives 6000 - 150000/100 = 4500 K. The kelvin colour
                // sits between two white stops in a radial gradient that becomes the temperature
                // button's preview.
                int wColor = ColorMath.kelvinToColor(i);
                int[] gColor = {-1, wColor, Color.WHITE};
                GradientDrawable gGrad = new GradientDrawable();
                gGrad.setColors(gColor);
                gGrad.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                gGrad.setCornerRadius(55);
                gGrad.setStroke(1, Color.BLACK);
                gGrad.setGradientRadius(300);
                ellipse.setImageDrawable(gGrad);
                // The temperature reaches the scene only when a state is selected; with none it
                // changes just the preview on the button.
                if (sceneColorAdapter.getSelectedState() != null) {
                    sceneColorAdapter.setSelectedColorTemp(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Intensity is never shown or stored below 1, so progress 0 reads as 1.
                if (progress < 1) progress = 1;
                brightnessValue.setText(dashboardActivity.getResources().
                    getString(R.string.dialog_led_tv_instensity_value, progress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Intensity is written to the state only when the thumb is released, unlike
                // temperature, which updates on every progress step.
                if (sceneColorAdapter.getSelectedState() != null) {
                    int progress = seekBar.getProgress();
                    if (progress < 1) progress = 1;
                    sceneColorAdapter.setSelectedIntensity(progress);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name field is passed in so that the save reads its text at click time.
                onSaveClicked(sceneNameTextInputEditText, v);
            }
        });

        return view;
    }

    /**
     * Puts the given fragment in the activity's container and registers it as the active one;
     * FragmentTransaction.commit is asynchronous, so the new view appears after this returns.
     */
    private void showFragment(DashboardFragment fragment) {
        FragmentTransaction transaction = this.dashboardActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_dashboard_fragment_container, fragment);
        transaction.commit();
        this.dashboardActivity.setActiveFragment(fragment);
    }


    @Override
    public void updateDevice(DeviceState deviceState) {

    }

    /**
     * Shows the busy label and disables the button, which blocks further taps until a callback
     * runs; both callbacks enable it again, but only the error path restores the save label.
     */
    private void saveScene(JSONObject request) {
        this.saveButton.setText(getString(R.string.dialog_change_room_btn_txt));
        this.saveButton.setEnabled(false);

        ApiClient.updateThingProperty(
                this.dashboardActivity.getSessionToken(),
                request,
                // response:
                this::onSaveSuccess,
                // error:
                this::onSaveError);

    }

    /**
     * A temperature range whose max equals its min means one fixed temperature, so the slider is
     * not offered. Missing keys default to max 1 and min 0, which never match, and a null
     * capability counts as not fixed.
     */
    private boolean isColorTempFixed() {
        if (this.colorTempCapability != null &&
                this.colorTempCapability.getRange().optInt("max", 1) ==
                        this.colorTempCapability.getRange().optInt("min", 0)) {
            return true;
        }
        return false;
    }

    private void onBackClicked(View view) {
        this.dashboardActivity.onBackPressed();
    }

    /**
     * A state is removed only when one is selected and the scene has more than two. For example,
     * with three states one is removed and two remain, while with two the toast appears and
     * nothing changes. The config panel is hidden because the selected state is gone.
     */
    private void onDeleteClicked(View view) {
        if (sceneColorAdapter.getSelectedState() != null) {
            if (currentScene.getStates() == null || currentScene.getStates().size() > 2) {
                SceneState state = sceneColorAdapter.getSelectedState();
                currentScene.getStates().remove(state);
                colorConfigView.setVisibility(View.GONE);
                sceneColorAdapter.setStates(currentScene.getStates());
                sceneColorAdapter.notifyDataSetChanged();

            } else {
                this.dashboardActivity.showToast(R.string.edit_scene_fragment_delete_msg, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Switches to the temperature tab, showing the slider only for a range that isn't fixed, then
     * loads the selected state's intensity, temperature and colour into the controls.
     */
    private void onColorTempClicked(View view) {
        rgbPanel.setVisibility(View.GONE);
        if (!isColorTempFixed()) colorTempPanel.setVisibility(View.VISIBLE);
        colorTempLayout.setBackground(ResourcesCompat.getDrawable(dashboardActivity.
            getResources(), R.drawable.rounded_selected_black_alpha_button, null));
        colorWheelLayout.setBackground(ResourcesCompat.getDrawable(dashboardActivity.
            getResources(), R.drawable.rounded_darkgrey_minradius_button, null));
        if (sceneColorAdapter.getSelectedState() != null) {
            SceneState state = sceneColorAdapter.getSelectedState();
            intensitySeekBar.setProgress(state.getIntensity());
            // This preview is set again a few lines below with the colour rebuilt at full alpha.
            colorPreviewCard.setCardBackgroundColor(state.getColor());

            if (state.getColorTemp() != 0) {
                // 3000..6000 K maps to progress 100..0
                int progress = 100 - ((state.getColorTemp() - 3000) * 100 / 3000);
                whiteTempSeekBar.setProgress(progress);
            } else {
                // A state with no temperature is shown at progress 0 and stored as 6000 K, the
                // value progress 0 maps to, so opening this tab gives the state a temperature.
                whiteTempSeekBar.setProgress(0);
                sceneColorAdapter.setSelectedColorTemp(6000);
            }

            int color = state.getColor();
            //fall back to blue when no colour is set
            if (color == 0 || color == 0xffffffff) {
                colorPreviewCard.setCardBackgroundColor(Color.BLUE);
            } else {
                // Color.rgb rebuilds the colour from its RGB bytes with full alpha, e.g.
                // 0x0012AB34 becomes 0xFF12AB34, so a stored value without alpha still shows.
                colorPreviewCard.setCardBackgroundColor(
                        Color.rgb(
                                (color & 0x00ff0000) >> 16,  // R
                                (color & 0x0000ff00) >> 8,   // G
                                (color & 0x000000ff)         // B
                        )
                );
            }

        }
    }


    /**
     * Counterpart of onColorTempClicked for the colour tab; it hides the temperature panel
     * whatever the range.
     */
    private void onColorWheelClicked(View view) {
        rgbPanel.setVisibility(View.VISIBLE);
        colorWheelLayout.setBackground(ResourcesCompat.getDrawable(dashboardActivity.getResources(),
                R.drawable.rounded_selected_black_alpha_button, null));
        colorTempLayout.setBackground(ResourcesCompat.getDrawable(dashboardActivity.getResources(),
                R.drawable.rounded_darkgrey_minradius_button, null));
        colorTempPanel.setVisibility(View.GONE);

        if (sceneColorAdapter.getSelectedState() != null) {
            SceneState state = sceneColorAdapter.getSelectedState();
            intensitySeekBar.setProgress(state.getIntensity());
            colorPreviewCard.setCardBackgroundColor(state.getColor());
            if (state.getColorTemp() != 0) {
                // 3000..6000 K maps to progress 100..0
                int progress = 100 - ((state.getColorTemp() - 3000) * 100 / 3000);
                whiteTempSeekBar.setProgress(progress);
            } else {
                // Unlike the temperature tab, this path does not write a missing temperature to
                // the state.
                whiteTempSeekBar.setProgress(0);
            }
            int color = state.getColor();
            //fall back to blue when no colour is set
            if (color == 0 || color == 0xffffffff) {
                colorPreviewCard.setCardBackgroundColor(Color.BLUE);
                // Color.BLUE is 0xFF0000FF, and masking with 0xFFFF keeps 0x00FF, formatted as
                // "#0000FF"; a state without a colour so gets blue stored as its colour.
                String finalColor = String.format("#%06X", (0xFFFF & Color.BLUE));
                sceneColorAdapter.setSelectedColor(finalColor);
            } else {
                colorPreviewCard.setCardBackgroundColor(
                        Color.rgb(
                                (color & 0x00ff0000) >> 16,  // R
                                (color & 0x0000ff00) >> 8,   // G
                                (color & 0x000000ff)         // B
                        )
                );
            }
        }
    }

    private void onColorPicked(int ii, int i) {
        // Values equal to 0 or 0xffff0000 are ignored and change neither the preview nor the
        // state.
        if (i != 0 && i != 0xffff0000) {
            // i is the actual color
            colorPreviewCard.setCardBackgroundColor(i);

            if (sceneColorAdapter.getSelectedState() != null) {
                // Masking with 0xFFFFFF drops the alpha byte before hex formatting, e.g.
                // 0xFF12AB34 gives "#12AB34".
                String finalColor = String.format("#%06X", (0xFFFFFF & i));
                sceneColorAdapter.setSelectedColor(finalColor);
            }
        }
    }

    /**
     * Builds the full "scene" map for the device's user config and posts it, so the server
     * receives every stored scene and not just the edited one.
     */
    private void onSaveClicked(TextInputEditText sceneNameTextInputEditText, View v) {
        if (currentScene == null) return;

        // All checks run before anything is changed or sent: a scene with a non-zero flash mode
        // needs at least three states, e.g. two states with flash on show the toast and stop.
        if (currentScene.getStates().size() < 3 && currentScene.getFlash() != 0) {
            this.dashboardActivity.showToast(R.string.edit_scene_fragment_set_scenes_msg, Toast.LENGTH_LONG);
            return;
        }

        if (sceneNameTextInputEditText.getText() != null) {
            String sceneName = sceneNameTextInputEditText.getText().toString().trim();
            // The name is trimmed first, e.g. "  Party " becomes "Party" with 5 characters and
            // passes, while "A" or a 9-character name is rejected.
            if (sceneName.length() < 2 || sceneName.length() > 8) {
                this.dashboardActivity.showToastText("Scene name must be of 2 to 8 letters", Toast.LENGTH_LONG);
                return;
            }
            currentScene.setName(sceneName);
        }

        // The delay is read from the slider only for flashing scenes; a static scene keeps its
        // stored delay.
        if (currentScene.getFlash() != 0) {
            currentScene.setFlashDelay(flashSpeedSeekBar.getProgress());
        }

        JSONObject parentJSONObject = new JSONObject();
        JSONObject requestJSONObject = new JSONObject();
        //check if scene exists
        try {
            // Every stored scene is copied first, then the edited scene is put under its own key,
            // replacing its old entry or adding a new one.
            JSONObject udidObject = dashboardActivity.getDevice().getUserConfigJson();
            if (udidObject.has("scene")) {
                JSONObject sceneValues = udidObject.getJSONObject("scene");
                Iterator<String> requ = sceneValues.keys();
                while(requ.hasNext()){
                    String key = requ.next();
                    JSONObject eachSceneObject = sceneValues.getJSONObject(key);
                    requestJSONObject.put(key, eachSceneObject);
                }
            }
            requestJSONObject.put(currentScene.getKey(), currentScene.toJson());

            // The request names the device by udid and the user-config key to replace, with the
            // merged scene map as its value.
            parentJSONObject.put("udid", (dashboardActivity.getDevice().getUdid()));
            parentJSONObject.put("key", "scene");
            parentJSONObject.put("value", requestJSONObject);

            saveScene(parentJSONObject);
            Log.d(TAG, parentJSONObject.toString());
        } catch (JSONException e) {
            // A JSON failure shows a dialog and nothing is posted, so the button keeps its label
            // and stays enabled.
            dashboardActivity.showSubtitleDialog(getString(R.string.fragment_edit_scene_unable_update_msg));
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Runs when the server accepts the update: it pushes the scene to the device, shows the scenes
     * fragment, and writes the same merged map into the cached user config, stored through
     * AppStorage so the local copy matches what was posted.
     */
    private void onSaveSuccess(String content) {
        this.saveButton.setEnabled(true);
        sendScene();
        showFragment(new CyleBexFragment());

        try {
            JSONObject udidObject = this.dashboardActivity.getDevice().getUserConfigJson();
            JSONObject requestJSONObject = new JSONObject();

            Log.d(TAG, udidObject.toString());

            if (udidObject.has("scene")) {
                Iterator<String> eachScene = udidObject.getJSONObject("scene").keys();
                while(eachScene.hasNext()){
                    String key = eachScene.next();
                    requestJSONObject.put(key, udidObject.getJSONObject("scene").getJSONObject(key));
                }
            }

            // currentScene replaces any older entry under its key, the same merge that
            // onSaveClicked sent.
            requestJSONObject.put(currentScene.getKey(), currentScene.toJson());
            udidObject.put("scene", requestJSONObject);
            dashboardActivity.getDevice().setUserConfig(udidObject.toString());
            AppStorage.saveThing(this.dashboardActivity, dashboardActivity.getDevice());

        } catch (JSONException e) {
            this.dashboardActivity.showSubtitleDialog(getString(R.string.fragment_edit_scene_unable_update_msg));
            Log.d(TAG, e.toString());
        }

    }

    /**
     * Picks a message by error type and starts from the generic server error; a client error with
     * a body uses the body text instead.
     */
    private void onSaveError(VolleyError error) {
        Log.e(TAG, error.toString());
        this.saveButton.setText(getString(R.string.timer_btn_save));
        this.saveButton.setEnabled(true);

        CharSequence errorStr = this.getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            errorStr = this.getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            errorStr = this.getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            if(error.networkResponse.data != null){
                errorStr = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                Log.e(TAG, errorStr.toString());
            }
        }

        // The chosen text is tried as JSON: a body like {"message":"..."} shows only its message,
        // while plain text, or an object without "message", throws and is shown as it is.
        try {
            JSONObject errorObj = new JSONObject(errorStr.toString());
            Log.e(TAG, errorStr.toString());
            this.dashboardActivity.showSubtitleDialog(errorObj.getString("message"));

        } catch (JSONException e) {
            this.dashboardActivity.showSubtitleDialog(errorStr.toString());
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Loads a state picked in the grid into the controls and chooses the active tab by which
     * values the state holds.
     */
    public void showSceneState(SceneState state, boolean showColorConfig){

        int stateRGB = state.getColor();
        int stateIntensity = state.getIntensity();
        int stateTemp = state.getColorTemp();

        // Each pick toggles the config panel, but when showColorConfig is false it is forced
        // visible, overriding the toggle.
        if(colorConfigView.isShown()){
            colorConfigView.setVisibility(View.GONE);
        }else{
            colorConfigView.setVisibility(View.VISIBLE);
        }
        if (!showColorConfig) colorConfigView.setVisibility(View.VISIBLE);

        // 0 and 0xffffffff both count as no colour, giving a blue preview with the colour panel
        // hidden.
        if (stateRGB != 0 && stateRGB != 0xffffffff) {
            rgbPanel.setVisibility(View.VISIBLE);

            stateRGB = Color.rgb(
                    (stateRGB & 0x00ff0000) >> 16,  // R
                    (stateRGB & 0x0000ff00) >> 8,   // G
                    stateRGB & 0x000000ff   // B
            );
            colorPreviewCard.setCardBackgroundColor(stateRGB);
            // The colour seek bar is moved too, so dragging starts from the state's colour.
            colorPicker.setColor(stateRGB);
            colorWheelLayout.setBackground(ResourcesCompat.getDrawable(
                    dashboardActivity.getResources(),
                    R.drawable.rounded_selected_black_alpha_button, null));
            colorTempLayout.setBackground(ResourcesCompat.getDrawable(
                    dashboardActivity.getResources(),
                    R.drawable.rounded_darkgrey_minradius_button, null));
        } else {
            colorPreviewCard.setCardBackgroundColor(Color.BLUE);
            rgbPanel.setVisibility(View.GONE);
            colorWheelLayout.setBackground(ResourcesCompat.getDrawable(
                    dashboardActivity.getResources(),
                    R.drawable.rounded_darkgrey_minradius_button, null));
        }

        //set whiteTempSeekBar progress
        if (stateTemp != 0) {
            // Worked example: 4500 K gives 100 - 1500*100/3000 = 50, the inverse of the slider
            // listener's mapping. A temperature selects the temperature tab, overriding the colour
            // tab styling applied above.
            int progress = 100 - ((stateTemp - 3000) * 100 / 3000);
            whiteTempSeekBar.setProgress(progress);
            colorTempLayout.setBackground(ResourcesCompat.getDrawable(
                    dashboardActivity.getResources(),
                    R.drawable.rounded_selected_black_alpha_button, null));
            colorWheelLayout.setBackground(ResourcesCompat.getDrawable(
                    dashboardActivity.getResources(),
                    R.drawable.rounded_darkgrey_minradius_button, null));
            if (!isColorTempFixed()) {
                colorTempPanel.setVisibility(View.VISIBLE);
            } else {
                colorTempPanel.setVisibility(View.GONE);
            }
        } else {
            colorTempPanel.setVisibility(View.GONE);
            colorTempLayout.setBackground(ResourcesCompat.getDrawable(
                    dashboardActivity.getResources(),
                    R.drawable.rounded_darkgrey_minradius_button, null));
        }


        intensitySeekBar.setProgress(stateIntensity);
        // Setting the progress can run the slider listener, which clamps its label to at least 1,
        // but this line then writes the stored intensity as it is.
        brightnessValue.setText(dashboardActivity.getResources().getString(R.string.dialog_led_tv_instensity_value, stateIntensity));

        // The controls of each capability the device lacks are hidden.
        if (colorTempCapability == null) {
            // These checks come last so that they override every visibility set above for a
            // capability the device lacks.
            colorTempPanel.setVisibility(View.GONE);
            colorTempLayout.setVisibility(View.GONE);
        }
        if(rgbCapability == null){
            rgbPanel.setVisibility(View.GONE);
            colorWheelLayout.setVisibility(View.GONE);
        }

    }



    /**
     * Pushes the edited scene to the device through applyStatus as
     * {"scene":{"value":key,"flash":...,"speed":...,"states":[...]}}; with no scene the inner
     * object is sent empty.
     */
    public void sendScene() {
        JSONObject newValf = new JSONObject();
        JSONObject nesf = new JSONObject();

        try {
            if(currentScene != null){
                nesf.put("value", currentScene.getKey());
                nesf.put("flash", currentScene.getFlash());
                nesf.put("speed", currentScene.getSpeed());
                JSONArray statesArray = new JSONArray();
                for (SceneState s : currentScene.getStates()){
                    // States whose JSON is the empty object "{}" are left out of the array.
                    if (!s.getState().toString().equalsIgnoreCase("{}")) statesArray.put(s.toJson());
                }
                nesf.put("states", statesArray);
            }

            newValf.put("scene", nesf);
            dashboardActivity.applyStatus(newValf);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Flash mode 0 keeps only the first state; any other mode makes sure there are at least two by
     * adding a placeholder whose colorRGB is -1 when only one exists.
     */
    public void onFlashModeChanged(int flashMode) {
        if (flashMode == 0) {
            if(currentScene != null && currentScene.getStates() != null){
                List<SceneState> sceneStateList_ = new ArrayList<>();
                if (!currentScene.getStates().isEmpty()) {
                    // e.g. three states become one; the config panel is hidden because the
                    // selected state may no longer be in the list.
                    sceneStateList_.add(currentScene.getStates().get(0));
                    currentScene.setStates(sceneStateList_);
                    sceneColorAdapter.setStates(sceneStateList_);
                    sceneColorAdapter.notifyDataSetChanged();
                    colorConfigView.setVisibility(View.GONE);
                }
            }

        } else {
            int sceneStateSize = currentScene.getStates().size();
            try {
                // Only a single state is padded; lists of two or more are shown again unchanged.
                if (sceneStateSize == 1) {
                    JSONObject emptyState_ = new JSONObject();
                    emptyState_.put("colorRGB", -1);
                    SceneState defaultState = new SceneState(emptyState_);
                    currentScene.getStates().add(defaultState);
                }
                sceneColorAdapter.setStates(currentScene.getStates());
                sceneColorAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Mode 0 hides the speed controls and sets the slider to 0; other modes show them and restore
     * the scene's saved delay, which onSaveClicked reads back only for flashing scenes.
     */
    public void updateFlashSpeedView(int flashMode) {

        if (flashMode == 0) {
            flashSpeedSeekBar.setVisibility(View.GONE);
            flashSpeedLabel.setVisibility(View.GONE);
            flashSpeedSeekBar.setProgress(0);

        } else {
            flashSpeedSeekBar.setVisibility(View.VISIBLE);
            flashSpeedLabel.setVisibility(View.VISIBLE);
            if (currentScene != null) {
                Log.d(TAG, "flash delay ==" + currentScene.getFlashDelay());
                flashSpeedSeekBar.setProgress(currentScene.getFlashDelay());
            }
        }
    }

}
