/*
 * Base request for every lock operation. It moves the device, the pin and the tethering flag to
 * and from a JSONObject. The subclass overrides shown call super first in both directions, so the
 * base keys are handled before each subclass adds its own.
 */
package com.brivono.fs.trframework;

import org.codehaus.groovy.transform.stc.k_2;
import org.json.JSONObject;

/**
 * An operation on one lock: the device, the authentication (pin) and whether it goes through
 * tethering. Subclasses add their own keys in fillFromJsonObject/toJsonObject.
 */
public class DKOperationRequest {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(3);

    public TRDevice device;
    public DKOperationAuthentication pin;
    public boolean useTethering;

    /**
     * Leaves the device and the pin null and tethering off until fillFromJsonObject or the fields
     * set them.
     */
    public DKOperationRequest() {
    }

    public DKOperationRequest(TRDevice device) {
        this.device = device;
    }

    public DKOperationRequest(TRDevice device, DKOperationAuthentication pin) {
        this.device = device;
        this.pin = pin;
    }

    /**
     * Overwrites all three fields. When the pin object is null, pin is set to null rather than
     * passed to the adapter.
     */
    public void fillFromJsonObject(JSONObject json) {
        device = TRDevice.fromJsonObject(k_2.J0("device", json));
        JSONObject pinJson = k_2.J0("pin", json);
        pin = pinJson == null ? null : (DKOperationAuthentication) DKOperationAuthentication.JSON_ADAPTER.fromJson(pinJson);
        useTethering = k_2.E("useTethering", json);
    }

    /**
     * Builds a new object on each call. A null device or pin is passed on as a null value instead
     * of being serialized, and useTethering is boxed.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        k_2.B(json, "device", device == null ? null : device.toJsonObject(new JSONObject()));
        k_2.B(json, "pin", pin == null ? null : DKOperationAuthentication.JSON_ADAPTER.toJson(pin));
        k_2.B(json, "useTethering", Boolean.valueOf(useTethering));
        return json;
    }
}
