/*
 * Wraps the Images array of a result as a list of AssureIDImage objects, one per array element,
 * kept in array order.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Images {
    public ArrayList<AssureIDImage> images;

    private Images(){}

    /**
     * Returns null, not an empty wrapper, for a null or zero-length array; any element that is not
     * a JSON object makes getJSONObject throw JSONException.
     */
    public static Images initWithJsonArray(JSONArray arrayData) throws JSONException {
        Images images = null;
        if (arrayData != null && arrayData.length() > 0 ){
            images = new Images();
            images.images = new ArrayList<>();
            for (int  i = 0; i < arrayData.length(); i++){
                JSONObject data = arrayData.getJSONObject(i);
                images.images.add(AssureIDImage.initWithJSONObject(data));
            }
        }
        return  images;
    }
}
