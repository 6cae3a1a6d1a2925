package com.renrivo.utilities.helper

import android.os.SystemClock

object Wait {

    /**
     * Blocks the calling thread for ms milliseconds (Android's SystemClock, so it ignores
     * interrupts).
     */
    @JvmStatic
    fun sleep(ms: Long) = SystemClock.sleep(ms)
}
