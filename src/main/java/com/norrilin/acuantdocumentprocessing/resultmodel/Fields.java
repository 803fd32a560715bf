/*
 * Collects DocumentField models from a JSON array of field objects, one per element and in order,
 * into a list named dataFieldReferences.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Fields
{
    public ArrayList<DocumentField> dataFieldReferences;

    private Fields() {}

    /**
     * A null or empty array yields null. A non-object element makes getJSONObject throw
     * JSONException and stops the loop.
     */
    public static Fields initWithJsonArray(JSONArray jsonArray) throws JSONException {
        if (jsonArray != null && jsonArray.length() > 0) {
            Fields obj = new Fields();
            obj.dataFieldReferences = new ArrayList<>();
            for(int i=0; i<jsonArray.length(); i++){
                DocumentField field = DocumentField.initWithJsonObject(jsonArray.getJSONObject(i));
                obj.dataFieldReferences.add(field);
            }
            return obj;
        } else {
            return null;
        }
    }
}
