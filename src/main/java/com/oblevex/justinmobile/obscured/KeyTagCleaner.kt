package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Defines a mechanism to clean different dynamic tags
 *
 */
interface KeyTagCleaner {
    /**
     * Returns a list of tag names to clean
     *
     * @return A list of tag names
     */
    fun getTagNames(): Array<String>

    /**
     * Cleans the digital key from all dynamic tags described in the [KeyTagCleaner.getTagNames]
     *
     * @param digitalKey Key from where we want to clean the tags
     */
    fun clearKeyTags(digitalKey: DigitalKey)
}
