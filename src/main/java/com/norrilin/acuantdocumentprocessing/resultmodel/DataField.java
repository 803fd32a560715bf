/*
 * Converts one data field JSON object into a DataField. Strings are read through
 * Utils.getStringValue, ints and booleans through Utils helpers behind has() checks, and
 * reliability as a double. The nested region is built by RegionOfInterest's own factory.
 * DataFields calls this once per array element.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataField
{
    public String type;
    public double reliability;
    public int dataSource;
    public String description;
    public String Id;
    public boolean isImage;
    public String key;
    public RegionOfInterest regionOfInterest;
    public String regionReference;
    public String value;

    private DataField() {}

    /**
     * A null object yields null.
     */
    public static DataField initWithJSONObject(JSONObject json) throws JSONException {
        if (json != null) {
            DataField model = new DataField();

            // DataSource, IsImage and Reliability are read only when their keys exist, so missing
            // keys leave 0, false and 0.0.
            if (json.has("DataSource")) {
                model.dataSource = Utils.getIntValue(json, "DataSource");
            }

            model.description = Utils.getStringValue(json, "Description");
            model.Id = Utils.getStringValue(json, "Id");

            if (json.has("IsImage")) {
                model.isImage = Utils.getBooleanValue(json, "IsImage");
            }

            model.key = Utils.getStringValue(json, "Key");

            // The nested object from Utils.getObjectValue goes straight to
            // RegionOfInterest.initWithJSONObject without a null check here. What a missing region
            // becomes is therefore decided by that factory.
            JSONObject roiJson = Utils.getObjectValue(json, "RegionOfInterest");
            model.regionOfInterest =  RegionOfInterest.initWithJSONObject(roiJson);
            model.regionReference = Utils.getStringValue(json, "RegionReference");

            if (json.has("Reliability")) {
                model.reliability = json.getDouble("Reliability");
            }

            model.type = Utils.getStringValue(json, "Type");
            model.value = Utils.getStringValue(json, "Value");

            return model;
        } else {
            return null;
        }
    }

}
