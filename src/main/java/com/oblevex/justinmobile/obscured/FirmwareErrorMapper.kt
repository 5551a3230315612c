package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

object FirmwareErrorMapper {
    /**
     * Create a [JustinException] based on J.U.S.T.IN. firmware error codes.
     * Possible error code definitions:
     * * 0x00: NO_ERROR
     * * 0x01: MISSING_REQ_PARAM
     * * 0x02: INVALID_PARAM
     * * 0x03: INVALID_STATE
     * * 0x04: NOT_INITIALIZED
     * * 0x05: INTERNAL_ERROR
     * * 0x06: CONNECTION_ERROR
     * * 0x07: NOT_POSSIBLE
     * @param firmwareError the error code returned by the J.U.S.T.IN. firmware.
     * @return a JustinException representing the error.
     */
    fun createException(firmwareError: Int?): JustinException {
        val errorCode = when (firmwareError) {
            // MISSING_REQ_PARAM
            0x01 -> 414

            // INTERNAL_ERROR
            0x05 -> 402

            else -> 400
        }
        return JustinException(errorCode)
    }
}
