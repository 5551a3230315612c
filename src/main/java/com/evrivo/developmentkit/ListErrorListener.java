/*
 * Handles a failed Volley request by calling the scan manager's requestAccess with the stored
 * request code and card list and the flag true, the same call VisitorListResponseListener makes
 * when the server gives no date.
 */
package com.evrivo.developmentkit;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

public final class ListErrorListener implements Response.ErrorListener {
    public final int requestCode;
    public final List vcards;
    public final BleScanManager scanManager;

    public ListErrorListener(int requestCode, BleScanManager scanManager, List vcards) {
        this.scanManager = scanManager;
        this.requestCode = requestCode;
        this.vcards = vcards;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        scanManager.requestAccess(requestCode, vcards, true);
    }
}
