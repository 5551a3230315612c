package nfc.session;

import com.oblevex.justinmobile.obscured.HceStack;

/**
 * Stack that carries an arbitrary payload.
 */
public final class PayloadHolder
    extends HceStack
{

    public final Object payload;


    /**
     * There is no null check, so payload may be null.
     */
    public PayloadHolder(Object obj)
    {
        payload = obj;
    }

}
