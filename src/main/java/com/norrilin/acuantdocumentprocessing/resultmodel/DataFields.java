/*
 * Builds a list of DataField models from a JSON array, one per element and in the same order.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataFields
{
    public ArrayList<DataField> dataFields;

    private DataFields() {}

    /**
     * A null or empty array yields null. An element that is not a JSON object makes getJSONObject
     * throw JSONException and aborts the whole list.
     */
    public static DataFields initWithJsonArray(JSONArray array) throws JSONException {

        if (array != null && array.length() > 0) {

            DataFields model = new DataFields();
            model.dataFields = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                DataField field = DataField.initWithJSONObject(json);
                model.dataFields.add(field);
            }

            return model;

        } else {
            return null;
        }
    }

  }
