/*
 * Packs person IDs and device IDs (IMEI or "8000"-prefixed hex) into byte arrays, UUIDs or a pair
 * of 16-bit integers, hiding them by adding fixed offsets or XOR-ing with bytes of pidKey, and
 * reverses each form. Every scramble method has a matching unscramble method that must share its
 * byte layout, start-index rule and key walk. The XOR forms take the key start from leading random
 * bytes via getKeyStart and step through the key with incrementWithOverflow, so encoder and
 * decoder stay in step only if both start at the same offset and touch bytes in the same order.
 * The UUID forms go through encryptBytes and decryptBytes, which record the start rule in byte 8's
 * high nibble.
 */
package com.renrivo.utilities.helper.crypto

import androidx.annotation.RequiresApi
import com.renrivo.utilities.helper.extensions.hexToByte
import com.renrivo.utilities.helper.extensions.hexToByteArray
import com.renrivo.utilities.helper.extensions.isImei
import com.renrivo.utilities.helper.extensions.isMac
import com.renrivo.utilities.helper.extensions.isPersonId
import com.renrivo.utilities.helper.extensions.toByteArray
import com.renrivo.utilities.helper.extensions.toHexString
import com.renrivo.utilities.helper.extensions.toInt
import com.renrivo.utilities.helper.extensions.toLong
import com.renrivo.utilities.helper.extensions.toUUID
import java.util.UUID
import kotlin.experimental.and
import kotlin.experimental.or
import kotlin.experimental.xor

@RequiresApi(19)
object Scramble {
    /**
     * Offsets added to the four ID bytes in scramblePersonId, wrapping within a byte, and
     * subtracted again in unscramblePersonId; index i pairs with the i-th byte written.
     */
    private val pidMix = byteArrayOf(0x2b, 0x58, 0x3e, 0x1b)

    // 256-byte scramble key, placeholder values
    private val pidKey = ByteArray(256)

    /**
     * Places the four ID bytes, each offset by pidMix, into a random array of the requested size,
     * and the remaining bytes stay random filler. The start index depends only on the size, so the
     * decoder can recompute it from the array length: size 4 gives 0, sizes 5 to 10 give 1, and
     * size 11 or more gives 4.
     */
    @JvmStatic
    fun scramblePersonId(personId: String?, size: Int): ByteArray
    {
        if(!personId.isPersonId())
            throw IllegalArgumentException("Parameter 'personId' is not a personId")

        if(size < 4)
            throw IllegalArgumentException("Parameter 'size' has to be 4 or greater")

        val scrambledPersonId = Random.generateRandom(size)
        var randomStartIndex = size - 4

        when
        {
            randomStartIndex > 6 -> randomStartIndex = 4
            randomStartIndex > 0 -> randomStartIndex = 1
            else -> randomStartIndex = 0
        }

        // Dashes are removed so the substring offsets address pure hex pairs; pairs 6-8 and 4-6
        // are stored first, then 0-2 and 2-4, and the decoder reverses exactly this order.
        val unscrambledPersonId = personId!!.replace("-", "")
        scrambledPersonId[randomStartIndex + 0] = (unscrambledPersonId.substring(6, 8).hexToByte() + pidMix[0]).toByte()
        scrambledPersonId[randomStartIndex + 1] = (unscrambledPersonId.substring(4, 6).hexToByte() + pidMix[1]).toByte()
        scrambledPersonId[randomStartIndex + 2] = (unscrambledPersonId.substring(0, 2).hexToByte() + pidMix[2]).toByte()
        scrambledPersonId[randomStartIndex + 3] = (unscrambledPersonId.substring(2, 4).hexToByte() + pidMix[3]).toByte()

        return scrambledPersonId
    }

    /**
     * Recomputes the start index from the length with the scrambler's rule, subtracts pidMix to
     * undo the wrapping addition and restores hex pair order 0-2, 2-4, 4-6, 6-8 before formatting.
     */
    @JvmStatic
    fun unscramblePersonId(data: ByteArray): String
    {
        if(data.size < 4)
            throw IllegalArgumentException("The size of 'data' has to be 4 or greater")

        var randomStartIndex = data.size - 4

        when
        {
            randomStartIndex > 6 -> randomStartIndex = 4
            randomStartIndex > 0 -> randomStartIndex = 1
            else -> randomStartIndex = 0
        }

        var unscrambledData = ByteArray(4)
        unscrambledData.fill(0)

        unscrambledData[0] = (data[randomStartIndex + 2] - pidMix[2]).toByte()
        unscrambledData[1] = (data[randomStartIndex + 3] - pidMix[3]).toByte()
        unscrambledData[2] = (data[randomStartIndex + 1] - pidMix[1]).toByte()
        unscrambledData[3] = (data[randomStartIndex] - pidMix[0]).toByte()

        val unscrambledDataPidFormat = unscrambledData.toHexString()
        // The hex string is split after its third character, giving the dashed form returned by
        // each person ID decoder here.
        return "${unscrambledDataPidFormat.substring(0, 3)}-${unscrambledDataPidFormat.substring(3)}"
    }

