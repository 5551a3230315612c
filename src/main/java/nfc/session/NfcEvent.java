/*
 * Open and close events that share one fixed event name.
 */
package nfc.session;

import com.oblevex.justinmobile.obscured.StateEvent;

public enum NfcEvent
    implements StateEvent
{
    OnOpen,
    OnClose;

    NfcEvent()
    {
    }

    @Override
    public final String getEventName()
    {
        return "nfc_event";
    }
}
