package com.evrivo.developmentkit;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class TlvParser {
    public static final TlvParser INSTANCE = new TlvParser();

    public final HashMap handlersByType = new HashMap();

    /**
     * Returns null for null input and an empty list for empty input. Parsing stops at a zero
     * length byte or at an entry running past the end, and keeps the entries already read.
     */
    public final ArrayList parse(byte[] bArr) {
        AdStructure fragment;
        if (bArr != null) {
            int i = 0;
            int length = bArr.length;
            ArrayList arrayList = new ArrayList();
            if (length < 0 || bArr.length <= i) {
                return arrayList;
            }
            int min = Math.min(i + length, bArr.length);
            // Each entry: length byte, type byte, then (length - 1) data bytes
            while (i < min) {
                int i2 = bArr[i] & 0xff;
                // For the bytes 02 01 06 this gives length 2, type 0x01 and data {06}, and the
                // next entry starts at index 3.
                if (i2 == 0 || min - i < i2 + 1) {
                    return arrayList;
                }
                int i3 = i + 1;
                int i4 = bArr[i3] & 0xff;
                byte[] copyOfRange = Arrays.copyOfRange(bArr, i + 2, i + i2 + 1);
                HashMap hashMap = handlersByType;
                // get(i4) boxes to Integer, so handler lists must be stored under Integer keys to
                // be found.
                List list = (List) hashMap.get(i4);
                if (list == null) {
                    fragment = new AdStructure(i4, copyOfRange);
                } else {
                    fragment = new AdStructure(i4, copyOfRange);
                }
                arrayList.add(fragment);
                i += i2 + 1;
            }
            return arrayList;
        }
        return null;
    }
}
