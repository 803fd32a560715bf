/*
 * Reads an integer rectangle (height, width, x, y) from a JSON object with lowercase keys. Each
 * key is optional, and a missing one leaves its field at 0, so {"x":5} gives x=5 and the other
 * three 0.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionOfInterest {
    public int height,width,x,y;

    private RegionOfInterest(){}

    public static RegionOfInterest initWithJSONObject(JSONObject jsonObject) throws JSONException {
        RegionOfInterest roi = null;
        // A null object yields null rather than an all-zero region.
        if (jsonObject != null){
            roi = new RegionOfInterest();
            if (jsonObject.has("height")){
                // getInt throws JSONException when the key is present but its value cannot be read
                // as a number.
                roi.height = jsonObject.getInt("height");
            }
            if (jsonObject.has("width")){
                roi.width = jsonObject.getInt("width");
            }
            if (jsonObject.has("x")){
                roi.x = jsonObject.getInt("x");
            }
            if (jsonObject.has("y")){
                roi.y = jsonObject.getInt("y");
            }
        }
        return  roi;
    }
}
