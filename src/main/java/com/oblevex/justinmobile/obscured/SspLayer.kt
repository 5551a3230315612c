/*
 * Runs one side of a secured packet exchange: processPacket takes a raw packet, reads flag bits in
 * its first byte, decrypts and CRC-checks encrypted packets, and returns the reply packet. Control
 * packets drive a handshake tracked by a state machine from READY through AUTH_STEP_1 to
 * IN_SESSION, exchanging 16-byte randoms and deriving sessionKey from them. Data packets go to
 * justinManager.handleCommand, and encrypted replies get a CRC, block padding and encryption.
 * sessionKey, iv and the randoms persist between calls, and iv becomes the last 16 ciphertext
 * bytes of each encrypted packet in either direction, so packets must be processed in arrival
 * order.
 */
package com.oblevex.justinmobile.obscured

import androidx.annotation.VisibleForTesting
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import nfc.session.AuthSessionState
import nfc.session.OpenSessionEvent
import nfc.session.PayloadHolder
import java.security.SecureRandom
import java.util.Arrays
import kotlin.experimental.and

/**
 * Security protocol layer. This layer handles the OpenSession authentication and the
 * encryption of packets with a session key.
 */
internal class SspLayer(private var justinManager: JustinProtocolLayer) {

    private val logger = LoggerFactory.getLogger(SspLayer::class.java)
    /**
     * Built in init: OpenSessStep1 moves READY to AUTH_STEP_1, from where OpenSessError returns to
     * READY and OpenSessCompleted finishes in IN_SESSION.
     */
    private val stateMachine: StateMachine
    /**
     * Passed to every fire call and queried with getCurrentState, which processPacket checks
     * before each handshake opcode and before accepting encrypted data.
     */
    private val protocolHandler: PayloadHolder

    /**
     * CBC initialisation vector used by both decrypt and encrypt; after each encrypted packet it
     * is replaced by that packet's last 16 ciphertext bytes.
     */
    private var iv: ByteArray = ByteArray(16)
    /**
     * Null until step 1 stores the getKn key; step 2 replaces it with a key mixed from randomA and
     * randomB, and opcode 0x03 overwrites its 16 bytes in place.
     */
    private var sessionKey: ByteArray? = null
    /**
     * Handshake randoms: randomB is generated at step 1 and randomA arrives in step 2; both are
     * needed when step 2 builds the session key.
     */
    private var randomA: ByteArray? = null
    private var randomB: ByteArray? = null

    /**
     * Public var, so callers can replace the generator that produces randomB.
     */
    var random: SecureRandom = SecureRandom()

    init {
        logger.debug("Initializing Acme Security Protocol layer")
        // Only OpenSessStep1 leaves READY, and IN_SESSION has no outgoing transition in this
        // table.
        stateMachine = StateBuilder.from(AuthSessionState.READY)
            .withTransitions(
                arrayOf(
                    StateBuilder.on(OpenSessionEvent.OpenSessStep1)
                        .to(AuthSessionState.AUTH_STEP_1)
                        .transit(
                            arrayOf(
                                StateBuilder.on(OpenSessionEvent.OpenSessError)
                                    .to(AuthSessionState.READY)
                                    .transit(
                                        arrayOf()
                                    ),
                                StateBuilder.on(OpenSessionEvent.OpenSessCompleted).finish(AuthSessionState.IN_SESSION)
                            )
                        )
                )
            )
            .build(LayerAction())
        protocolHandler = PayloadHolder(this)
        // The machine begins in READY, the state that opcode 0x01 requires.
        stateMachine.start(protocolHandler);

        Arrays.fill(iv, 0.toByte())
        logger.debug("Acme Security Protocol layer initialized")
    }

    fun getJustinManager(): JustinProtocolLayer {
        return justinManager
    }

    fun setJustinManager(justinManager: JustinProtocolLayer) {
        this.justinManager = justinManager
    }

    /**
     * Encrypts with the current sessionKey and iv in CBC without cipher padding, so callers pass
     * data already sized by padToBlock; any failure, including null input, becomes a
     * RuntimeFailureException.
     */
    private fun encrypt(dataArray: ByteArray?): ByteArray {
        return try {
            CipherUtils.encrypt(dataArray!!, sessionKey, iv,
                CipherUtils.Mode.CBC, CipherUtils.Padding.NoPadding)
        } catch (e : Exception) {
            throw RuntimeFailureException("SSP Error - encrypt error")
        }
    }

