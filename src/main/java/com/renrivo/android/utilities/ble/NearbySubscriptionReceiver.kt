package com.renrivo.android.utilities.ble

import android.os.Handler
import android.os.ResultReceiver

/**
 * Receives what NearbyBeaconService finds: result code 42 (found; key_id, key_os, key_ty) or 99
 * (lost; key_id, key_ty). Subclasses override onReceiveResult.
 */
open class NearbySubscriptionReceiver(handler: Handler?) : ResultReceiver(handler)
