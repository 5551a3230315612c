/*
 * Three Iso7816State constants whose state name is the constant's own name, such as "IN_SESSION".
 */
package nfc.session;

import com.oblevex.justinmobile.obscured.Iso7816State;

public enum AuthSessionState
    implements Iso7816State
{
    READY, AUTH_STEP_1, IN_SESSION;

    AuthSessionState()
    {
    }

    @Override
    public final String getStateName()
    {
        return toString();
    }
}
