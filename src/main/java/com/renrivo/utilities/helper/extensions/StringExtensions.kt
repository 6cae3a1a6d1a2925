package com.renrivo.utilities.helper.extensions

import java.util.UUID

/**
 * The pattern allows an empty string; hexToByteArray rejects empty input before matching.
 */
val hexPattern = Regex("[0-9a-fA-F]*")
val pidPattern = Regex("^[0-9]{3}-[0-9]{5}\$")
val imeiPattern = Regex("^[0-9]{15}\$")
/**
 * The separator is optional per pair, so mixed forms match, and a trailing separator after the
 * sixth pair is accepted.
 */
val macPattern = Regex("^([0-9a-fA-F]{2}[-:]?){6}\$")

/**
 * creates an UUID safe (cannot throw an exception).
 */
fun String?.toUUIDSafe(): UUID
{
    // Null or malformed input gives the all-zero UUID, which UUID.isEmpty reports as empty.
    return try
    {
        UUID.fromString(this)
    }
    catch (ex: Exception)
    {
        UUID(0, 0)
    }
}

/**
 * Convert a hex string into a byte array.
 */
fun String?.hexToByteArray(): ByteArray
{
    if (this.isNullOrEmpty())
        throw IllegalArgumentException("The string cannot be null or empty.")

    // Two hex digits per byte, so "abc" is rejected; "0aFF" gives [0x0A, 0xFF].
    if (this.length % 2 != 0 )
        throw IllegalArgumentException("The string length has to be an even number.")

    if (!hexPattern.matches(this))
        throw NumberFormatException("The string must only contain hexadecimal digits [0-9a-fA-F].")

    val result = ByteArray(this.length / 2)

    for (index in 0 until this.length step 2)
    {
        // High digit shifted by 4 plus low digit, in the range 0..255; toByte wraps values above
        // 127 to negative bytes.
        result[index/2] = ((Character.digit(this[index], 16) shl 4) + Character.digit(this[index+1], 16)).toByte()
    }

    return result
}

/**
 * Convert a hex string into a byte array.
 */
fun String?.hexToByteArray(remove: String): ByteArray
{
    if (this.isNullOrEmpty())
        throw IllegalArgumentException("The string cannot be null or empty.")

    // Removal ignores case, so the result is checked again by the single-argument overload.
    return this.replace(remove, "", true).hexToByteArray()
}

/**
 * Convert a hex string into a byte.
 */
fun String?.hexToByte(): Byte
{
    if (this.isNullOrEmpty())
        throw IllegalArgumentException("The string cannot be null or empty.")

    if (this.length != 2)
        throw IllegalArgumentException("The string length has to be 2.")

    if (!hexPattern.matches(this))
        throw NumberFormatException("The string must only contain hexadecimal digits [0-9a-fA-F].")

    return ((Character.digit(this[0], 16) shl 4) + Character.digit(this[1], 16)).toByte()
}

/**
 * check if the string represent a valid pid.
 */
fun String?.isPersonId() : Boolean
{
    if (this.isNullOrEmpty())
        return false

    return pidPattern.matches(this)
}

/**
 * check if the string represent a valid imei.
 */
fun String?.isImei() : Boolean
{
    if (this.isNullOrEmpty())
        return false

    return imeiPattern.matches(this)
}

/**
 * check if the string represent a valid mac address.
 */
fun String?.isMac() : Boolean
{
    if (this.isNullOrEmpty())
        return false

    return macPattern.matches(this)
}

/**
 * escape json string.
 */
fun String.escapeJson() : String
{
    if (this.isEmpty())
        return ""

    // Backslash goes first; otherwise the backslashes added by later replacements would be
    // doubled.
    return this
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\b", "\\b")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")
}
