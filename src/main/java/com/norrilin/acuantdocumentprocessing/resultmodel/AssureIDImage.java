/*
 * Maps one image description from a JSON object to an AssureIDImage. Resolution, side, light and
 * the cropped and tampered flags are read only when their keys exist. The id, MIME type and URI
 * are read through Utils.getStringValue.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AssureIDImage
{
    public String Id;
    public int horizontalResolution;
    public Boolean isCropped;
    public Boolean isTampered;
    public int light;
    public String mimeType;
    public int side;
    public String uri;
    public int verticalResolution;

    private AssureIDImage() {}

    /**
     * A null object yields null.
     */
    public static AssureIDImage initWithJSONObject(JSONObject json) throws JSONException {

        if (json != null) {
            AssureIDImage model = new AssureIDImage();

            // Each numeric key is checked with has() first because org.json getInt throws
            // JSONException on a missing key. An absent key leaves the int at 0, so a real 0
            // cannot be told apart from a missing value.
            if (json.has("HorizontalResolution")) {
                model.horizontalResolution = json.getInt("HorizontalResolution");
            }

            if (json.has("VerticalResolution")) {
                model.verticalResolution = json.getInt("VerticalResolution");
            }

            if (json.has("Side")) {
                model.side = json.getInt("Side");
            }

            if (json.has("Light")) {
                model.light = json.getInt("Light");
            }

            // The flags are boxed Boolean, so an absent IsCropped or IsTampered stays null instead
            // of becoming false.
            if (json.has("IsCropped")) {
                model.isCropped = json.getBoolean("IsCropped");
            }

            if (json.has("IsTampered")) {
                model.isTampered = json.getBoolean("IsTampered");
            }

            model.Id = Utils.getStringValue(json, "Id");
            model.mimeType = Utils.getStringValue(json, "MimeType");
            model.uri = Utils.getStringValue(json, "Uri");
            return model;

        } else {
            return null;
        }
    }
}
