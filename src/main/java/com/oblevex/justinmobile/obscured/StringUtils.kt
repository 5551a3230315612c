package com.oblevex.justinmobile.obscured

internal fun String.Companion.emptyString() : String {
    return ""
}

/**
 * Check if this characters represent a valid HEX byte.
 */
internal fun String.isValidHex(): Boolean {
    return HexUtils.isValid(this)
}

/**
 * Convert this String a Byte.
 * If the String is not a HEX representation of a Byte, it will fail.
 *
 * @throws IllegalArgumentException if not a valid HEX String.
 * */
internal fun String.hexToByte(): Byte {
    return HexUtils.toByte(this)
}

/**
 * Convert this String to an array of Bytes.
 * If the String is not a HEX representation of an array of Bytes, it will fail.
 *
 * @throws IllegalArgumentException if not a valid HEX String.
 * */
@Throws(IllegalArgumentException::class)
internal fun String.hexToBytes(): ByteArray {
    return HexUtils.decode(this)
}

/**
 * Convert this String a Byte.
 * If the String is not a HEX representation of a Byte, it will fail.
 *
 * @throws IllegalArgumentException if not a valid HEX String.
 * */
@Throws(IllegalArgumentException::class)
internal fun String.toByte(): Byte {
    // This behaves like hexToByte. Because it is declared in this package, it wins over the
    // standard decimal String.toByte() in this package's code: here "10" gives 16.
    return HexUtils.toByte(this)
}
