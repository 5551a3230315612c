/*
 * Runs a command protocol over byte packets: handleCommand reads the first byte as a command,
 * checks it against the current state of a small state machine (READY or CONNECTED) and returns a
 * response whose first byte is a status code. An OPEN while READY asks the BrokerListener for a
 * key and fires OnOpen to reach CONNECTED. A CLOSE while CONNECTED stores its status byte in the
 * operation-result tag and fires OnClose to go back to READY. READ_TAG and WRITE_TAG act on tags
 * of the shared key field, limited by each tag's access flags, the secureSession argument and the
 * inSession flag.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import nfc.session.ConnectionState
import nfc.session.NfcEvent
import nfc.session.PayloadHolder
import nfc.session.StatusCode

/**
 * JustIN Mobile App Protocol flow logic
 */
internal open class JustinProtocolLayer(val coordinator: BrokerStepCallback, val keyRetriever: BrokerListener) {

    private val logger: ILogger = LoggerFactory.getLogger(JustinProtocolLayer::class.java)

    /**
     * Holds two transitions: READY goes to CONNECTED on OnOpen, and CONNECTED goes back to READY
     * on OnClose. The current state is read through stateListener, not from this field.
     */
    private val stateMachine: StateMachine
    /**
     * The same holder is passed to start, addListener and every fire call, and handleCommand reads
     * the current state from it, so all of them must share this one instance.
     */
    private val stateListener: PayloadHolder

    /**
     * Every tag read, tag write, getKn call and audit update goes through this key. It is set in
     * init or by processOpen, and it is cleared when either of them fails.
     */
    private var key: DigitalKey? = null
    /**
     * Set to true after a successful retrieveKey in init, or from the second value returned by
     * openKey. While it is false, a write may only reach the R/W enable tag or the
     * operation-result tag.
     */
    private var inSession: Boolean = false

    init{
        logger.debug("Initializing JustIN Mobile Protocol layer")

        val ON_OPEN = StateBuilder.on(NfcEvent.OnOpen).to(ConnectionState.CONNECTED)
        val ON_CLOSE = StateBuilder.on(NfcEvent.OnClose).to(ConnectionState.READY).withChildren()
        // ON_CLOSE is nested under ON_OPEN, so OnClose is only a valid transition after OnOpen has
        // moved the machine to CONNECTED.
        stateMachine = StateBuilder.from(ConnectionState.READY).withTransitions(ON_OPEN.withChildren(ON_CLOSE)).build(LayerAction())

        stateListener = PayloadHolder(this)
        // The machine is started here, before any fire call or getCurrentState read in
        // handleCommand.
        stateMachine.start(stateListener)

        //A ResendStep coordinator skips the initial open and the key retrieval
        if (!(coordinator is ResendStep)) {
            stateMachine.addListener(NfcEvent.OnOpen, stateListener)
            try {
                // If retrieval fails, the exception is logged rather than thrown, so construction
                // still succeeds with a null key. A later OPEN command can still supply a key
                // through processOpen.
                key = keyRetriever.retrieveKey()
                inSession = true
            } catch (e: Exception) {
                logger.debug("Failed retrieving Key: ${e.localizedMessage}")
                key = null
            }
        }

        logger.debug("JustIN Mobile Protocol layer initialized")
    }

    companion object {

        // Commands IDs
        const val CMD_OPEN                      : Byte =    0x00.toByte()
        /**
         * handleCommand compares each of these values with the first byte of a packet.
         */
        const val CMD_CLOSE                     : Byte =    0x01.toByte()
        const val CMD_READ_TAG                  : Byte =    0x02.toByte()
        const val CMD_WRITE_TAG                 : Byte =    0x03.toByte()

        // Builds the response for a full command, where status and data must be sent.
        fun buildResponse(status: Pair<StatusCode, ByteArray>): ByteArray {
            // Status will always be the first byte
            val result = byteArrayOf(status.first.code)
            // No other byte is added on error
            if (status.first != StatusCode.SUCCESS)
                // For example, an error status with data [0x0A] gives only [status code], and the
                // data is dropped.
                return result
            // Otherwise, data is included after status
            val res = ByteArray(status.second.size+1)
            // Puts the status byte at index 0. The next line puts the data from index 1 on, so
            // SUCCESS with [0x0A, 0x0B] becomes [SUCCESS code, 0x0A, 0x0B].
            result.copyInto(res)
            status.second.copyInto(res, 1)
            return res
        }
    }

