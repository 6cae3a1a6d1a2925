/*
 * Splits a message into chunks for sending and puts received chunks back together. Each chunk has
 * a two-byte header followed by at most 18 payload bytes. The header is the identifier byte 3,
 * then the chunk number, counted from 1, in the low 7 bits, with the top bit set on the last
 * chunk. Senders use the data constructor with nextChunk; receivers use the empty constructor with
 * addChunk, then getData.
 */
package com.renrivo.android.utilities.ble

import kotlin.experimental.and
import kotlin.experimental.or

class BleMessage {

    constructor(data: ByteArray){
        // 2286 is 127 × 18, the most payload that the chunk numbers 1 to 127 can address.
        if ( data.size > maxSize ) {
            throw Exception("The maximum message size is $maxSize")
        }
        this.data = data
    }

    constructor(){
        this.data = ByteArray(maxSize)
        for (i in data.indices)
            this.data[i] = 0
    }

    private val data : ByteArray
    private var written = 0
    private var messageSize = 0
    private var readChunks = 0
    private var allRead = false
    private val receivedChunks = HashSet<Int>()

    fun addChunk(chunk: ByteArray) : Boolean
    {
        if (chunk.size < 2) { return false } // chunk header missing
        if (chunk.size-2 > chunkSize) { return false } // chunk data too large
        if (chunk[0] != identifier) { return false } //invalid identifier

        val no = getChunkNo(chunk)
        if (no < 1) { return false } // invalid chunk number
        if ((no-1) * chunkSize + (chunk.size-2) > this.data.size) { return false } // chunk exceeds message buffer
        if (!receivedChunks.add(no)) { return false } // chunk already received

        if (isLastChunk(chunk))
        {
            // The total size is known only from the last chunk: last chunk number 3 with 5 payload
            // bytes gives 2*18+5 = 41.
            this.messageSize = (no-1) * chunkSize + (chunk.size-2)
        }

        var offset = (no-1) * chunkSize
        val max    = chunk.size-2 + offset
        var i      = 2

        while ( offset < max)
        {
            this.data[offset] = chunk[i]
            i++
            offset++
            written++
        }

        // messageSize stays 0 until the last chunk arrives, so chunks may come in any order and
        // completion is reported only once all bytes are in.
        return written > 0 && written == messageSize
    }

    fun nextChunk() : ByteArray
    {
        // With 41 bytes, the third call sees 41-36 = 5 remaining and builds a 7-byte chunk marked
        // as last.
        val remaining = (data.size-(readChunks * chunkSize))
        val chunk = ByteArray(if (remaining > chunkSize) 20 else remaining+2)
        for (i in chunk.indices)
            chunk[i] = 0

        var offset = readChunks * chunkSize
        readChunks ++

        chunk[0] = identifier
        // readChunks is increased first, so numbering starts at 1, as addChunk requires.
        chunk[1] = readChunks.toByte()

        println("$offset - $remaining")

        if (remaining <= chunkSize)
            chunk[1] = chunk[1] or 128.toByte()

        var i = 2
        while ( i < chunk.size)
        {
            chunk[i] = data[offset]
            offset++
            i++
        }

        allRead = isLastChunk(chunk)

        return chunk
    }

    fun getData() : ByteArray
    {
        // Gives one zero byte, not an empty array, while no last chunk has been received.
        if (messageSize == 0)
            return byteArrayOf(0)

        return this.data.sliceArray(0..(messageSize-1))
    }

    val isAllRead : Boolean
    get() {
        return allRead
    }

    companion object {

        /**
         * BLE message identifier
         */
        const val identifier: Byte = 3

        /**
         * Max package size in byte
         */
        private const val maxSize = 2286

        /**
         * Max chunk size in byte
         */
        private const val chunkSize = 18;


        /**
         * Get chunk no of the given packet
         */
        @JvmStatic
        fun getChunkNo(chunk: ByteArray) : Int
        {
            return if (chunk.size < 2) { 0 } else { chunk[1] and 127.toByte() }.toInt()
        }

        /**
         * Returns true if it is the last package
         */
        @JvmStatic
        fun isLastChunk(chunk: ByteArray) : Boolean
        {
            return if (chunk.size >= 2) ( chunk[1] and 128.toByte() ) != 0.toByte() else false
        }
    }
}
