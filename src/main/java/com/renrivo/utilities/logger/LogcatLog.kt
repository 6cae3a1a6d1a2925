package com.renrivo.utilities.logger

import android.os.Build
import com.renrivo.utilities.logger.Log.LogInstance
import com.renrivo.utilities.logger.Log.LogInstance.LogBundle

/**
 * Logs into the android logcat system.
 * Messages longer than 4000 characters are split at line breaks
 * into chunks of at most 4000 characters.
 * @param pretty if set to true the appended data will be pretty formatted. Defaults to **true**.
 * @param defaultTag the tag that is used if no tag has been set. Defaults to **App**.
 */
class LogcatLog(private val pretty:Boolean = true, private val defaultTag:String = "App") : LogInstance() {

    private fun asSafeTag(tag : String?):String{
        val safeTag = tag ?: defaultTag
        // Before Android N, tags longer than 23 characters are rejected by logcat, so only older
        // devices get the shortened tag.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N && safeTag.length > 23){
            //Tag is too long
            //Simply remove most of the pkg and only leave abbreviations
            val packageEndIndex = safeTag.lastIndexOf('.')
            // With no dot, a leading dot or a trailing dot there is no usable package/name split,
            // so the tag is simply cut to 23 characters.
            if(packageEndIndex <= 0 || packageEndIndex >= safeTag.length-1)
                return safeTag.substring(0,23)
            val tagPkg = safeTag.substring(0,packageEndIndex).split(".")
            val tagSubName = safeTag.substring(packageEndIndex+1)
            val newPkg = StringBuilder(23)
            // Each package segment shrinks to its first character, e.g.
            // "com.example.app.MainActivity" becomes "c.e.a.MainActivity".
            tagPkg.forEach {
                if(it.length > 1) {
                    val tmpSubName = it.substring(0, 1)
                    newPkg.append(tmpSubName).append(".")
                }
                else
                    newPkg.append(it).append(".")
            }
            newPkg.append(tagSubName)
            // The class name itself may still be too long, so the result is cut to 23 characters
            // as a last step.
            return if(newPkg.length <= 23)
                newPkg.toString()
            else
                newPkg.toString().substring(0,23)

        }
        return safeTag
    }

    override fun flush() = Unit

    override fun log(bundle: LogBundle) {
        val tag = asSafeTag(bundle.tag)
        var message = bundle.message ?: ""
        if(bundle.data != null) message += "\n${bundle.dataAsJson(pretty)}"
        if(bundle.throwable != null) message += "\n${bundle.throwable.getStackTraceString()}"
        // Nothing is logged when there is no message, data or throwable.
        if(message.isEmpty()) return

        /*
         * Messages are logged in chunks of at most 4000 characters.
         */
        val maxItterations = message.length
        val maxLength = 4000

        if (maxItterations <= maxLength) {
            // ASSERT goes through wtf so that level keeps its own handling instead of plain
            // println.
            if(bundle.level == android.util.Log.ASSERT)
                android.util.Log.wtf(tag, message)
            else
                android.util.Log.println(bundle.level,tag, message)
            return
        }

        var i = 0
        while (i < maxItterations) {
            var secureLength: Int

            // getting next line break position. Beginn search at [i]
            // If no line break is found, use the end pos of the message
            secureLength = message.indexOf('\n', i)

            // if no line break is found till end of message, set secure pos at message istself
            if (secureLength == -1) secureLength = maxItterations

            // log the line in blocks of at most maxLength characters
            do {
                // A block ends at the next line break or after 4000 characters, whichever comes
                // first, so a line longer than 4000 characters is cut into several blocks, e.g.
                // 9000 characters give 4000, 4000, 1000.
                val blockEnd = Math.min(secureLength, i + maxLength)

                val tmpMsg = message.substring(i, blockEnd)

                if(bundle.level == android.util.Log.ASSERT)
                    android.util.Log.wtf(tag, tmpMsg)
                else
                    android.util.Log.println(bundle.level,tag, tmpMsg)

                // Advancing to blockEnd rather than by maxLength keeps the last block of a line
                // from passing its line break.
                i = blockEnd
            } while (i < secureLength)

            // skip the line break and continue looping
            i++
        }
    }

    override fun close() = Unit

    /**
     * Allows all messages to be logged.
     * Default logging behavior checks if the [LogBundle.level] is
     * mustby [LogcatLog.isLoggable] returning true.
     *
     * It is ment to use the built-in functionality passing
     * [LogBundle.level] to it and use it's result.
     *
     * However in this case you want to ignore it. And this one can be used then.
     *
     * @return A **LogInstance** that delegates [log][LogInstance.log], [flush][LogInstance.flush] and [close][LogInstance.close], but allow logging all loglevels.
     */
    fun withoutLevelCheck():LogInstance {
        val parent = this
        return object : LogInstance() {
            override fun log(bundle: LogBundle) {
                parent.log(bundle)
            }

            override fun flush() {
                parent.flush()
            }

            override fun close() {
                parent.close()
            }

            /**
             * Always true, so every level reaches the parent, whatever the parent's own isLoggable
             * says.
             */
            override fun isLoggable(level: Int): Boolean {
                return true
            }
        }
    }
}