    /**
     * Stores the ID bytes at fixed positions 2 to 5 and XORs everything from index 2 onward with
     * the key, trailing random bytes included; bytes 0 and 1 stay plain random and select the key
     * start. Arrays shorter than 6 fall back to the offset scheme, which unscramblePersonIdAdv
     * mirrors with its own size check.
     */
    @JvmStatic
    fun scramblePersonIdAdv(personId: String?, size: Int): ByteArray
    {
        if(!personId.isPersonId())
            throw IllegalArgumentException("Parameter 'personId' is not a personId")

        if(size < 6)
            return scramblePersonId(personId, size)

        val scrambledPersonId = Random.generateRandom(size)
        val unscrambledPersonId = personId!!.replace("-", "")

        scrambledPersonId[2] = unscrambledPersonId.substring(6, 8).hexToByte()
        scrambledPersonId[3] = unscrambledPersonId.substring(4, 6).hexToByte()
        scrambledPersonId[4] = unscrambledPersonId.substring(0, 2).hexToByte()
        scrambledPersonId[5] = unscrambledPersonId.substring(2, 4).hexToByte()

        var scramblePos = getKeyStart(scrambledPersonId[0], scrambledPersonId[1])

        // The key position advances once per byte and wraps from 255 to 0, so the decoder must XOR
        // the same bytes in the same order to meet the same key bytes.
        for (i in 2..(scrambledPersonId.size - 1))
        {
            scrambledPersonId[i] = scrambledPersonId[i] xor pidKey[scramblePos]
            scramblePos = scramblePos.incrementWithOverflow(255)
        }

        return scrambledPersonId
    }

    /**
     * XOR is its own inverse, so repeating the key walk from the same start restores bytes 2 to 5;
     * bytes 4 and 5 hold the first two hex pairs, byte 3 the third and byte 2 the fourth.
     */
    @JvmStatic
    fun unscramblePersonIdAdv(data: ByteArray): String
    {
        if(data.size < 6)
            return unscramblePersonId(data)

        // Works on a copy, so the caller's array stays as received.
        val data = data.copyOf()
        var scramblePos = getKeyStart(data[0], data[1])

        for (i in 2..(data.size - 1))
        {
            data[i] = data[i] xor pidKey[scramblePos]
            scramblePos = scramblePos.incrementWithOverflow(255)
        }


        var unscrambledData = ByteArray(4)
        unscrambledData.fill(0)

        unscrambledData[0] = data[4]
        unscrambledData[1] = data[5]
        unscrambledData[2] = data[3]
        unscrambledData[3] = data[2]

        val unscrambledDataPidFormat = unscrambledData.toHexString()
        return "${unscrambledDataPidFormat.substring(0, 3)}-${unscrambledDataPidFormat.substring(3)}"
    }

    /**
     * An IMEI becomes the bytes of its numeric value; any other ID is prefixed with "8000" and
     * parsed as hex, which sets the top bit of the first byte that unscrambleDeviceId checks to
     * tell the two apart. Leading random bytes pick the key start: size 8 has none and uses the
     * fixed start 0x42, size 9 uses one, and size 10 or more uses two.
     */
    @JvmStatic
    fun scrambleDeviceId(deviceId: String, size: Int): ByteArray
    {
        if(size < 8)
            throw IllegalArgumentException("Parameter 'size' has to be 8 or greater")

        val scrambledDeviceId = Random.generateRandom(size)

        val bytesToEncrypt:ByteArray
        if(deviceId.isImei())
        {
            bytesToEncrypt = deviceId.toLong().toByteArray()
        }
        else
        {
            bytesToEncrypt = "8000${deviceId}".hexToByteArray()
        }

        var randomStartIndex : Int
        when
        {
            scrambledDeviceId.size > 9 ->
            {
                randomStartIndex = 2
            }
            scrambledDeviceId.size > 8  ->
            {
                randomStartIndex = 1
            }
            else -> {
                randomStartIndex = 0
            }
        }

        var scramblePos = if(randomStartIndex > 1) getKeyStart(scrambledDeviceId[0], scrambledDeviceId[1]) else if(randomStartIndex > 0) getKeyStart(scrambledDeviceId[0]) else 0x42

        // Only as many bytes as bytesToEncrypt holds are XORed, written right after the random
        // prefix; any bytes after them stay random.
        for (i in 0..(bytesToEncrypt.size - 1))
        {
            scrambledDeviceId[randomStartIndex + i] = (bytesToEncrypt[i] xor pidKey[scramblePos])
            scramblePos = scramblePos.incrementWithOverflow(255)
        }

        return scrambledDeviceId
    }

