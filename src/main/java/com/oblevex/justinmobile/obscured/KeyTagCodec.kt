/*
 * Converts a digital key's tags between TLV bytes and a map keyed by TagKey. parseKeyTags decodes
 * the entries and seeds empty root and auth tags. It keeps card, lock and pin values as fixed tags
 * and unpacks office entries into generic tags with access flags. encodeKeyTags reverses this: it
 * writes fixed tags directly and wraps every other tag in an office entry whose first byte packs
 * the access flags. Auth, root and settings ids are reserved, so they are skipped when read, never
 * encoded, and stripped by removeKeyTags.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.UnlockingMode
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import kotlin.experimental.and

internal object KeyTagCodec {
    private val logger =
        LoggerFactory.getLogger(KeyTagCodec::class.java)

    /**
     * Every method here checks reserved ids by byte content, so any array with the same bytes
     * matches.
     */
    private val reservedTagIds = listOf(
        KeyTagIds.AUTH_TAG_ID,
        KeyTagIds.ROOT_TAG_ID,
        KeyTagIds.SETTINGS_TAG_ID
    )

    fun isReservedTag(bytes: ByteArray): Boolean =
        reservedTagIds.any { tagId ->
            bytes.contentEquals(tagId)
        }

    @JvmStatic
    @Throws(JustinException::class)
    fun parseKeyTags(data: ByteArray?): Map<TagKey, KeyTag> {
        val parsedKeyTags: MutableMap<TagKey, KeyTag> = ConcurrentHashMap()
        val codec = TlvCodec()

        val tagEntries: List<TagEntry> = try {
            // A null array fails the !! inside this try, so null input, like malformed TLV, ends
            // as error 402.
            codec.decode(data!!)
        } catch (e: Exception) {
            throw JustinException(402)
        }

        // Reset access fields for all internal keys (default behaviour)
        var defaultInternalTagAccesses: MutableList<KeyTag.KeyTagAccess> = ArrayList()
        // Root and auth are seeded with an empty value, writable without security and not fixed.
        // Each gets its own access list, so the two tags never share one.
        defaultInternalTagAccesses.add(KeyTag.KeyTagAccess.WRITABLE)
        defaultInternalTagAccesses.add(KeyTag.KeyTagAccess.WRITE_WITHOUT_SECURITY)
        val rootTag =
            KeyTag(TagKey(KeyTagIds.ROOT_TAG_ID), byteArrayOf(), defaultInternalTagAccesses, false)
        parsedKeyTags[rootTag.key] = rootTag
        defaultInternalTagAccesses = ArrayList()
        defaultInternalTagAccesses.add(KeyTag.KeyTagAccess.WRITABLE)
        defaultInternalTagAccesses.add(KeyTag.KeyTagAccess.WRITE_WITHOUT_SECURITY)
        val authTag =
            KeyTag(TagKey(KeyTagIds.AUTH_TAG_ID), byteArrayOf(), defaultInternalTagAccesses, false)
        parsedKeyTags[authTag.key] = authTag
        var i = 0
        val parsedDataSize = tagEntries.size
        while (i < parsedDataSize) {
            val tagEntry = tagEntries[i]
            val tagAccesses: MutableList<KeyTag.KeyTagAccess> = ArrayList()
            val decodedTagName =
                ByteEncoding.decodeBytes(ByteUtils.toBytes(tagEntry.name))
            // Check item is a dynamic reserved tag
            if (decodedTagName?.let { isReservedTag(it) } == true) {
                // Reserved names in the input are dropped, so the seeded root and auth tags are
                // never replaced by values read from data.
                i++;
                continue
            }
            // Card, lock and pin keep their raw value, an empty access list and the fixed flag, so
            // encodeKeyTags writes them back as top-level entries. A repeated entry overwrites the
            // earlier one. Names matching none of the ids checked in this loop are ignored.
            if (decodedTagName?.contentEquals(KeyTagIds.CARD_TAG_ID) == true) {
                val cardTag: KeyTag =
                    KeyTag(TagKey(KeyTagIds.CARD_TAG_ID), tagEntry.value, tagAccesses, true)
                parsedKeyTags[cardTag.key] = cardTag
                i++
                continue
            }
            if (decodedTagName?.contentEquals(KeyTagIds.LOCK_TAG_ID) == true) {
                val lockTag: KeyTag =
                    KeyTag(TagKey(KeyTagIds.LOCK_TAG_ID), tagEntry.value, tagAccesses, true)
                parsedKeyTags[lockTag.key] = lockTag
                i++
                continue
            }
            if (decodedTagName?.contentEquals(KeyTagIds.PIN_TAG_ID) == true) {
                val pinTag: KeyTag =
                    KeyTag(TagKey(KeyTagIds.PIN_TAG_ID), tagEntry.value, tagAccesses, true)
                parsedKeyTags[pinTag.key] = pinTag
                i++
                continue
            }
            // An office entry carries one packed tag: byte 0 holds access flags and the rest holds
            // a TLV list.
            if (decodedTagName?.contentEquals(KeyTagIds.OFFICE_TAG_ID) == true) {
                // An access is added only when every bit of its mask is set in byte 0, reversing
                // the OR in encodeKeyTags. An empty value fails the [0] read and ends in the catch
                // below.
                try {
                    // Decode key tag (name and value)
                    val packedAccesses = tagEntry.value[0]

                    // Decode key tag access
                    if ((KeyTag.KeyTagAccess.WRITE_WITHOUT_SECURITY.maskVal and packedAccesses)
                        == KeyTag.KeyTagAccess.WRITE_WITHOUT_SECURITY.maskVal
                    ) {
                        tagAccesses.add(KeyTag.KeyTagAccess.WRITE_WITHOUT_SECURITY)
                    }
                    if ((KeyTag.KeyTagAccess.READ_WITHOUT_SECURITY.maskVal and packedAccesses)
                        == KeyTag.KeyTagAccess.READ_WITHOUT_SECURITY.maskVal
                    ) {
                        tagAccesses.add(KeyTag.KeyTagAccess.READ_WITHOUT_SECURITY)
                    }
                    if ((KeyTag.KeyTagAccess.WRITABLE.maskVal and packedAccesses)
                        == KeyTag.KeyTagAccess.WRITABLE.maskVal
                    ) {
                        tagAccesses.add(KeyTag.KeyTagAccess.WRITABLE)
                    }
                    if ((KeyTag.KeyTagAccess.READABLE.maskVal and packedAccesses)
                        == KeyTag.KeyTagAccess.READABLE.maskVal
                    ) {
                        tagAccesses.add(KeyTag.KeyTagAccess.READABLE)
                    }
                    if ((KeyTag.KeyTagAccess.REMOVE_IF_ABSENT.maskVal and packedAccesses)
                        == KeyTag.KeyTagAccess.REMOVE_IF_ABSENT.maskVal
                    ) {
                        tagAccesses.add(KeyTag.KeyTagAccess.REMOVE_IF_ABSENT)
                    }
                    if ((KeyTag.KeyTagAccess.OVERWRITE_IF_PRESENT.maskVal and packedAccesses)
                        == KeyTag.KeyTagAccess.OVERWRITE_IF_PRESENT.maskVal
                    ) {
                        tagAccesses.add(KeyTag.KeyTagAccess.OVERWRITE_IF_PRESENT)
                    }

                    // Decoding from offset 1 skips the flag byte. A failure throws 402, which the
                    // outer catch turns into a logged, dropped entry.
                    val decodedReqValue: List<TagEntry> = try {
                        codec.decode(tagEntry.value, 1)
                    } catch (e: Exception) {
                        throw JustinException(402)
                    }
                    // Only a nested list of exactly one entry yields a tag; zero or several
                    // entries are ignored.
                    if (decodedReqValue.size == 1) {
                        val entry = decodedReqValue[0]
                        // Create generic tag
                        val keyTagKey = TagKey(ByteEncoding.decodeBytes(ByteUtils.toBytes(entry.name)))
                        // A reserved name inside an office entry is skipped like a top-level one.
                        if (isReservedTag(ByteEncoding.decodeBytes(ByteUtils.toBytes(entry.name)))) {
                            i++;
                            continue
                        };
                        // Keys already stored win: a second office entry with the same name is
                        // ignored, and no office entry replaces card, lock, pin, root or auth.
                        val containsKey =
                            parsedKeyTags.keys.any { it == keyTagKey }

                        // Validity checks
                        if (!keyTagKey.bytes.contentEquals(KeyTagIds.CARD_TAG_ID) &&
                            !keyTagKey.bytes.contentEquals(KeyTagIds.LOCK_TAG_ID) &&
                            !keyTagKey.bytes.contentEquals(KeyTagIds.PIN_TAG_ID) &&
                            !containsKey
                        ) {

                            // Create generic (non-extended) key tag
                            val keyTag: KeyTag =
                                KeyTag(keyTagKey, entry.value, tagAccesses, false)
                            // Office tags are stored as not fixed, so encodeKeyTags wraps them in
                            // office entries again.
                            parsedKeyTags[keyTag.key] = keyTag
                        }
                    }
                } catch (ex: Exception) {
                    // Any failure in this entry is logged and the entry dropped, and parsing
                    // continues.
                    logger.error("Error adding general purpose tags", ex)
                }
            }
            i++
        }
        // Card, lock and pin are mandatory. For example, data holding only card and lock entries
        // passes the loop but fails here with 402.
        if (!parsedKeyTags.containsKey(TagKey(KeyTagIds.CARD_TAG_ID)) ||
            !parsedKeyTags.containsKey(TagKey(KeyTagIds.LOCK_TAG_ID)) ||
            !parsedKeyTags.containsKey(TagKey(KeyTagIds.PIN_TAG_ID))
        ) {
            throw JustinException(402)
        }
        return parsedKeyTags
    }

    @JvmStatic
    fun encodeKeyTags(key: Map<TagKey, KeyTag>): String {
        // Keys are sorted, so output order follows TagKey ordering rather than map iteration
        // order.
        val codec = TlvCodec();

        // Loop for key tags
        val tagKeys = key.keys.sorted();
        val tagEntries = mutableListOf<TagEntry>()
        for (tagKey in tagKeys) {
            val keyTag = key[tagKey]!!;

            // Check key tag name & not reserved
            if (isReservedTag(keyTag.key.bytes)) continue

            // Check if we must send a TLV tag or a list of them into an office tag entry
            if (keyTag.isFixed) {
                tagEntries.add(
                    TagEntry(
                        ByteEncoding.encodeTagName(keyTag.key.bytes),
                        keyTag.value
                    )
                );
            } else {
                // Encode key tag
                val encodedKeyTag =
                    codec.encode(
                        arrayListOf(
                            TagEntry(
                                ByteEncoding.encodeTagName(keyTag.key.bytes),
                                keyTag.value
                            )
                        )
                    );

                // Tag accesses
                val tagAccesses: Array<KeyTag.KeyTagAccess> = keyTag.accesses.toTypedArray();
                // The accesses are ORed into one flag byte; for example, masks 0x01 and 0x04 give
                // 0x05.
                var packedAccesses: Byte = 0;
                for (tagAccess in tagAccesses) packedAccesses =
                    (packedAccesses.toInt() or tagAccess.maskVal.toInt()).toByte();
                // The office value is the flag byte then the one-entry TLV, the layout
                // parseKeyTags reads back from offset 1.
                tagEntries.add(
                    TagEntry(
                        ByteEncoding.encodeTagName(KeyTagIds.OFFICE_TAG_ID),
                        packedAccesses.prependTo(encodedKeyTag)
                    )
                );
            }
        }
        val encodedTlv =
            codec.encode(tagEntries)
        return ByteEncoding.encodeToString(encodedTlv)
    }

    /**
     * Strips auth, root and settings tags from the key's tag set; all other tags stay.
     */
    fun removeKeyTags(digitalKey: DigitalKey) {
        digitalKey.tagSet.removeAll { isReservedTag(it.key.bytes) }
    }

    /**
     * Only OFFICE_MODE changes the key: it stores a readable, non-fixed settings tag whose
     * one-byte value is the mode's type. Because settings is reserved, encodeKeyTags never writes
     * this tag and removeKeyTags removes it.
     */
    fun updateUnlockingTag(digitalKey: DigitalKey, unlockingMode: UnlockingMode) {
        when (unlockingMode) {
            UnlockingMode.OFFICE_MODE -> {
                val accesses: MutableList<KeyTag.KeyTagAccess> =
                    ArrayList()
                accesses.add(KeyTag.KeyTagAccess.READABLE)
                val key: KeyTag = KeyTag(
                    TagKey(KeyTagIds.SETTINGS_TAG_ID),
                    byteArrayOf(unlockingMode.type.toByte()), accesses, false
                )
                digitalKey.updateKeyTag(key)
            }
            else -> {}
        }
    }
}
