/*
 * Unit tests for helper code. Generate makes name-based UUIDs, and Aes round-trips data and
 * reports failures as null. Every Scramble encode and decode form is round-tripped and its
 * argument checks are exercised. SingletonHolder retries a creator that threw, and the hex and bit
 * extensions refuse bad input.
 */
package com.renrivo.utilities.helper

import com.renrivo.utilities.helper.crypto.Aes
import com.renrivo.utilities.helper.crypto.Scramble
import com.renrivo.utilities.helper.extensions.hexToByteArray
import com.renrivo.utilities.helper.extensions.isSet
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class HelperTest {

    /**
     * The DNS namespace UUID defined in RFC 4122, used as the namespace for the generated UUIDs.
     */
    private val dns = UUID.fromString("6ba7b810-9dad-11d1-80b4-00c04fd430c8")

    @Test
    fun generateMakesNameBasedUuids() {
        // A version 3 UUID is the MD5 of the namespace bytes, most significant half first,
        // followed by the name. UUID.nameUUIDFromBytes computes exactly that and stamps version 3.
        val nameBytes = ByteArray(16).also { java.nio.ByteBuffer.wrap(it).putLong(dns.mostSignificantBits).putLong(dns.leastSignificantBits) } +
                "python.org".toByteArray()
        assertEquals(UUID.nameUUIDFromBytes(nameBytes), Generate.generateUUID(dns, "python.org", 3))
        // Without a version argument the result is version 5, visible as the 5 that leads the
        // third group.
        assertEquals(UUID.fromString("886313e1-3b8a-5372-9b90-0c9aee199e5d"), Generate.generateUUID(dns, "python.org"))
        // Version 4, an empty name and a namespace of zero bits are each refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Generate.generateUUID(dns, "python.org", 4) }
        assertThrows(IllegalArgumentException::class.java) { Generate.generateUUID(dns, "") }
        assertThrows(IllegalArgumentException::class.java) { Generate.generateUUID(UUID(0, 0), "python.org") }
    }

    @Test
    fun aesRoundTripsAndRefusesWrongKeyOrCutData() {
        // A 32-byte key, the size AES-256 uses.
        val key = ByteArray(32) { it.toByte() }
        val encrypted = Aes.encrypt(key, "secret text".toByteArray())
        assertEquals("secret text", String(Aes.decrypt(key, encrypted)!!))
        // Decrypting with another key, or with the last 4 bytes cut off, returns null instead of
        // throwing.
        assertNull(Aes.decrypt(ByteArray(32), encrypted))
        assertNull(Aes.decrypt(key, encrypted.copyOf(encrypted.size - 4)))
    }

    @Test
    fun scrambleRoundTripsEveryForm() {
        val pid = "123-45678"
        // Person ids round-trip at sizes 4, 8 and 16, through both the plain form and the
        // advertisement form.
        for (size in listOf(4, 8, 16)) {
            assertEquals(pid, Scramble.unscramblePersonId(Scramble.scramblePersonId(pid, size)))
            assertEquals(pid, Scramble.unscramblePersonIdAdv(Scramble.scramblePersonIdAdv(pid, size)))
        }
        // Device ids in decimal and hexadecimal form round-trip, both with size 10 and with the
        // default size.
        for (device in listOf("356938035643809", "A1B2C3D4E5F6")) {
            assertEquals(device, Scramble.unscrambleDeviceId(Scramble.scrambleDeviceId(device, 10)))
            assertEquals(device, Scramble.unscrambleDeviceId(Scramble.scrambleDeviceId(device)))
        }
        assertEquals(pid, Scramble.unscramblePersonId(Scramble.scramblePersonId(pid)))
        // The major/minor pair form also unscrambles back to the same person id.
        val (major, minor) = Scramble.scramblePersonIdToMajorMinor(pid)
        assertEquals(pid, Scramble.unscramblePersonId(major, minor))

        // Refused cases: a person id without its dash, size 3, device size 7, a device id made of
        // other characters, and encryptBytes on 16 bytes.
        assertThrows(IllegalArgumentException::class.java) { Scramble.scramblePersonId("12345678", 8) }
        assertThrows(IllegalArgumentException::class.java) { Scramble.scramblePersonId(pid, 3) }
        assertThrows(IllegalArgumentException::class.java) { Scramble.scrambleDeviceId("356938035643809", 7) }
        assertThrows(IllegalArgumentException::class.java) { Scramble.scrambleDeviceId("not a device") }
        assertThrows(IllegalArgumentException::class.java) { Scramble.encryptBytes(ByteArray(16)) }
    }

    @Test
    fun singletonHolderRetriesAFailedCreator() {
        var calls = 0
        // The first creator call throws. tryGetInstance turns that into null and caches nothing,
        // so getInstance(2) calls the creator again and succeeds.
        val holder = SingletonHolder<String, Int> { arg -> if (++calls == 1) throw IllegalStateException() else "made $arg" }
        assertNull(holder.tryGetInstance(1))
        assertEquals("made 2", holder.getInstance(2))
        // Once made, the cached instance is returned whatever the argument, and the creator is not
        // called a third time.
        assertEquals("made 2", holder.getInstance(3))
        assertEquals(2, calls)
    }

    @Test
    fun extensionsRefuseBadInput() {
        // Hex parsing accepts either letter case. An odd-length string is refused, and non-hex
        // digits fail while parsing.
        assertArrayEquals(byteArrayOf(0x0a, 0xff.toByte()), "0aFF".hexToByteArray())
        assertThrows(IllegalArgumentException::class.java) { "abc".hexToByteArray() }
        assertThrows(NumberFormatException::class.java) { "zz".hexToByteArray() }
        // Bit indexes must lie within the value: 0..15 for two bytes and 0..7 for one byte.
        assertThrows(IllegalArgumentException::class.java) { byteArrayOf(0, 1).isSet(16) }
        assertThrows(IllegalArgumentException::class.java) { 1.toByte().isSet(8) }
    }
}
