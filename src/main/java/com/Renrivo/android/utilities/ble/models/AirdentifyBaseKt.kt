@file:JvmName("AirdentifyBaseKt")

package com.renrivo.android.utilities.ble.models

/**
 * True if this type's bit is set in flags; Unknown, with flag 0, never matches.
 */
fun AirdentifyBase.Type.isType(flags: Int) = (flag and flags) != 0

/**
 * Checked in bit order. All contains every bit, so it resolves to "iB".
 */
fun AirdentifyBase.Type.shortName(): String =
        when {
            AirdentifyBase.Type.Beacon.isType(flag) -> "iB"
            AirdentifyBase.Type.PersonId.isType(flag) -> "iD"
            AirdentifyBase.Type.DeviceId.isType(flag) -> "dV"
            else -> "??"
    }
