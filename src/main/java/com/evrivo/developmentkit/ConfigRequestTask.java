/*
 * Builds a request string from baseUrl and two strings made at class load, and hands it to a
 * ConfigRequestSender. The static block turns lists of indices into keyPrefix and keyTemplate by
 * looking each index up in Util.charTable(). sendRequest serializes dataList to JSON, hashes it,
 * encrypts it with the UpdationJobService communication key under a random IV, and joins
 * everything into the request string. scheduleDelayedAction posts a runnable on the main thread
 * and calls ErrorReporter.report.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import cg.ByteMath;

import com.brivono.fs.trframework.ConfigRequestSender;

import java.util.ArrayList;
import java.util.List;

public final class ConfigRequestTask {
    public final String baseUrl;
    /**
     * Both strings are set once in the static block, before any instance exists, and are the same
     * for every request.
     */
    public static final String keyPrefix;
    public static final String keyTemplate;
    /**
     * The list given to the constructor is kept as is and read on each sendRequest call.
     */
    public final List dataList;
    public ArrayList cache;
    public final ArcBlue arcBlue;
    public final Context appContext;

    static {
        // Each index comes from ByteMath.charIndex, ByteMath.shiftedCharIndex or an expression on
        // Util.reduce. Each must fall inside the array Util.charTable() returns, or the class
        // fails to initialize.
        int[] prefixIndices = new int[100];
        char[] prefixChars = Util.charTable();
        prefixIndices[0] = ByteMath.charIndex(60, 8, 1);
        prefixIndices[1] = ByteMath.charIndex(24, 11, 1);
        prefixIndices[2] = ByteMath.charIndex(24, 11, 1);
        prefixIndices[3] = ByteMath.charIndex(14, 10, 1);
        prefixIndices[4] = Util.reduce(102) * 11;
        prefixIndices[5] = ByteMath.charIndex(20, 17, 3);
        prefixIndices[6] = ByteMath.charIndex(31, 18, 4);
        prefixIndices[7] = ByteMath.charIndex(31, 18, 4);

        StringBuilder prefixBuilder = new StringBuilder(100);
        // Only the first 8 of the 100 slots are filled and read, in slot order.
        for (int i = 0; i < 8; i++) {
            prefixBuilder.append(prefixChars[prefixIndices[i]]);
        }
        keyPrefix = prefixBuilder.toString();
        // keyTemplate is built the same way from slots 0 through 53.
        int[] templateIndices = new int[100];
        char[] templateChars = Util.charTable();
        templateIndices[0] = ByteMath.charIndex(31, 18, 4);
        templateIndices[1] = ByteMath.charIndex(99, 6, 2);
        templateIndices[2] = ByteMath.charIndex(14, 10, 1);
        templateIndices[3] = ByteMath.charIndex(94, 8, 2);
        templateIndices[4] = ByteMath.charIndex(31, 18, 4);
        templateIndices[5] = ByteMath.charIndex(42, 4, 2);
        templateIndices[6] = ByteMath.charIndex(30, 1, -1);
        templateIndices[7] = ByteMath.charIndex(60, 2, 2);
        templateIndices[8] = ByteMath.charIndex(26, 4, 3);
        templateIndices[9] = ByteMath.charIndex(109, 11, -1);
        templateIndices[10] = ByteMath.charIndex(99, 6, 2);
        templateIndices[11] = ByteMath.charIndex(72, 10, -1);
        templateIndices[12] = Util.reduce(102) * 11;
        templateIndices[13] = ByteMath.charIndex(26, 8, -1);
        templateIndices[14] = ByteMath.charIndex(140, 7, 2);
        templateIndices[15] = ByteMath.charIndex(109, 11, -1);
        templateIndices[16] = ByteMath.charIndex(45, 5, 1);
        templateIndices[17] = ByteMath.charIndex(36, 1, -2);
        templateIndices[18] = ByteMath.charIndex(99, 6, 2);
        templateIndices[19] = ByteMath.charIndex(109, 11, -1);
        templateIndices[20] = ByteMath.charIndex(100, 7, 1);
        templateIndices[21] = ByteMath.charIndex(31, 18, 4);

        templateIndices[22] = Util.reduce(52) + 2;
        templateIndices[23] = ByteMath.charIndex(140, 7, 2);
        templateIndices[24] = ByteMath.charIndex(24, 11, 1);
        templateIndices[25] = ByteMath.charIndex(26, 4, 3);

        templateIndices[26] = ByteMath.charIndex(109, 11, -1);
        templateIndices[27] = ByteMath.charIndex(99, 6, 2);
        templateIndices[28] = ByteMath.charIndex(72, 10, -1);
        templateIndices[29] = Util.reduce(102) * 11;
        templateIndices[30] = ByteMath.charIndex(26, 8, -1);
        templateIndices[31] = ByteMath.charIndex(140, 7, 2);
        templateIndices[32] = ByteMath.charIndex(109, 11, -1);
        templateIndices[33] = ByteMath.charIndex(36, 1, -2);
        templateIndices[34] = ByteMath.charIndex(60, 8, 1);
        templateIndices[35] = ByteMath.charIndex(99, 6, 2);
        templateIndices[36] = ByteMath.charIndex(72, 10, -1);
        templateIndices[37] = Util.reduce(56) * 8;
        templateIndices[38] = ByteMath.charIndex(140, 7, 2);
        templateIndices[39] = ByteMath.charIndex(10, 2, 3);
        templateIndices[40] = ByteMath.charIndex(94, 8, 2);
        templateIndices[41] = Util.reduce(102) * 11;
        templateIndices[42] = ByteMath.charIndex(24, 11, 1);
        templateIndices[43] = ByteMath.charIndex(31, 18, 4);
        templateIndices[44] = ByteMath.charIndex(30, 14, 1);
        templateIndices[45] = Util.reduce(100) * 7;
        templateIndices[46] = ByteMath.charIndex(99, 6, 2);
        templateIndices[47] = ByteMath.shiftedCharIndex(109, 11, 1);
        templateIndices[48] = ByteMath.charIndex(100, 7, 1);
        templateIndices[49] = ByteMath.charIndex(10, 2, 3);
        templateIndices[50] = ByteMath.charIndex(94, 8, 2);
        templateIndices[51] = Util.reduce(102) * 11;
        templateIndices[52] = ByteMath.charIndex(24, 11, 1);
        templateIndices[53] = ByteMath.charIndex(54, 18, 2);
        StringBuilder templateBuilder = new StringBuilder(100);
        // The bound must equal the number of filled slots; a slot left unfilled holds 0 and would
        // add the table's first character.
        for (int i = 0; i < 54; i++) {
            templateBuilder.append(templateChars[templateIndices[i]]);
        }
        keyTemplate = templateBuilder.toString();
    }

    /**
     * The service is stored as the Context used by sendRequest and scheduleDelayedAction.
     */
    public ConfigRequestTask(ArcBlue arcBlue, UpdationJobService service, String url, ArrayList data) {
        this.arcBlue = arcBlue;
        this.appContext = service;
        this.baseUrl = url;
        this.dataList = data;
    }

    public final void sendRequest() {
        int limit = -99;
        String data = json.JsonObjectAdapter.toJsonArrayText(dataList, limit, null, false);
        String key = null;
        String hash = null;
        // When the JSON text is null, nothing is encrypted and key stays null, so the string
        // concatenation below appends the text "null".
        if (data != null) {
            // The hash is taken over the JSON bytes before encryption. getBytes() uses the
            // platform default charset, which is UTF-8 on Android.
            hash = Util.encode(AesHelper.digest(data.getBytes()));
            // The same 16-character string is decoded into the IV bytes for the cipher and passed
            // as text to configQueryTail.
            String iv = Util.randomString(16);
            // ISO 10126 padding fills the last block with random bytes plus a length byte, so
            // equal data gives different ciphertext.
            byte[] encrypted = AesHelper.encryptPadded(UpdationJobService.getCommKey(), data.getBytes(), Util.decode(iv),
                    "/ISO10126Padding");
            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, and those
            // characters are part of what configQueryTail receives.
            key = Base64.encodeToString(encrypted, Base64.DEFAULT);
            String app = ErrorReporter.getAppInfo(appContext);
            key = json.JsonObjectAdapter.configQueryTail(app, key, hash, iv);
        }
        // The parts are joined in the order keyPrefix, baseUrl, keyTemplate, key.
        new ConfigRequestSender(this).execute(keyPrefix + baseUrl + keyTemplate + key, "1");
    }

    public final void scheduleDelayedAction() {
        // ErrorReporter.report runs at once on the calling thread. The posted runnable runs on the
        // main thread no sooner than 1 ms later, so when this is called on the main thread it
        // always comes after report.
        Handler handler = new Handler(appContext.getMainLooper());
        handler.postDelayed(new androidx.emoji2.text.l_2(14), 1l);
        ErrorReporter.report(appContext);
    }
}
