/*
 * Keeps a small synchronized list of recent secrets keyed by a nonzero byte id, newest first, each
 * expiring maxHoldTime milliseconds after it was put. putSecret moves every entry down one slot,
 * dropping the last and blanking expired ones, then stores the new secret at index 0; getSecret
 * first blanks expired entries, then returns the first match.
 */
package com.renrivo.android.utilities.ble.models

class SecretStore(size: Int = 5, private val maxHoldTime: Long = 60_000) {
    private val secrets = Array<Secret>(size){ Secret() }

    @Synchronized
    fun putSecret(id: Byte, secret: ByteArray) {
        // Id 0 marks an empty slot, so it is never stored or looked up.
        if(id == 0x00.toByte()) return
        for (i in secrets.size-1 downTo 1) {
            secrets[i] = if(secrets[i-1].outdated()) Secret() else secrets[i - 1]
        }
        secrets[0] = Secret(id, secret, maxHoldTime)
    }

    @Synchronized
    fun getSecret(id: Byte): ByteArray? {
        if(id == 0x00.toByte()) return null
        secrets.forEachIndexed { index, secret ->
            if(secret.outdated()) {
                secrets[index] = Secret()
            }
        }
        // Searching from index 0 means that for a duplicate id the most recently put secret wins.
        for (i in secrets.indices) {
            if (secrets[i].id == id) return secrets[i].secret
        }

        return null
    }

    override fun toString(): String {
        return "SecretStore(secrets=${secrets.contentToString()})"
    }

    private inner class Secret(val id: Byte = 0, val secret: ByteArray? = null, val maxHoldTime: Long = 60_000) {
        var created: Long = System.currentTimeMillis()

        fun outdated(): Boolean = if(id == 0x00.toByte()) false else System.currentTimeMillis() - created > maxHoldTime

        override fun toString(): String {
            return "Secret(bleId=$id, secret=${secret.contentToString()}, created=$created)"
        }
    }
}
