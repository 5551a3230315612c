package com.oblevex.justinmobile.obscured

/**
 * Id of a key tag. Equal and hashed by content; ordered by unsigned bytes.
 */
class TagKey(val bytes: ByteArray) : Comparable<TagKey> {
    override fun equals(other: Any?) = other is TagKey && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun compareTo(other: TagKey): Int {
        for (i in 0 until minOf(bytes.size, other.bytes.size)) {
            val c = (bytes[i].toInt() and 0xFF) - (other.bytes[i].toInt() and 0xFF)
            if (c != 0) return c
        }
        return bytes.size - other.bytes.size
    }
    override fun toString() = ByteEncoding.bytesToHex(bytes)
}

/**
 * A key tag: its id, data and access flags. Fixed tags (card, lock, PIN) are read-only.
 */
class KeyTag(val key: TagKey, var value: ByteArray, val accesses: MutableList<KeyTagAccess>, val isFixed: Boolean) {

    /** Access flags, packed into one byte by OR of their masks (see KeyTagIds). */
    enum class KeyTagAccess(val maskVal: Byte) {
        READABLE(KeyTagIds.READABLE_MASK),
        WRITABLE(KeyTagIds.WRITABLE_MASK),
        READ_WITHOUT_SECURITY(KeyTagIds.READ_WITHOUT_SECURITY_MASK),
        WRITE_WITHOUT_SECURITY(KeyTagIds.WRITE_WITHOUT_SECURITY_MASK),
        REMOVE_IF_ABSENT(KeyTagIds.REMOVE_IF_ABSENT_MASK),
        OVERWRITE_IF_PRESENT(KeyTagIds.OVERWRITE_IF_PRESENT_MASK)
    }

    fun getTagKey() = key
    fun getData() = value
    fun setData(data: ByteArray) { value = data }
    fun getAccess(): List<KeyTagAccess> = accesses
    fun isReadOnly() = isFixed
    fun describe() = "tag $key, ${value.size} bytes, $accesses"
}

/**
 * The one place of the key-tag id values and access masks. Every id is one byte, which is also
 * its BER-TLV tag number when a key is encoded (see TlvCodec).
 */
object KeyTagIds {
    @JvmField val CARD_TAG_ID = byteArrayOf(0x01)
    @JvmField val LOCK_TAG_ID = byteArrayOf(0x02)
    @JvmField val PIN_TAG_ID = byteArrayOf(0x03)
    private val KN_TAG_ID = byteArrayOf(0x04)
    private val OP_RESULT_TAG_ID = byteArrayOf(0x05)
    private val RW_ENABLE_TAG_ID = byteArrayOf(0x06)
    @JvmField val SETTINGS_TAG_ID = byteArrayOf(0x07)
    @JvmField val AUTH_TAG_ID = byteArrayOf(0x08)
    @JvmField val ROOT_TAG_ID = byteArrayOf(0x09)
    @JvmField val OFFICE_TAG_ID = byteArrayOf(0x0A)

    const val READABLE_MASK: Byte = 0x01
    const val WRITABLE_MASK: Byte = 0x02
    const val READ_WITHOUT_SECURITY_MASK: Byte = 0x04
    const val WRITE_WITHOUT_SECURITY_MASK: Byte = 0x08
    const val REMOVE_IF_ABSENT_MASK: Byte = 0x10
    const val OVERWRITE_IF_PRESENT_MASK: Byte = 0x20

    fun knId() = KN_TAG_ID.copyOf()
    fun opResultId() = OP_RESULT_TAG_ID.copyOf()
    fun rwEnableId() = RW_ENABLE_TAG_ID.copyOf()
}

class TagEntry(val name: Long, val value: ByteArray)

/**
 * BER-TLV: the tag is the name's big-endian bytes, read back as one byte (every key-tag id is
 * one byte, also one whose low five bits are all set); the length is definite (short form below
 * 0x80, else 0x81/0x82 and one or two length bytes).
 */
class TlvCodec {
    fun decode(data: ByteArray, offset: Int = 0): List<TagEntry> {
        val entries = ArrayList<TagEntry>()
        var i = offset
        while (i < data.size) {
            val name = data[i++].toLong() and 0xFF
            var length = data[i++].toInt() and 0xFF
            if (length > 0x80) {
                val n = length - 0x80
                require(n <= 2) { "Unsupported TLV length" }
                length = 0
                repeat(n) { length = (length shl 8) or (data[i++].toInt() and 0xFF) }
            } else require(length != 0x80) { "Indefinite TLV length" }
            require(i + length <= data.size) { "TLV value overruns data" }
            entries.add(TagEntry(name, data.copyOfRange(i, i + length)))
            i += length
        }
        return entries
    }

    fun encode(entries: List<TagEntry>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        for (entry in entries) {
            out.write(ByteUtils.toBytes(entry.name))
            val n = entry.value.size
            when {
                n < 0x80 -> out.write(n)
                n < 0x100 -> { out.write(0x81); out.write(n) }
                else -> { out.write(0x82); out.write(n shr 8); out.write(n and 0xFF) }
            }
            out.write(entry.value)
        }
        return out.toByteArray()
    }
}

object TagEncoder {
    fun encode(entries: List<TagEntry>) = TlvCodec().encode(entries)
}

/** An operation result: [status byte] followed by a TLV audit. */
class OperationResultData(val data: ByteArray) {
    fun toBytes() = data.copyOf()
}

enum class CommandStates { OPEN, CLOSE, READ_TAG, WRITE_TAG }
