/*
 * Converts one document field JSON object into a DocumentField. It copies the descriptive strings,
 * a data source code, an image flag, and the list of ids found in DataFieldReferences. Fields
 * builds one of these for each element of a field array.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentField
{
    public ArrayList<String> dataFieldReferences;
    public int dataSource;
    public String description;
    public String Id;
    public boolean isImage;
    public String key;
    public String name;
    public String regionReference;
    public String type;
    public String value;

    private  DocumentField() {}

    /**
     * A null object yields null rather than an empty field.
     */
    public static DocumentField initWithJsonObject(JSONObject json) throws JSONException {

        if (json != null) {

            DocumentField model = new DocumentField();

            // DataSource and IsImage use org.json getters, which throw JSONException on missing
            // keys, so they are read only after has(). Absent keys leave 0 and false.
            if (json.has("DataSource")) {
                model.dataSource = json.getInt("DataSource");
            }

            model.description = Utils.getStringValue(json, "Description");
            model.Id = Utils.getStringValue(json, "Id");

            if (json.has("IsImage")) {
                model.isImage = json.getBoolean("IsImage");
            }

            model.key = Utils.getStringValue(json, "Key");
            model.name = Utils.getStringValue(json, "Name");
            model.regionReference = Utils.getStringValue(json, "RegionReference");
            model.type = Utils.getStringValue(json, "Type");
            model.value = Utils.getStringValue(json, "Value");

            // dataFieldReferences is set only for a non-null, non-empty array. An empty array in
            // the JSON therefore leaves the field null rather than an empty list.
            JSONArray array = Utils.getArrayValue(json, "DataFieldReferences");

            if (array != null && array.length() > 0) {
                ArrayList<String> arrayStringList = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    // Array order is kept, so ["a","b"] gives a list holding a then b.
                    arrayStringList.add(array.getString(i));
                }

                model.dataFieldReferences = arrayStringList;
            }

            return model;

        } else {
            return null;
        }
    }

}
