/*
 * Holds the same four integer fields as RegionOfInterest and parses them the same way from
 * lowercase keys, leaving absent ones at 0.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionRectangle {
    public int height,width,x,y;

    private RegionRectangle(){}

    public static RegionRectangle initWithJSONObject(JSONObject jsonObject) throws JSONException {
        RegionRectangle rectangle = null;
        // Null input returns null. Present but non-numeric values make getInt throw JSONException,
        // so a half-filled rectangle is never returned.
        if (jsonObject != null){
            rectangle = new RegionRectangle();
            if (jsonObject.has("height")){
                rectangle.height = jsonObject.getInt("height");
            }
            if (jsonObject.has("width")){
                rectangle.width = jsonObject.getInt("width");
            }
            if (jsonObject.has("x")){
                rectangle.x = jsonObject.getInt("x");
            }
            if (jsonObject.has("y")){
                rectangle.y = jsonObject.getInt("y");
            }
        }
        return  rectangle;
    }
}