    /**
     * Mirrors scrambleDeviceId: the same size rule picks the prefix length and key start, then the
     * XOR walk restores the eight bytes after the prefix. Bytes past those eight are XORed too but
     * never read.
     */
    @JvmStatic
    fun unscrambleDeviceId(data: ByteArray): String
    {
        if(data.size < 8)
            throw IllegalArgumentException("The size of 'data' has to be 8 or greater")

        var randomStartIndex : Int
        when
        {
            data.size > 9 ->
            {
                randomStartIndex = 2
            }
            data.size > 8  ->
            {
                randomStartIndex = 1
            }
            else -> {
                randomStartIndex = 0
            }
        }

        // Works on a copy, so the caller's array stays as received.
        val data = data.copyOf()
        var scramblePos = if(randomStartIndex > 1) getKeyStart(data[0], data[1]) else if(randomStartIndex > 0) getKeyStart(data[0]) else 0x42
        for (i in randomStartIndex..(data.size - 1))
        {
            data[i] = (data[i] xor pidKey[scramblePos])
            scramblePos = scramblePos.incrementWithOverflow(255)
        }

        var dataToDecode = ByteArray(8)
        dataToDecode.fill(0)

        for (i in 0..(dataToDecode.size - 1))
        {
            dataToDecode[i] = data[i + randomStartIndex]
        }

        // A set top bit marks the "8000" prefix, so the two prefix bytes are dropped and the rest
        // returned as hex; otherwise the eight bytes are read as a number and padded to 15 digits.
        if((dataToDecode[0] and 0x80.toByte()) != 0x00.toByte()) {
            return dataToDecode.sliceArray(2 until dataToDecode.size).toHexString()
        } else {
            return dataToDecode.toLong().toString().padStart(15, '0')
        }
    }

    /**
     * Unlike the size-based overload, keeps the hex pairs in natural order and leaves all hiding
     * to encryptBytes; unscramblePersonId(UUID) reads back the first four bytes.
     */
    @JvmStatic
    fun scramblePersonId(personId: String): UUID
    {
        if(!personId.isPersonId())
            throw IllegalArgumentException("Parameter 'personId' is not a personId")

        val data = ByteArray(4)
        data.fill(0)

        val unscrambledPersonId = personId.replace("-", "")
        data[0] = unscrambledPersonId.substring(0, 2).hexToByte()
        data[1] = unscrambledPersonId.substring(2, 4).hexToByte()
        data[2] = unscrambledPersonId.substring(4, 6).hexToByte()
        data[3] = unscrambledPersonId.substring(6, 8).hexToByte()

        return encryptBytes(data)
    }

    @JvmStatic
    fun unscramblePersonId(value: UUID): String
    {
        val unscrambledPersonId = decryptBytes(value).sliceArray(0..3).toHexString()
        return "${unscrambledPersonId.substring(0, 3)}-${unscrambledPersonId.substring(3)}"
    }

    /**
     * Uses the same IMEI or "8000"-prefixed encoding as the size-based overload, but checks the
     * input first and packs the bytes into a UUID through encryptBytes.
     */
    @JvmStatic
    fun scrambleDeviceId(deviceId: String): UUID
    {
        if(!deviceId.isImei() && !deviceId.isMac())
            throw IllegalArgumentException("Parameter 'deviceId' is not a valid deviceId")

        val bytesToEncrypt:ByteArray
        if(deviceId.isImei())
        {
            bytesToEncrypt = deviceId.toLong().toByteArray()
        }
        else
        {
            bytesToEncrypt = "8000${deviceId}".hexToByteArray()
        }

        return encryptBytes(bytesToEncrypt)
    }

