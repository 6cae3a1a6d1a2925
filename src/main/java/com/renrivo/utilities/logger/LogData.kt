/*
 * A string-keyed map holds log fields and has chainable adders: add keeps the first value for a
 * key, and addOrUpdate overwrites it.
 */
package com.renrivo.utilities.logger

open class LogData : HashMap<String, Any?>()
{
    open fun add(key: String, value: Any?) : LogData
    {
        if (keys.contains(key))
            return this

        put(key, value)
        return this
    }

    open fun addOrUpdate(key: String, value: Any?) : LogData
    {
        put(key, value)
        return this
    }
}
