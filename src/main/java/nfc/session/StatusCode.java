/*
 * Status outcomes, each carrying a one-byte code from 0 to 2.
 */
package nfc.session;

public enum StatusCode {

    SUCCESS((byte) 0),
    GENERIC_ERROR((byte) 1),
    NOT_FOUND((byte) 2);

    public final byte code;

    StatusCode(byte code) {
        this.code = code;
    }

}
