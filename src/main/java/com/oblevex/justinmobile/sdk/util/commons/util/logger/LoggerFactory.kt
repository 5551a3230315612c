package com.oblevex.justinmobile.sdk.util.commons.util.logger

import android.util.Log
import com.oblevex.justinmobile.obscured.LogTags

interface ILogger {
    fun debug(message: String)
    fun info(message: String)
    fun error(message: String)
    fun error(message: String, t: Throwable)
}

/** Loggers over android.util.Log, tagged with LogTags.tagOf(class). */
object LoggerFactory {
    @JvmStatic
    fun getLogger(clazz: Class<*>): ILogger {
        val tag = LogTags.tagOf(clazz)
        return object : ILogger {
            override fun debug(message: String) { Log.d(tag, message) }
            override fun info(message: String) { Log.i(tag, message) }
            override fun error(message: String) { Log.e(tag, message) }
            override fun error(message: String, t: Throwable) { Log.e(tag, message, t) }
        }
    }
}
