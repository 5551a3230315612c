/*
 * Splits a byte array into length-type-value records, each becoming an AdStructure, in the order
 * they appear. Parsing stops quietly at a zero length byte or at a record that would run past the
 * end, and the records read so far are kept. Null input returns null.
 */
package com.evrivo.developmentkit;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class TlvParser {
    public static final TlvParser INSTANCE = new TlvParser();

    public final HashMap handlersByType = new HashMap();

    public final ArrayList parse(byte[] data) {
        AdStructure fragment;
        if (data != null) {
            int i = 0;
            int length = data.length;
            ArrayList arrayList = new ArrayList();
            // Since length is data.length and i is 0, this returns early only for an empty array,
            // and min is simply data.length.
            if (length < 0 || data.length <= i) {
                return arrayList;
            }
            int min = Math.min(i + length, data.length);
            // Each entry: length byte, type byte, then (length - 1) data bytes
            while (i < min) {
                int entryLength = data[i] & 0xff;
                // A record needs entryLength + 1 bytes. For bytes 02 01 06: entryLength is 2, type
                // is 1, the data is the single byte 06, and i moves to 3. A length byte of 05 with
                // only 3 bytes left ends parsing there.
                if (entryLength == 0 || min - i < entryLength + 1) {
                    return arrayList;
                }
                int type = data[i + 1] & 0xff;
                byte[] entryData = Arrays.copyOfRange(data, i + 2, i + entryLength + 1);
                // get(type) boxes to Integer, so handler lists must be stored under Integer keys to
                // be found.
                List list = (List) handlersByType.get(type);
                if (list == null) {
                    fragment = new AdStructure(type, entryData);
                } else {
                    fragment = new AdStructure(type, entryData);
                }
                arrayList.add(fragment);
                i += entryLength + 1;
            }
            return arrayList;
        }
        return null;
    }
}
