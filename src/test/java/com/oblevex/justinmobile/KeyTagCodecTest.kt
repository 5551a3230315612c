/*
 * Checks KeyTagCodec round trips. encodeKeyTags turns a map of tags into a hex string, and
 * parseKeyTags reads the decoded bytes back into a map. The tests compare keys, values, access
 * lists and fixed flags. They also cover rejected input and the helpers that drop tags from a
 * DigitalKey and set its unlocking tag.
 */
package com.oblevex.justinmobile

import com.oblevex.justinmobile.obscured.HexUtils
import com.oblevex.justinmobile.obscured.KeyTag
import com.oblevex.justinmobile.obscured.KeyTag.KeyTagAccess.*
import com.oblevex.justinmobile.obscured.KeyTagCodec
import com.oblevex.justinmobile.obscured.KeyTagIds
import com.oblevex.justinmobile.obscured.TagKey
import com.oblevex.justinmobile.sdk.common.UnlockingMode
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyTagCodecTest {
    /**
     * A fixed tag with a one-byte value and no access rights.
     */
    private fun fixed(id: ByteArray, v: Int) = KeyTag(TagKey(id), byteArrayOf(v.toByte()), mutableListOf(), true)
    private val office = TagKey(byteArrayOf(0x0B))
    /**
     * The office tag carries 200 bytes, against the single byte of every other tag here.
     */
    private val tags = listOf(fixed(KeyTagIds.CARD_TAG_ID, 1), fixed(KeyTagIds.LOCK_TAG_ID, 2), fixed(KeyTagIds.PIN_TAG_ID, 3),
        KeyTag(office, ByteArray(200) { it.toByte() }, mutableListOf(READABLE, WRITE_WITHOUT_SECURITY), false),
        KeyTag(TagKey(KeyTagIds.SETTINGS_TAG_ID), byteArrayOf(9), mutableListOf(READABLE), false))

    @Test
    fun encodeThenParseGivesTheTagsBackWithoutReservedOnes() {
        val encoded = KeyTagCodec.encodeKeyTags(tags.associateBy { it.key })
        val parsed = KeyTagCodec.parseKeyTags(HexUtils.decode(encoded))
        // Parsing drops the settings tag and adds root and auth tags that were not in the input.
        assertEquals(setOf(KeyTagIds.CARD_TAG_ID, KeyTagIds.LOCK_TAG_ID, KeyTagIds.PIN_TAG_ID, KeyTagIds.ROOT_TAG_ID,
            KeyTagIds.AUTH_TAG_ID, office.bytes).map { TagKey(it) }.toSet(), parsed.keys)
        assertArrayEquals(tags[3].value, parsed[office]!!.value)
        assertEquals(setOf(READABLE, WRITE_WITHOUT_SECURITY), parsed[office]!!.accesses.toSet())
        assertTrue(parsed[TagKey(KeyTagIds.PIN_TAG_ID)]!!.isFixed)
        // Re-encoding the parsed map gives the identical string.
        assertEquals(encoded, KeyTagCodec.encodeKeyTags(parsed))
    }

    @Test
    fun idsWithTheLowFiveBitsSetReadBack() {
        // Each id has its low five bits all set (0x1F, 0x3F, 0x5F, 0xFF) and carries a one-byte
        // value equal to the id.
        val generic = listOf(0x1F, 0x3F, 0x5F, 0xFF).map { KeyTag(TagKey(byteArrayOf(it.toByte())), byteArrayOf(it.toByte()), mutableListOf(READABLE), false) }
        val parsed = KeyTagCodec.parseKeyTags(HexUtils.decode(KeyTagCodec.encodeKeyTags((tags + generic).associateBy { it.key })))
        for (tag in generic) assertArrayEquals(tag.value, parsed[tag.key]!!.value)
    }

    @Test
    fun missingPinOrBadDataIsError402() {
        val noPin = KeyTagCodec.encodeKeyTags(tags.filter { it.key != TagKey(KeyTagIds.PIN_TAG_ID) }.associateBy { it.key })
        // A full encoding without the PIN tag, three short bytes and null all fail with code 402.
        for (data in listOf(HexUtils.decode(noPin), byteArrayOf(0x01, 0x05, 0x00), null)) {
            assertEquals(402, assertThrows(JustinException::class.java) { KeyTagCodec.parseKeyTags(data) }.code)
        }
    }

    @Test
    fun removeAndUnlockingTag() {
        val key = DigitalKey(tags + KeyTag(TagKey(KeyTagIds.AUTH_TAG_ID), byteArrayOf(), mutableListOf(), false))
        // Removes auth and settings: 5 tags plus auth makes 6, less those 2 leaves 4, and
        // OFFICE_MODE then adds settings back with value 1, giving 5.
        KeyTagCodec.removeKeyTags(key)
        assertNull(key.getKeyTag(TagKey(KeyTagIds.AUTH_TAG_ID)))
        assertNull(key.getKeyTag(TagKey(KeyTagIds.SETTINGS_TAG_ID)))
        KeyTagCodec.updateUnlockingTag(key, UnlockingMode.OFFICE_MODE)
        assertArrayEquals(byteArrayOf(1), key.getKeyTag(TagKey(KeyTagIds.SETTINGS_TAG_ID))!!.value)
        assertEquals(5, key.tagSet.size)
    }
}
