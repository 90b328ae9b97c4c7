/*
 * Shows a TV remote screen. onCreateView inflates the layout, sets icons and labels on the top-row
 * buttons, sends the back image to the host's onBackPressed, and stores the keypad RecyclerView
 * and button panel in static fields. onViewCreated runs after it and gives the RecyclerView a
 * three-column KeypadAdapter, then attaches the click and long-click listeners. toggleKeypad swaps
 * which of the panel and keypad is visible, and is reached from the More button and from the
 * adapter's Back cell. Long presses on menu, home and power reach the host only when
 * longPressEnabled is true.
 */
package app.ixvadex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.smartthings.things.ui.irBlaster.CustomIRButton;
import com.rrkabel.smart.R;

import remote.BaseFragment;
import remote.HoldClickListener;
import remote.IrUtils;
import remote.RemoteCallbacks;

public class TvRemoteFragment extends BaseFragment {
    /**
     * Both views are static so the static toggleKeypad can be called from KeypadAdapter. They
     * point to the views of the most recent onCreateView, whichever instance created them, and
     * are cleared when that instance's view is destroyed.
     */
    private static RecyclerView keypadView;
    private static ConstraintLayout keypadLayout;
    /**
     * Assigned in onCreateView and read in onViewCreated to attach listeners, so they depend on
     * that call order.
     */
    private CustomIRButton powerButton, homeButton, menuButton;
    private RemoteCallbacks callbacks;
    /**
     * Set only by the one-argument constructor. It gates the menu, home and power long presses and
     * is also handed to the menu button's HoldClickListener.
     */
    private boolean longPressEnabled;

    /**
     * Returning true consumes the long press, so no click follows it on the mute, back key and 123
     * buttons.
     */
    private static boolean onMuteLongClick(View view) {
        return true;
    }

    private static boolean onBackKeyLongClick(View view) {
        return true;
    }

    private static boolean on123LongClick(View view) {
        return true;
    }

    private static void onHomeClicked(View view) {
    }

    private static void onMuteClicked(View view) {
    }

    private static void onBackKeyClicked(View view) {
    }

    private static void on123Clicked(View view) {
    }

    private static void onPowerClicked(View view) {
    }

    private void onBackClicked(View view) {
        callbacks.onBackPressed();
    }

    /**
     * Returns false when long presses are off, so the press counts as unhandled and the normal
     * click listener still runs on release. The host receives the Context here, while
     * KeypadAdapter passes the callbacks object.
     */
    private boolean onPowerLongClick(View view) {
        if (longPressEnabled) {
            callbacks.onLongPress(getContext());
            return true;
        }
        return false;
    }

    private static void onMoreClicked(View view) {
        toggleKeypad();
    }

    private boolean onMenuLongClick(View view) {
        if (longPressEnabled) {
            callbacks.onLongPress(getContext());
            return true;
        }
        return false;
    }

    private boolean onHomeLongClick(View view) {
        if (longPressEnabled) {
            callbacks.onLongPress(getContext());
            return true;
        }
        return false;
    }

