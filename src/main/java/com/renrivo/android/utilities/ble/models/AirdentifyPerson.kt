/*
 * Models an Airdentify record of type PersonId, passing its fields to AirdentifyBase and naming
 * the person id in toString.
 */
package com.renrivo.android.utilities.ble.models

class AirdentifyPerson(macAddress: String, os: String, personId: String, rssi: Int, txPower: Int) : AirdentifyBase(Type.PersonId, macAddress, personId, os, rssi, txPower) {
    private fun personId(): String = id
    override fun toString(): String {
        return "AirdentifyPerson(personId='${personId()}', ${super.toString(false)})"
    }
}
