/*
 * Session-opening events whose event name is the constant's own name, for example "OpenSessError".
 */
package nfc.session;

import com.oblevex.justinmobile.obscured.StateEvent;

public enum OpenSessionEvent
    implements StateEvent
{
    OpenSessStep1, OpenSessCompleted, OpenSessError;

    OpenSessionEvent()
    {
    }

    @Override
    public final String getEventName()
    {
        return toString();
    }
}
