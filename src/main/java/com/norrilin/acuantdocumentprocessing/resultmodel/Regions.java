/*
 * Wraps the Regions array of a result, turning each element into a DocumentElement in array order.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Regions {
    /**
     * Package-private, so only code in this package can read the parsed list.
     */
    ArrayList<DocumentElement> regions;

    private Regions(){}

    /**
     * Null or empty input gives null; an element that is not a JSON object throws JSONException.
     */
    public static Regions initWithJsonArray(JSONArray elementArray) throws JSONException {
        Regions regions = null;
        if (elementArray != null && elementArray.length() > 0) {
            regions = new Regions();
            regions.regions = new ArrayList<>();
            for (int i = 0; i < elementArray.length(); i++) {
                JSONObject data = elementArray.getJSONObject(i);
                regions.regions.add(DocumentElement.initWithJSONObject(data));
            }
        }
        return regions;
    }
}
