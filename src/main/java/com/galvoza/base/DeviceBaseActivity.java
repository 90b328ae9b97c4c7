/*
 * Supplies JSON status for a device screen and maps numeric device types to their dashboard
 * fragment classes. Subclasses provide the type, the model and the reported status.
 * getDeviceStatus serializes the model and falls back to a per-type default payload when the model
 * is missing, fails or is empty. The WifiManager is fetched in onCreate, and location permission
 * is requested on each start when it is missing.
 */
package com.galvoza.base;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import ac.dashboard.AcDashboardFragment;

import app.obrorio.ui.AirPurifierDashboardFragment;

import appliance.ApplianceDashboardFragment;

import dashboard.ChimneyDashboardFragment;

import controller.ControllerDashboardFragment;

import app.cooler.CoolerDashboardFragment;

import custom.CustomDashboardFragment;

import app.dashboard.DashboardFragment;

import app.door.DoorStatusFragment;

import fan.dashboard.FanDashboardFragment;

import app.freezer.FreezerDashboardFragment;

import app.geyser.GeyserDashboardFragment;

import heater.HeaterDashboardFragment;

import app.led.LedDashboardFragment;

import motion.MotionDashboardFragment;

import app.plug.dashboard.PlugDashboardFragment;

import brivitix.ui.BriviTixFragment;

import remote.RemoteDashboardFragment;

import app.scene.SceneControlFragment;

import sensor.SensorDashboardFragment;

import switchboard.SwitchBoardFragment;

import thermostat.ThermostatDashboardFragment;

import app.syrovex.SyroVexFragment;

import obrorio.PurifierDashboardFragment;

import com.galvoza.db.dbModels.DeviceState;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceBaseActivity extends LocationPermissionActivity {

	public abstract String getConfigVersion();

	public abstract int getDeviceType();

	public abstract DeviceState getThingModel();

	public abstract String getDeviceName();

		/**
		 * Starts from {"pow":0}, and returns only that when readDeviceStatus gives null. Otherwise
		 * it fills per-type defaults, reading the reported object only to see which keys it has.
		 * For example, type 1 with a reported "colorTemp" key gives
		 * {"pow":1,"i":100,"colorTemp":6000}. "colorTemp" is checked before "color", so it wins
		 * when both are present. Types not listed here, such as 3 or 7, keep "pow" at 0.
		 */
		private JSONObject buildDefaultPayload() {
			JSONObject state = new JSONObject();
			try {
				state.put("pow", 0);
			} catch (JSONException e) {
				// If even the first put fails, the object is returned as it stands without reading
				// the reported status.
				Logger2.error(e.toString());
				return state;
			}
			JSONObject reported = readDeviceStatus();
			if (reported == null) {
				return state;
			}
			try {
				switch (getDeviceType()) {
					case 1:
					case 8:
					case 9:
					case 19:
						state.put("pow", 1);
						state.put("i", 100);
						if (reported.has("colorTemp")) {
							state.put("colorTemp", 6000);
						} else if (reported.has("color")) {
							state.put("color", 16711680);
						}
						break;

					case 2:
					case 4:
					case 6:
					case 11:
					case 13:
					case 14:
					case 21:
						state.put("pow", 0);
						break;

					case 5:
						state.put("pow", 1);
						state.put("fspd", 5);
						break;


					case 10:
					case 12:
					case 16:
						state.put("pow", 1);
						break;
				}
			} catch (JSONException e) {
				// A failure partway through the switch leaves whichever keys were already put, and
				// that partial object is still returned.
				Logger2.logException(e);
			}
			return state;
		}

		/**
		 * Falls back to the default payload in three cases: the model is null, toJson throws, or
		 * toJson gives an object with no keys. getThingModel is called once for the null check and
		 * again for serialization.
		 */
		public JSONObject getDeviceStatus() {
			if (getThingModel() == null) {
				return buildDefaultPayload();
			}
			JSONObject status;
			try {
				status = getThingModel().toJson();
			} catch (JSONException | NullPointerException e) {
				Logger2.warn(e.toString());
				return buildDefaultPayload();
			}
			if (status.length() == 0) {
				return buildDefaultPayload();
			}
			return status;
		}

		// Returns the dashboard fragment class for the given device type, or null if there is none
		public Class<? extends DashboardFragment> getActivityClassForType(int thingType) {
			// Several types share one fragment: 1, 8, 9 and 19 share the LED dashboard, and 10, 16
			// and 17 share BriviTixFragment. Any unlisted value, such as 22 or 100, gives null, so
			// callers must handle null.
			switch (thingType) {
				case 1:
				case 8:
				case 9:
				case 19:
					return LedDashboardFragment.class;

				case 2:
					return PlugDashboardFragment.class;

				case 3:
					return ApplianceDashboardFragment.class;

				case 4:
					return SwitchBoardFragment.class;

				case 5:
					return FanDashboardFragment.class;

				case 6:
					return ChimneyDashboardFragment.class;

				case 7:
					return AcDashboardFragment.class;

				case 10:
				case 16:
				case 17:
					return BriviTixFragment.class;

				case 11:
					return HeaterDashboardFragment.class;

				case 12:
					return SceneControlFragment.class;

				case 13:
					return GeyserDashboardFragment.class;

				case 14:
					return CoolerDashboardFragment.class;

				case 15:
					return ThermostatDashboardFragment.class;

				case 18:
					return DoorStatusFragment.class;

				case 20:
					return SensorDashboardFragment.class;

				case 21:
					return SyroVexFragment.class;

				case 23:
					return RemoteDashboardFragment.class;

				case 24:
					return FreezerDashboardFragment.class;

				case 25:
					return MotionDashboardFragment.class;

				case 26:
					return AirPurifierDashboardFragment.class;

				case 27:
					return PurifierDashboardFragment.class;

				case 99:
					return ControllerDashboardFragment.class;

				case 101:
					return CustomDashboardFragment.class;

				default:
					return null;
			}
		}

		/**
		 * Null until onCreate runs, so getWifiManager and isConnectedTo must not be used before
		 * then.
		 */
		private WifiManager wifiManager;

		public WifiManager getWifiManager() {
			return this.wifiManager;
		}

		/**
		 * Uses a case-insensitive substring test against the current SSID, which the platform may
		 * report in quotes. For example, "\"Home-AB12\"" contains "ab12", so the result is true.
		 * An empty ssid always matches, because every string contains "".
		 */
		public boolean isConnectedTo(String ssid) {
			return this.wifiManager.getConnectionInfo().getSSID().toLowerCase().contains(ssid.toLowerCase());
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Uses the application context for the system service rather than the activity itself.
			this.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		}

		@Override
		protected void onStart() {
			super.onStart();
			// Checks on every onStart, so permission revoked while the activity was in the
			// background is asked for again.
			if (!this.hasLocationPermission()) {
				this.requestLocationPermission();
			}
		}

		/**
		 * buildDefaultPayload uses only which keys this object has. Returning null limits the
		 * default payload to "pow" 0.
		 */
		public abstract JSONObject readDeviceStatus();

		public abstract void applyStatus(JSONObject status);
}
