/*
 * Reads a device description from JSON: two reader flags guarded by has(), a serial number string,
 * and an optional nested DeviceType built by DeviceType.initWithJsonObject.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Device
{
    public boolean hasContactlessChipReader;
    public boolean hasMagneticStripeReader;
    public String serialNumber;
    public DeviceType type;

    private Device() {}

    /**
     * A null object yields null. A flag key that is present with a value org.json cannot read as a
     * boolean makes getBoolean throw JSONException.
     */
    public static Device initWithJsonObject(JSONObject json) throws JSONException {

        if (json != null) {
            Device model = new Device();
            if(json.has("HasContactlessChipReader")) {
                model.hasContactlessChipReader = json.getBoolean("HasContactlessChipReader");
            }

            if(json.has("HasMagneticStripeReader")) {
                model.hasMagneticStripeReader = json.getBoolean("HasMagneticStripeReader");
            }

            model.serialNumber = Utils.getStringValue(json, "SerialNumber");

            // The Type object from Utils.getObjectValue is converted only when it is non-null;
            // otherwise type stays null.
            JSONObject typeJSON = Utils.getObjectValue(json, "Type");

            if (typeJSON != null) {
                model.type = DeviceType.initWithJsonObject(typeJSON);
            }

            return model;

        } else {
            return null;
        }
    }
}
