package com.evrivo.developmentkit;

import com.android.volley.AuthFailureError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A StringRequest that sends the given headers and, when supplied, the given POST parameters.
 * A null parameter map falls back to super.getParams().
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

    @Override
    public final Map getHeaders() {
        return this.headers;
    }

    @Override
    public final Map getParams() throws AuthFailureError {
        return this.servicesParams != null ? this.servicesParams : super.getParams();
    }
}
