/*
 * Keeps recent RSSI samples and their timestamps in fixed-size arrays, newest at index 0, and
 * after each add recomputes the average over samples younger than maxAge milliseconds.
 */
package com.renrivo.android.utilities.ble.models

import com.renrivo.utilities.helper.extensions.shiftRight

class RssiHistory(var maxAge: Int, var maxEntries: Int = 100) {
    private var _rssi: Array<Int?> = Array<Int?>(maxEntries) { _ -> 0 }
    private var _time: Array<Long?> = Array<Long?>(maxEntries) { _ -> 0 }
    var avgRssi: Int = 0

    fun addValue(rssi: Int): Boolean {
        _rssi.shiftRight(1)
        _time.shiftRight(1)

        _rssi[0] = rssi
        _time[0] = System.currentTimeMillis()

        return updateAverage()
    }

    private fun updateAverage(): Boolean {
        val oldAvg = avgRssi
        calcAverage()
        return oldAvg != avgRssi
    }

    private fun calcAverage() {
        val minTime = System.currentTimeMillis() - maxAge

        var count = 0
        var sum = 0
        for (i in 0 until maxEntries) {
            // A time of 0 marks an empty slot; expired slots are zeroed here so later passes skip
            // them.
            if (_time[i] == 0L) continue
            if (_time[i]!! < minTime) {
                _time[i] = 0
                _rssi[i] = 0
                continue
            }

            sum += _rssi[i]!!
            count++
        }

        // Integer division truncates toward zero, so samples -61 and -62 average to -61; with no
        // live samples the average is 0.
        avgRssi = if (count > 0) (sum / count) else 0
    }
}
