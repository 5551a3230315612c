package com.evrivo.developmentkit;

import com.android.volley.AuthFailureError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A StringRequest that sends the given headers and, when supplied, the given POST parameters.
 * A null parameter map falls back to super.getParams(), a null header map to none.
 */
public final class HeaderParamStringRequest extends StringRequest {

    public final Map headers;
    public final Map servicesParams;

    public HeaderParamStringRequest(int method, String url,
                                    OAuthResponseListener listener, ErrorListener errListener,
                                    HashMap servicesParams, HashMap headers) {
        super(method, url, listener, errListener);
        this.servicesParams = servicesParams;
        this.headers = headers;
    }

    /** A null header map sends no extra headers (Volley copies the map, so it must not be null). */
    @Override
    public final Map getHeaders() {
        return this.headers != null ? this.headers : java.util.Collections.emptyMap();
    }

    @Override
    public final Map getParams() throws AuthFailureError {
        return this.servicesParams != null ? this.servicesParams : super.getParams();
    }
}
