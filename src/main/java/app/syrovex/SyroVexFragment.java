/*
 * Dashboard fragment for one device, showing a power button and a five-step progress list whose
 * position is kept in currentStep. togglePower sends "pow" (and "timer" when switching on) through
 * the host activity and marks step 1 at once. The later updateDevice calls then advance or close
 * the steps. Views are bound in onCreateView, the host is taken in onCreate and the 30-second
 * step-3 timer is built in onViewCreated. The timer's onFinish and updateDevice both move
 * currentStep forward, and onDestroyView cancels the timer so no callback touches views after they
 * are gone.
 */
package app.syrovex;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dashboard.DashboardFragment;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.rrkabel.smart.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SyroVexFragment extends DashboardFragment {

    private static final String TAG = SyroVexFragment.class.getSimpleName();

    private ImageView thingIcon;
    private TextView powerOffText;
    private RelativeLayout backgroundLayout;
    private GradientDrawable powerGradient;
    /**
     * The activity this fragment is attached to, taken in onCreate; updateDevice does nothing
     * while it is null.
     */
    private DeviceBaseActivity host;

    private ImageButton powerButton;

    private LinearLayout statusLayout;
    private ProgressBar stepOneProgress;
    private ProgressBar stepTwoProgress;
    private ProgressBar stepThreeProgress;
    private ProgressBar stepFourProgress;
    private ProgressBar stepFiveProgress;
    private ImageView stepOneCheck;
    private ImageView stepTwoCheck;
    private ImageView stepThreeCheck;
    private ImageView stepFourCheck;
    private ImageView stepFiveCheck;

    private CountDownTimer countDownTimer;
    private TextView timerText;

    /**
     * 0 means no run in progress, and 1 to 5 give the last step marked done; updateDevice chooses
     * its branch from this value.
     */
    private int currentStep;

    private void markStep1Done(){
        currentStep = 1;
        stepOneProgress.setVisibility(View.INVISIBLE);
        stepOneCheck.setVisibility(View.VISIBLE);
        // Steps 1 to 4 show the violet check, and only step 5 uses the success check.
        stepOneCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_violet));
    }

    private void markStep2Done(){
        currentStep = 2;
        stepTwoProgress.setVisibility(View.INVISIBLE);
        stepTwoCheck.setVisibility(View.VISIBLE);
        stepTwoCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_violet));
    }

    private void markStep3Done(){
        currentStep = 3;
        stepThreeProgress.setVisibility(View.INVISIBLE);
        stepThreeCheck.setVisibility(View.VISIBLE);
        stepThreeCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_violet));
        // Sets the countdown text to "0" so it matches the end of the timer, including when
        // updateDevice closes step 3 early.
        timerText.setText(getString(R.string.fragment_uvc_step_3_tv, "0"));
    }

    private void markStep4Done(){
        currentStep = 4;
        stepFourProgress.setVisibility(View.INVISIBLE);
        stepFourCheck.setVisibility(View.VISIBLE);
        stepFourCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_violet));
    }

    private void markStep5Done(){
        currentStep = 5;
        stepFiveProgress.setVisibility(View.INVISIBLE);
        stepFiveCheck.setVisibility(View.VISIBLE);
        stepFiveCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_success));
    }

    /**
     * Returns every step to the disabled check with its spinner hidden, sets the countdown back to
     * 30 and sets currentStep to 0.
     */
    private void resetSteps(){
        currentStep = 0;
        stepOneProgress.setVisibility(View.INVISIBLE); stepOneCheck.setVisibility(View.VISIBLE); stepOneCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_disabled));
        stepTwoProgress.setVisibility(View.INVISIBLE); stepTwoCheck.setVisibility(View.VISIBLE); stepTwoCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_disabled));
        stepThreeProgress.setVisibility(View.INVISIBLE); stepThreeCheck.setVisibility(View.VISIBLE); stepThreeCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_disabled));
        stepFourProgress.setVisibility(View.INVISIBLE); stepFourCheck.setVisibility(View.VISIBLE); stepFourCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_disabled));
        stepFiveProgress.setVisibility(View.INVISIBLE);stepFiveCheck.setVisibility(View.VISIBLE); stepFiveCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_disabled));
        timerText.setText(getString(R.string.fragment_uvc_step_3_tv,  String.valueOf(30)));
    }

    private void showStep2Progress(){
        stepTwoProgress.setVisibility(View.VISIBLE);
        stepTwoCheck.setVisibility(View.INVISIBLE);
    }

    private void startStep3Timer(){
        stepThreeProgress.setVisibility(View.VISIBLE);
        stepThreeCheck.setVisibility(View.INVISIBLE);
        // Starts the timer built in onViewCreated; its onFinish then completes step 3 and starts
        // the step-4 spinner.
        countDownTimer.start();

    }

    private void showStep4Progress(){
        stepFourProgress.setVisibility(View.VISIBLE);
        stepFourCheck.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_uvc_led, container, false);

        powerButton = v.findViewById(R.id.fragment_uvc_led_thing_power_control_btn_imageView);
        thingIcon = v.findViewById(R.id.fragment_uvc_led_thing_icon_imageView);
        powerOffText = v.findViewById(R.id.fragment_uvc_led_power_off_textView);
        backgroundLayout = v.findViewById(R.id.fragment_uvc_led_relativeLayout);

        statusLayout = v.findViewById(R.id.fragment_uvc_led_status_linearLayout);

        stepOneProgress = v.findViewById(R.id.uvc_proc_step_1_pb);
        stepOneCheck = v.findViewById(R.id.uvc_proc_step_1_check);
        stepTwoProgress = v.findViewById(R.id.uvc_proc_step_2_pb);
        stepTwoCheck = v.findViewById(R.id.uvc_proc_step_2_check);
        stepThreeProgress = v.findViewById(R.id.uvc_proc_step_3_pb);
        stepThreeCheck = v.findViewById(R.id.uvc_proc_step_3_check);
        stepFourProgress = v.findViewById(R.id.uvc_proc_step_4_pb);
        stepFourCheck = v.findViewById(R.id.uvc_proc_step_4_check);
        stepFiveProgress = v.findViewById(R.id.uvc_proc_step_5_pb);
        stepFiveCheck = v.findViewById(R.id.uvc_proc_step_5_check);

        timerText = v.findViewById(R.id.uvc_proc_timer_tv);

        powerButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v){
                togglePower();
            }

        });

        // The gradient is kept in powerGradient for the on state, while the layout below starts
        // with the off colour until the device reports power.
        int [] gradientColors = {Color.parseColor("#7028e4"), Color.parseColor("#e5b2ca")};

        powerGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);
        powerGradient.setCornerRadius(0f);

        backgroundLayout.setBackground(powerGradient);

        powerButton.setColorFilter(getResources().getColor(R.color.powerOffColor));
        thingIcon.setVisibility(View.GONE);
        powerOffText.setVisibility(View.VISIBLE);
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));

        // The status list is reset and hidden so a new run begins from step 0.
        resetSteps();
        statusLayout.setVisibility(View.INVISIBLE);

        return v;
    }

    private void togglePower(){
        JSONObject newStatus = new JSONObject();

        try {
            // Reads the host's current status, where a missing "pow" counts as off, to decide
            // which way to switch.
            if( host.getDeviceStatus().optInt("pow", 0) == 0){
                newStatus.put("pow", 1);
                newStatus.put("timer", 30);
                // The on visuals and step 1 are shown before the device confirms; updateDevice
                // then moves to step 2 when it reports pow non-zero while currentStep is 1.
                powerButton.setColorFilter(getResources().getColor(R.color.powerOnColor));
                thingIcon.setVisibility(View.VISIBLE);
                powerOffText.setVisibility(View.GONE);
                backgroundLayout.setBackground(powerGradient);

                statusLayout.setVisibility(View.VISIBLE);
                resetSteps();
                markStep1Done();
                showStep2Progress();
            } else {
                newStatus.put("pow", 0);
                // Switching off only cancels and resets locally; the power visuals and hiding of
                // the list follow when updateDevice receives pow 0 with currentStep at 0.
                countDownTimer.cancel();
                resetSteps();
            }
            // Skipped if a put throws, in which case the JSONException is only logged and nothing
            // is sent.
            host.applyStatus(newStatus);
        } catch (JSONException e){
            Log.w(TAG, e.toString());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Step 3 runs for 30 seconds, updating the countdown text every second
        countDownTimer =
                new CountDownTimer(30000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        long millis = millisUntilFinished;
                        // Integer division truncates, so 29500 ms left shows as "29".
                        timerText.setText(getString(R.string.fragment_uvc_step_3_tv,  String.valueOf(millis / 1000)));
                    }

                    public void onFinish() {
                        markStep3Done();
                        showStep4Progress();

                    }

        };
    }


    @Override
    public void updateDevice(DeviceState ds) {
        if (host == null || ds == null){
            return;
        }

        Log.d(TAG, "Update UI called");

        JSONObject js;

        try {
            js = ds.toJson();
        } catch (JSONException | NullPointerException e){
            Log.e(TAG, e.toString());
            // A state that fails to convert becomes an empty object, so pow reads as 0 and the
            // device is treated as off.
            js = new JSONObject();
        }

        int pow = js.optInt("pow", 0);
        Resources r = getContext()!=null ? getContext().getResources() : null;

        // Without a context the resources can't be read, so the update is dropped before any view
        // is touched.
        if (r == null) {
            Log.w(TAG, "Context lost");
            return;
        }

        if (pow == 0){
            powerButton.setColorFilter(r.getColor(R.color.powerOffColor));
            thingIcon.setVisibility(View.GONE);
            powerOffText.setVisibility(View.VISIBLE);
            backgroundLayout.setBackgroundColor(r.getColor(R.color.feedbackViewOff));
            // Power dropping while step 2 or 3 is current (timer started or running) counts as a
            // completed run: the timer is stopped and steps 3, 4 and 5 are marked, leaving
            // currentStep at 5. From 0, 1, 4 or 5 the list is hidden and reset instead.
            if ( currentStep >= 2 && currentStep < 4){
                countDownTimer.cancel();
                markStep3Done();
                markStep4Done();
                markStep5Done();
            } else {
                statusLayout.setVisibility(View.INVISIBLE);
                resetSteps();
            }
        } else {
            powerButton.setColorFilter(r.getColor(R.color.powerOnColor));
            thingIcon.setVisibility(View.VISIBLE);
            powerOffText.setVisibility(View.GONE);
            backgroundLayout.setBackground(powerGradient);
            // Only the first "on" report after togglePower (currentStep 1) starts the timer; later
            // on reports just refresh the visuals.
            if (currentStep == 1 ){
                markStep2Done();
                startStep3Timer();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is cast to DeviceBaseActivity; if there is none yet, host stays null and
        // updateDevice ignores updates.
        if( (host = (DeviceBaseActivity) getActivity()) == null ){
            return;
        }

        currentStep = 0;
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view destroyed before onViewCreated built the timer; cancelling
        // stops onTick and onFinish from writing to released views.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }


}