    @JvmStatic
    fun unscrambleDeviceId(value: UUID): String
    {
        // decryptBytes returns 15 bytes; only the first eight carry the device ID, and the rest
        // are decoded random filler.
        val bytes = decryptBytes(value).sliceArray(0..7)

        if((bytes[0] and 0x80.toByte()) != 0x00.toByte()) {
            return bytes.sliceArray(2 until bytes.count()).toHexString()
        } else {
            return bytes.toLong().toString().padStart(15, '0')
        }
    }

    /**
     * Shifts the numeric ID left by 5 bits to free the low 5 bits of the 32-bit value, XORs the
     * four bytes with the key from a start derived from a 5-bit random value, then stores that
     * value in the freed bits. Odd values start at value + 0x2A and even ones at value + 0x41, so
     * random 5 starts at 47 and random 4 at 69. Bytes 0-1 become major and bytes 2-3 minor.
     */
    @JvmStatic
    fun scramblePersonIdToMajorMinor(personId: String): Pair<Int, Int>
    {
        if(!personId.isPersonId())
            throw IllegalArgumentException("Parameter 'personId' is not a personId")

        val personId = personId.replace("-", "").toInt()
        val scrambledPersonId = (personId shl 5).toByteArray(32)

        val random = Random.generateRandom(1).first() and 0x1F

        var randomStartIndex = if(random and 0x01 == 0x01.toByte()) random + 0x2A else random + 0x41

        for (i in 0..3)
        {
            scrambledPersonId[i] = (scrambledPersonId[i] xor pidKey[randomStartIndex])
            randomStartIndex = randomStartIndex.incrementWithOverflow(255)
        }

        // The low 5 bits of the last byte carry the key offset
        scrambledPersonId[3] = random or (scrambledPersonId[3] and 0xE0.toByte())

        val major = scrambledPersonId.sliceArray(0..1).toInt()
        val minor = scrambledPersonId.sliceArray(2..3).toInt()

        return major to minor
    }

    /**
     * Reads the 5-bit random value back from the low bits of byte 3, rebuilds the same key start
     * and XORs the four bytes again. The low 5 bits then hold the random value XOR key bits, but
     * the right shift by 5 discards them.
     */
    @JvmStatic
    fun unscramblePersonId(major: Int, minor: Int): String
    {
        val data = major.toByteArray(16) + minor.toByteArray(16)

        val randomStartIndexByte = data[3] and 0x1F

        var randomStartIndex = randomStartIndexByte.toInt()
        randomStartIndex = if(randomStartIndex and 0x01 == 0x01) randomStartIndex + 0x2A else randomStartIndex + 0x41

        for (i in 0..3)
        {
            data[i] = (data[i] xor pidKey[randomStartIndex])
            randomStartIndex = randomStartIndex.incrementWithOverflow(255)
        }

        val unscrambledPersonId = (data.toInt() shr 5).toByteArray()
        // Masking the top byte with 0x07 keeps only the 27 bits that came from the ID and clears
        // any sign bits copied in by the arithmetic shift.
        unscrambledPersonId[0] = unscrambledPersonId[0] and 0x07

        // The number is printed in decimal and padded to 8 digits before the dash goes in after
        // the third.
        val unscrambledPersonIdStringFormat = unscrambledPersonId.toInt().toString().padStart(8, '0')
        return "${unscrambledPersonIdStringFormat.substring(0, 3)}-${unscrambledPersonIdStringFormat.substring(3)}"
    }