    /**
     * Exposes padToBlock to tests.
     */
    @VisibleForTesting
    internal fun pad(originalData: ByteArray?): ByteArray? {
        return padToBlock(originalData)
    }

    /**
     * Returns the reply for one incoming packet; throws RuntimeFailureException on a short packet,
     * a decrypt or CRC failure, a handshake step in the wrong state or with the wrong encryption
     * flag, a RandomB' mismatch, or an unknown control opcode.
     */
    @Throws(RuntimeFailureException::class)
    fun processPacket(input: ByteArray): ByteArray {
        var sspData: ByteArray
        logger.debug("SSP layer, treating packet: " + ByteEncoding.bytesToHex(input))
        // Two bytes is the minimum because a control packet's opcode is read at index 1.
        if (input.size < 2) {
            throw RuntimeFailureException("SSP Error - Invalid SSP packet size")
        }

        // Bit 0x02 of the header marks everything after it as encrypted and bit 0x01, tested
        // later, marks a control packet; header 0x03 is therefore an encrypted control packet.
        val encrypted: Boolean = (input[0] and 0x02.toByte()) == 0x02.toByte()
        if (encrypted) {
            val sspDataToDecrypt =
                ByteArray(input.size - 1)
            System.arraycopy(input, 1, sspDataToDecrypt, 0, input.size - 1)
            val decryptedInput: ByteArray
            try {
                val sspDataDecrypted = try {
                    // Decryption uses the current iv, which is why iv is replaced from this packet
                    // only after this call.
                    CipherUtils.decrypt(sspDataToDecrypt, sessionKey, iv, CipherUtils.Mode.CBC,
                        CipherUtils.Padding.NoPadding)
                } catch (e: Exception) {
                    throw RuntimeFailureException("SSP Error - decrypt error")
                }

                // We create a new input variable with the result
                decryptedInput = ByteArray(input.size)
                // The plaintext header is kept at index 0 and the decrypted bytes fill the rest,
                // so decryptedInput has the same length as input.
                decryptedInput[0] = input[0]
                System.arraycopy(
                    sspDataDecrypted, 0, decryptedInput, 1,
                    sspDataDecrypted.size
                )
            } catch (e: Exception) {
                throw RuntimeFailureException("SSP Error - Cannot decrypt package")
            }
            // The next step copies this packet's last 16 ciphertext bytes into iv, chaining the
            // following encrypted packet in either direction.
            sspData = decryptedInput

            // We receive the IV for the next stage
            System.arraycopy(
                input, input.size - 16, iv, 0,
                16
            )

            // Remove any trailing zeros
            var end = sspData.size - 1
            // This undoes padToBlock: trailing zeros are dropped, then one 0x80 marker. Example: 1
            // header byte plus 32 plaintext bytes holding 19 data bytes, 0x80 and 12 zeros shrink
            // to 20 bytes.
            while (end >= 0 && sspData[end] == 0x00.toByte()) {
                end--
            }

            // If this is the 0x80 PAD, remove also this one!
            if (sspData.get(end) == 0x80.toByte()) end--
            // Cut the array at "end" and return it
            sspData = Arrays.copyOf(sspData, end + 1)

            // Verify CRC
            val receivedCRC =
                ByteArray(2)
            // The last two bytes of the unpadded data are the CRC, low byte first as crc16 returns
            // it.
            System.arraycopy(
                sspData, sspData.size - 2, receivedCRC, 0,
                2
            )
            // The CRC covers the bytes between the header and the CRC. Example: a 36-byte step-2
            // packet of header, opcode, RandomA, RandomB' and CRC is checked over its 33 bytes
            // from index 1.
            val sspDataWithoutCRC =
                ByteArray(sspData.size - 3)
            System.arraycopy(sspData, 1, sspDataWithoutCRC, 0, sspData.size - 3)
            val calculatedCRC: ByteArray = crc16(sspDataWithoutCRC)
            // Both CRC bytes must match; on the first difference the three values are logged and
            // the packet is rejected.
            for (i in 0..1) {
                if (receivedCRC[i] != calculatedCRC[i]) {
                    val stringRecvCrc: String = ByteEncoding.bytesToHex(receivedCRC)
                    val stringCalcCrc: String = ByteEncoding.bytesToHex(calculatedCRC)
                    val stringData: String = ByteEncoding.bytesToHex(sspDataWithoutCRC)
                    logger.error("SSP layer, incorrect CRC: ReceivedCrc "
                            + stringRecvCrc
                            + ", - calculatedCRC: " + stringCalcCrc
                            + " - receivedContent: " + stringData)
                    throw RuntimeFailureException("SSP Error - Invalid CRC")
                }
            }

            // Again, the "real" data is the incoming without padding, CRC, etc.
            val sspDataWithHeader = ByteArray(sspData.size - 2)
            // Only the two CRC bytes are cut, leaving the header at index 0 and a control opcode
            // at index 1, the same layout as an unencrypted packet.
            System.arraycopy(sspData, 0, sspDataWithHeader, 0, sspData.size - 2)
            sspData = sspDataWithHeader

        } else {
            // unencrypted - this is ok
            sspData = input
        }
        val response: ByteArray
        // Bit 0x01 of the header selects control handling; otherwise the header byte is echoed as
        // the data reply's first byte.
        val isControl: Boolean = (sspData[0] and 0x01.toByte()) == 0x01.toByte()
        if (isControl) {
            // Control packet.
            val opcode: Byte = sspData[1]
            when (opcode) {

                // Step 1 is initiated by the reader, (and is unencrypted)
                0x01.toByte() -> {

                    // Make sure the machine is on READY status
                    if (protocolHandler.getCurrentState() !== AuthSessionState.READY) {
                        throw RuntimeFailureException("SSP Error - Inconsistent machine state")
                    }

                    // Verify that this packet is NOT encrypted
                    if (encrypted) {
                        throw RuntimeFailureException("SSP Error - SSPOpenSessionStep1 shouldn't have been encrypted")
                    }

                    // Generate a random number
                    sessionKey = justinManager.getKn()
                    // The step-1 reply is encrypted under the getKn key just stored in sessionKey;
                    // RandomB is 16 fresh bytes from random, kept for the check and key derivation
                    // in step 2.
                    randomB = ByteArray(16)
                    random.nextBytes(randomB)
                    logger.debug("KN: ***")
                    logger.debug("SSP layer, Step 1, RandomB: ***")

                    // Build our response for the reader
                    val frameContent =
                        ByteArray(17)
                    // The reply frame is opcode 0x01 followed by RandomB, 17 bytes; with the
                    // 2-byte CRC it is 19.
                    frameContent[0] = 0x01.toByte()
                    System.arraycopy(randomB!!, 0, frameContent, 1, randomB!!.size)

                    // Calculate the CRC for that little chunk of data
                    val crc: ByteArray = crc16(frameContent)
                    logger.debug(
                        "SSP layer, Step 1, crc: " + ByteEncoding.bytesToHex(
                            crc
                        )
                    )

                    // Raw = Frame + CRC
                    val raw =
                        ByteArray(19)
                    System.arraycopy(frameContent, 0, raw, 0, 17)
                    System.arraycopy(crc, 0, raw, 17, 2)

                    // Encrypt our response
                    val encryptedRaw = encrypt(padToBlock(raw))

                    // We receive the IV for the next stage
                    System.arraycopy(
                        encryptedRaw, encryptedRaw.size - 16, iv,
                        0, 16
                    )
                    // The next decrypt uses this iv, so the peer's next encrypted packet must be
                    // chained from this reply's last block.
                    logger.debug(
                        "SSP layer, Step 1, IV is now: " + ByteEncoding.bytesToHex(
                            iv
                        )
                    )

                    // Raw frame with encrypted data
                    response =
                        ByteArray(33)
                    // padToBlock turns 19 bytes into 32 (0x80 at index 19, then 12 zeros), so the
                    // reply is 1 header byte plus 32 ciphertext bytes, 33 in all.
                    response[0] = 0x03.toByte() // Control, Encrypted
                    System.arraycopy(
                        encryptedRaw, 0, response, 1,
                        encryptedRaw.size
                    )
                    // The state moves to AUTH_STEP_1 only after the reply is built; a failure
                    // before this point leaves the machine in READY.
                    try {
                        // Notify state machine
                        stateMachine.fire(
                            OpenSessionEvent.OpenSessStep1,
                            protocolHandler
                        )
                    } catch (e: Exception) {
                        throw RuntimeFailureException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                    }
                }
                0x02.toByte() -> {

                    // Make sure the machine is on AUTH_STEP_1 status
                    if (protocolHandler.getCurrentState() !== AuthSessionState.AUTH_STEP_1) {
                        // Step 2 is accepted only directly after step 1 and only encrypted, under
                        // the getKn key and the chained iv.
                        throw RuntimeFailureException("SSP Error - Inconsistent machine state")
                    }

                    // Verify that this packet is encrypted
                    if (!encrypted) {
                        throw RuntimeFailureException("SSP Error - SSPOpenSessionStep2 should've been encrypted")
                    }

                    // Extract RandomA and RandomB' from the packet
                    randomA = ByteArray(16)
                    // After decryption sspData holds header, opcode, RandomA at indexes 2 to 17
                    // and RandomB' at 18 to 33.
                    System.arraycopy(sspData, 2, randomA, 0, 16)
                    logger.debug("SSP layer, Step 2, RandomA: ***")
                    val incomingRandomB =
                        ByteArray(16)
                    System.arraycopy(sspData, 18, incomingRandomB, 0, 16)
                    logger.debug("SSP layer, Step 2, RandomB': ***")

                    // Check if the incoming RandomB' is our rotated RandomB
                    val originalRandomB =
                        Rotation.rotate(randomB!!, Rotation.Direction.RIGHT)
                    // RandomB' must equal randomB rotated RIGHT by Rotation.rotate, byte for byte;
                    // a mismatch fires OpenSessError, returning the machine to READY so a new step
                    // 1 is accepted.
                    for (i in 0..15) {
                        if (originalRandomB!![i] != incomingRandomB[i]) {
                            // The OpenSession failed: back to READY for a new step 1
                            stateMachine.fire(OpenSessionEvent.OpenSessError, protocolHandler)
                            throw RuntimeFailureException("SSP Error - RandomB' mismatch")
                        }
                    }
                    // The reply carries RandomA rotated the same way, in the same 17-byte frame
                    // plus CRC layout as step 1.
                    val responseRandom =
                        Rotation.rotate(
                            randomA!!, Rotation.Direction.RIGHT
                        )!!
                    logger.debug("SSP layer, Step 2, built RandomA': ***")

                    // Build our response for the reader
                    val frameContent =
                        ByteArray(17)
                    frameContent[0] = 0x02.toByte()
                    System.arraycopy(responseRandom, 0, frameContent, 1, responseRandom.size)

                    // Calculate the CRC for that little chunk of data
                    val crc: ByteArray = crc16(frameContent)
                    logger.debug(
                        "SSP layer, Step 2, crc: " + ByteEncoding.bytesToHex(
                            crc
                        )
                    )

                    // Raw = Frame + CRC
                    val raw =
                        ByteArray(19)
                    System.arraycopy(frameContent, 0, raw, 0, 17)
                    System.arraycopy(crc, 0, raw, 17, 2)

                    // Encrypt our response
                    val encryptedRaw = encrypt(padToBlock(raw))

                    // We receive the IV for the next stage
                    System.arraycopy(
                        encryptedRaw, encryptedRaw.size - 16, iv,
                        0, 16
                    )
                    logger.debug(
                        "SSP layer, Step 2, IV is now: " + ByteEncoding.bytesToHex(
                            iv
                        )
                    )

                    // Raw frame with encrypted data
                    response =
                        ByteArray(33)
                    response[0] = 0x03.toByte() // Control, Encrypted
                    System.arraycopy(
                        encryptedRaw, 0, response, 1,
                        encryptedRaw.size
                    )
                    // OpenSessCompleted moves the machine to IN_SESSION, which opcode 0x03 and
                    // encrypted data packets require.
                    try {
                        // Notify state machine
                        stateMachine.fire(
                            OpenSessionEvent.OpenSessCompleted,
                            protocolHandler
                        )
                    } catch (e: Exception) {
                        throw RuntimeFailureException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                    }

                    // Cool. Now we can extract the session key
                    sessionKey =
                        ByteArray(16)
                    // sessionKey is replaced only after the step-2 reply was encrypted, so that
                    // reply still uses the getKn key. New key: bytes 0 to 3 of RandomA, 0 to 3 of
                    // RandomB, 12 to 15 of RandomA, 12 to 15 of RandomB.
                    System.arraycopy(randomA!!, 0, sessionKey, 0, 4)
                    System.arraycopy(randomB!!, 0, sessionKey, 4, 4)
                    System.arraycopy(randomA!!, 12, sessionKey, 8, 4)
                    System.arraycopy(randomB!!, 12, sessionKey, 12, 4)
                    logger.debug("SSP layer, Step 2, SessionKey will be: ***")
                }
                0x03.toByte() -> {

                    // Make sure the machine is on IN_SESSION status
                    if (protocolHandler.getCurrentState() !== AuthSessionState.IN_SESSION) {
                        // Key replacement needs an established session and an encrypted packet.
                        throw RuntimeFailureException("SSP Error - Inconsistent machine state")
                    }

                    // Verify that this packet is encrypted
                    if (!encrypted) {
                        throw RuntimeFailureException("SSP Error - SSPSetKeyValue should've been encrypted")
                    }

                    // Take the new key from the packet
                    System.arraycopy(sspData, 3, sessionKey, 0, 16)
                    // The new key was taken from index 3 onward into the existing sessionKey
                    // array, so the reply below is already encrypted with the new key.
                    logger.debug("SSP layer, SetKeyValue, key will be': ***")

                    // Build our response for the reader
                    val frameContent = byteArrayOf(0x03.toByte())

                    // Calculate the CRC for that little chunk of data
                    val crc: ByteArray = crc16(frameContent)

                    // Raw = Frame + CRC
                    val raw =
                        ByteArray(3)
                    // The 3-byte reply, opcode plus CRC, pads to 16 bytes with 0x80 at index 3, so
                    // the response is 17 bytes.
                    System.arraycopy(frameContent, 0, raw, 0, 1)
                    System.arraycopy(crc, 0, raw, 1, 2)

                    // Encrypt our response
                    val encryptedRaw = encrypt(padToBlock(raw))

                    // We receive the IV for the next stage
                    System.arraycopy(
                        encryptedRaw, encryptedRaw.size - 16, iv,
                        0, 16
                    )
                    logger.debug(
                        "SSP layer, SetKeyValue, IV is now: " + ByteEncoding.bytesToHex(
                            iv
                        )
                    )

                    // Raw frame with encrypted data
                    response =
                        ByteArray(1 + encryptedRaw.size)
                    response[0] = 0x03.toByte() // Control, Encrypted
                    System.arraycopy(
                        encryptedRaw, 0, response, 1,
                        encryptedRaw.size
                    )
                }
                // Opcode 0x04 is accepted in any state but only unencrypted, and always gets the
                // same four-byte reply in clear.
                0x04.toByte() -> {

                    // Verify that this packet is NOT encrypted
                    if (encrypted) {
                        throw RuntimeFailureException("SSP Error - SSPSetKeyValue shouldn't have been encrypted")
                    }
                    response =
                        byteArrayOf(0x01.toByte(), 0x04.toByte(), 0x01.toByte(), 0x02.toByte())
                }
                else -> {
                    throw RuntimeFailureException("SSP Error - Unknown Control OpCode 0x" + ByteEncoding.byteToHex(opcode))
                }
            }
        } else {

            // Data packet.
            if (encrypted) {
                // Encrypted data is accepted only in IN_SESSION; unencrypted data is passed on in
                // any state.
                if (protocolHandler.getCurrentState() !== AuthSessionState.IN_SESSION) {
                    throw RuntimeFailureException("SSP Error - Encrypted data received without a session in progress")
                }
            }

            // Separate the packet between the command byte and the content
            if (encrypted) {
                // The first byte is kept for the reply and the rest goes to handleCommand, with
                // true here and false in the unencrypted branch.
                val opcode = sspData[0]
                val frameContent = ByteArray(sspData.size - 1)
                System.arraycopy(sspData, 1, frameContent, 0, sspData.size - 1)

                // Deliver the command to the specific manager
                val responseBeforeSspChecksAndEncryption: ByteArray =
                    justinManager.handleCommand(frameContent, true)

                // Rebuild the response with CRC
                val responseWithCRC =
                    ByteArray(responseBeforeSspChecksAndEncryption.size + 2)
                // The handler's result is followed by its own CRC, then padded and encrypted.
                // Example: a 5-byte result becomes 7 bytes, is padded to 16, and the reply is 17
                // bytes.
                System.arraycopy(
                    responseBeforeSspChecksAndEncryption, 0, responseWithCRC, 0,
                    responseBeforeSspChecksAndEncryption.size
                )

                // Calculate CRC of response
                System.arraycopy(
                    crc16(responseBeforeSspChecksAndEncryption), 0, responseWithCRC,
                    responseBeforeSspChecksAndEncryption.size, 2
                )

                // Encrypt our response
                val encryptedRaw = encrypt(padToBlock(responseWithCRC))

                // We receive the IV for the next stage
                System.arraycopy(
                    encryptedRaw, encryptedRaw.size - 16, iv,
                    0, 16
                )
                logger.debug(
                    "SSP layer, encrypted data processing, IV is now: " + ByteEncoding.bytesToHex(
                        iv
                    )
                )

                // Raw frame with encrypted data
                response =
                    ByteArray(encryptedRaw.size + 1)
                // Echoing the request's first byte keeps the reply's encrypted and control bits
                // equal to the request's.
                response[0] = opcode // Command, Encrypted
                System.arraycopy(
                    encryptedRaw, 0, response, 1,
                    encryptedRaw.size
                )
            } else {
                // Unencrypted data: the handler's result follows the echoed first byte, with no
                // CRC, padding or encryption.
                val opcode = sspData[0]
                val frameContent = ByteArray(sspData.size - 1)
                System.arraycopy(sspData, 1, frameContent, 0, sspData.size - 1)

                // Deliver the command to the specific manager
                val responseBeforeSspChecks: ByteArray =
                    justinManager.handleCommand(frameContent, false)

                // Prepare the response.
                response =
                    ByteArray(responseBeforeSspChecks.size + 1)
                response[0] = opcode
                System.arraycopy(responseBeforeSspChecks, 0, response, 1, responseBeforeSspChecks.size)
            }
        }
        logger.debug("SSP layer, responding packet: " + ByteEncoding.bytesToHex(response))
        return response
    }

