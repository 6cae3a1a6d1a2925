/*
 * Builds log data through chained calls: each setter stores its value under a fixed snake_case key
 * through put and returns this same instance, so calls can be strung together.
 */
package com.renrivo.utilities.logger

import java.util.UUID

/**
 * Adds some Common/helper functions for [LogData]s
 */
open class LogstashData : LogData() {

    /**
     * Overridden only to narrow the return type, so a chain that starts with add can still reach
     * the set methods below.
     */
    override fun add(key: String, value: Any?): LogstashData {
        super.add(key,value)
        return this
    }

    /**
     * Narrowed in the same way as add, so addOrUpdate can also be chained into the setters.
     */
    override fun addOrUpdate(key: String, value: Any?): LogstashData {
        super.addOrUpdate(key, value)
        return this
    }

    fun setPersonId(personID:String): LogstashData {
        put("person_id", personID)
        return this
    }

    fun setRemoteIp(remoteIp:String): LogstashData {
        put("remote_ip", remoteIp)
        return this
    }

    fun setIdentifier(identifier:String): LogstashData {
        put("identifier", identifier)
        return this
    }

    fun setCustomText(text:String): LogstashData {
        put("custom_text", text)
        return this
    }

    /**
     * The UUID object is passed to put as is, without being turned into a string here.
     */
    fun setRequestUid(uid: UUID): LogstashData {
        put("req_guid", uid)
        return this
    }

    fun setContextUid(uid: UUID): LogstashData {
        put("ctx_guid", uid)
        return this
    }

    fun setEventId(eventId: Int): LogstashData {
        put("event_id", eventId)
        return this
    }

    fun setUserId(userId: Int): LogstashData {
        put("user_id", userId)
        return this
    }

    fun setLocationId(locationId: Int): LogstashData {
        put("location_id", locationId)
        return this
    }

    fun setCustomNumber(num: Number): LogstashData {
        put("custom_number", num)
        return this
    }
}
