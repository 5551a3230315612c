package com.oblevex.justinmobile.obscured

/**
 * This class parses the BLE parameter payload and keeps its parts.
 */
class BleParameters
/**
 * The constructor parses the parameter payload for the BLE communication
 * and stores it in the corresponding fields
 *
 * @param data The payload data to parse
 * @throws IllegalArgumentException If the data is incorrectly sized
 */
@Throws(IllegalArgumentException::class)
constructor(
    val data: String,
    bleVersion: BleVersion
) {

    val header: String
    var reversedHex: String = ""
        private set
    val payload: PayloadData?

    init {
        // Lengths are counted in hex characters: 2 for the header and 4 for the manufacturer ID.
        // With BLE 1 exactly 6 are allowed, so its payload is always null.
        if (bleVersion == BleVersion.VERSION_BLE_1 && data.length != 6)
            throw IllegalArgumentException("Invalid BLE parameters size, expected 6 bytes and got ${data.length}")

        if (bleVersion == BleVersion.VERSION_BLE_2 && data.length < 6)
            throw IllegalArgumentException("Invalid BLE parameters size, expected 6 or more bytes and got ${data.length}")

        //Reads the first byte as the header/type
        header = data.substring(0, 2)
        //Takes the next 2 bytes (4 hex characters, manufacturer ID)
        val mID = data.substring(2, 6)
        //Takes the rest of the data as payload
        val payload = data.substring(6)
        try {
            //Reverses the hexadecimal
            val mIDByte = mID.toByteArrayHex()
            // The byte order of the manufacturer ID is reversed. For example, "3412" becomes the
            // bytes 12 34.
            mIDByte.reverse()
            // Reversed MID
            reversedHex = mIDByte.toHexString()

            //Parses the payload, if any
            this.payload = if (payload.isNotEmpty())
                PayloadData(if (payload.isEmpty()) byteArrayOf(0x0) else payload.toByteArrayHex(),
                    if(bleVersion == BleVersion.VERSION_BLE_1) PayloadVersion.VERSION_BLE_1 else PayloadVersion.VERSION_BLE_2)
            else
                null
        } catch (ex: Throwable) {
            // Any other failure, such as bad hex, is wrapped, so the constructor only throws
            // IllegalArgumentException.
            if (ex is IllegalArgumentException) {
                throw ex
            }
            throw IllegalArgumentException(ex)
        }
    }
}