    /**
     * Writes up to 15 bytes into a random 16-byte array from the end backward: value[0] goes to
     * byte 15, value[7] is split between the low nibbles of bytes 8 and 6, and value[14] lands in
     * byte 0. Unused bytes stay random. The key start follows the count: 15 bytes leave no free
     * byte and use 0x42, 14 leave byte 0 as a one-byte seed, and fewer leave bytes 0 and 1.
     */
    @JvmStatic
    fun encryptBytes(value: ByteArray) : UUID
    {
        if(value.count() > 15)
        {
            throw IllegalArgumentException("The data to pack must not exceed 15 bytes")
        }

        var data = Random.generateRandom(16)

        // Bytes are packed from the end; byte 8 takes the low nibble and byte 6 the high nibble
        // of the same value, leaving their high nibbles free for the UUID version and variant
        var counter = 0
        var carryOverToByteEightHigh: Byte = 0x00
        var index = data.size - 1
        while(index >= 0)
        {
            when(index)
            {
                // Byte 6 is reached after byte 8, so the carried high nibble is already set; if
                // the value has fewer than 8 bytes, the low nibble becomes zero.
                6 -> data[index] = (data[index] and 0xF0.toByte()) or carryOverToByteEightHigh
                8 ->
                {
                    if(counter < value.count())
                    {
                        data[index] = (data[index] and 0xF0.toByte()) or (value[counter++] and 0x0F.toByte())
                        carryOverToByteEightHigh = ((value[counter - 1].toInt() shr 4) and 0x0F).toByte()
                    }
                }
                else ->
                {
                    if (counter < value.count())
                    {
                        data[index] = value[counter++]
                    }
                }
            }
            index--
        }

        var randomStartIndex = if(value.count() == 15) 0 else if(value.count() == 14) 1 else 2
        var scramblePos = if(randomStartIndex > 1) getKeyStart(data[0], data[1]) else if(randomStartIndex > 0) getKeyStart(data[0]) else 0x42

        for (i in randomStartIndex..(data.size - 1)) {
            data[i] = (data[i] xor pidKey[scramblePos])
            scramblePos = scramblePos.incrementWithOverflow(255)
        }

        // This marker in byte 8's high nibble tells decryptBytes which start rule was used; it and
        // the version nibble 4 in byte 6 overwrite bits the XOR changed, which the decoder never
        // reads back as data, since only the low nibbles of these two bytes carry value bits.
        var length: Byte = if(randomStartIndex == 2) 0x60 else if(randomStartIndex == 1) 0x40 else 0x20

        data[6] = 0x40.toByte() or (data[6] and 0x0F)
        data[8] = length or (data[8] and 0x0F)

        return data.toUUID()
    }

    /**
     * Reads the marker from byte 8's high nibble (0x60 means two seed bytes, 0x40 one, anything
     * else none), repeats the key walk, then unpacks in the reverse order of encryptBytes,
     * rebuilding the split byte from the low nibbles of bytes 6 and 8. The result is always 15
     * bytes, and positions past the packed length hold decoded random filler.
     */
    @JvmStatic
    fun decryptBytes(value: UUID): ByteArray
    {
        var data = value.mostSignificantBits.toByteArray() + value.leastSignificantBits.toByteArray()

        var randomStartIndex = 0x00.toByte() or (data[8] and 0xF0.toByte())

        when(randomStartIndex)
        {
            0x60.toByte() -> { randomStartIndex = 2 }
            0x40.toByte() -> { randomStartIndex = 1 }
            else -> { randomStartIndex = 0 }
        }

        var scramblePos = if(randomStartIndex > 1) getKeyStart(data[0], data[1]) else if(randomStartIndex > 0) getKeyStart(data[0]) else 0x42

        for (i in randomStartIndex..(data.size - 1)) {
            data[i] = (data[i] xor pidKey[scramblePos])
            scramblePos = scramblePos.incrementWithOverflow(255)
        }

        val bytes = ByteArray(15)
        bytes.fill(0)

        var counter = 0
        for(i in 15 downTo 0)
        {
            when
            {
                i == 8 ->
                {
                    bytes[counter++] = ((data[6] and 0x0F).toInt() shl 4).toByte() or (data[8] and 0x0F)
                }
                i != 6 ->
                {
                    bytes[counter++] = data[i]
                }
            }
        }

        return bytes
    }

    /**
     * Passing zero as b0 makes b0 even, so the single seed byte is always the one used as the key
     * start.
     */
    private fun getKeyStart(b0: Byte) : Int
    {
        return getKeyStart(0x00.toByte(), b0)
    }

    // Uses b0 as the key offset when it is odd, otherwise b1
    private fun getKeyStart(b0: Byte, b1: Byte) : Int
    {
        // For a negative odd byte, b0 % 2 is -1, which still counts as odd and selects b0.
        var keyStart = if(b0 % 2 == 0) b1.toInt() else b0.toInt()
        // Negative bytes are shifted into 0..255, so 0xF0, read as -16, becomes 240, and the
        // result always indexes the 256-byte key.
        if(keyStart < 0)
            keyStart += 256

        return keyStart
    }

    /**
     * Steps from max back to 0; with max 255 the position cycles through all 256 key indices.
     */
    private fun Int.incrementWithOverflow(max: Int): Int
    {
        return if(this >= max) 0 else this + 1
    }
}
