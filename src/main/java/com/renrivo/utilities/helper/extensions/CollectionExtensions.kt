package com.renrivo.utilities.helper.extensions

import java.nio.ByteBuffer
import java.util.UUID

/**
 * converts big-endian byte array to int
 */
fun ByteArray.toInt(): Int {
    // Shorter input is left-padded with zeros, e.g. [0x01, 0x02] becomes 00 00 01 02 = 258; an
    // empty array gives 0.
    val missingBytes = Integer.BYTES - this.size
    if(missingBytes<0) throw IllegalArgumentException("maximum of 4 bytes allowed")

    //fill bytes array with zeros
    val bytes = ByteArray(Integer.BYTES)
    bytes.fill(0)

    var j = 0
    for(i in missingBytes until Integer.BYTES) {
        bytes[i] = this[j]
        j++
    }

    val byteBuffer = ByteBuffer.wrap(bytes)
    // ByteBuffer reads big-endian by default.
    return byteBuffer.int
}

/**
 * converts big-endian byte list to int
 */
fun MutableList<Byte>.toInt(): Int{
    return this.toByteArray().toInt()
}

/**
 * converts big-endian byte array to long
 */
fun ByteArray.toLong(): Long {
    // Left-pads to 8 bytes the same way, e.g. [0xFF] gives 255, never a negative number.
    val missingBytes = java.lang.Long.BYTES - this.size
    if(missingBytes<0) throw IllegalArgumentException("maximum of 8 bytes allowed")

    //fill bytes array with zeros
    val bytes = ByteArray(java.lang.Long.BYTES)
    bytes.fill(0)

    var j = 0
    for(i in missingBytes until java.lang.Long.BYTES) {
        bytes[i] = this[j]
        j++
    }

    val byteBuffer = ByteBuffer.wrap(bytes)
    return byteBuffer.long
}

/**
 * converts byte array to hexadecimal string
 */
fun ByteArray?.toHexString(prefix:String = "", delimiter:String = ""): String {

    // A null array yields the literal text "null", not an empty string.
    if (this == null) return "null"

    if (this.isEmpty()) return ""

    val sb = StringBuilder(this.size * 6 + 1)
    for (b in this)
        // With prefix "0x" and delimiter ", ", [0x01, 0xAB] becomes "0x01, 0xAB"; negative bytes
        // print as two digits, e.g. FF.
        sb.append(prefix + String.format("%02X", b) + delimiter)

    // Drops the delimiter after the last byte.
    if (delimiter.isNotEmpty() && sb.length > delimiter.length)
        sb.setLength(sb.length - delimiter.length)

    return sb.toString()
}

/**
 * converts byte array to hexadecimal string
 */
fun ByteArray?.toHexString(delimiter:String): String {
    return this.toHexString("",delimiter)
}

/**
 * converts array of bytes to UUID
 * @note takes first 16 bytes only
 */
fun ByteArray?.toUUID():UUID {
    // A null or shorter-than-16 array gives UUID(0, 0); bytes past 16 are ignored.
    return if (this != null && this.size >= 16)
        UUID((this.sliceArray(0..7)).toLong(), (this.sliceArray(8..15)).toLong())
    else
        UUID(0,0)
}

/**
 * shifts specified elements (start right) to the left (start of array)
 */
fun <T> Array<T>.shiftRight(elements:Int) {
    //check if array would be completely overwritten
    if(elements >= this.size) return

    //copy wrapping-around-elements
    val tempElements = this.copyOfRange(this.size - elements, this.size)

    // Runs from the end down, so each element is read before it is overwritten; [1,2,3,4,5]
    // shifted by 2 becomes [4,5,1,2,3].
    for(i in this.size-1 - elements downTo 0) {
        this[i + elements] = this[i]
    }
    for(i in tempElements.indices) {
        this[i] = tempElements[i]
    }
}

/**
 * shifts specified elements (start left) to the right (end of array)
 */
fun <T> Array<T>.shiftLeft(elements:Int) {
    //check if array would be completely overwritten
    if(elements >= this.size) return

    //copy wrapping-around-elements
    val tempElements = this.copyOfRange(0, elements)

    // Runs upward, so each source is read before it is overwritten; [1,2,3,4,5] shifted by 2
    // becomes [3,4,5,1,2].
    for(i in 0 until this.size-elements) {
        this[i] = this[i + elements]
    }
    for(i in tempElements.indices) {
        this[this.size - elements + i] = tempElements[i]
    }
}