    /**
     * Returns the stored or requested Master Card Kn code
     *
     * @return The Kn code for the current Master Card
     * @throws RuntimeFailureException Thrown when it's called and no Master Card had been selected
     */
    open fun getKn(): ByteArray {
        // The field is copied into a local value so that the null check and the later use see the
        // same key.
        val currentKey = key
        if (currentKey == null){
            throw RuntimeFailureException("No key selected, cannot provide kN")
        }
        // Looks up the tag whose id comes from KeyTagIds.knId(). If the key has no such tag, the
        // method throws instead of returning empty data.
        val kn = currentKey.getKeyTag(TagKey(KeyTagIds.knId()))
        if (kn == null)
            throw RuntimeFailureException("Key wasn't initialized")

        return kn.getData()

    }

    /**
     * Determines which JustIN Mobile Command have been received
     *
     * @param packet Command to be treated
     * @param secureSession If the session is secure, used when Reading tags
     * @return The output from processing the payload
     *
     */
    open fun handleCommand(packet: ByteArray, secureSession : Boolean): ByteArray {
        logger.debug("JustIN Mobile Protocol layer, identifying command for packet: ${packet.toHexString()}")
        // An empty packet throws an exception instead of getting a status response.
        if (packet.isEmpty())
            throw RuntimeFailureException("Invalid JustIN Mobile Protocol Command size")

        // A first byte that matches no command also throws, so callers only get a status byte back
        // for commands they recognize.
        val command = when (packet[0]) {
            CMD_OPEN -> {
                logger.debug("JustIN Mobile Protocol layer, identified command OPEN for packet: ${packet.toHexString()}")
                CommandStates.OPEN
            }
            CMD_CLOSE -> {
                logger.debug("JustIN Mobile Protocol layer, identified command CLOSE for packet: ${packet.toHexString()}")
                CommandStates.CLOSE
            }
            CMD_READ_TAG -> {
                logger.debug("JustIN Mobile Protocol layer, identified command READ TAG for packet: ${packet.toHexString()}")
                CommandStates.READ_TAG
            }
            CMD_WRITE_TAG -> {
                logger.debug("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: ${packet.toHexString()}")
                CommandStates.WRITE_TAG
            }
            else -> throw RuntimeFailureException("Invalid JustIN Mobile Protocol Command Tag")
        }

        // The cast assumes that the state machine only ever holds ConnectionState values.
        val state = stateListener.getCurrentState() as ConnectionState
        try{
            return when (state) {
                //Reacting to the start of the state machine
                ConnectionState.READY -> {
                    if (command == CommandStates.OPEN) {
                        logger.debug("JustIN Mobile Protocol layer, treating OPEN command: ${packet.toHexString()}")

                        var open = StatusCode.GENERIC_ERROR
                        //Verify lengths
                        if (packet.size < 9) {
                            logger.debug("Invalid OPEN size")
                        } else if (packet[0] != CMD_OPEN) {
                            logger.debug("Invalid OPEN Command value")
                        } else {
                            open = StatusCode.SUCCESS
                        }

                        // If the checks pass, the reply is the single status byte from
                        // processOpen, which is SUCCESS or NOT_FOUND. If they fail, buildResponse
                        // returns only the GENERIC_ERROR byte; for example, a 5-byte OPEN gets
                        // [GENERIC_ERROR code].
                        val response : ByteArray = if(open == StatusCode.SUCCESS) {byteArrayOf(processOpen(packet).code)} else buildResponse(open to ByteArray(0))

                        logger.debug("JustIN Mobile Protocol layer, responding to OPEN command: ${response.toHexString()}")
                        // OnOpen fires whichever status was produced, so the state becomes
                        // CONNECTED even after an error reply.
                        stateMachine.fire(NfcEvent.OnOpen, stateListener)
                        return response
                    }
                    else {
                        logger.debug("JustIN Mobile Protocol layer, received something aside from OPEN when READY")
                        // The state stays READY, so the peer has to send an OPEN before any other
                        // command is accepted.
                        return byteArrayOf(StatusCode.GENERIC_ERROR.code)
                    }
                }

                //Reacting to connected
                ConnectionState.CONNECTED -> {
                    when (command) {
                        CommandStates.OPEN -> {
                            // A second OPEN while CONNECTED is answered with an error and does not
                            // change the state.
                            return byteArrayOf(StatusCode.GENERIC_ERROR.code)
                        }

                        CommandStates.CLOSE -> {
                            logger.debug("JustIN Mobile Protocol layer, treating CLOSE command: ${packet.toHexString()}")

                            var close = StatusCode.GENERIC_ERROR
                            //Verify lengths
                            if (packet.size != 2) {
                                logger.debug("Invalid CLOSE size")
                            } else if (packet[0] != CMD_CLOSE) {
                                logger.debug("Invalid CLOSE Command value")
                            } else{
                                close = StatusCode.SUCCESS;
                            }

                            val response : ByteArray
                            if(close==StatusCode.SUCCESS) {
                                updateOpResult(packet)
                                response = byteArrayOf(StatusCode.SUCCESS.code)
                            }
                            else
                                response = byteArrayOf(close.code)

                            logger.debug("JustIN Mobile Protocol layer, responding to CLOSE command: ${response.toHexString()}")
                            // OnClose fires even when the size check fails, so any CLOSE returns
                            // the machine to READY.
                            stateMachine.fire(NfcEvent.OnClose, stateListener)
                            return response
                        }

                        CommandStates.READ_TAG -> {
                            logger.debug("JustIN Mobile Protocol layer, treating READ TAG command: ${packet.toHexString()}")

                            var read = StatusCode.GENERIC_ERROR
                            //Verify lengths and tag format
                            if (packet.size != 2) {
                                logger.debug("Invalid READ TAG size")
                            } else if (packet[0] != CMD_READ_TAG) {
                                logger.debug("Invalid READ TAG Command value")
                            } else {
                                read = StatusCode.SUCCESS
                            }

                            // Tag data is added to the reply only when the status is SUCCESS. The
                            // 0x00 placeholder on error is dropped by buildResponse, so a
                            // NOT_FOUND read gives [NOT_FOUND code].
                            val response : ByteArray = if (read==StatusCode.SUCCESS) buildResponse(this.readTagData(secureSession, packet)) else buildResponse(read to byteArrayOf(0x00));

                            logger.debug("JustIN Mobile Protocol layer, responding to READ TAG command: ${response.toHexString()}")
                            return response
                        }

                        CommandStates.WRITE_TAG -> {
                            logger.debug("JustIN Mobile Protocol layer, treating WRITE TAG command: ${packet.toHexString()}")

                            var write = StatusCode.GENERIC_ERROR
                            //Verify lengths
                            if (packet.size < 2) {
                                logger.debug("Invalid WRITE TAG size")
                            } else if (packet[0] != CMD_WRITE_TAG) {
                                logger.debug("Invalid WRITE TAG Command value")
                            } else {
                                write = StatusCode.SUCCESS
                            }

                            // A write answers only with its status byte and never echoes the data
                            // back.
                            val response : ByteArray = if(write == StatusCode.SUCCESS) byteArrayOf(writeTagData(secureSession, packet).code) else byteArrayOf(write.code);
                            logger.debug("JustIN Mobile Protocol layer, responding to WRITE TAG command: ${response.toHexString()}")

                            return response
                        }
                    }

                }

            }
        } catch (ex: EventViolationException) {
            logger.error("Invalid event, logic violation: ${ex.localizedMessage}")
            // An event the state machine rejects is passed on as a RuntimeFailureException. A null
            // message becomes the text "null".
            throw RuntimeFailureException(ex.localizedMessage?:"null")
        }
    }

