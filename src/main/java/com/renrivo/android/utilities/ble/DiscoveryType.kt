package com.renrivo.android.utilities.ble

/**
 * How an Airdentify snapshot came about; None marks an empty placeholder.
 */
enum class DiscoveryType {
    None,
    Discovered,
    /**
     * Unseen past the lost timeout, but listed until dropped.
     */
    Lost,
    SignalChanged
}
