package com.renrivo.utilities.helper

import com.renrivo.utilities.helper.extensions.isEmpty
import com.renrivo.utilities.helper.extensions.toByteArray
import com.renrivo.utilities.helper.extensions.toUUID

import java.security.MessageDigest
import java.util.UUID

object Generate {

    /**
     * Generates customized UUIDs (by using type 3 or 5 namespaces)
     * for more information see [Wikipedia](https://en.wikipedia.org/wiki/Universally_unique_identifier#Versions)
     * @property nameSpace namespace allows separate clients to generate their own unique UUIDs
     * @property name base to be customized
     * @property version UUID version
     * @return hash (MD5 or SHA-1) based UUID
     */
    @Throws(Throwable::class)
    @JvmStatic
    fun generateUUID(nameSpace: UUID, name: ByteArray, version: Int = 5): UUID{

        // Inputs are checked before hashing, so a bad version or empty name throws
        // IllegalArgumentException and no digest is computed.
        if (version != 3 && version != 5) throw IllegalArgumentException("parameter `version` has to be either '3' or '5'")
        if (nameSpace.isEmpty) throw IllegalArgumentException("parameter `nameSpace` cannot be empty")
        if (name.isEmpty()) throw IllegalArgumentException("parameter `name` cannot be empty")

        // Version 3 hashes with MD5 and version 5 with SHA-1, as RFC 4122 names them.
        val algorithm = if (version == 3) "MD5" else "SHA-1"
        // The namespace's 16 bytes come before the name, so the same name under different
        // namespaces gives different UUIDs.
        val bytes = nameSpace.mostSignificantBits.toByteArray() + nameSpace.leastSignificantBits.toByteArray() + name
        // SHA-1 yields 20 bytes and MD5 yields 16; only the first 16 become the UUID.
        val hash = MessageDigest.getInstance(algorithm).digest(bytes).sliceArray(0..15)

        // The high nibble of byte 6 is replaced by the version, e.g. 0xA7 becomes 0x07 and then
        // 0x57 for version 5.
        hash[6] = (hash[6].toInt() and 0x0f).toByte()
        hash[6] = (hash[6].toInt() or (if (version == 3) 0x30 else 0x50)).toByte()

        // The top two bits of byte 8 are forced to 10 (RFC 4122 variant), e.g. 0xFF becomes 0x3F
        // and then 0xBF.
        hash[8] = (hash[8].toInt() and 0x3f).toByte()
        hash[8] = (hash[8].toInt() or 0x80).toByte()

        // The first 8 bytes become the most significant bits, read big-endian.
        return hash.toUUID()
    }

    /**
     * Generates customized UUIDs (by using type 3 or 5 namespaces)
     * for more information see [Wikipedia](https://en.wikipedia.org/wiki/Universally_unique_identifier#Versions)
     * @property nameSpace namespace allows separate clients to generate their own unique UUIDs
     * @property name base to be customized
     * @property version UUID version
     * @return hash (MD5 or SHA-1) based UUID
     */
    @Throws(Throwable::class)
    @JvmStatic
    fun generateUUID(nameSpace: UUID,name: String, version: Int = 5) : UUID{
        // UTF-8 is fixed so the same name always yields the same UUID, whatever the platform's
        // default charset.
        return generateUUID(nameSpace, name.toByteArray(charset("UTF-8")), version)
    }

    /**
     * Generates customized UUIDs (by using type 5 namespaces)
     * for more information see [Wikipedia](https://en.wikipedia.org/wiki/Universally_unique_identifier#Versions)
     * @property nameSpace namespace allows separate clients to generate their own unique UUIDs
     * @property name base to be customized
     * @return hash (SHA-1) based UUID
     */
    @Throws(Throwable::class)
    @JvmStatic
    fun generateUUID(nameSpace: UUID, name: String) : UUID{
        // Kotlin picks this overload for a two-argument call instead of the default-argument one;
        // both give a version 5 UUID.
        return generateUUID(nameSpace, name.toByteArray(charset("UTF-8")), 5)
    }
}