    /**
     * Does nothing if either view is null, as before onCreateView or after onDestroyView has
     * cleared them. Otherwise exactly one of the two is visible after each call: a visible panel
     * becomes GONE and the keypad becomes VISIBLE, and any other panel state gives the reverse.
     */
    public static void toggleKeypad() {
        if (keypadLayout != null && keypadView != null) {
            if (keypadLayout.getVisibility() == View.VISIBLE) {
                keypadLayout.setVisibility(View.GONE);
                keypadView.setVisibility(View.VISIBLE);
            } else {
                keypadLayout.setVisibility(View.VISIBLE);
                keypadView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // keypadView is the static field onCreateView has just set. Three columns lay out the 12
        // or 15 keys in 4 or 5 rows.
        keypadView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Extra media keys appear only when the host's title equals IrUtils.getModeTitle(1). A
        // null title from the host would throw NullPointerException here.
        keypadView.setAdapter(new KeypadAdapter(callbacks, true, callbacks.getRemoteTitle().equals(IrUtils.getModeTitle(1)), false));
        // The menu button gets a HoldClickListener for clicks and, separately, its own long-click
        // handler.
        menuButton.setOnClickListener(new HoldClickListener(longPressEnabled) {
            @Override
            public void onHold(View v) {

            }

            @Override
            public void onShortClick(View v) {

            }
        });
        menuButton.setOnLongClickListener(this::onMenuLongClick);
        homeButton.setOnClickListener(TvRemoteFragment::onHomeClicked);
        homeButton.setOnLongClickListener(this::onHomeLongClick);
        powerButton.setOnClickListener(TvRemoteFragment::onPowerClicked);
        powerButton.setOnLongClickListener(this::onPowerLongClick);
        // Looked up here rather than in onCreateView; its click calls toggleKeypad.
        CustomIRButton moreButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_more_imageView);
        moreButton.setButtonLabel("More");
        moreButton.setOnClickListener(TvRemoteFragment::onMoreClicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which reads the title and wires the back image through
        // callbacks. A host that does not implement RemoteCallbacks makes the cast throw.
        callbacks = (RemoteCallbacks) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_tv_remote_ir_blaster, container, false);
        // init components

        // top row
        menuButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_menu_imageView);
        menuButton.setRemoteIcon(R.drawable.ic_ir_menu);
        menuButton.setButtonLabel(" ");
        homeButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_home_imageView);
        homeButton.setRemoteIcon(R.drawable.ic_ir_home);
        homeButton.setButtonLabel(" ");
        powerButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_power_imageView);
        powerButton.setRemoteIcon(R.drawable.ic_ir_power);
        powerButton.setButtonLabel(" ");

        // Written to the static field, so toggleKeypad acts on this view until another instance
        // inflates its own or this view is destroyed.
        keypadLayout = view.findViewById(R.id.fragment_tv_Remote_ir_blaster_constraint_layout);

        // title
        ImageView backImg = view.findViewById(R.id.fragment_tv_remote_ir_blaster_back_image);
        // Only this back image reaches the host. The Back remote button below only consumes its
        // long press.
        backImg.setOnClickListener(this::onBackClicked);
        TextView titleView = view.findViewById(R.id.fragment_tv_remote_ir_blaster_title_textview);
        titleView.setText(callbacks.getRemoteTitle());
        // mute
        CustomIRButton languageButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_mute_imageView);
        languageButton.setRemoteIcon(R.drawable.ic_ir_mute);
        languageButton.setOnClickListener(TvRemoteFragment::onMuteClicked);
        languageButton.setOnLongClickListener(TvRemoteFragment::onMuteLongClick);
        // back
        CustomIRButton backButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_back_imageView);
        backButton.setButtonLabel("Back");
        backButton.setOnClickListener(TvRemoteFragment::onBackKeyClicked);
        backButton.setOnLongClickListener(TvRemoteFragment::onBackKeyLongClick);
        // 0-9
        CustomIRButton zeroNineButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_123_imageView);
        zeroNineButton.setButtonLabel("123");
        zeroNineButton.setOnClickListener(TvRemoteFragment::on123Clicked);
        zeroNineButton.setOnLongClickListener(TvRemoteFragment::on123LongClick);

        // Ok and DPad
        View centerButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_ok_button_layout);
        ImageView centerOkButton = centerButton.findViewById(R.id.ir_blaster_ok_mega_btn);
        TextView dPadUp = centerButton.findViewById(R.id.ir_blaster_vertical_button_top);
        TextView dPadDown = centerButton.findViewById(R.id.ir_blaster_vertical_button_bottom);
        TextView dPadLeft = centerButton.findViewById(R.id.ir_blaster_vertical_button_left);
        TextView dPadRight = centerButton.findViewById(R.id.ir_blaster_vertical_button_right);

        // channel and volume

        View channel = view.findViewById(R.id.fragment_tv_ir_blaster_channel_layout);
        // The channel and volume blocks reuse the same child ids, so each lookup goes through its
        // own container view to reach the right pair.
        TextView channelIncrease = channel.findViewById(R.id.ir_blaster_vertical_button_plus);
        TextView channelDecrease = channel.findViewById(R.id.ir_blaster_vertical_button_minus);
        TextView channelLabel = channel.findViewById(R.id.ir_blaster_vertical_button_label);
        channelLabel.setText("Channel");
        View volume = view.findViewById(R.id.fragment_tv_ir_blaster_volume_layout);
        TextView volumeIncrease = volume.findViewById(R.id.ir_blaster_vertical_button_plus);
        TextView volumeDecrease = volume.findViewById(R.id.ir_blaster_vertical_button_minus);
        TextView volumeLabel = volume.findViewById(R.id.ir_blaster_vertical_button_label);
        volumeLabel.setText("Volume");


        // keypad overlay
        keypadView = view.findViewById(R.id.fragment_tv_remote_ir_blaster_recycler_view);

        // keypadView and keypadLayout now hold this view's widgets, which onViewCreated and
        // toggleKeypad rely on.
        return view;
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        // The identity check keeps a view destroyed after another instance has inflated from
        // clearing the newer instance's references. It runs before super.onDestroyView so that
        // getView still returns this view.
        if (view != null && keypadView == view.findViewById(R.id.fragment_tv_remote_ir_blaster_recycler_view)) {
            keypadView = null;
            keypadLayout = null;
        }
        super.onDestroyView();
    }

    public TvRemoteFragment() {

    }

    /**
     * The no-argument constructor leaves longPressEnabled false, which is also its value when the
     * framework re-creates the fragment.
     */
    public TvRemoteFragment(boolean enableLongPress) {
        this.longPressEnabled = enableLongPress;
    }
}
