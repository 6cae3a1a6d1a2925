/*
 * These helpers support logging by escaping strings for JSON, capturing a throwable's stack trace
 * as text, clamping log priorities and turning a string-keyed map into one JSON object. toJson
 * writes numbers, booleans, strings and UUIDs itself. It passes every other value, including null,
 * to tryConvert, which uses Jackson's ObjectMapper and returns a quoted message instead of
 * throwing.
 */
package com.renrivo.utilities.logger

import com.fasterxml.jackson.databind.ObjectMapper
import com.renrivo.utilities.helper.extensions.range
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID

internal fun String.safeJson() : String
{
    if (this.isEmpty())
        return ""

    // Backslashes are doubled first so that the backslashes added by later replacements are not
    // doubled again. Tabs become four spaces rather than an escape.
    return this
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\b", "\\b")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "    ")
}

fun Throwable.getStackTraceString(): String
{
    val writer = StringWriter(256)
    val printWriter = PrintWriter(writer, false)

    this.printStackTrace(printWriter)
    printWriter.flush()

    return writer.toString()
}

// clamps the value to the log priority range 2..7
fun Int.rangeLogLevel() : Int
{
    return this.range(android.util.Log.VERBOSE, android.util.Log.ASSERT)
}

fun Map<String, Any?>.toJson(pretty: Boolean = false): String
{
    // This capacity only presizes the buffer, and longer output still grows it.
    val builder = StringBuilder(100 * 1024)
    builder.append("{")

    if (pretty)
        builder.append("\n  ")

    var first = true

    for ((key, value) in this)
    {
        if (first)
            first = false
        else
        {
            builder.append(",")
            if (pretty)
                builder.append("\n  ")
        }

        // Keys are written unescaped; String values below are escaped with safeJson.
        builder.append("\"$key\":")

        if (value is Number || value is Boolean)
        {
            if (pretty)
                builder.append(" ")
            builder.append(value.toString())
            continue
        }

        if (value is String || value is UUID)
        {
            if (pretty)
                builder.append(" ")
            builder.append("\"${value.toString().safeJson()}\"")
            continue
        }

        val json = tryConvert(value, pretty)

        if (pretty)
        {
            builder.append(" ")
            // This indents nested pretty JSON by two spaces under its key, and it leaves two
            // trailing spaces before each newline.
            builder.append(json.replace("\n", "  \n  "))
        }
        else
            builder.append(json)
    }

    if (pretty)
        builder.append("\n")

    builder.append("}")
    return builder.toString()
}

fun tryConvert(value: Any?, pretty: Boolean) : String
{
    val mapper = ObjectMapper()

    if (value == null)
        return "null"

    // A type Jackson reports it cannot serialize becomes a quoted message string, so the
    // surrounding object stays valid JSON.
    if (!mapper.canSerialize(value.javaClass))
        return "\"Cannot serialize object: ${value.javaClass.name}\""

    return try
    {
        if (pretty)
            mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value)
        else
            mapper.writeValueAsString(value)
    }
    catch (ex: Exception)
    {
        System.err.println(ex.message)
        "\"Cannot serialize object: ${ex.message ?: "ERROR"}\""
    }
}
