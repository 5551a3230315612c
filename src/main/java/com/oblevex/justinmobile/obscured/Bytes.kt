package com.oblevex.justinmobile.obscured

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object ByteEncoding {
    private const val DIGITS = "0123456789ABCDEF"

    fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) sb.append(byteToHex(b))
        return sb.toString()
    }

    fun byteToHex(b: Byte) = "" + DIGITS[b.toInt() shr 4 and 0xF] + DIGITS[b.toInt() and 0xF]

    fun concat(a: ByteArray, b: ByteArray) = a + b

    /** The tag-name encoding: a name's bytes read as a big-endian number (at most 8 bytes). */
    fun encodeTagName(name: ByteArray): Long = name.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

    /** Reverses encodeTagName after ByteUtils.toBytes. */
    fun decodeBytes(bytes: ByteArray): ByteArray = bytes.copyOf()

    /** The string form of an encoded key: upper-case hex. */
    fun encodeToString(bytes: ByteArray) = bytesToHex(bytes)
}

object ByteUtils {
    /** Big-endian bytes of value without leading zero bytes (one byte for 0). */
    fun toBytes(value: Long): ByteArray {
        var n = 1
        while (n < 8 && value ushr (8 * n) != 0L) n++
        return ByteArray(n) { (value ushr (8 * (n - 1 - it))).toByte() }
    }

    fun combine(b: Byte, data: ByteArray) = byteArrayOf(b) + data
}

object HexUtils {
    fun isValid(hex: String) = hex.length % 2 == 0 && hex.all { Character.digit(it, 16) >= 0 }

    fun toByte(hex: String): Byte {
        require(hex.length == 2 && isValid(hex)) { "Not a hex byte: $hex" }
        return hex.toInt(16).toByte()
    }

    fun decode(hex: String): ByteArray {
        require(isValid(hex)) { "Not a hex string: $hex" }
        return ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}

internal fun String.toByteArrayHex(): ByteArray = hexToBytes()

object Rotation {
    enum class Direction { LEFT, RIGHT }

    /** Rotates by one byte: RIGHT moves the last byte to the front, LEFT the first to the end. */
    fun rotate(bytes: ByteArray, direction: Rotation.Direction): ByteArray? {
        if (bytes.isEmpty()) return bytes
        return if (direction == Rotation.Direction.RIGHT)
            byteArrayOf(bytes.last()) + bytes.copyOfRange(0, bytes.size - 1)
        else bytes.copyOfRange(1, bytes.size) + bytes[0]
    }
}

object CipherUtils {
    enum class Mode { CBC }
    enum class Padding { NoPadding }

    fun encrypt(data: ByteArray, key: ByteArray?, iv: ByteArray, mode: Mode, padding: Padding) =
        run(Cipher.ENCRYPT_MODE, data, key, iv, mode, padding)

    fun decrypt(data: ByteArray, key: ByteArray?, iv: ByteArray, mode: Mode, padding: Padding) =
        run(Cipher.DECRYPT_MODE, data, key, iv, mode, padding)

    private fun run(op: Int, data: ByteArray, key: ByteArray?, iv: ByteArray, mode: Mode, padding: Padding): ByteArray {
        val cipher = Cipher.getInstance("AES/$mode/$padding")
        cipher.init(op, SecretKeySpec(key!!, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }
}
