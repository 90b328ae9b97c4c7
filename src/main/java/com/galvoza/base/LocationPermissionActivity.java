package com.galvoza.base;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.rrkabel.smart.R;

/**
 * Base permission activity
 *
 * <p>This base activity handles the location services, it also checks for the runtime permissions
 * (location, audio, notifications and storage).
 */
public abstract class LocationPermissionActivity extends ConnectedBaseActivity
{
	/**
	 * The dialog used to show info about app's permission
	 */
	private Dialog permissionDialog;

	/**
	 * Set in onCreate. It stays null before that or if the system returns no location service, and
	 * isLocationServiceEnabled then reports disabled.
	 */
	private LocationManager locationManager;

	/**
	 * {@inheritDoc}
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Check or ask for permission if not available. If the permission is accepted by the user, the
	 * method will not return false. If the permission has previously been denied by the user, false
	 * will be returned. <p> false will also be returned if the permission has just been ask to the
	 * user. If true is returned, the method can continue its execution and can call whatever method
	 * needs the stroage permission. Otherwise the method execution must stop here.
	 *
	 * @return true if permission already exists
	 */
	public boolean ensureStoragePermission()
	{
		// Any result other than granted counts as missing. The method then returns false whether a
		// rationale is shown or the system request is sent, so callers must retry after the user
		// answers.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, no request is sent yet. Request code 123 only goes out once
			// the user taps the positive button; cancelling the dialog sends nothing.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle("Permission necessary");
				builder.setMessage("External storage permission is necessary");
				builder.setPositiveButton(android.R.string.yes,
						(dialog, which) -> onStorageRationaleConfirmed(dialog, which));
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				// onRequestPermissionsResult in this class has no branch for code 123, so a
				// storage denial gets no follow-up dialog here.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
						123);
			}
			return false;
		}
		return true;
	}

	/**
	 * Utility to validate if the audio permission has already been granted.
	 *
	 * @return true if it has the permission
	 */
	public boolean hasAudioPermission()
	{
		return ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO) ==
				PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Utility to validate if a location permission has already been granted.
	 *
	 * @return true if it has the permission
	 */
	public boolean hasLocationPermission()
	{
		return ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasNotificationPermission()
	{
		return (ContextCompat.checkSelfPermission(this,
				Manifest.permission.POST_NOTIFICATIONS) ==
				PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Utility to validate if the location services is enabled or disabled. Even if the permission is
	 * granted, the location services may be disabled.
	 *
	 * @return true if the location services is enabled
	 */
	public boolean isLocationServiceEnabled()
	{
		// Treated as disabled rather than failing when onCreate has not run or no service was
		// returned.
		if (locationManager == null)
		{
			return false;
		}
		// From API 28 there is a single system location switch. Older versions fall back to the
		// providers, where either GPS or network being on counts as enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			return locationManager.isLocationEnabled();
		}

		return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                       @NonNull int[] grantResults)
	{
		// Codes used here are 101 location, 199 audio and 200 notifications. Any other code only
		// reaches the superclass.
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);

		// An empty result array, as from an interrupted request, is treated as a denial. Only the
		// first entry is read because every request here asks for a single permission.
		if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)
		{
			if (requestCode == 101)
			{
				// After a denial, a false rationale flag means the system will no longer prompt,
				// so true sends the user to the app settings instead of asking again.
				showLocationRationaleDialog(!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));
			}
			else if (requestCode == 199)
			{
				showAudioPermissionDialog(!shouldShowRequestPermissionRationale(
						Manifest.permission.RECORD_AUDIO));
			}
			else if (requestCode == 200
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				showNotificationPermissionDialog(!shouldShowRequestPermissionRationale(
						Manifest.permission.POST_NOTIFICATIONS));
			}
		}
		else
		{
			// A granted permission is not enough; if the location service is off, the user is
			// asked to enable it.
			if (requestCode == 101 &&
					!isLocationServiceEnabled())
			{
				showLocationPermissionDialog();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// The permission dialog is closed when the activity stops. The superclass onStop handles
		// its own separate alertDialog.
		if (permissionDialog != null && permissionDialog.isShowing())
		{
			permissionDialog.dismiss();
		}
	}

	/**
	 * Request the audio permission
	 */
	public void requestAudioPermission()
	{
		if (hasAudioPermission())
		{
			return;
		}
		requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
				199);
	}

	/**
	 * Request the location permission
	 */
	public void requestLocationPermission()
	{
		// The permission is checked before the service. The service check runs only once the
		// permission is held, and onRequestPermissionsResult repeats it after a grant.
		if (!hasLocationPermission())
		{
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					101);
		}
		else if (!isLocationServiceEnabled())
		{
			showLocationPermissionDialog();
		}
	}

	/**
	 * Request the notification permission
	 */
	public void requestNotificationPermission()
	{
		if (hasNotificationPermission())
		{
			return;
		}
		requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
				200);
	}

	/**
	 * Show a dialog indicating the permission is required
	 */
	public void showLocationRationaleDialog(boolean appSetting)
	{
		// Only one permission dialog is kept in the field. A showing one is dismissed before the
		// field is overwritten so it is not left on screen.
		if (permissionDialog != null && permissionDialog.isShowing())
		{
			permissionDialog.dismiss();
		}
		permissionDialog = new Dialog(this);
		permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		permissionDialog.setContentView(R.layout.location_permission_dialog);
		Window window = permissionDialog.getWindow();
		// Without a window the new dialog stays in the field but is never shown.
		if (window == null)
		{
			return;
		}
		// Not cancelable, so the button is the only way to leave the dialog.
		permissionDialog.setCancelable(false);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Button btn = permissionDialog.findViewById(R.id.error_custom_dialog_ok_button);
		TextView title = permissionDialog.findViewById(R.id.error_custom_dialog_title);
		TextView subtitle = permissionDialog.findViewById(R.id.error_custom_dialog_subtitle);
		ImageView img = permissionDialog.findViewById(R.id.error_custom_dialog_image);
		img.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
				R.drawable.ic_location, getTheme()));
		RelativeLayout.LayoutParams mLayoutParams =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, not dp, so their visual size varies with screen density.
		mLayoutParams.setMargins(18, 50, 18, 18);
		img.setLayoutParams(mLayoutParams);
		title.setText(R.string.app_location_perm_title);
		subtitle.setText(R.string.app_location_perm_content);
		// appSetting picks the button action: true opens the app settings, false asks for the
		// permission again.
		btn.setOnClickListener((view) -> onLocationPermissionSettingsClicked(appSetting, view));
		permissionDialog.show();
	}

	/**
	 * The user had previously denied the permission or the location services is disabled. Show a
	 * popup to demand from the user to either enable the location services or accept the permission.
	 */
	public void showLocationPermissionDialog()
	{
		if (permissionDialog != null && permissionDialog.isShowing())
		{
			permissionDialog.dismiss();
		}
		permissionDialog = new Dialog(this);
		permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		permissionDialog.setContentView(R.layout.dialog_location_permission);
		permissionDialog.setCancelable(false);
		Window window = permissionDialog.getWindow();
		if (window == null)
		{
			return;
		}
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Button btn_yes = permissionDialog.findViewById(R.id.dialog_location_permission_yes_btn);
		Button cancel_btn = permissionDialog.findViewById(R.id.dialog_location_permission_no_btn);
		TextView title = permissionDialog.findViewById(R.id.dialog_location_permission_title);
		TextView subtitle = permissionDialog.findViewById(R.id.dialog_location_permission_msg);
		title.setText(R.string.app_location_sharing_title);
		subtitle.setText(R.string.app_location_sharing_content);
		btn_yes.setOnClickListener((view) -> onLocationSettingsClicked(view));
		cancel_btn.setOnClickListener((view) -> onLocationCancelClicked(view));
		permissionDialog.show();
	}

	/**
	 * Show a dialog indicating the permission is required
	 */
	private void showAudioPermissionDialog(boolean appSetting)
	{
		if (permissionDialog != null && permissionDialog.isShowing())
		{
			permissionDialog.dismiss();
		}
		permissionDialog = new Dialog(this);
		permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		permissionDialog.setContentView(R.layout.error_custom_dialog);
		Window window = permissionDialog.getWindow();
		if (window == null)
		{
			return;
		}
		permissionDialog.setCancelable(false);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Button btn = permissionDialog.findViewById(R.id.error_custom_dialog_ok_button);
		TextView title = permissionDialog.findViewById(R.id.error_custom_dialog_title);
		TextView subtitle = permissionDialog.findViewById(R.id.error_custom_dialog_subtitle);
		ImageView img = permissionDialog.findViewById(R.id.error_custom_dialog_image);
		img.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
				R.drawable.ic_location, getTheme()));
		RelativeLayout.LayoutParams mLayoutParams =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		mLayoutParams.setMargins(18, 50, 18, 18);
		img.setLayoutParams(mLayoutParams);
		title.setText(R.string.app_audio_permission_title);
		subtitle.setText(R.string.app_audio_permission_content);
		btn.setOnClickListener((view) -> onAudioSettingsClicked(appSetting, view));
		permissionDialog.show();
	}

	/**
	 * Show a dialog indicating the permission is required
	 */
	private void showNotificationPermissionDialog(boolean appSetting)
	{
		if (permissionDialog != null && permissionDialog.isShowing())
		{
			permissionDialog.dismiss();
		}
		permissionDialog = new Dialog(this);
		permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		permissionDialog.setContentView(R.layout.error_custom_dialog);
		Window window = permissionDialog.getWindow();
		if (window == null)
		{
			return;
		}
		permissionDialog.setCancelable(false);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Button btn = permissionDialog.findViewById(R.id.error_custom_dialog_ok_button);
		TextView title = permissionDialog.findViewById(R.id.error_custom_dialog_title);
		TextView subtitle = permissionDialog.findViewById(R.id.error_custom_dialog_subtitle);
		ImageView img = permissionDialog.findViewById(R.id.error_custom_dialog_image);
		img.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
				R.drawable.ic_notification, getTheme()));
		// Only the notification icon is tinted with the accent colour; the other dialogs keep the
		// drawable's own colours.
		img.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(getResources(),
				R.color.colorAccent, getTheme())));
		RelativeLayout.LayoutParams mLayoutParams =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		mLayoutParams.setMargins(18, 50, 18, 18);
		img.setLayoutParams(mLayoutParams);
		title.setText(R.string.app_notif_permission_title);
		subtitle.setText(R.string.app_notif_permission_content);
		btn.setOnClickListener((view) -> onNotificationSettingsClicked(appSetting, view));
		permissionDialog.show();
	}

	/**
	 * Open the app settings, or request the audio permission again
	 */
	private void onAudioSettingsClicked(boolean appSetting, View view)
	{
		if (appSetting)
		{
			// This opens the settings page of this package. The permission's request code is
			// reused, but this class does not override onActivityResult.
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intent.setData(uri);
			startActivityForResult(intent, 199);
			showToast(R.string.app_perm_setting, Toast.LENGTH_LONG);

			permissionDialog.dismiss();
		}
		else
		{
			// If the permission was granted in the meantime, no request is sent; the dialog is
			// closed either way.
			requestAudioPermission();
			permissionDialog.dismiss();
		}
	}

	/**
	 * Open the app settings, or request the location permission again
	 */
	private void onLocationPermissionSettingsClicked(boolean appSetting, View view)
	{
		if (appSetting)
		{
			// Same settings page as the audio case, tagged with location code 101.
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intent.setData(uri);
			startActivityForResult(intent, 101);
			showToast(R.string.app_perm_setting, Toast.LENGTH_LONG);

			permissionDialog.dismiss();
		}
		else
		{
			requestLocationPermission();
			permissionDialog.dismiss();
		}
	}

	/**
	 * Open the app settings, or request the notification permission again
	 */
	private void onNotificationSettingsClicked(boolean appSetting, View view)
	{
		if (appSetting)
		{
			// Same settings page, tagged with notification code 200.
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intent.setData(uri);
			startActivityForResult(intent, 200);
			showToast(R.string.app_perm_setting, Toast.LENGTH_LONG);

			permissionDialog.dismiss();
		}
		else
		{
			requestNotificationPermission();
			permissionDialog.dismiss();
		}
	}

	/**
	 * Button listener for the permission dialog that does not enable the location.
	 *
	 * @param view The target view
	 */
	private void onLocationCancelClicked(View view)
	{
		// Cancel rebuilds the same non-cancelable dialog, so the user can only leave it by opening
		// the location settings.
		showLocationPermissionDialog();
	}

	/**
	 * Redirect the user to the location settings
	 *
	 * @param view The target view
	 */
	private void onLocationSettingsClicked(View view)
	{
		// After settings is launched, nothing in this class re-checks the service when the user
		// returns.
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		if (permissionDialog != null && permissionDialog.isShowing())
		{
			permissionDialog.dismiss();
		}
	}

	/**
	 * Request again the storage permission
	 *
	 * @param dialog The parent dialog, ignored
	 * @param which  Object indicating who was clicked, ignored
	 */
	private void onStorageRationaleConfirmed(DialogInterface dialog, int which)
	{
		// Uses the same code 123 as the direct request in ensureStoragePermission.
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
	}
}
