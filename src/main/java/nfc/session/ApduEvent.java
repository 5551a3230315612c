/*
 * Six StateEvent constants whose getEventName always returns an empty string, so the name does not
 * tell them apart.
 */
package nfc.session;

import com.oblevex.justinmobile.obscured.StateEvent;

public enum ApduEvent
    implements StateEvent
{
    onDisconnected,
    onSelect,
    onMultiReq,
    onSimpleReq,
    onMultiRsp,
    onSimpleRsp;

    ApduEvent()
    {
    }

    @Override
    public final String getEventName()
    {
        return "";
    }
}
