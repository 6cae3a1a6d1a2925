/*
 * Routes every call made through the static Log facade to a set of attached LogInstance sinks.
 * Each public static method hands its arguments to loggersDelegate, an internal LogInstance that
 * loops over the volatile loggersAsArray snapshot and calls the same overload on each attached
 * instance. Inside each instance, the level methods funnel into prepareLog or prepareLogF. Those
 * two filter the call with isLoggable, drop calls that have nothing to record, and build a
 * LogBundle for the subclass's abstract log(bundle). attach and detach change loggerInstances
 * under that list's own lock and then republish the array, so logging threads read a consistent
 * snapshot without locking.
 */
package com.renrivo.utilities.logger

import java.util.Collections
import java.util.UUID
import org.jetbrains.annotations.NonNls

object Log {

    const val MAX_TAG_LENGTH = 23
    const val MAX_LOG_LENGTH = 4000

    /**
     * Master list of attached instances. Every read and write of it happens while holding this
     * list's monitor, and each change is followed by rebuilding loggersAsArray. The same instance
     * may appear more than once, in which case it receives each call once per entry.
     */
    private val loggerInstances: MutableList<LogInstance> = ArrayList()

    /**
     * Fan-out instance behind every static method. Each entry point reads loggersAsArray once and
     * calls the same overload on every element in attachment order, so a concurrent attach or
     * detach does not disturb a loop already running. An exception thrown by one instance leaves
     * the call, and the later instances are not reached. No filtering happens here, because these
     * overrides never reach prepareLog; each attached instance filters for itself.
     */
    private val loggersDelegate: LogInstance = object : LogInstance() {

        override fun v(tag: String, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.v(tag, message, data)
            }
        }

