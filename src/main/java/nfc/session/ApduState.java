/*
 * Four Iso7816State constants; getStateName returns an empty string for every one of them.
 */
package nfc.session;

import com.oblevex.justinmobile.obscured.Iso7816State;

public enum ApduState
    implements Iso7816State
{
    SELECTED,
    MULTI_RECV,
    PROCESS,
    MULTI_SEND;

    ApduState()
    {
    }

    @Override
    public final String getStateName()
    {
        return "";
    }
}
