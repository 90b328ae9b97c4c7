package com.galvoza.base;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.rrkabel.smart.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity providing helpers to show dialogs, snackbars and toasts to the user.
 */
public abstract class DialogBaseActivity extends AppCompatActivity
{
	/**
	 * The regular dialog used to show various info to the user
	 */
	private Dialog alertDialog;

	/**
	 * Listener for custom dialog button
	 *
	 * @param view The target view
	 */
	private void onErrorDialogOkClicked(View view)
	{
		// This listener and onDialogOkClicked each dismiss the dialog alertDialog holds, the only
		// one showing.
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
	}

	private void onDialogOkClicked(View view)
	{
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
	}

	/**
	 * Show an error message. The dialog will be shown only if the activity is visible and, if the
	 * current dialog will not be replaced before hidden by the user.
	 *
	 * @param title   The dialog title
	 * @param message The dialog message
	 */
	public void showErrorDialog(String title, String message)
	{
		// No dialog is built for a finishing or destroyed activity, since attaching a window to it
		// can fail.
		if (isFinishing() || isDestroyed())
		{
			return;
		}
		// A visible dialog takes priority, and the new error is dropped rather than replacing it.
		if (alertDialog != null && alertDialog.isShowing())
		{
			return;
		}

		alertDialog = new Dialog(this);
		alertDialog.requestWindowFeature(
				Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.error_custom_dialog);
		Window window = alertDialog.getWindow();
		if (window == null)
		{
			return;
		}
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Button btn =
				alertDialog.findViewById(R.id.error_custom_dialog_ok_button);

		TextView txt = alertDialog.findViewById(R.id.error_custom_dialog_title);
		TextView subtxt = alertDialog.findViewById(R.id.error_custom_dialog_subtitle);
		txt.setText(title);
		subtxt.setText(message);
		btn.setOnClickListener((view) -> onDialogOkClicked(view));
		alertDialog.show();
	}

	/**
	 * Show a message in the error dialog. The dialog will be shown only if the activity is not
	 * finishing or destroyed; it replaces the current dialog.
	 *
	 * @param title The text shown as the dialog subtitle
	 */
	public void showSubtitleDialog(String title)
	{
		if (isFinishing() || isDestroyed())
		{
			return;
		}

		// Unlike showErrorDialog, a dialog already showing is dismissed and replaced by the new
		// one.
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
		alertDialog = new Dialog(this);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.error_custom_dialog);
		Window window = alertDialog.getWindow();
		if (window == null)
		{
			return;
		}
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Button btn =
				alertDialog.findViewById(R.id.error_custom_dialog_ok_button);


		// Only the subtitle is set; the title view keeps whatever the layout defines.
		TextView subtxt = alertDialog.findViewById(R.id.error_custom_dialog_subtitle);
		subtxt.setText(title);
		btn.setOnClickListener((view) -> onErrorDialogOkClicked(view));
		alertDialog.show();
	}

	/**
	 * Shows a failed request in the error dialog: the cloud's "message", else the body's text,
	 * else the app's text for no internet, a timeout or a server error.
	 */
	public void showRequestError(VolleyError error)
	{
		CharSequence errMessage = getText(R.string.app_server_error);
		if (error instanceof NoConnectionError)
		{
			errMessage = getText(R.string.app_no_internet);
		}
		else if (error instanceof TimeoutError)
		{
			errMessage = getText(R.string.app_timeout_error);
		}
		else if (error instanceof ClientError && error.networkResponse.data != null)
		{
			errMessage = new String(error.networkResponse.data, StandardCharsets.UTF_8);
		}
		try
		{
			showSubtitleDialog(new JSONObject(errMessage.toString()).getString("message"));
		}
		catch (JSONException e)
		{
			showSubtitleDialog(errMessage.toString());
		}
	}

	/**
	 * Show a snackbar message at the bottom of the layout
	 *
	 * @param message  the message to be shown
	 * @param duration LONG or SHORT
	 */
	public void showSnackbar(String message, int duration)
	{
		Snackbar snackbar =
				Snackbar.make(findViewById(android.R.id.content),
						message, duration);


		View snackbarView = snackbar.getView();
		// The cast assumes the snackbar view uses FrameLayout params; any other parent layout
		// would throw ClassCastException here.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)snackbarView.getLayoutParams();
		params.gravity = Gravity.BOTTOM;
		snackbarView.setLayoutParams(params);
		snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);
		snackbar.show();
	}

	/**
	 * Show a message to the user, this method is intended to be called from the main thread.
	 *
	 * @param resId    The resource id of the string we want to display to the user
	 * @param duration Duration of the toast as specified in the {@link /Toast} static fields
	 */
	public void showToast(int resId, int duration)
	{
		Toast.makeText(getApplicationContext(), resId, duration)
		     .show();
	}

	/**
	 * Show a message to the user, this method is intended to be called from the main thread.
	 *
	 * @param str      The Text to display to the user
	 * @param duration Duration of the toast as specified in the {@link /Toast} static fields
	 */
	public void showToastText(String str, int duration)
	{
		Toast.makeText(getApplicationContext(), str, duration)
		     .show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(
			@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When this returns true the whole task is finished. onCreate still returns normally, so
		// subclasses continue their own setup.
		if (CommonUtils.isRooted())
		{
			finishAffinity();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop()
	{
		// Dismissed before super.onStop.
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
		super.onStop();
	}
}