        override fun v(tag: String, t: Throwable?, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.v(tag, t, message, data)
            }
        }

        override fun v(tag: String, t: Throwable) {
            loggersAsArray.forEach {
                it?.v(tag, t)
            }
        }

        // The vararg must be re-spread with * so each instance receives the original arguments
        // rather than a single array argument.
        override fun vF(tag: String, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.vF(tag, message, *args)
            }
        }

        override fun vF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.vF(tag, t, message, *args)
            }
        }


        override fun d(tag: String, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.d(tag, message, data)
            }
        }

        override fun d(tag: String, t: Throwable?, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.d(tag, t, message, data)
            }
        }

        override fun d(tag: String, t: Throwable) {
            loggersAsArray.forEach {
                it?.d(tag, t)
            }
        }

        override fun dF(tag: String, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.dF(tag, message, *args)
            }
        }

        override fun dF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.dF(tag, t, message, *args)
            }
        }


        override fun i(tag: String, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.i(tag, message, data)
            }
        }

        override fun i(tag: String, t: Throwable?, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.i(tag, t, message, data)
            }
        }

        override fun i(tag: String, t: Throwable) {
            loggersAsArray.forEach {
                it?.i(tag, t)
            }
        }

        override fun iF(tag: String, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.iF(tag, message, *args)
            }
        }

        override fun iF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.iF(tag, t, message, *args)
            }
        }


        override fun w(tag: String, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.w(tag, message, data)
            }
        }

        override fun w(tag: String, t: Throwable?, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.w(tag, t, message, data)
            }
        }

        override fun w(tag: String, t: Throwable) {
            loggersAsArray.forEach {
                it?.w(tag, t)
            }
        }

        override fun wF(tag: String, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.wF(tag, message, *args)
            }
        }

        override fun wF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.wF(tag, t, message, *args)
            }
        }


        override fun e(tag: String, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.e(tag, message, data)
            }
        }

        override fun e(tag: String, t: Throwable?, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.e(tag, t, message, data)
            }
        }

        override fun e(tag: String, t: Throwable) {
            loggersAsArray.forEach {
                it?.e(tag, t)
            }
        }

        override fun eF(tag: String, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.eF(tag, message, *args)
            }
        }

        override fun eF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.eF(tag, t, message, *args)
            }
        }


        override fun wtf(tag: String, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.wtf(tag, message, data)
            }
        }

        override fun wtf(tag: String, t: Throwable?, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.wtf(tag, t, message, data)
            }
        }

        override fun wtf(tag: String, t: Throwable) {
            loggersAsArray.forEach {
                it?.wtf(tag, t)
            }
        }

        override fun wtfF(tag: String, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.wtfF(tag, message, *args)
            }
        }

        override fun wtfF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.wtfF(tag, t, message, *args)
            }
        }


        override fun log(level: Int, tag: String, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.log(level, tag, message, data)
            }
        }

        override fun log(level: Int, tag: String, t: Throwable?, message: String?, data: LogData?) {
            loggersAsArray.forEach {
                it?.log(level, tag, t, message, data)
            }
        }

        override fun log(level: Int, tag: String, t: Throwable) {
            loggersAsArray.forEach {
                it?.log(level, tag, t)
            }
        }

        override fun logF(level: Int, tag: String, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.logF(level, tag, message, *args)
            }
        }

        override fun logF(level: Int, tag: String, t: Throwable?, message: String?, vararg args: Any) {
            loggersAsArray.forEach {
                it?.logF(level, tag, t, message, *args)
            }
        }


        // Through the delegate this is never reached, since every overload that would build a
        // bundle is overridden above to forward instead; reaching it raises AssertionError.
        override fun log(bundle: LogBundle) {
            throw AssertionError("Missing override for Log method.")
        }

        override fun flush() {
            loggersAsArray.forEach {
                it?.flush()
            }
        }

        // Closes every attached instance but leaves it in loggerInstances, so later calls still
        // reach it unless it is detached.
        override fun close() {
            loggersAsArray.forEach {
                it?.close()
            }
        }
    }


    /**
     * Message-only overloads pass null data. With a null message such a call records nothing,
     * because prepareLog needs a message, a throwable or data.
     */
    @JvmStatic
    fun v(@NonNls tag: String, message: String?) {
        loggersDelegate.v(tag, message, null)
    }

    @JvmStatic
    fun v(@NonNls tag: String, message: String?, data: LogData?) {
        loggersDelegate.v(tag, message, data)
    }

    /**
     * Throwable-only overloads reach prepareLogF with a null message, so the non-null throwable
     * alone is enough to produce a bundle.
     */
    @JvmStatic
    fun v(@NonNls tag: String, t: Throwable) {
        loggersDelegate.v(tag, t)
    }

    @JvmStatic
    fun v(@NonNls tag: String, t: Throwable?, message: String?) {
        loggersDelegate.v(tag, t, message, null)
    }

    @JvmStatic
    fun v(@NonNls tag: String, t: Throwable?, message: String?, data: LogData?) {
        loggersDelegate.v(tag, t, message, data)
    }

    /**
     * Formatting overloads apply args with String.format only when both the message and args are
     * non-empty. LogData cannot be passed on this path.
     */
    @JvmStatic
    fun vF(@NonNls tag: String, message: String?, vararg args: Any) {
        loggersDelegate.vF(tag, message, *args)
    }

    @JvmStatic
    fun vF(@NonNls tag: String, t: Throwable?, message: String?, vararg args: Any) {
        loggersDelegate.vF(tag, t, message, *args)
    }


    @JvmStatic
    fun d(@NonNls tag: String, t: Throwable) {
        loggersDelegate.d(tag, t)
    }

    @JvmStatic
    fun d(@NonNls tag: String, message: String?) {
        loggersDelegate.d(tag, message, null)
    }

    @JvmStatic
    fun d(@NonNls tag: String, message: String?, data: LogData?) {
        loggersDelegate.d(tag, message, data)
    }

    @JvmStatic
    fun d(@NonNls tag: String, t: Throwable?, message: String?) {
        loggersDelegate.d(tag, t, message, null)
    }

    @JvmStatic
    fun d(@NonNls tag: String, t: Throwable?, message: String?, data: LogData?) {
        loggersDelegate.d(tag, t, message, data)
    }

    @JvmStatic
    fun dF(@NonNls tag: String, message: String?, vararg args: Any) {
        loggersDelegate.dF(tag, message, *args)
    }

    @JvmStatic
    fun dF(@NonNls tag: String, t: Throwable?, message: String?, vararg args: Any) {
        loggersDelegate.dF(tag, t, message, *args)
    }



    @JvmStatic
    fun i(@NonNls tag: String, t: Throwable) {
        loggersDelegate.i(tag, t)
    }

    @JvmStatic
    fun i(@NonNls tag: String, message: String?) {
        loggersDelegate.i(tag, message, null)
    }

    @JvmStatic
    fun i(@NonNls tag: String, message: String?, data: LogData?) {
        loggersDelegate.i(tag, message, data)
    }

    @JvmStatic
    fun i(@NonNls tag: String, t: Throwable?, message: String?) {
        loggersDelegate.i(tag, t, message, null)
    }

    @JvmStatic
    fun i(@NonNls tag: String, t: Throwable?, message: String?, data: LogData?) {
        loggersDelegate.i(tag, t, message, data)
    }

    @JvmStatic
    fun iF(@NonNls tag: String, message: String?, vararg args: Any) {
        loggersDelegate.iF(tag, message, *args)
    }

    @JvmStatic
    fun iF(@NonNls tag: String, t: Throwable?, message: String?, vararg args: Any) {
        loggersDelegate.iF(tag, t, message, *args)
    }



    @JvmStatic
    fun w(@NonNls tag: String, t: Throwable) {
        loggersDelegate.w(tag, t)
    }

    @JvmStatic
    fun w(@NonNls tag: String, message: String?) {
        loggersDelegate.w(tag, message, null)
    }

    @JvmStatic
    fun w(@NonNls tag: String, message: String?, data: LogData?) {
        loggersDelegate.w(tag, message, data)
    }

    @JvmStatic
    fun w(@NonNls tag: String, t: Throwable?, message: String?) {
        loggersDelegate.w(tag, t, message, null)
    }

    @JvmStatic
    fun w(@NonNls tag: String, t: Throwable?, message: String?, data: LogData?) {
        loggersDelegate.w(tag, t, message, data)
    }

    @JvmStatic
    fun wF(@NonNls tag: String, message: String?, vararg args: Any) {
        loggersDelegate.wF(tag, message, *args)
    }

    @JvmStatic
    fun wF(@NonNls tag: String, t: Throwable?, message: String?, vararg args: Any) {
        loggersDelegate.wF(tag, t, message, *args)
    }



    /**
     * Error calls carry android.util.Log.ERROR (6) into each instance, which is above the default
     * DEBUG threshold checked in isLoggable.
     */
    @JvmStatic
    fun e(@NonNls tag: String, t: Throwable) {
        loggersDelegate.e(tag, t)
    }

    @JvmStatic
    fun e(@NonNls tag: String, message: String?) {
        loggersDelegate.e(tag, message, null)
    }

    @JvmStatic
    fun e(@NonNls tag: String, message: String?, data: LogData?) {
        loggersDelegate.e(tag, message, data)
    }

    @JvmStatic
    fun e(@NonNls tag: String, t: Throwable?, message: String?) {
        loggersDelegate.e(tag, t, message, null)
    }

    @JvmStatic
    fun e(@NonNls tag: String, t: Throwable?, message: String?, data: LogData?) {
        loggersDelegate.e(tag, t, message, data)
    }

    @JvmStatic
    fun eF(@NonNls tag: String, message: String?, vararg args: Any) {
        loggersDelegate.eF(tag, message, *args)
    }

    @JvmStatic
    fun eF(@NonNls tag: String, t: Throwable?, message: String?, vararg args: Any) {
        loggersDelegate.eF(tag, t, message, *args)
    }



    /**
     * The wtf overloads differ from e only in the level they pass, android.util.Log.ASSERT (7),
     * the highest of the listed levels.
     */
    @JvmStatic
    fun wtf(@NonNls tag: String, t: Throwable) {
        loggersDelegate.wtf(tag, t)
    }

    @JvmStatic
    fun wtf(@NonNls tag: String, message: String?) {
        loggersDelegate.wtf(tag, message, null)
    }

    @JvmStatic
    fun wtf(@NonNls tag: String, message: String?, data: LogData?) {
        loggersDelegate.wtf(tag, message, data)
    }

    @JvmStatic
    fun wtf(@NonNls tag: String, t: Throwable?, message: String?) {
        loggersDelegate.wtf(tag, t, message, null)
    }

    @JvmStatic
    fun wtf(@NonNls tag: String, t: Throwable?, message: String?, data: LogData?) {
        loggersDelegate.wtf(tag, t, message, data)
    }

    @JvmStatic
    fun wtfF(@NonNls tag: String, message: String?, vararg args: Any) {
        loggersDelegate.wtfF(tag, message, *args)
    }

    @JvmStatic
    fun wtfF(@NonNls tag: String, t: Throwable?, message: String?, vararg args: Any) {
        loggersDelegate.wtfF(tag, t, message, *args)
    }



    /**
     * The level is passed through unchanged. Each instance applies isLoggable to it before
     * rangeLogLevel, so a level below minLogLevel is dropped before any adjustment.
     */
    @JvmStatic
    fun log(level: Int, @NonNls tag: String, t: Throwable) {
        loggersDelegate.log(level, tag, t)
    }



    @JvmStatic
    fun log(level: Int, @NonNls tag: String, message: String?) {
        loggersDelegate.log(level, tag, message, null)
    }

    @JvmStatic
    fun log(level: Int, @NonNls tag: String, message: String?, data: LogData?) {
        loggersDelegate.log(level, tag, message, data)
    }

    @JvmStatic
    fun log(level: Int, @NonNls tag: String, t: Throwable?, message: String?) {
        loggersDelegate.log(level, tag, t, message, null)
    }


    @JvmStatic
    fun log(level: Int, @NonNls tag: String, t: Throwable?, message: String?, data: LogData?) {
        loggersDelegate.log(level, tag, t, message, data)
    }

    @JvmStatic
    fun logF(level: Int, @NonNls tag: String, message: String?, vararg args: Any) {
        loggersDelegate.logF(level, tag, message, *args)
    }

    @JvmStatic
    fun logF(level: Int, @NonNls tag: String, t: Throwable?, message: String?, vararg args: Any) {
        loggersDelegate.logF(level, tag, t, message, *args)
    }


    /**
     * Forwards to every attached instance's flush in attachment order.
     */
    @JvmStatic
    fun flush() {
        loggersDelegate.flush()
    }

    @JvmStatic
    fun close() {
        loggersDelegate.close()
    }


    /**
     * Exposes the fan-out instance so code that expects a LogInstance can log to all attached
     * sinks. Passing it back to attach is rejected.
     */
    @JvmStatic
    fun asLogInstance() = loggersDelegate

    @JvmStatic
    fun attach(instance: LogInstance): UUID {
        // Attaching the delegate into itself would make every forwarded call loop back into the
        // same fan-out without end. require therefore throws IllegalArgumentException before
        // anything changes.
        require(instance != loggersDelegate) { "Cannot attach Timber into itself." }
        synchronized(loggerInstances) {
            loggerInstances.add(instance)
            // Publishes a fresh array instead of mutating the old one, so a loop already iterating
            // the previous snapshot keeps a stable view.
            loggersAsArray = loggerInstances.toTypedArray()
        }
        // The returned UID can later be given to detach(UUID) instead of keeping the instance
        // reference.
        return instance.getInstanceUID()
    }

    @JvmStatic
    fun attach(vararg instances: LogInstance) {
        // All arguments are checked before the lock is taken. A rejected argument therefore leaves
        // the list untouched rather than partly attached.
        for (instance in instances) {
            require(instance != loggersDelegate) { "Cannot attach LogInstance into itself." }
        }
        synchronized(loggerInstances) {
            loggerInstances.addAll(listOf(*instances))
            loggersAsArray = loggerInstances.toTypedArray()
        }
    }

    @JvmStatic
    fun detach(instance: LogInstance) {
        synchronized(loggerInstances) {
            // List.remove drops only the first matching entry, so an instance attached twice stays
            // attached once. An instance that is not present makes require throw
            // IllegalArgumentException, and both the list and the array stay unchanged.
            require(loggerInstances.remove(instance)) { "Cannot detach instance which is not planted: $instance" }
            loggersAsArray = loggerInstances.toTypedArray()
        }
    }

    @JvmStatic
    fun detach(instanceUid: UUID) {
        synchronized(loggerInstances) {
            // Removes every entry with this UID, including duplicates of one instance. An unknown
            // UID is ignored without error.
            loggerInstances.removeAll { it.getInstanceUID() == instanceUid }
            loggersAsArray = loggerInstances.toTypedArray()
        }
    }

    @JvmStatic
    fun detachAll() {
        synchronized(loggerInstances) {
            loggerInstances.clear()
            // No attached instances remain, so every later call through the delegate does nothing
            // until attach is called again.
            loggersAsArray = emptyArray()
        }
    }

    @JvmStatic
    fun loggers(): List<LogInstance> {
        synchronized(loggerInstances) {
            // Returns a copy wrapped read-only. Callers cannot change the attached set through it,
            // and later attaches or detaches do not show in it.
            return Collections.unmodifiableList(ArrayList(loggerInstances))
        }
    }

    @JvmStatic
    fun size() = synchronized(loggerInstances) {
        loggerInstances.size
    }


    @Volatile
    internal var loggersAsArray = emptyArray<LogInstance>()

    // Levels: 2 verbose, 3 debug, 4 info, 5 warn, 6 error, 7 assert
    @JvmStatic
    var minLogLevel = android.util.Log.DEBUG

    /**
     * Base class for sinks. Subclasses implement log(bundle), flush and close. The level methods
     * all end in prepareLog or prepareLogF, which decide whether a bundle is built at all.
     */
    abstract class LogInstance {

        /**
         * Random identity, fixed for the life of the instance. attach returns it, and detach(UUID)
         * matches on it.
         */
        private val instanceUID = UUID.randomUUID()!!

        fun getInstanceUID() = instanceUID

        /**
         * Each family maps to one android.util.Log constant: v VERBOSE, d DEBUG, i INFO, w WARN, e
         * ERROR, wtf ASSERT. The data overloads go through prepareLog; the F overloads and the
         * throwable-only overload go through prepareLogF.
         */
        open fun v(tag: String, message: String?, data: LogData?) {
            prepareLog(android.util.Log.VERBOSE, tag, message, null, data)
        }

        open fun v(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(android.util.Log.VERBOSE, tag, message, t, data)
        }

        /**
         * Passes a null message, so prepareLogF keeps the call only because t is non-null.
         */
        open fun v(tag: String, t: Throwable) {
            prepareLogF(android.util.Log.VERBOSE, tag, t, null)
        }

        open fun vF(tag: String, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.VERBOSE, tag, null, message, *args)
        }

        open fun vF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.VERBOSE, tag, t, message, *args)
        }


        open fun d(tag: String, message: String?, data: LogData?) {
            prepareLog(android.util.Log.DEBUG, tag, message, null, data)
        }

        open fun d(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(android.util.Log.DEBUG, tag, message, t, data)
        }

        open fun d(tag: String, t: Throwable) {
            prepareLogF(android.util.Log.DEBUG, tag, t, null)
        }

        open fun dF(tag: String, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.DEBUG, tag, null, message, *args)
        }

        open fun dF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.DEBUG, tag, t, message, *args)
        }


        open fun i(tag: String, message: String?, data: LogData?) {
            prepareLog(android.util.Log.INFO, tag, message, null, data)
        }

        open fun i(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(android.util.Log.INFO, tag, message, t, data)
        }

        open fun i(tag: String, t: Throwable) {
            prepareLogF(android.util.Log.INFO, tag, t, null)
        }

        open fun iF(tag: String, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.INFO, tag, null, message, *args)
        }

        open fun iF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.INFO, tag, t, message, *args)
        }



        open fun w(tag: String, message: String?, data: LogData?) {
            prepareLog(android.util.Log.WARN, tag, message, null, data)
        }

        open fun w(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(android.util.Log.WARN, tag, message, t, data)
        }

        open fun w(tag: String, t: Throwable) {
            prepareLogF(android.util.Log.WARN, tag, t, null)
        }

        open fun wF(tag: String, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.WARN, tag, null, message, *args)
        }

        open fun wF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.WARN, tag, t, message, *args)
        }



        open fun e(tag: String, message: String?, data: LogData?) {
            prepareLog(android.util.Log.ERROR, tag, message, null, data)
        }

        open fun e(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(android.util.Log.ERROR, tag, message, t, data)
        }

        open fun e(tag: String, t: Throwable) {
            prepareLogF(android.util.Log.ERROR, tag, t, null)
        }

        open fun eF(tag: String, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.ERROR, tag, null, message, *args)
        }

        open fun eF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.ERROR, tag, t, message, *args)
        }



        open fun wtf(tag: String, message: String?, data: LogData?) {
            prepareLog(android.util.Log.ASSERT, tag, message, null, data)
        }

        open fun wtf(tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(android.util.Log.ASSERT, tag, message, t, data)
        }

        open fun wtf(tag: String, t: Throwable) {
            prepareLogF(android.util.Log.ASSERT, tag, t, null)
        }

        open fun wtfF(tag: String, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.ASSERT, tag, null, message, *args)
        }

        open fun wtfF(tag: String, t: Throwable?, message: String?, vararg args: Any) {
            prepareLogF(android.util.Log.ASSERT, tag, t, message, *args)
        }



        /**
         * The generic variants take the level as given. Any int is accepted and passed unchanged
         * to isLoggable and rangeLogLevel.
         */
        open fun log(level: Int, tag: String, message: String?, data: LogData?) {
            prepareLog(level, tag, message, null, data)
        }

        open fun log(level: Int, tag: String, t: Throwable?, message: String?, data: LogData?) {
            prepareLog(level, tag, message, t, data)
        }

        open fun log(level: Int, tag: String, t: Throwable) {
            prepareLogF(level, tag, t, null)
        }

        open fun logF(level: Int, tag: String, message: String?, vararg args: Any) {
            prepareLogF(level, tag, null, message, *args)
        }

        open fun logF(level: Int, tag: String, t: Throwable?, message: String?, vararg args: Any) {
            prepareLogF(level, tag, t, message, *args)
        }


        /**
         * Shared threshold check. With minLogLevel at its default DEBUG (3), a VERBOSE (2) call
         * gives 2 >= 3, which is false, so it is dropped, while WARN (5) passes. minLogLevel is a
         * global on Log, so changing it affects every instance that keeps this implementation.
         */
        open fun isLoggable(level: Int): Boolean {
            return level >= minLogLevel
        }

        /**
         * Per-tag hook used by prepareLog and prepareLogF. The default ignores the tag; subclasses
         * override it to filter by tag.
         */
        open fun isLoggable(tag: String?, priority: Int): Boolean {
            return isLoggable(priority)
        }

        private fun prepareLog(level: Int, tag: String, message: String?, t: Throwable?, data: LogData?) {
            // Filtering runs first, so a rejected call skips reading the clock and building the
            // bundle.
            if (!isLoggable(tag, level)) return
            val logLevel = level.rangeLogLevel()
            val timeStamp = System.currentTimeMillis()
            // An empty tag is stored as null in the bundle.
            val bundleTag = tag.ifEmpty { null }

            // A null message is accepted only when a throwable or data is present; with all three
            // null the method returns and log is never called. An empty message is not null, so it
            // is kept as it is.
            val bundleMsg: String? = message ?: run {
                if(t == null && data == null){
                    return
                }
                null
            }

            log(LogBundle(logLevel, timeStamp, bundleTag, bundleMsg, t, data))
        }

        private fun prepareLogF(level: Int, tag: String, t: Throwable?, message: String?, vararg args: Any) {
            if (!isLoggable(tag, level)) return
            val logLevel = level.rangeLogLevel()
            val timeStamp = System.currentTimeMillis()
            val bundleTag = tag.ifEmpty { null }

            // Here null and empty messages are treated alike: both become a null bundle message,
            // and the call is kept only if t is non-null. For example, wF("T", "", 1) records
            // nothing, while w("T", ex) records ex with no message.
            val bundleMsg = if(message.isNullOrEmpty()){
                if(t == null) return
                null
            }else{
                // args is passed as the array itself, which matches formatMessage's Array
                // parameter.
                formatMessage(message, args)
            }

            // Bundles built on the formatting path never carry LogData.
            log(LogBundle(logLevel, timeStamp, bundleTag, bundleMsg, t, null))
        }


        /**
         * Overridable formatter. A message with no args is returned unformatted, so a literal such
         * as "50%" passes through as is. With args, formatMessage("id=%d", [7]) gives "id=7". A
         * pattern that does not match its args makes String.format throw IllegalFormatException,
         * which propagates out of the logging call.
         */
        protected open fun formatMessage(message: String?, args: Array<out Any>): String? {
            return if (message.isNullOrEmpty() || args.isEmpty()) message else String.format(message, *args)
        }

        /**
         * Receives each bundle that passed filtering. It runs on the thread that made the log
         * call, after the level has gone through rangeLogLevel.
         */
        protected abstract fun log(bundle: LogBundle)

        abstract fun flush()

        abstract fun close()



        /**
         * Read-only record of one call, handed to log(bundle). It is protected, so only subclasses
         * see it. level is the value after rangeLogLevel, and timeStamp is
         * System.currentTimeMillis taken during preparation.
         */
        protected  class LogBundle(lv: Int, ts: Long, tg: String?, msg: String?, t: Throwable?, d: LogData?) {
            val level: Int = lv
            val timeStamp = ts
            val tag: String?  = tg
            val message: String? = msg
            val throwable: Throwable? = t
            // Holds the LogData as a mutable map, or null when the call gave no data.
            val data: MutableMap<String, Any?>? = d?.toMutableMap()


            // Returns null when the bundle carries no data; otherwise the pretty flag is passed on
            // to toJson.
            fun dataAsJson(pretty: Boolean): String? = data?.toJson(pretty)
        }


    }

}
