/*
 * Frames ISO 7816-4 style command and response packets for host card emulation: process()
 * classifies each packet with validatePacket, then acts on the current ApduState kept in a
 * PayloadHolder that the state machine built in init drives. Chained request fragments are
 * collected until a plain request completes them, and the assembled request goes to
 * StackCoordinator. A reply longer than the caller's Le is handed out in slices ending in 61 xx,
 * and the last slice ends in 90 00. Protocol failures clean up the coordinator, return to SELECTED
 * and answer 6F 00.
 */
package com.oblevex.justinmobile.obscured

import androidx.annotation.VisibleForTesting
import com.oblevex.justinmobile.sdk.hce.JustinHceBase
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import nfc.session.ApduEvent
import nfc.session.ApduState
import nfc.session.PayloadHolder

internal open class Iso7816Layer @VisibleForTesting constructor(stackVersion: ProtocolStack?) : Iso7816LayerApi {
    private val keyRetriever = JustinHceBase.keyRetriever
    private val logger = LoggerFactory.getLogger(Iso7816Layer::class.java)

    private lateinit var stackCoordinator: StackCoordinator
    /**
     * Holds the current ApduState; process() reads it on every loop pass, and handleEvent or
     * setState is the only way it changes.
     */
    private lateinit var stateHandler: PayloadHolder

    /**
     * Upper bound on any slice of reply data, whatever Le the caller sends; for example, an Le
     * byte of 0xFF is cut to 196.
     */
    private val MAX_LE = 196
    /**
     * Sent as the second status byte of 61 xx when more than MAX_LE_VALUE bytes remain, since the
     * real count no longer fits in one byte.
     */
    private val UNBOUNDED_LE = 0xFF.toByte()
    private val MAX_LE_VALUE = 0xFF
    /**
     * First byte that marks a chained request fragment; validatePacket also requires MULTI_REQ_INS
     * as its second byte.
     */
    private val MULTI_REQ_TAG = 0x10.toByte()
    private val MULTI_REQ_INS = 0xC2.toByte()
    private val GET_REST_INS = 0xC0.toByte()

    /**
     * Complete request passed to StackCoordinator when the PROCESS state runs.
     */
    private var requestData: ByteArray? = null
    /**
     * Chained request bytes gathered so far; non-null only while in MULTI_RECV.
     */
    private var pendingRequest: ByteArray? = null
    /**
     * Reply bytes not yet sent; read only in MULTI_SEND.
     */
    private var pendingResponse: ByteArray? = null
    /**
     * Slice size taken from the request's Le and capped at MAX_LE; -1 means no request is active.
     */
    private var expectedLength = -1;

    @VisibleForTesting
    fun setStackCoordinator(stackCoordinator: StackCoordinator) {
        this.stackCoordinator = stackCoordinator
    }

    init {
        logger.debug("Initializing ISO-7816-4 layer")

        // Transitions not listed for a state raise EventViolationException from handleEvent, which
        // process() turns into a reset. Only SELECTED accepts onMultiReq, and MULTI_SEND leaves
        // only on onSimpleRsp or onDisconnected.
        val iso7816FSM = StateBuilder.from(ApduState.SELECTED)
            .withTransitions(
                StateBuilder.on(ApduEvent.onMultiReq)
                    .to(ApduState.MULTI_RECV)
                    .withChildren(
                        StateBuilder.on(ApduEvent.onSimpleReq)
                            .to(ApduState.PROCESS).withChildren(),
                        StateBuilder.on(ApduEvent.onDisconnected)
                            .to(ApduState.SELECTED).withChildren()
                    ),
                StateBuilder.on(ApduEvent.onSimpleReq)
                    .to(ApduState.PROCESS)
                    .withChildren(
                        StateBuilder.on(ApduEvent.onSimpleRsp)
                            .to(ApduState.SELECTED).withChildren(),
                        StateBuilder.on(ApduEvent.onMultiRsp)
                            .to(ApduState.MULTI_SEND)
                            .withChildren(
                                StateBuilder.on(ApduEvent.onSimpleRsp).to(ApduState.SELECTED).withChildren(),
                                StateBuilder.on(ApduEvent.onDisconnected).to(ApduState.SELECTED).withChildren()
                            ),
                        StateBuilder.on(ApduEvent.onDisconnected)
                            .to(ApduState.SELECTED).withChildren()
                    )
            )
            .build(LayerAction())

        stateHandler = PayloadHolder(this)
        iso7816FSM.start(stateHandler)

        // Both values are forced non-null, so a null stackVersion or a null keyRetriever makes
        // construction fail.
        stackCoordinator = StackCoordinator(stackVersion!!, keyRetriever!!)

        resetState() // Always boot to SELECTED state

        logger.debug("ISO-7816-4 layer initialized")
    }



