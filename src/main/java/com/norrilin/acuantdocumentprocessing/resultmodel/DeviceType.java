/*
 * Holds a device's manufacturer, model and numeric sensor type, read from a JSON object; Device
 * builds one from its nested Type object.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import org.json.JSONObject;

public class DeviceType
{
    public String manufacturer;
    public String model;
    public int sensorType;

    private DeviceType() {}

    /**
     * A null object yields null. SensorType is read with Utils.getIntValue only when the key
     * exists, so an absent one leaves 0.
     */
    public static DeviceType initWithJsonObject(JSONObject jsonObject) {

        if (jsonObject != null) {
            DeviceType model = new DeviceType();
            model.manufacturer = Utils.getStringValue(jsonObject, "Manufacturer");
            model.model = Utils.getStringValue(jsonObject, "Model");
            if(jsonObject.has("SensorType")){
                model.sensorType = Utils.getIntValue(jsonObject, "SensorType");
            }
            return model;

        } else {
            return null;
        }
    }
}
