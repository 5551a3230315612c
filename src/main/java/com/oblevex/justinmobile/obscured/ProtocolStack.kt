package com.oblevex.justinmobile.obscured

/**
 * A wrapper for the firmware version.
 *
 * @property code The string representing the internal code of the firmware version.
 */
enum class ProtocolStack(val code: String) {
    STACK_UNKNOWN("FFFF"),
    STACK_0100("0100"),
    STACK_0200("0200");

    fun getVersionBytes(): ByteArray {
        return when (this) {
            STACK_0100 -> byteArrayOf(0x90.toByte(), 0x00)
            STACK_0200 -> byteArrayOf(0x90.toByte(), 0x00)
            else -> byteArrayOf(0x6F.toByte(), 0x00)
        }
    }
}
