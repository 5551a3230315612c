package com.oblevex.justinmobile.sdk.hce

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import com.oblevex.justinmobile.obscured.BrokerListener
import com.oblevex.justinmobile.obscured.Iso7816Layer
import com.oblevex.justinmobile.obscured.ProtocolStack

/**
 * The card emulation service the reader talks to. A SELECT (re)starts the stack and is answered
 * with the stack's version bytes; any other APDU goes to the ISO 7816-4 layer.
 */
abstract class JustinHceBase : HostApduService() {

    companion object {
        /** The app's supplier of the digital key; must be set before the reader selects. */
        @JvmStatic
        var keyRetriever: BrokerListener? = null
    }

    private var layer: Iso7816Layer? = null

    /** The protocol stack this service answers with. */
    protected open fun getProtocolStack() = ProtocolStack.STACK_0200

    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray {
        if (apdu.size >= 4 && apdu[0].toInt() == 0x00 && apdu[1] == 0xA4.toByte() && apdu[2].toInt() == 0x04) {
            layer?.cleanUp()
            layer = Iso7816Layer(getProtocolStack())
            return getProtocolStack().getVersionBytes()
        }
        return layer?.process(apdu) ?: byteArrayOf(0x6F, 0x00)
    }

    override fun onDeactivated(reason: Int) {
        layer?.cleanUp()
        layer = null
    }
}
