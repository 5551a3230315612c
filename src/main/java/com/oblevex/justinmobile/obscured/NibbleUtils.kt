package com.oblevex.justinmobile.obscured

// region BYTE_EXTENSIONS
/**
 * Return the lower nibble (4 bits) of this byte.
 */
internal fun Byte.lowerNibble(): Byte {
    return (this.toInt() and 0xF).toByte()
}

/**
 * Return the lower nibble (4 bits) of this byte as unsigned.
 */
internal fun Byte.lowerNibbleUnsigned(): UByte {
    // Masking with 0xFF first changes nothing, since 0xF already drops every higher bit.
    return (this.toInt() and 0xFF and 0xF).toUByte()
}

/**
 * Return the upper nibble (4 bits) of this byte.
 */
internal fun Byte.upperNibble(): Byte {
    // The mask after the shift removes the sign-extended bits: 0xA5 gives 0x0A.
    return (this.toInt() shr 4 and 0x0F).toByte()
}

/**
 * Return the upper nibble (4 bits) of this byte as unsigned.
 */
internal fun Byte.upperNibbleUnsigned(): UByte {
    // Infix calls group left to right, so the byte is masked to 0..255 before the shift.
    return ((this.toInt() and 0xFF shr 4) and 0x0F).toUByte() }

/**
 * Combine this byte with the supplied data.
 */
internal fun Byte.prependTo(data: ByteArray): ByteArray {
    return ByteUtils.combine(this, data)
}
// endregion