    //Processes the command to read a Tag in the card and replies accordingly
    //Returns the status and the tag data
    //Tag file must exist
    private fun readTagData(secureSession: Boolean, req: ByteArray): Pair<StatusCode, ByteArray> {
        val currentKey = key ?: throw RuntimeFailureException("No key is present or requested tag is not valid")

        // The tag id is the second byte of the request.
        val tagNum = TagKey(byteArrayOf(req[1]))
        if (key == null)
            throw RuntimeFailureException("Key wasn't initialized")

        logger.debug("JustIN Mobile Protocol layer (getTagData)")
        // A tag the key does not contain is answered with NOT_FOUND and a one-byte placeholder.
        val tagDesc: KeyTag = currentKey.getKeyTag(tagNum) ?: run {
            logger.debug("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key")
            return (StatusCode.NOT_FOUND to byteArrayOf(0x00))
        }

        // A read-only tag is returned before any access-flag check or secure-session check is
        // made.
        if (tagDesc.isReadOnly()) {
            logger.debug("JustIN Mobile Protocol layer (getTagData - ${tagDesc.getTagKey().bytes.toHexString()}): Sending ${tagDesc.describe()}")
            return StatusCode.SUCCESS to tagDesc.getData()
        }

        val access = tagDesc.getAccess()
        if (!access.contains(KeyTag.KeyTagAccess.READABLE)) {
            //Tag not readable
            logger.debug("JustIN Mobile Protocol layer (getTagData - ${tagDesc.getTagKey().bytes.toHexString()}): Tag not readable")
            return (StatusCode.NOT_FOUND to byteArrayOf(0x00))
        }
        // Outside a secure session, the tag must also carry READ_WITHOUT_SECURITY. Failing this
        // gives GENERIC_ERROR, while an unreadable tag gives NOT_FOUND.
        if (!secureSession && !access.contains(KeyTag.KeyTagAccess.READ_WITHOUT_SECURITY)) {
            //Missing read in cleartext flag
            logger.debug("JustIN Mobile Protocol layer (getTagData - ${tagDesc.getTagKey().bytes.toHexString()}): READ_WITHOUT_SECURITY flag missing while not in a session")
            return (StatusCode.GENERIC_ERROR to byteArrayOf(0x00))
        }
        logger.debug("JustIN Mobile Protocol layer (getTagData - ${tagDesc.getTagKey().bytes.toHexString()}): Sending ${tagDesc.describe()}")
        return (StatusCode.SUCCESS to tagDesc.getData())
    }

