/*
 * Holds state-machine handlers in a map keyed by TransitionKey. When built with argument 1, it
 * instead holds a read-only table of key sizes keyed by cipher OID. register stores a handler
 * under a trigger type, event and source state. dispatchEvent, onStateEnter and onStateLeave each
 * look up the specific handler for their trigger and run it, then look up the catch-all handler
 * stored under an all-null key for the matching ANY_ trigger and run that. Each lookup builds a
 * fresh TransitionKey, so matching relies on its equals and hashCode.
 */
package nfc.session;

import com.oblevex.justinmobile.obscured.StateEvent;
import com.oblevex.justinmobile.obscured.AnyEventAction;
import com.oblevex.justinmobile.obscured.TransitionHandler;
import com.oblevex.justinmobile.obscured.StateMachine;
import com.oblevex.justinmobile.obscured.Iso7816State;
import com.oblevex.justinmobile.obscured.AnyStateAction;
import com.oblevex.justinmobile.obscured.HceStack;
import com.oblevex.justinmobile.obscured.StateAction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.internal.asn1.ntt.NTTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.util.Integers;

public final class HandlerRegistry
{

    /**
     * Raw map whose values are cast to StateAction, AnyEventAction or AnyStateAction according to
     * the trigger used to find them. A handler must implement the interface that matches its
     * trigger, or the cast throws ClassCastException.
     */
    public final Map handlers;


    /**
     * Argument 1 builds the fixed key-size table; any other value gives an empty mutable map for
     * registered handlers.
     */
    public HandlerRegistry(int i)
    {
        switch (i)
        {
        case 1:
            // Immutable table of cipher key sizes keyed by algorithm OID.
            HashMap map1 = new HashMap();
            map1.put(new ASN1ObjectIdentifier("1.2.840.113533.7.66.10"), Integers.valueOf(128));
            // Values are key lengths in bits; the AES and Camellia entries match the size named in
            // each identifier.
            map1.put(PKCSObjectIdentifiers.des_EDE3_CBC, Integers.valueOf(192));
            map1.put(NISTObjectIdentifiers.id_aes128_CBC, Integers.valueOf(128));
            map1.put(NISTObjectIdentifiers.id_aes192_CBC, Integers.valueOf(192));
            map1.put(NISTObjectIdentifiers.id_aes256_CBC, Integers.valueOf(256));
            map1.put(NTTObjectIdentifiers.id_camellia128_cbc, Integers.valueOf(128));
            map1.put(NTTObjectIdentifiers.id_camellia192_cbc, Integers.valueOf(192));
            map1.put(NTTObjectIdentifiers.id_camellia256_cbc, Integers.valueOf(256));
            map1.put(CryptoProObjectIdentifiers.gostR28147_gcfb, Integers.valueOf(256));
            // The unmodifiable wrapper makes any later put on this map, including one from
            // register, throw UnsupportedOperationException.
            handlers = Collections.unmodifiableMap(map1);
            break;

        default:
            handlers = new HashMap();
            break;
        }
    }


    /**
     * Runs the EVENT_TRIGGER handler for ev and then the ANY_EVENT_TRIGGER handler with the full
     * transition. If the first handler throws, the second does not run.
     */
    public final void dispatchEvent(StateEvent ev, Iso7816State srcState, Iso7816State destState, HceStack stack)
        throws Exception
    {
        // The key carries a null state, so it matches only handlers registered with a null
        // srcState; a handler registered for a specific source state is not found here.
        TransitionHandler handler = (TransitionHandler) handlers.get(new TransitionKey(StateMachine.TriggerType.EVENT_TRIGGER, ev, null));
        if (handler != null)
        {
            ((StateAction) handler).execute(stack);
        }
        // Catch-all handlers are looked up with both event and state null, so they must be
        // registered that way to be found.
        TransitionHandler anyHandler = (TransitionHandler) handlers.get(new TransitionKey(StateMachine.TriggerType.ANY_EVENT_TRIGGER, null, null));
        if (anyHandler != null)
        {
            ((AnyEventAction) anyHandler).onAnyEvent(ev, srcState, destState, stack);
        }

    }


    /**
     * A second registration with the same trigger, event and state replaces the earlier handler,
     * because HashMap.put overwrites an equal key.
     */
    public final void register(StateMachine.TriggerType mode, Iso7816State srcState, StateEvent ev, TransitionHandler trans)
    {
        handlers.put(new TransitionKey(mode, ev, srcState), trans);
    }


    /**
     * Enter handlers are keyed by state with a null event, and the state-specific action runs
     * before the ANY_STATE_ENTER one.
     */
    public final void onStateEnter(Iso7816State state, HceStack stack)
        throws Exception
    {
        TransitionHandler handler = (TransitionHandler) handlers.get(new TransitionKey(StateMachine.TriggerType.STATE_ENTER, null, state));
        if (handler != null)
        {
            ((StateAction) handler).execute(stack);
        }
        TransitionHandler anyHandler = (TransitionHandler) handlers.get(new TransitionKey(StateMachine.TriggerType.ANY_STATE_ENTER, null, null));
        if (anyHandler != null)
        {
            ((AnyStateAction) anyHandler).onAnyState(state, stack);
        }

    }


    /**
     * Mirrors onStateEnter using STATE_LEAVE and ANY_STATE_LEAVE; the catch-all handler receives
     * the state being left.
     */
    public final void onStateLeave(Iso7816State state, HceStack stack)
        throws Exception
    {
        TransitionHandler handler = (TransitionHandler) handlers.get(new TransitionKey(StateMachine.TriggerType.STATE_LEAVE, null, state));
        if (handler != null)
        {
            ((StateAction) handler).execute(stack);
        }
        TransitionHandler anyHandler = (TransitionHandler) handlers.get(new TransitionKey(StateMachine.TriggerType.ANY_STATE_LEAVE, null, null));
        if (anyHandler != null)
        {
            ((AnyStateAction) anyHandler).onAnyState(state, stack);
        }

    }

}
