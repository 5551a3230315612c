package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/** The app's supplier of the digital key (JustinHceBase.keyRetriever). */
interface BrokerListener {
    fun retrieveKey(): DigitalKey?

    /** Opens the key named by an OPEN packet; returns the key and whether it is in session. */
    fun openKey(packet: ByteArray): Pair<DigitalKey?, Boolean>
}

/** The coordinator that builds a JustinProtocolLayer. */
internal interface BrokerStepCallback

/** Marks a coordinator that skips the key retrieval when the protocol layer starts. */
internal interface ResendStep : BrokerStepCallback

internal interface Iso7816LayerApi {
    fun process(data: ByteArray): ByteArray
    fun cleanUp()
    fun resetStack()
    fun onError(errorCode: Int)
}

/**
 * Passes joined requests to SspLayer(JustinProtocolLayer). cleanUp and resetStack build fresh
 * layers, since the SSP machine has no way back from IN_SESSION.
 */
internal class StackCoordinator(val stackVersion: ProtocolStack, private val keyRetriever: BrokerListener) :
    BrokerStepCallback, Iso7816LayerApi {
    private val logger = LoggerFactory.getLogger(StackCoordinator::class.java)
    private var sspLayer = newLayers()

    private fun newLayers() = SspLayer(JustinProtocolLayer(this, keyRetriever))

    @Throws(RuntimeFailureException::class)
    override fun process(data: ByteArray): ByteArray = sspLayer.processPacket(data)

    override fun cleanUp() {
        sspLayer = newLayers()
    }

    override fun resetStack() {
        sspLayer = newLayers()
    }

    override fun onError(errorCode: Int) {
        logger.error("Stack error $errorCode")
        cleanUp()
    }
}
