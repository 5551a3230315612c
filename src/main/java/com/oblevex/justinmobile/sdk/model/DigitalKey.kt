package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.obscured.KeyTag
import com.oblevex.justinmobile.obscured.TagKey

/** A digital key: a set of key tags, one per tag id. */
class DigitalKey(tags: Collection<KeyTag> = emptyList()) {
    val tagSet: MutableSet<KeyTag> = LinkedHashSet(tags)

    fun getKeyTag(tagKey: TagKey): KeyTag? = tagSet.firstOrNull { it.key == tagKey }

    /** Replaces the tag with the same id, or adds it. */
    fun updateKeyTag(keyTag: KeyTag) {
        tagSet.removeAll { it.key == keyTag.key }
        tagSet.add(keyTag)
    }
}
