package com.renrivo.utilities.helper.extensions

import java.util.UUID

/**
 * check if the UUID is empty (all bytes are zero).
 *
 * @return true if the UUID is empty otherwise false
 */
val UUID.isEmpty: Boolean
    get() = mostSignificantBits == 0L && leastSignificantBits == 0L

/**
 * check if the UUID is not empty (not all bytes are zero).
 *
 * @return true if the UUID is not empty otherwise false
 */
val UUID.isNotEmpty: Boolean
    get() = !isEmpty

/**
 * get all bytes of the UUID.
 *
 * @return all bytes of the UUID
 */
fun UUID.getBytes(): ByteArray = mostSignificantBits.toByteArray() + leastSignificantBits.toByteArray()
