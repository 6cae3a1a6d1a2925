/*
 * Builds one T lazily from the argument of the first successful getInstance call, using
 * double-checked locking on the holder; arguments passed after that are ignored.
 */
package com.renrivo.utilities.helper

open class SingletonHolder<out T, in A : Any>(creator: (A) -> T) {

    protected var initError: Throwable? = null
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val current = instance
        if (current != null) {
            return current
        }

        return synchronized(this) {
            val existing = instance
            if (existing != null) {
                existing
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }

    fun tryGetInstance(arg: A): T? {
        return try {
            getInstance(arg)
        } catch (t: Throwable) {
            // A throwing creator leaves instance null and keeps the creator, so a later call
            // retries; the last failure stays readable to subclasses.
            initError = t
            null
        }
    }
}
