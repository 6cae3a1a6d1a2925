/*
 * Bridges web-view requests to a BLE manager in two ways: a one-off snapshot of the devices it
 * currently knows, and a continuous search whose list updates are filtered and pushed to a
 * caller's callback. The search path first checks coarse location permission; if it is missing, a
 * dialog leads into a permission request, and the search runs only once that is granted. The
 * instance keeps the subscription, the last search callback and the filter between calls. A
 * repeated start with the same filter keeps the running subscription, and a stop clears it. Device
 * records carry a state code and an OS code taken from the reported OS string.
 */
package com.Renrivo.android.slitte.web.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall.AirdentifyDevice;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall.FindBleDevicesRetValue;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall.GetBleDevicesRetValue;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.renrivo.android.utilities.ble.Airdentify;
import com.renrivo.android.utilities.ble.AirdentifySubscription;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChaynsBluetoothFactoryMyChaynsExtension {

	private       String                                        TAG              = ChaynsBluetoothFactoryMyChaynsExtension.class.getName();
	/**
	 * Holds the running search between calls; null means no search is subscribed.
	 */
	private       AirdentifySubscription                        subscription     = null;
	private       Callback<FindBleDevicesRetValue>              mSearchCallback;
	/**
	 * Bitmask of the running search, matched against each device's type flag; null or 0 means
	 * every type.
	 */
	private       Integer                                       mCurrentFilter   = 0;
	private static final String                                 OS_ANDROID       = "android";
	private static final String                                 OS_IOS           = "ios";

	/**
	 * With the permission already granted, both start and stop go straight to the search logic.
	 */
	public void startBlePersonSearch(final boolean start, final Callback<FindBleDevicesRetValue> callback, final Integer filter, final IChaynsWebView chaynsWebView, String dialogMessage) {
		final int permissionCheck = ContextCompat.checkSelfPermission(chaynsWebView.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			doBlePersonSearch(start, callback, filter, chaynsWebView.getActivity());
			return;
		}
		// Without the permission, a stop request returns at once, with no dialog and no callback.
		if (!start) {
			return;
		}
		// A missing or empty message is replaced by a default text, and by a second text when the
		// site view is shown and visible.
		if (dialogMessage == null || dialogMessage.length() == 0) {
			dialogMessage = SlitteApp.getAppContext().getString(R.string.STR_BLE_PERMISSION_DIALOG);
			if (SlitteActivity.getInstance().isChaynsSiteView() && SlitteActivity.getInstance().isChaynsSiteViewVisible()) {
				dialogMessage = SlitteApp.getAppContext().getString(R.string.STR_BLE_PERMISSION_DIALOG2);
			}
		}
		// The allow button triggers the location permission request; a grant runs the search, and
		// a refusal reports the missing permission to the callback, if there is one.
		DialogManager.show(chaynsWebView.getActivity(), "", dialogMessage, SlitteApp.getAppContext().getString(R.string.STR_ALLOW), view -> PermissionManager.checkPermission(chaynsWebView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, isGranted -> {
			if (isGranted) {
				doBlePersonSearch(start, callback, filter, chaynsWebView.getActivity());
			} else {
				if (callback != null) {
					callback.callback(new FindBleDevicesRetValue(false, false, false, false, "Missing Location permissions"));
				}
			}
		}), SlitteApp.getAppContext().getString(R.string.STR_DENY), null, true);
	}

	public void getBleDevices(Callback<GetBleDevicesRetValue> callback, Integer filter, IChaynsWebView chaynsWebView) {
		// Nothing can be reported without a callback, so the manager is not even looked up.
		if (callback == null) {
			return;
		}

		BleManager manager = BleManager.tryGet(chaynsWebView.getActivity(), null);
		if (manager == null) {
			callback.callback(new GetBleDevicesRetValue(false, false, false, false, "It seems that you have some trouble with your licence. Check your log."));
			Log.e(TAG, "getBleDevices - It seems that you have some trouble with your licence. Check your log.");
			return;
		}
		if (!manager.isBluetoothEnabled()) {
			callback.callback(new GetBleDevicesRetValue(null, null, true, false, "Bluetooth is disabled"));
			Log.v(TAG, "Bluetooth is disabled");
			return;
		}
		// Reads the manager's current devices without starting a scan; a filter of null or 0
		// becomes the flag for all types.
		Airdentify[]                                  airdentifys = manager.getCurrentDevices(filter == null || filter == 0 ? AirdentifyBase.Type.All.getFlag() : filter);
		ArrayList<GetBleDevicesCall.AirdentifyDevice> lst         = new ArrayList<>();
		for (Airdentify airdentify : airdentifys) {
			// Every snapshot entry gets state code 1 and includes its distance, unlike the entries
			// built by parseDevice.
			GetBleDevicesCall.AirdentifyDevice device = new GetBleDevicesCall.AirdentifyDevice(airdentify.getId(), 1,
					airdentify.getSignal(), airdentify.getAvgSignal(), null, airdentify.getType().getFlag(), null, getAndroidOS(airdentify), (float) airdentify.getDistance());
			lst.add(device);
		}
		String           msg        = null;
		final boolean    isScanning = manager.isScanning();
		// The devices are still returned when no scan is running; the message only hints that the
		// list may be stale.
		if (!isScanning) {
			msg = "Currently not scanning for new BLE devices. You might want to start the scanner first.";
		}
		GetBleDevicesRetValue result = new GetBleDevicesRetValue(false, false, false, false, msg);
		// An empty result leaves devices at whatever the return value sets by default, rather than
		// an empty list.
		if (lst.size() > 0) {
			result.devices = lst;
		}
		callback.callback(result);
	}

	private void doBlePersonSearch(final boolean start, final Callback<FindBleDevicesRetValue> callback, Integer filter, Context c) {
		final BleManager manager = BleManager.tryGet(c, null);
		// The callback is stored before any check, so a failed call also replaces the callback of
		// an earlier search.
		mSearchCallback = callback;
		if (manager == null) {
			if (mSearchCallback != null) {
				mSearchCallback.callback(new FindBleDevicesRetValue(false, false, false, false, "It seems that you have some trouble with your licence. Check your log."));
			}
			Log.e(TAG, "It seems that you have some trouble with your licence. Check your log.");
			return;
		}
		if (!manager.isBluetoothEnabled()) {
			if (mSearchCallback != null) {
				callback.callback(new FindBleDevicesRetValue(false, false, true, false, "Bluetooth is disabled"));
			}
			Log.v(TAG, "Bluetooth is disabled");
			return;
		}
		// Stopping unsubscribes with true and clears the subscription and callback; mCurrentFilter
		// keeps its last value.
		if (!start) {
			if (subscription != null) {
				manager.unsubscribeAirdentify(subscription, true);
			}
			subscription = null;
			mSearchCallback = null;
			return;
		}
		// Objects.equals also matches two nulls. So a second start with the same filter, null or
		// not, keeps the running subscription and does not take the new callback into it.
		if (subscription != null && Objects.equals(filter, mCurrentFilter)) {
			return;
		}
		if (subscription != null) {
			// A start with a different filter drops the old subscription, passing false, before
			// the new one is built.
			manager.unsubscribeAirdentify(subscription, false);
		}
		subscription = new AirdentifySubscription() {
			@Override
			public void onAirdentifyUpdated(@NotNull String id, int signal, @NotNull AirdentifyBase.Type type, @Nullable Integer battery) {
				Log.v(TAG, "onAirdentifyUpdated", new LogData().add("id", id).add("sig", signal).add("typ", type).add("bat", battery));
			}

			@Override
			public void onAirdentifyLost(@NotNull String id, @NotNull AirdentifyBase.Type type) {
				Log.v(TAG, "onAirdentifyLost", new LogData().add("id", id).add("typ", type));
			}

			@Override
			public void onAirdentifyListUpdated(@NotNull Airdentify[] airdentifys) {
				Log.v(TAG, "onAirdentifyListUpdated", new LogData().add("len", airdentifys.length));
				ArrayList<AirdentifyDevice> lst = new ArrayList<>();
				for (Airdentify airdentify : airdentifys) {
					// The filter is read at update time, so it reflects the latest stored value.
					// Example: with a filter of 2 and a device flag of 1, 1 & 2 is 0 and the
					// device is skipped.
					if (mCurrentFilter != null && mCurrentFilter > 0 && (airdentify.getType().getFlag() & mCurrentFilter) == 0) {
						continue;
					}
					AirdentifyDevice device = parseDevice(airdentify);
					if (device != null) {
						lst.add(device);
					}
				}
				// Updates that leave no devices after filtering are not reported.
				if (lst.size() > 0 && callback != null) {
					callback.callback(new FindBleDevicesRetValue(lst));
				}
			}

			@Override
			public void onAirdentifyDiscovered(@NotNull String id, int signal, @NotNull AirdentifyBase.Type type) {
				Log.v(TAG, "onAirdentifyDiscovered", new LogData().add("id", id).add("typ", type).add("sig", signal));
			}

			@Override
			public void onError(@NotNull String error, boolean btOff, boolean missPerms) {
				Log.v(TAG, "onError", new LogData().add("msg", error).add("btc", btOff).add("prs", missPerms));
				// After a stop, mSearchCallback is null, so late errors are dropped; otherwise the
				// callback captured when this subscription was built receives them.
				if (mSearchCallback == null) {
					return;
				}
				callback.callback(new FindBleDevicesRetValue(null, null, btOff, missPerms, error));
			}
		};
		manager.setDeviceLostTimeout(18000);
		manager.subscribeAirdentify(subscription, true, filter == null || filter == 0 ? AirdentifyBase.Type.All.getFlag() : filter);
		// The raw filter, possibly null or 0, is stored after subscribing, and the next call
		// compares against it.
		mCurrentFilter = filter;
	}

	/**
	 * Maps the device state to a code: 0 lost with no signal values, 1 discovered, 2 signal
	 * changed. Any other state yields null, and the list builder skips it.
	 */
	private AirdentifyDevice parseDevice(Airdentify airdentify) {
		switch (airdentify.getDType()) {
			case Lost:
				return new AirdentifyDevice(airdentify.getId(), 0, null, null, null, airdentify.getType().getFlag(), null, getAndroidOS(airdentify), null);
			case Discovered:
				return new AirdentifyDevice(airdentify.getId(), 1, airdentify.getSignal(), airdentify.getAvgSignal(), null, airdentify.getType().getFlag(), null, getAndroidOS(airdentify), null);
			case SignalChanged:
				return new AirdentifyDevice(airdentify.getId(), 2, airdentify.getSignal(), airdentify.getAvgSignal(), null, airdentify.getType().getFlag(), null, getAndroidOS(airdentify), null);
		}
		return null;
	}


	// 1 = Android, 2 = iOS, null = unknown
	private Integer getAndroidOS(Airdentify airdentify) {
		if (airdentify == null) {
			return null;
		}
		// The comparison is exact and case-sensitive, so any other spelling falls through to null.
		if (airdentify.getOs().equals(OS_IOS)) {
			return 2;
		}
		if (airdentify.getOs().equals(OS_ANDROID)) {
			return 1;
		}
		return null;
	}
}
