package com.renrivo.utilities.helper.extensions

/**
 * checks if bit with index 0-7 (right to left) is set
 */
fun Byte.isSet(bitIndex: Int): Boolean{
    if (bitIndex<0 || bitIndex >7) throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    // Index 0 is the least significant bit, e.g. 0x01.isSet(0) is true.
    val bit  = 1 shl bitIndex
    // toInt sign-extends, but the mask keeps a single bit, so bit 7 of 0x80 still tests as set.
    return ( this.toInt() and bit ) > 0
}

/**
 * sets bit with index 0-7 (right to left) and returns new byte
 */
fun Byte.set(bitIndex: Int): Byte{
    if (bitIndex<0 || bitIndex >7) throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    val bit  = 1 shl bitIndex
    val newByte = ( this.toInt() or bit )
    // toByte keeps the low 8 bits; the receiver itself is never changed.
    return newByte.toByte()
}

/**
 * sets bit with index 0-7 (right to left) to a specific state and returns new byte
 */
fun Byte.set(bitIndex: Int, value: Boolean): Byte{
    if (bitIndex < 0 || bitIndex > 7) throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    if (value) return this.set(bitIndex)
    return this.clear(bitIndex)
}

/**
 * clears bit with index 0-7 (right to left) and returns new byte
 */
fun Byte.clear(bitIndex: Int): Byte{
    if (bitIndex<0 || bitIndex >7) throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    // The mask has every bit set except the target, e.g. index 2 gives ...11111011.
    val bit  = (1 shl bitIndex).inv()
    val newByte = ( this.toInt() and bit )
    return newByte.toByte()
}

/**
 * toggles bit with index 0-7 (right to left) and returns new byte
 */
fun Byte.toggle(bitIndex: Int): Byte{
    if (bitIndex<0 || bitIndex >7) throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    val bit  = 1 shl bitIndex
    // XOR flips only the target bit: 0x05 toggled at index 0 gives 0x04.
    val newByte = ( this.toInt() xor bit )
    return newByte.toByte()
}

/**
 * checks if bit at index is set
 */
fun ByteArray.isSet(bitIndex: Int): Boolean{
    // Byte 0 holds bits 0-7, byte 1 holds bits 8-15; bitIndex 10 reads bit 2 of this[1].
    if (this.isEmpty() || bitIndex<0 || bitIndex >(this.size*8-1)) throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    val idx = bitIndex / 8
    return this[idx].isSet(bitIndex - 8 * idx)
}

/**
 * sets bit at index
 */
fun ByteArray.set(bitIndex: Int) {
    if (this.isEmpty() || bitIndex<0 || bitIndex >(this.size*8-1)) throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    val idx = bitIndex / 8
    // Unlike the Byte versions, this writes back into the array in place.
    this[idx] = this[idx].set(bitIndex - 8 * idx)
}

/**
 * sets bit at index to a specific state
 */
fun ByteArray.set(bitIndex: Int, value: Boolean){
    if (this.isEmpty() || bitIndex < 0 || bitIndex > this.size * 8 - 1) throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    if (value) this.set(bitIndex)
    else this.clear(bitIndex)
}

/**
 * clears bit at index
 */
fun ByteArray.clear(bitIndex: Int){
    if (this.isEmpty() || bitIndex < 0 || bitIndex > this.size * 8 - 1) throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    val idx = bitIndex / 8
    this[idx] = this[idx].clear(bitIndex - 8 * idx)
}

/**
 * toggles bit at index
 */
fun ByteArray.toggle(bitIndex: Int){
    if (this.isEmpty() || bitIndex < 0 || bitIndex > this.size * 8 - 1) throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    val idx = bitIndex / 8
    this[idx] = this[idx].toggle(bitIndex - 8 * idx)
}
