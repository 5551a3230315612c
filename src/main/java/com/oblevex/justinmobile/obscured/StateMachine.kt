package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import nfc.session.HandlerRegistry
import nfc.session.TransitionKey

interface StateEvent { fun getEventName(): String }

/** The general state interface of every machine (APDU, SSP, protocol and BLE flow states). */
interface Iso7816State { fun getStateName(): String }

interface TransitionHandler

fun interface StateAction : TransitionHandler {
    @Throws(EventViolationException::class)
    fun execute(stack: HceStack)
}

interface AnyEventAction : TransitionHandler {
    fun onAnyEvent(event: StateEvent, src: Iso7816State?, dest: Iso7816State, stack: HceStack)
}

interface AnyStateAction : TransitionHandler {
    fun onAnyState(state: Iso7816State?, stack: HceStack)
}

class EventViolationException(message: String) : Exception(message)

class RuntimeFailureException(message: String) : Exception(message)

interface StateListener<T> { fun onStateChanged(changed: Boolean, state: T) }

/** Holds the current state and the machine it is bound to. */
open class HceStack {
    internal var machine: StateMachine? = null
    private var current: Iso7816State? = null

    fun getCurrentState(): Iso7816State? = current
    fun setState(state: Iso7816State?) { current = state }

    @Throws(EventViolationException::class)
    fun handleEvent(event: StateEvent) {
        (machine ?: throw EventViolationException("No state machine bound")).fire(event, this)
    }
}

/**
 * A table of (state, event) -> state transitions. States and events are compared as constants,
 * never by name. Handlers live in a HandlerRegistry(0), keyed by TransitionKey.
 */
class StateMachine internal constructor(
    private val initial: Iso7816State,
    private val table: Map<TransitionKey, Iso7816State>,
    private val registry: HandlerRegistry
) {
    enum class TriggerType { EVENT_TRIGGER, ANY_EVENT_TRIGGER, STATE_ENTER, ANY_STATE_ENTER, STATE_LEAVE, ANY_STATE_LEAVE }

    /** Binds the stack to this machine and puts it in the initial state. */
    fun start(stack: HceStack) {
        stack.machine = this
        stack.setState(initial)
    }

    /** Moves the stack along the transition for event; runs leave, event and enter handlers. */
    @Throws(EventViolationException::class)
    fun fire(event: StateEvent, stack: HceStack) {
        val src = stack.getCurrentState()
        val dest = table[TransitionKey(TriggerType.EVENT_TRIGGER, event, src)]
            ?: throw EventViolationException("No transition for $event in $src")
        registry.onStateLeave(src, stack)
        stack.setState(dest)
        registry.dispatchEvent(event, src, dest, stack)
        registry.onStateEnter(dest, stack)
    }

    /** Registers a logging action for event (one per event; a later one replaces it). */
    fun addListener(event: StateEvent, stack: HceStack) {
        registry.register(TriggerType.EVENT_TRIGGER, null, event, StateAction { s ->
            LoggerFactory.getLogger(StateMachine::class.java).debug("$event on ${s.getCurrentState()}")
        })
    }
}

class Transition(val event: StateEvent, val target: Iso7816State, val children: List<Transition>)

/** Builds a tree of transitions; children start at their parent's target state. */
object StateBuilder {
    fun from(state: Iso7816State) = MachineBuilder(state)
    fun on(event: StateEvent) = EventBuilder(event)

    class EventBuilder(private val event: StateEvent) {
        fun to(state: Iso7816State) = TargetBuilder(event, state)
        fun finish(state: Iso7816State) = to(state).withChildren()
    }

    class TargetBuilder(private val event: StateEvent, private val target: Iso7816State) {
        fun withChildren(vararg children: Transition) = Transition(event, target, children.toList())
        fun transit(children: Array<Transition>) = withChildren(*children)
    }

    class MachineBuilder(private val initial: Iso7816State) {
        private val roots = ArrayList<Transition>()

        fun withTransitions(vararg transitions: Transition): MachineBuilder = apply { roots.addAll(transitions) }
        @JvmName("withTransitionArray")
        fun withTransitions(transitions: Array<Transition>) = withTransitions(*transitions)

        /** Flattens the tree into the table (union per state) and registers action for any event. */
        fun build(action: AnyEventAction): StateMachine {
            val table = HashMap<TransitionKey, Iso7816State>()
            fun add(src: Iso7816State, t: Transition) {
                table[TransitionKey(StateMachine.TriggerType.EVENT_TRIGGER, t.event, src)] = t.target
                t.children.forEach { add(t.target, it) }
            }
            roots.forEach { add(initial, it) }
            val registry = HandlerRegistry(0)
            registry.register(StateMachine.TriggerType.ANY_EVENT_TRIGGER, null, null, action)
            return StateMachine(initial, table, registry)
        }
    }
}

/** Logs every transition as "event: src -> dest". */
class LayerAction : AnyEventAction {
    override fun onAnyEvent(event: StateEvent, src: Iso7816State?, dest: Iso7816State, stack: HceStack) {
        LoggerFactory.getLogger(LayerAction::class.java).debug("$event: $src -> $dest")
    }
}
