/*
 * Request that writes a broker config to a lock. It extends the base JSON form with a brokerConfig
 * object, which is built with TRBrokerConfig.fillFromJson when read and with toJsonObject when
 * written.
 */
package com.brivono.fs.trframework;

import org.codehaus.groovy.transform.stc.k_2;
import org.json.JSONObject;

/** Writes brokerConfig to a lock. */
public final class DKWriteConfigRequest extends DKOperationRequest {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(16);

    public TRBrokerConfig brokerConfig;

    public DKWriteConfigRequest() {
    }

    public DKWriteConfigRequest(TRDevice device, DKOperationAuthentication pin, TRBrokerConfig brokerConfig) {
        super(device, pin);
        this.brokerConfig = brokerConfig;
    }

    @Override
    public void fillFromJsonObject(JSONObject json) {
        super.fillFromJsonObject(json);
        JSONObject configJson = k_2.J0("brokerConfig", json);
        // Cleared first, so a reused request drops its old config when the JSON brings no config
        // object.
        brokerConfig = null;
        if (configJson != null) {
            brokerConfig = new TRBrokerConfig();
            brokerConfig.fillFromJson(configJson);
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        // A null config is written as null rather than serialized.
        k_2.B(json, "brokerConfig", brokerConfig == null ? null : brokerConfig.toJsonObject());
        return json;
    }
}
