/*
 * Holds one lazily built T made from the two arguments of the first successful getInstance call;
 * the volatile field gives a lock-free fast path, and the synchronized block ensures the creator
 * runs at most once.
 */
package com.renrivo.utilities.helper

open class SingletonHolder2<out T, in A : Any, in B : Any>(creator: (A, B) -> T) {

    protected var initError: Throwable? = null
    private var creator: ((A, B) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg1: A, arg2: B): T {
        val current = instance
        if (current != null) {
            return current
        }

        return synchronized(this) {
            val existing = instance
            if (existing != null) {
                existing
            } else {
                // If creator throws, nothing is stored, so the next caller tries again;
                // tryGetInstance records that error and returns null.
                val created = creator!!(arg1, arg2)
                instance = created
                creator = null
                created
            }
        }
    }

    fun tryGetInstance(arg1: A, arg2: B): T? {
        return try {
            getInstance(arg1, arg2)
        } catch (t: Throwable) {
            initError = t
            null
        }
    }
}
