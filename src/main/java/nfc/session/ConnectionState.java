/*
 * Two connection states that both report the same fixed state name, so the name does not
 * distinguish them.
 */
package nfc.session;

import com.oblevex.justinmobile.obscured.Iso7816State;

public enum ConnectionState
    implements Iso7816State
{
    READY,
    CONNECTED;

    ConnectionState()
    {
    }

    @Override
    public final String getStateName()
    {
        return "nfs_state";
    }
}
