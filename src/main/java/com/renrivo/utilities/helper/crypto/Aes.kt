/*
 * Encrypts with AES-GCM using a fresh 12-byte IV per message and emits a 4-byte big-endian IV
 * length, the IV, then ciphertext plus 128-bit tag; decrypt parses that layout back and returns
 * null on any failure.
 */
package com.renrivo.utilities.helper.crypto

import android.os.Build
import androidx.annotation.RequiresApi

import java.nio.ByteBuffer

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@RequiresApi(Build.VERSION_CODES.KITKAT)
object Aes {

    private val algo = "AES"
    private val mode = "AES/GCM/NoPadding"

    /**
     * encrypts data and returns the cipher text
     */
    @Throws(Throwable::class)
    @JvmStatic
    fun encrypt(key: ByteArray, data: ByteArray): ByteArray {
        val secretKey = SecretKeySpec(key, algo)
        val iv = Random.generateIV()

        val cipher = Cipher.getInstance(mode)
        val parameterSpec = GCMParameterSpec(128, iv)

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec)
        val cipherText = cipher.doFinal(data)

        // Example: a 12-byte IV and 20 bytes of data give 20 + 16 tag bytes of ciphertext, so the
        // buffer holds 4 + 12 + 36 = 52 bytes.
        val byteBuffer = ByteBuffer.allocate(4 + iv.size + cipherText.size)
        byteBuffer.putInt(iv.size)
        byteBuffer.put(iv)
        byteBuffer.put(cipherText)
        return byteBuffer.array()
    }

    /**
     * decrypts ciphered data and returns plain text
     */
    @Throws(Throwable::class)
    @JvmStatic
    fun decrypt(key: ByteArray, encrypted: ByteArray): ByteArray? {
        return try{

            val byteBuffer = ByteBuffer.wrap(encrypted)
            val ivLength = byteBuffer.int
            // Only lengths 12 to 15 pass, so a corrupt header cannot request a huge IV array.
            if ((ivLength < 12) || (ivLength >= 16)) {
                throw IllegalArgumentException("invalid iv length")
            }

            //get IV
            val iv = ByteArray(ivLength)
            byteBuffer.get(iv)

            //get CipherText
            val ciphertext = ByteArray(byteBuffer.remaining())
            byteBuffer.get(ciphertext)

            //decrypt; use mode GCM to get exception on invalid key
            val cipher = Cipher.getInstance(mode)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, algo),
                GCMParameterSpec(128, iv)
            )

            // doFinal verifies the GCM tag, so a wrong key or altered bytes throw, and the catch
            // turns that into null.
            cipher.doFinal(ciphertext)

        }
        catch (ex:Exception){
            ex.printStackTrace()
            null
        }
    }
}
