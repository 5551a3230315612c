/*
 * Checks small helpers from the obscured package and the nfc.session classes under Robolectric.
 * The first test covers the firmware error mapping, log-tag shortening, the hex and byte helpers,
 * the table from cipher OIDs to key sizes, and the order in which ActivityLifecycleForwarder
 * passes lifecycle events to an ActivityCallback. The second builds an APDU state machine from two
 * branches that share events. It drives one PayloadHolder through both handleEvent and fire, and
 * checks that an event with no transition throws and leaves the state unchanged.
 */
package com.oblevex.justinmobile

import com.oblevex.justinmobile.obscured.*
import nfc.session.ApduEvent
import nfc.session.ApduState
import nfc.session.HandlerRegistry
import nfc.session.PayloadHolder
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.internal.asn1.ntt.NTTObjectIdentifiers
import android.app.Activity
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmallCallsTest {
    @Test
    fun smallCalls() {
        // 0x01 maps to 414 and 0x05 to 402, while 0x02 and a null code both give 400.
        assertEquals(listOf(414, 402, 400, 400), listOf(0x01, 0x05, 0x02, null).map { FirmwareErrorMapper.createException(it).code })
        assertEquals("A".repeat(23), LogTags.truncateTag("A".repeat(23)))
        // A 23-character tag passes through unchanged, but a 24-character one comes back 22
        // characters long.
        assertEquals("A".repeat(22), LogTags.truncateTag("A".repeat(24)))
        // The expected 16 holds only if toByte resolves to an extension from the star import that
        // reads the string as hex (0x10); the standard library's decimal parse would give 10.
        assertEquals(16.toByte(), "10".toByte())
        assertThrows(IllegalArgumentException::class.java) { "1G".hexToBytes() }
        // 0xA5 keeps 0xA in its high four bits, returned shifted down as 0x0A.
        assertEquals(0x0A.toByte(), 0xA5.toByte().upperNibble())
        assertArrayEquals(byteArrayOf(7, 1, 2), 7.toByte().prependTo(byteArrayOf(1, 2)))
        val table = HandlerRegistry(1)
        // The registry built with 1 maps cipher OIDs to key lengths in bits: AES-256-CBC to 256
        // and Camellia-192-CBC to 192.
        assertEquals(256, table.handlers[NISTObjectIdentifiers.id_aes256_CBC])
        assertEquals(192, table.handlers[NTTObjectIdentifiers.id_camellia192_cbc])
        // register throws UnsupportedOperationException for a STATE_ENTER registration with null
        // arguments.
        assertThrows(UnsupportedOperationException::class.java) {
            table.register(StateMachine.TriggerType.STATE_ENTER, null, null, object : TransitionHandler {})
        }
        val seen = ArrayList<String>()
        // The proxy implements ActivityCallback by recording each invoked method's name, so seen
        // holds the forwarded calls in the order they arrive.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ActivityCallback::class.java)) { _, m, _ -> seen.add(m.name) }
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleForwarder(callback as ActivityCallback))
        // setup runs create, start and resume, and the chained pause, stop and destroy add three
        // more, which gives the six names expected below.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        assertEquals(listOf("onActivityCreated", "onActivityStarted", "onActivityResumed", "onActivityPaused",
            "onActivityStopped", "onActivityDestroyed"), seen)
    }

    @Test
    fun machineFollowsUnionOfTransitionsAndRefusesUnknownEvents() {
        // From SELECTED, onMultiReq leads to MULTI_RECV and then onSimpleReq finishes in PROCESS,
        // while onSimpleReq leads straight to PROCESS and then onSimpleRsp finishes back in
        // SELECTED.
        val machine = StateBuilder.from(ApduState.SELECTED).withTransitions(
            StateBuilder.on(ApduEvent.onMultiReq).to(ApduState.MULTI_RECV)
                .withChildren(StateBuilder.on(ApduEvent.onSimpleReq).finish(ApduState.PROCESS)),
            StateBuilder.on(ApduEvent.onSimpleReq).to(ApduState.PROCESS)
                .withChildren(StateBuilder.on(ApduEvent.onSimpleRsp).finish(ApduState.SELECTED))).build(LayerAction())
        // The holder carries the current state; start puts it in the machine's first state,
        // SELECTED.
        val stack = PayloadHolder(null)
        machine.start(stack)
        // SELECTED has no onSimpleRsp transition, so the event throws and the next line confirms
        // the state did not move.
        assertThrows(EventViolationException::class.java) { stack.handleEvent(ApduEvent.onSimpleRsp) }
        assertEquals(ApduState.SELECTED, stack.getCurrentState())
        // onMultiReq then onSimpleReq reach PROCESS through the first branch, and onSimpleRsp from
        // the second branch then returns to SELECTED.
        stack.handleEvent(ApduEvent.onMultiReq)
        stack.handleEvent(ApduEvent.onSimpleReq)
        // fire on the machine with the holder is the second way in, and it moves the same holder
        // that handleEvent moved.
        machine.fire(ApduEvent.onSimpleRsp, stack)
        assertEquals(ApduState.SELECTED, stack.getCurrentState())
    }
}
