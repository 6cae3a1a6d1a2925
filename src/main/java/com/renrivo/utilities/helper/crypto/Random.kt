/*
 * Draws key and IV bytes from one shared SecureRandom; each helper asks generateRandom for a fixed
 * count: 16, 32 or 64 key bytes, or the 12-byte IV that Aes uses.
 */
package com.renrivo.utilities.helper.crypto

import java.security.SecureRandom

object Random {

    private val rnd = SecureRandom()

    @JvmStatic
    fun generateRandom(size:Int): ByteArray{
        val bytes = ByteArray(size)
        bytes.fill (0x00)
        rnd.nextBytes(bytes)
        return bytes
    }

    @JvmStatic
    fun generateKey128() : ByteArray{
        return generateRandom(16)
    }

    @JvmStatic
    fun generateKey256() : ByteArray{
        return generateRandom(32)
    }

    @JvmStatic
    fun generateKey512() : ByteArray{
        return generateRandom(64)
    }

    @JvmStatic
    fun generateIV() : ByteArray{
        return generateRandom(12)
    }


}
