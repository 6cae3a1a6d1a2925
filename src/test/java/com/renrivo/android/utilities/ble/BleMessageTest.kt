/*
 * Tests BleMessage splitting a payload into numbered chunks, rebuilding it from chunks received in
 * any order, and refusing malformed chunks or data too large to split.
 */
package com.renrivo.android.utilities.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BleMessageTest {

    @Test
    fun splitsAndRebuildsInAnyOrder() {
        val data = ByteArray(40) { (it * 7).toByte() }
        val out = BleMessage(data)
        val chunks = ArrayList<ByteArray>()
        while (!out.isAllRead) chunks.add(out.nextChunk())

        // Each chunk carries 2 header bytes, so 40 bytes split into 18 + 18 + 4 payload bytes. The
        // second byte holds the chunk number, with 0x80 also set on chunk 3, the last.
        assertEquals(listOf(20, 20, 6), chunks.map { it.size })
        assertEquals(listOf(1, 2, 0x83), chunks.map { it[1].toInt() and 0xFF })

        val message = BleMessage()
        // addChunk returns true only for the chunk that completes the message, here chunk 2
        // arriving after 3 and 1.
        assertFalse(message.addChunk(chunks[2]))
        assertFalse(message.addChunk(chunks[0]))
        assertTrue(message.addChunk(chunks[1]))
        assertArrayEquals(data, message.getData())
    }

    @Test
    fun refusesBadChunks() {
        val message = BleMessage()
        assertFalse(message.addChunk(byteArrayOf(3)))                              // no header
        assertFalse(message.addChunk(byteArrayOf(4, 0x81.toByte(), 1)))           // identifier
        assertFalse(message.addChunk(byteArrayOf(3, 0x80.toByte(), 1)))           // chunk number 0
        assertFalse(message.addChunk(ByteArray(21).also { it[0] = 3; it[1] = 0x81.toByte() })) // oversize
        assertArrayEquals(byteArrayOf(0), message.getData())
        // 2287 is one more than 127 chunks of 18 bytes, the most a 7-bit chunk number starting at
        // 1 can address, so construction is expected to fail.
        assertTrue(runCatching { BleMessage(ByteArray(2287)) }.isFailure)
    }
}
