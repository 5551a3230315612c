/*
 * Adds the power flag to the base operation request and carries it through both JSON directions,
 * after the base keys.
 */
package com.brivono.fs.trframework;

import org.codehaus.groovy.transform.stc.k_2;
import org.json.JSONObject;

/** Opens a lock (the door); power as TRFramework.requestOpen passes it. */
public final class DKPrimaryOpenRequest extends DKOperationRequest {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(5);

    /**
     * Stays false when the no-arg constructor is used and the object is not filled from JSON.
     */
    public boolean power;

    public DKPrimaryOpenRequest() {
    }

    public DKPrimaryOpenRequest(TRDevice device, DKOperationAuthentication pin, boolean power) {
        super(device, pin);
        this.power = power;
    }

    @Override
    public void fillFromJsonObject(JSONObject json) {
        // The base fields are refilled first, then power is read from the same object.
        super.fillFromJsonObject(json);
        power = k_2.E("power", json);
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        k_2.B(json, "power", Boolean.valueOf(power));
        return json;
    }
}
