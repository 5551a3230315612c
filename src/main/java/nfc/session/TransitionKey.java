/*
 * Immutable map key that combines a trigger type, an optional event and an optional state;
 * HandlerRegistry uses it to find handlers. Two keys are equal when all three parts match, and a
 * null part matches only null.
 */
package nfc.session;

import com.oblevex.justinmobile.obscured.StateEvent;
import com.oblevex.justinmobile.obscured.StateMachine;
import com.oblevex.justinmobile.obscured.Iso7816State;

/**
 * Service class for key stored in map as map key,
 * {@link #equals(Object)} and {@link #hashCode()} implemented for correct
 * function in map as key
 */
public final class TransitionKey
{

    public final StateMachine.TriggerType trigger;
    public final StateEvent event;
    public final Iso7816State state;


    public TransitionKey(StateMachine.TriggerType type, StateEvent ev, Iso7816State state)
    {
        trigger = type;
        event = ev;
        this.state = state;
    }


    @Override
    public boolean equals(Object o)
    {

        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        TransitionKey that = (TransitionKey) o;

        // Events and states compare with equals, while triggers compare by reference.
        if (event != null ? !event.equals(that.event) : that.event != null)
        {
            return false;
        }

        if (trigger != that.trigger)
        {
            return false;
        }
        return !(state != null ? !state.equals(that.state) : that.state != null);

    }


    @Override
    public int hashCode()
    {
        // trigger must be non-null, or this throws NullPointerException. With event and state both
        // null, each adds 0 after a multiply by 31, so the result is 961 times the trigger's hash.
        int result = trigger.hashCode();
        result = 31 * result + (event != null ? event.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        return result;
    }
}
