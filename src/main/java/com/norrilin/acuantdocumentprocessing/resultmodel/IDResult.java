/*
 * Turns a JSON result string into an IDResult whose fields mirror the top-level keys. Eight scalar
 * values are read with the Utils string helper. Four nested objects are handed to the
 * Subscription, Biographic, Classification and Device factories, and five arrays to the Alerts,
 * DataFields, Fields, Images and Regions wrappers. Each section is assigned only when its lookup
 * returns non-null, so an absent section leaves its field null. The private constructor makes
 * initWithJsonString the only way to build one, and each call parses on its own with no shared
 * state.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDResult {
    public String instanceID;
    public String engineVersion;
    public String libraryVersion;
    public Subscription subscription;
    public Classification classification;
    public Biographic biographic;
    public String processMode;
    public String result;
    public String authenticationSensitivity;
    public String tamperSensitivity;
    public String tamperResult;
    public Alerts alerts;
    public DataFields dataFields;
    public Device device;
    public Fields fields;
    public Images images;
    public Regions regions;

    private IDResult() {}

    public static IDResult initWithJsonString(String jsonString) throws JSONException {
        IDResult idResult = new IDResult();
        // Throws JSONException if the string is not a JSON object, so nothing is returned for
        // malformed input.
        JSONObject parsedJson = new JSONObject(jsonString);
        // JSON keys are PascalCase and the field spelling differs, e.g. the key InstanceId fills
        // instanceID.
        idResult.instanceID = Utils.getStringValue(parsedJson, "InstanceId");
        idResult.authenticationSensitivity = Utils.getStringValue(parsedJson, "AuthenticationSensitivity");
        idResult.engineVersion = Utils.getStringValue(parsedJson, "EngineVersion");
        idResult.libraryVersion = Utils.getStringValue(parsedJson, "LibraryVersion");
        idResult.processMode = Utils.getStringValue(parsedJson, "ProcessMode");
        idResult.result = Utils.getStringValue(parsedJson, "Result");
        idResult.tamperResult = Utils.getStringValue(parsedJson, "TamperResult");
        idResult.tamperSensitivity = Utils.getStringValue(parsedJson, "TamperSensitivity");
        // data, and later arrData, is reused for each section; the null checks keep a missing
        // section from reaching a factory.
        JSONObject data = Utils.getObjectValue(parsedJson, "Subscription");
        if (data != null)
            idResult.subscription = Subscription.initWithJsonObject(data);
        data = Utils.getObjectValue(parsedJson, "Biographic");
        if (data != null)
            idResult.biographic = Biographic.initWithJsonObject(data);
        data = Utils.getObjectValue(parsedJson, "Classification");
        if (data != null)
            idResult.classification = Classification.initWithJsonObject(data);
        data = Utils.getObjectValue(parsedJson, "Device");
        if (data != null)
            idResult.device = Device.initWithJsonObject(data);
        JSONArray arrData = Utils.getArrayValue(parsedJson, "Alerts");
        if (arrData != null) {
            idResult.alerts = Alerts.initWithJsonArray(arrData);
        }
        arrData = Utils.getArrayValue(parsedJson, "DataFields");
        if (arrData != null) {
            idResult.dataFields = DataFields.initWithJsonArray(arrData);
        }
        arrData = Utils.getArrayValue(parsedJson, "Fields");
        if (arrData != null) {
            idResult.fields = Fields.initWithJsonArray(arrData);
        }
        // Images.initWithJsonArray also returns null for an empty array, so images is null both
        // when the key is absent and when its value is []; Regions behaves the same.
        arrData = Utils.getArrayValue(parsedJson, "Images");
        if (arrData != null) {
            idResult.images = Images.initWithJsonArray(arrData);
        }
        arrData = Utils.getArrayValue(parsedJson, "Regions");
        if (arrData != null) {
            idResult.regions = Regions.initWithJsonArray(arrData);
        }
        return idResult;
    }

}
