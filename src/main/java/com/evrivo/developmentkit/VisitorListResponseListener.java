/*
 * Handles a Volley string response holding the server time. If json.JsonObjectAdapter.readDate
 * finds a date, the listener stores it, marks each visitor card that is not before that date with
 * state 1, adds its conference name to VisitorRegistry, and then calls requestAccess. If no date
 * is found, the original list goes to requestAccess unchanged. A null body ends the call with no
 * access request.
 */
package com.evrivo.developmentkit;

import com.android.volley.Response;

import java.util.List;

public final class VisitorListResponseListener implements Response.Listener {
    public final BleScanManager scanManager;
    public final List vcards;
    public final int requestCode;

    /**
     * visitorRequest becomes requestCode and is passed back unchanged to requestAccess.
     */
    public VisitorListResponseListener(int visitorRequest, BleScanManager scanManager, List vCardsList) {
        this.scanManager = scanManager;
        this.vcards = vCardsList;
        this.requestCode = visitorRequest;
    }

    @Override
    public final void onResponse(Object res) {
        // The cast assumes a String response and throws ClassCastException for any other type.
        String body = (String) res;
        if (body != null) {
            String value = json.JsonObjectAdapter.readDate(body);
            if (value != null) {
                int requestCode = this.requestCode;
                List list = vcards;
                BleScanManager manager = scanManager;
                // The server time is kept: requestAccess refuses visitor cards when it is older than an hour.
                manager.context.getSharedPreferences(ErrorReporter.prefsName, 0).edit()
                        .putString(ErrorReporter.keyServerTime, value).apply();
                // If the registry cannot be obtained and is null, no card passes the check below
                // and every state stays as it was.
                VisitorRegistry visitorRegistry = VisitorRegistry.fromContext(manager.context);
                for (int i = 0; i < list.size(); i++) {
                    // A card is marked only if it is a visitor and isBefore(value) is false for
                    // the server date.
                    if (((Vcard)list.get(i)).isVisitor() && !((Vcard)list.get(i)).isBefore(value) && visitorRegistry != null) {
                        visitorRegistry.add(((Vcard)list.get(i)).getConfName());
                        ((Vcard)list.get(i)).setState(1);
                    }
                }
                // The same list is passed on with any changed states; the cards are updated in
                // place.
                manager.requestAccess(requestCode, list, true);
            } else {
                scanManager.requestAccess(requestCode, vcards, true);
            }
        }
    }
}
