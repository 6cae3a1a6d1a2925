/*
 * Pairs a beacon's id, MAC and uid with a last-check timestamp, zero until set.
 */
package com.renrivo.android.utilities.ble.models

class KontaktConfigCheck(val id: String, val mac: String, val uid: String) {
    var lastConfigCheck: Long = 0
}
