/*
 * Turns Int and Long values into big-endian byte arrays of a chosen width, prints single bytes as
 * unsigned binary or hex text, and clamps Int values to a range. The byte-array functions fill the
 * low byte first, then reverse the array.
 */
package com.renrivo.utilities.helper.extensions

/**
 * convert Int to byte array.
 */
fun Int.toByteArray(bits: Int = 32): ByteArray
{
    if (8 > bits || 32 < bits)
        throw IllegalArgumentException("'bits' must be in range 8..32")

    if (bits % 8 != 0)
        throw IllegalArgumentException("'bits' must be multiple of 8")

    val result = ByteArray(bits / 8)

    for (i in result.indices)
        result[i] = 0

    var value = this

    for (i in result.indices)
    {
        // This stores the lowest byte first, so higher bits that do not fit are dropped: with bits
        // = 16, 0x12345678 yields 0x78, 0x56 and becomes 0x56 0x78 after reversal.
        result[i] = (value and 0xff).toByte()
        value = value shr 8
    }

    return result.reversedArray()
}

/**
 * convert Long to byte array.
 */
fun Long.toByteArray(bits: Int = 64): ByteArray
{
    if (8 > bits || 64 < bits)
        throw IllegalArgumentException("'bits' must be in range 8..64")

    if (bits % 8 != 0)
        throw IllegalArgumentException("'bits' must be multiple of 8")

    val result = ByteArray(bits / 8)

    for (i in result.indices)
        result[i] = 0

    var value = this

    for (i in result.indices)
    {
        result[i] = (value and 0xff).toByte()
        value = value shr 8
    }

    return result.reversedArray()
}

/**
 * create binary string.
 */
fun Byte.toBinaryString(pad: Int = 8):String
{
    var int = this.toInt()

    // Adding 256 prints a negative byte as unsigned, so -1 becomes 255.
    if (int < 0)
        int += 256

    return int.toString(2).padStart(pad, '0')
}

/**
 * create hex string.
 */
fun Byte.toHexString():String
{
    var int = this.toInt()

    if (int < 0)
        int += 256

    return int.toString(16).padStart(2, '0')
}

/**
 * lowest and highest level value (clamp).
 */
fun Int.range(min: Int, max: Int) : Int
{
    if (this < min)
        return min

    if (this > max)
        return max

    return this
}