    //Processes the write operation, the tag data must exist internally
    private fun writeTagData(secureSession: Boolean, packet: ByteArray): StatusCode {
        val currentKey = key ?: throw RuntimeFailureException("No key is present or requested tag is not valid")

        val tagNum = TagKey(byteArrayOf(packet[1]))
        // The data starts after the command byte and the tag id. For example, [03, 05, AA, BB]
        // writes [AA, BB] to tag 05, and a 2-byte packet writes an empty array.
        val data = ByteArray(packet.size-2)
        packet.copyInto(data, 0, 2)

        logger.debug("JustIN Mobile Protocol layer (writeTagData)")

        val tagDesc: KeyTag = currentKey.getKeyTag(tagNum) ?: run {
            logger.debug("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code")
            return StatusCode.NOT_FOUND
        }
        // A read-only tag is never written, whatever its access flags say.
        if (tagDesc.isReadOnly())
        {
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tagDesc.getTagKey().bytes.toHexString()}): Forbidden")
            return StatusCode.GENERIC_ERROR
        }
        val access = tagDesc.getAccess()
        if (!access.contains(KeyTag.KeyTagAccess.WRITABLE)) {
            //Tag not writable
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tagDesc.getTagKey().bytes.toHexString()}): Tag not writable")
            return StatusCode.NOT_FOUND
        }
        // Outside a secure session, the tag must also carry WRITE_WITHOUT_SECURITY.
        if (!secureSession && !access.contains(KeyTag.KeyTagAccess.WRITE_WITHOUT_SECURITY)) {
            //Missing write in cleartext flag
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tagDesc.getTagKey().bytes.toHexString()}): WRITE_WITHOUT_SECURITY flag missing while not in a session")
            return StatusCode.GENERIC_ERROR
        }

        if (tagDesc.getTagKey() == TagKey(KeyTagIds.opResultId())) {
            // A write to the operation-result tag goes to updateAudit even when inSession is
            // false.
            updateAudit(data)
        } else {
            //Without a session only the R/W enable tag may be written
            if (!inSession && tagNum != TagKey(KeyTagIds.rwEnableId()))
            {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tagDesc.getTagKey().bytes.toHexString()}): R/W operation not enabled")
                return StatusCode.NOT_FOUND
            }

            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tagDesc.getTagKey().bytes.toHexString()}): Got ${data.toHexString()}")

            // Data written to the R/W enable tag is not stored in that tag. It is turned into an
            // audit record and stored in the operation-result tag instead.
            if (tagDesc.getTagKey()==TagKey(KeyTagIds.rwEnableId()))
            {
                if (key == null)
                    throw RuntimeFailureException("Key wasn't retrieved on initialization")
                //Order must be array TagIndex[...] + OperationResult?.data, within 29 bytes
                if (data.size != 29)
                {
                    // This exception is not caught in this method or in handleCommand, so a wrong
                    // size reaches the caller as an exception and not as a status byte.
                    throw RuntimeFailureException("Invalid legacy audit size")
                }
                try {
                    val rwOpRes = currentKey.getKeyTag(TagKey(KeyTagIds.opResultId()))!!
                    val rwOpResData = rwOpRes.getData()
                    //TagIndex + Data
                    val rwIndexTagData : ByteArray = ByteArray(13)
                    // Bytes 0 to 12 (13 bytes) become entry 2 in the audit list.
                    data.copyInto(rwIndexTagData, 0, 0, 13)
                    //OperationResult + data
                    val rwOpTagData = ByteArray(16)
                    // Bytes 13 to 28 (16 bytes) become entry 1 in the audit list.
                    data.copyInto(rwOpTagData, 0, 13, 29)
                    //Generate the audit trail and combine it with the current status byte
                    val auditList = arrayListOf(
                        TagEntry(2.toLong(), rwIndexTagData),
                        TagEntry(1.toLong(), rwOpTagData)
                    )
                    // Keeps the first byte of the current operation-result data, which is the
                    // status stored by CLOSE, and puts it before the encoded list. If that data is
                    // empty, 0x00 is used.
                    val currentByte = if (rwOpResData.isNotEmpty()) rwOpResData[0] else 0x00.toByte()
                    val auditData = currentByte.prependTo(TagEncoder.encode(auditList))

                    rwOpRes.setData((OperationResultData(auditData)).toBytes())
                    // Any exception in this block is only logged, so the write still answers
                    // SUCCESS even when no audit is stored.
                    currentKey.updateKeyTag(rwOpRes)
                } catch (ex: Exception)
                {
                    //Failing at most will mean we can't get an audit, but that shouldn't stop us from getting the tag updated
                    logger.error("JustIN Mobile Protocol layer, updateAudit: ${ex.localizedMessage}")
                }
            }else if (tagDesc.getTagKey()==TagKey(KeyTagIds.opResultId())) {
                updateAudit(data)
            }else {
                //We simply replaced and save the tag
                tagDesc.setData(data)
                // For any other tag, the new data replaces the old data completely and the key is
                // updated.
                currentKey.updateKeyTag(tagDesc)
            }
        }
        return StatusCode.SUCCESS
    }

    private fun updateOpResult(packet: ByteArray) {
        //Set Operation result as result from this
        val currentKey = key ?: throw RuntimeFailureException("No key is present")
        // A 1-byte packet changes nothing. handleCommand only calls this method with 2-byte
        // packets.
        if (packet.size > 1) {
            val status: Byte = packet[1]

            try {
                val tag = currentKey.getKeyTag(TagKey(KeyTagIds.opResultId()))
                val tagData = tag?.getData()

                // Empty data becomes the single status byte. Otherwise only the first byte is
                // replaced; for example, [00, 11, 22] with status 05 becomes [05, 11, 22].
                if (tagData != null && tagData.isEmpty()) {
                    tag!!.setData(byteArrayOf(status))
                } else {
                    tagData!![0] = status
                    tag!!.setData(tagData)
                }
                currentKey.updateKeyTag(tag)
                logger.debug("JustIN Mobile Protocol layer, updateOpResult set as ${status.toInt()}")
            } catch (ex: Exception) {
                // Failures are logged and not rethrown, so CLOSE still answers SUCCESS. This
                // includes the case where the key has no operation-result tag.
                logger.error("JustIN Mobile Protocol layer,updateOpResult: ${ex.localizedMessage}")
            }
        }
    }

    // Gives the cards data for the layer to manage
    private fun processOpen(packet: ByteArray): StatusCode {
        return try {
            // The whole OPEN packet, command byte included, is passed to openKey. The returned
            // pair gives the key and the session flag.
            val opened = keyRetriever.openKey(packet)
            key = opened.first // Digital key
            inSession = opened.second // Session flag
            StatusCode.SUCCESS
        } catch (e: Exception) {
            logger.debug("Failed processing OPEN Command: ${e.localizedMessage}")
            // After a failure, the reply is NOT_FOUND and later reads and writes throw because the
            // key is null.
            key = null
            StatusCode.NOT_FOUND
        }
    }

    private fun updateAudit(data: ByteArray) {
        val currentKey = key ?: throw RuntimeFailureException("Key wasn't retrieved on initialization")
        // Unlike failures inside the try block, empty data throws to the caller.
        if (data.isEmpty())
            throw RuntimeFailureException("Invalid audit and opResult size")
        try {
            val auditTag = currentKey.getKeyTag(TagKey(KeyTagIds.opResultId()))
            // The operation-result tag data is replaced as a whole by the OperationResultData
            // encoding of the written bytes.
            auditTag!!.setData(OperationResultData(data).toBytes())
            key!!.updateKeyTag(auditTag)

        } catch (ex: Exception) {
            logger.error("JustIN Mobile Protocol layer, updateAudit: ${ex.localizedMessage}")
        }
     }


}