    companion object {
        // CRC-16 with initial value 0x6363, returned low byte first
        fun crc16(data: ByteArray): ByteArray {
            var crc = 0x6363
            for (b in data) {
                // Each byte is folded in as two 4-bit halves, low half first, each shifting crc
                // right by 4 and XORing in the half's value times 0x1081.
                var q = (crc xor b.toInt()) and 0x0f
                crc = (crc shr 4) xor (q * 0x1081)
                q = ((crc xor (b.toInt() shr 4)) and 0x0f)
                crc = (crc shr 4) xor (q * 0x1081)
            }
            // Masking keeps 16 bits; for empty input the result is the initial value as bytes
            // 0x63, 0x63.
            crc = crc and 0xffff
            val crcl = ByteArray(2)
            crcl[0] = (crc and 0xFF).toByte()
            crcl[1] = (crc shr 8 and 0xFF).toByte()
            return crcl
        }

        /**
         * Pads to a multiple of 16 with 0x80 and zeros, always adding at least one byte so
         * processPacket can find the marker. Examples: 19 bytes become 32 with 0x80 at index 19,
         * 16 bytes become 32 with 0x80 at index 16; null input throws through the non-null
         * assertion.
         */
        fun padToBlock(originalData: ByteArray?): ByteArray {
            var toReturn: ByteArray
            if (originalData!!.size % 16 != 0) {
                val remaining = 16 - originalData.size % 16
                toReturn = ByteArray(originalData.size + remaining)
                Arrays.fill(toReturn, 0.toByte())
                System.arraycopy(originalData, 0, toReturn, 0, originalData.size)
                toReturn[originalData.size] = 0x80.toByte()
            } else {
                toReturn = ByteArray(16)
                Arrays.fill(toReturn, 0.toByte())
                toReturn[0] = 0x80.toByte()
                toReturn = ByteEncoding.concat(originalData, toReturn)
            }
            return toReturn
        }
    }
}
