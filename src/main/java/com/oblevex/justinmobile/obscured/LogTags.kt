package com.oblevex.justinmobile.obscured

/**
 * Helper functions and constants for log tags.
 */
object LogTags {

    /** Maximum log tag length allowed by Android's logging class. */
    private const val MAX_LOG_TAG_CHARS = 23

    /**
     * Converts a class to a log tag built from its simple name.
     * Max log tag char length allowed is 23; longer tags are cut to their first 22 chars.
     */
    @JvmStatic
    fun tagOf(clazz: Class<*>): String {
        return truncateTag(clazz.simpleName)
    }

    @JvmStatic
    fun truncateTag(tag: String): String {
        // A 23-char name is kept whole, while 24 chars or more drop to their first 22.
        return if (tag.length > MAX_LOG_TAG_CHARS) {
            tag.substring(0, MAX_LOG_TAG_CHARS - 1)
        } else {
            tag
        }
    }
}