    override fun process(data: ByteArray): ByteArray {

        // Fallback status 6F 00; every path that leaves the loop sets its own response before the
        // break.
        var response = byteArrayOf(0x6f, 0x0)

        // The loop runs a second pass only when a complete request has just moved the machine to
        // PROCESS. That pass then calls the coordinator and builds the reply, all within the same
        // call.
        while (true) {
            val internalState = stateHandler.getCurrentState() as ApduState
            try {
                // Runs in every state, so a malformed packet resets the exchange even in the
                // middle of a chain or a multi-part reply.
                val type = validatePacket(data)

                when (internalState) {
                    ApduState.SELECTED -> {
                        logger.debug("ISO-7816-4 layer (SELECTED), treating data: " + ByteEncoding.bytesToHex(data))

                        when (type) {
                            2 -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ")
                                // The Le is the last byte read as unsigned; a trailing 00 is
                                // rejected, not read as 256.
                                val reportedLeLength = data[data.size - 1].toUByte().toInt()

                                if (reportedLeLength < 1) {
                                    throw RuntimeFailureException("Invalid Le size!")
                                }

                                expectedLength = if (reportedLeLength > MAX_LE)  MAX_LE else reportedLeLength
                                requestData = extractData(data)
                                stateHandler.handleEvent(ApduEvent.onSimpleReq)
                            }

                            1 -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got GET_RESP")
                                throw RuntimeFailureException("Invalid command!")
                            }

                            3 -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got MULTI_REQ")
                                // The Lc is at offset 4, and the fragment data starts at offset 5;
                                // validatePacket has already checked that the length is exactly 5
                                // + Lc.
                                val lc = data[4].toUByte().toInt()

                                if (lc < 1) {
                                    throw RuntimeFailureException("Invalid Lc size!")
                                }

                                pendingRequest = ByteArray(lc)
                                System.arraycopy(data, 5, pendingRequest!!, 0, lc)
                                response = byteArrayOf(0x90.toByte(), 0x0)
                                stateHandler.handleEvent(ApduEvent.onMultiReq)
                                break
                            }
                        }
                    }

                    ApduState.MULTI_RECV -> {
                        logger.debug("ISO-7816-4 layer (MULTI_RECV), treating data: " + ByteEncoding.bytesToHex(data))

                        when (type) {
                            // A plain request ends the chain: its data is appended to the
                            // fragments, and its Le sets the slice size for the reply.
                            2 -> {
                                logger.debug("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE")
                                val lc = data[4].toUByte().toInt()

                                if (lc < 1) {
                                    throw RuntimeFailureException("Invalid Lc size!")
                                }

                                val reportedLeLength = data[data.size - 1].toUByte().toInt()

                                if (reportedLeLength < 1) {
                                    throw RuntimeFailureException("Invalid Le size!")
                                }

                                expectedLength = if (reportedLeLength > MAX_LE) MAX_LE else reportedLeLength

                                // For example, a stored 3-byte fragment and a final packet with Lc
                                // 2 give a 5-byte request.
                                val fragment = ByteArray(pendingRequest!!.size + lc)
                                System.arraycopy(pendingRequest!!, 0, fragment, 0, pendingRequest!!.size)
                                System.arraycopy(data, 5, fragment, pendingRequest!!.size, lc)
                                requestData = fragment
                                pendingRequest = null
                                stateHandler.handleEvent(ApduEvent.onSimpleReq)
                            }
                            1 -> {
                                logger.debug("ISO-7816-4 layer (MULTI_RECV), got GET_RESP")
                                throw RuntimeFailureException("Invalid command!")
                            }
                            // Another chained fragment only grows pendingRequest and is
                            // acknowledged with 90 00. The state stays MULTI_RECV.
                            3 -> {
                                logger.debug("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ")
                                val lc = data[4].toUByte().toInt()

                                if (lc < 1) {
                                    throw RuntimeFailureException("Invalid Lc size!")
                                }

                                val fragment = ByteArray(pendingRequest!!.size + lc)
                                System.arraycopy(pendingRequest!!, 0, fragment, 0, pendingRequest!!.size)
                                System.arraycopy(data, 5, fragment, pendingRequest!!.size, lc)
                                pendingRequest = fragment

                                response = byteArrayOf(0x90.toByte(), 0x0)
                                break
                            }
                        }
                    }
                    ApduState.PROCESS -> {
                        logger.debug("ISO-7816-4 layer (PROCESS), treating data: " + ByteEncoding.bytesToHex(data))

                        // requestData was set by the SELECTED or MULTI_RECV branch just before the
                        // onSimpleReq event brought the machine here.
                        val payload = stackCoordinator.process(requestData!!)

                        // For example, a 500-byte reply with expectedLength 196 sends 196 bytes
                        // plus 61 FF, because 304 remain, which is more than 255. The next call
                        // sends 196 bytes plus 61 6C for the 108 left, and the call after that
                        // sends those 108 bytes plus 90 00.
                        if (payload.size > expectedLength) {
                            val portion = ByteArray(expectedLength);
                            System.arraycopy(payload, 0, portion, 0,  expectedLength)

                            val remaining = ByteArray(payload.size - expectedLength);
                            pendingResponse = remaining
                            System.arraycopy(payload, expectedLength, remaining, 0,  payload.size - expectedLength)

                            response = buildMultiResponse(portion, payload.size - expectedLength)
                            stateHandler.handleEvent(ApduEvent.onMultiRsp)
                        }
                        else  {
                            response = wrapSimpleResponse(payload)
                            stateHandler.handleEvent(ApduEvent.onSimpleRsp)
                        }

                        logger.debug("ISO-7816-4 layer (PROCESS), responding data: " + ByteEncoding.bytesToHex(response))

                        break
                    }
                    // The packet type is not checked here: any packet that passes validatePacket
                    // pulls the next slice. The slice size stays the expectedLength from the
                    // original request, not the Le of this packet.
                    ApduState.MULTI_SEND -> {
                        logger.debug("ISO-7816-4 layer (MULTI_SEND), treating data: " + ByteEncoding.bytesToHex(data))

                        // While bytes are left, no event is fired, so the state stays MULTI_SEND
                        // for the next call.
                        if (pendingResponse!!.size > expectedLength) {
                            val portion = ByteArray(expectedLength);
                            System.arraycopy(pendingResponse!!, 0, portion, 0,  expectedLength)


                            val remaining = ByteArray(pendingResponse!!.size - expectedLength);
                            System.arraycopy(pendingResponse!!, expectedLength, remaining, 0,  pendingResponse!!.size - expectedLength)
                            response = buildMultiResponse(portion, pendingResponse!!.size - expectedLength)
                            pendingResponse = remaining
                        }
                        else  {
                            response = wrapSimpleResponse(pendingResponse!!)
                            stateHandler.handleEvent(ApduEvent.onSimpleRsp)
                        }

                        logger.debug("ISO-7816-4 layer (MULTI_SEND), responding data: " + ByteEncoding.bytesToHex(response))
                        break
                    }
                }
            } catch (exception: EventViolationException) {
                logger.error("ISO-7816-4 layer, event logic violation: " + exception.localizedMessage)
                stackCoordinator.cleanUp()
                resetState()
                response = byteArrayOf(0x6f, 0x0)
                break
            } catch (exception: RuntimeFailureException) {
                logger.error("ISO-7816-4 layer, runtime exception: " + exception.localizedMessage)
                stackCoordinator.cleanUp()
                resetState()
                response = byteArrayOf(0x6f, 0x0)
                break
            }
        }

        return response!!
    }

    /**
     * Unlike resetState, this leaves pendingRequest, pendingResponse and expectedLength as they
     * are and only moves the state to SELECTED.
     */
    override fun cleanUp() {
        logger.info("ISO-7816-4 layer, performing full-stack cleanUp")
        stackCoordinator.cleanUp()
        stateHandler.setState(ApduState.SELECTED)
    }

    override fun resetStack() {
        stackCoordinator.resetStack()
    }

    override fun onError(errorCode: Int) {
        stackCoordinator.onError(errorCode)
    }

    // Returns the packet type: 1 = GET_RESP, 2 = SIMPLE_REQ, 3 = MULTI_REQ
    private fun validatePacket(data: ByteArray): Int {
        // A packet of at least five bytes covers the four header bytes and the length byte that
        // every branch below reads.
        if (data.size < 5) {
            throw RuntimeFailureException("Invalid ISO-7816-4 packet length")
        }

        // A first byte of 00 means either a GET RESPONSE-style packet (second byte GET_REST_INS,
        // third and fourth bytes zero) or a plain request of header, Lc, data and Le. For example,
        // 00 A4 04 00 02 AA BB 10 is eight bytes, which equals 6 + 2, so it is type 2.
        if (data[0].toInt() == 0x00) {
            if (data[1] == GET_REST_INS) {
                if (data[2].toInt() != 0x00) {
                    throw RuntimeFailureException("Invalid ISO-7816-4 GET_REST P1 byte")
                }
                if (data[3].toInt() != 0x00) {
                    throw RuntimeFailureException("Invalid ISO-7816-4 GET_REST P2 byte")
                }
                // Only Le >= 1 is checked here; the total length of a type 1 packet is not.
                val le = data[4].toUByte().toInt()
                if (le < 1) {
                    throw RuntimeFailureException("Invalid ISO-7816-4 GET_REST Le byte")
                }
                return 1
            }
            else {
                val lc = data[4].toUByte().toInt()

                if (lc < 1) {
                    throw RuntimeFailureException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte")
                }
                if (data.size != 6 + lc) {
                    throw RuntimeFailureException("Unknown ISO-7816-4 command")
                }
                return 2
            }
        }

        if (data[0] == MULTI_REQ_TAG) {
            // Is this a MULTI_REQUEST?
            if (data[1] != MULTI_REQ_INS) {
                throw RuntimeFailureException("Invalid ISO-7816-4 MULTI_REQ INS byte")
            }
            if (data[2].toInt() != 0x00) {
                throw RuntimeFailureException("Invalid ISO-7816-4 MULTI_REQ P1 byte")
            }
            if (data[3].toInt() != 0x00) {
                throw RuntimeFailureException("Invalid ISO-7816-4 MULTI_REQ P2 byte")
            }
            val lc = data[4].toUByte().toInt()
            if (lc < 1) {
                throw RuntimeFailureException("Invalid ISO-7816-4 MULTI_REQ Lc byte")
            }

            // Chained fragments carry no Le byte, so their length must be exactly header plus Lc.
            if (data.size != 5 + lc) {
                throw RuntimeFailureException("Invalid ISO-7816-4 MULTI_REQ packet length")
            }
            return 3
        }

        // It is neither a simple APDU nor multiAPDU request type
        throw RuntimeFailureException("Invalid ISO-7816-4 packet")
    }

    /**
     * Clears every buffer and the slice size as well as the state, so no data from an aborted
     * exchange reaches the next one.
     */
    private fun resetState() {
        stateHandler.setState(ApduState.SELECTED)
        pendingRequest = null
        pendingResponse = null
        expectedLength = -1
    }

    fun buildMultiResponse(data: ByteArray, remaining: Int) : ByteArray {
        // For example, 108 bytes remaining gives 61 6C, while 300 remaining gives 61 FF.
        val response = byteArrayOf(0x61.toByte(), if (remaining > MAX_LE_VALUE) UNBOUNDED_LE else remaining.toByte() )
        val fragment = ByteArray(data.size + 2)
        System.arraycopy(data, 0, fragment, 0, data.size)
        System.arraycopy(response, 0, fragment, data.size, 2)
        return fragment
    }

    companion object {

        /**
         * Returns the fixed status 66 00 without touching any instance state.
         */
        fun getDefaultResponse() : ByteArray {
            return byteArrayOf(0x66, 0x0)
        }

        private fun extractData(packet: ByteArray): ByteArray {
            if (packet.size < 6) {
                throw RuntimeFailureException("Trying to extract data but it's not long enough to have data!")
            }

            // Masking with 0xFF reads Lc as 0 to 255 instead of a negative byte.
            val size = packet[4].toInt() and 0xFF

            if (size < 1) {
                throw RuntimeFailureException("Trying to extract data but size is invalid!")
            }

            val data = ByteArray(size)
            System.arraycopy(packet, 5, data, 0, size)
            return data
        }

        /**
         * Appends status 90 00 after the data, so a 4-byte payload becomes 6 bytes; a null
         * argument fails at the non-null assertion.
         */
        private fun wrapSimpleResponse(data : ByteArray?) : ByteArray {
            val response = byteArrayOf(0x90.toByte(), 0x0)
            val fragment = ByteArray(data!!.size + 2)
            System.arraycopy(data, 0, fragment, 0, data.size)
            System.arraycopy(response, 0, fragment, data.size, 2)
            return fragment
        }
    }
}
