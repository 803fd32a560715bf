/*
 * Maps one document element JSON object to its numeric element code, id, image reference, key and
 * an optional RegionRectangle.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentElement
{
    public int documentElement;
    public String Id;
    public String imageReference;
    public String key;
    public RegionRectangle rectangle;

    private DocumentElement() {}

    /**
     * A null object yields null. DocumentElement is read only when present, so a missing key
     * leaves 0.
     */
    public static DocumentElement initWithJSONObject(JSONObject json) throws JSONException {

        if (json != null) {

            DocumentElement model = new DocumentElement();

            if (json.has("DocumentElement")) {
                model.documentElement = Utils.getIntValue(json, "DocumentElement");
            }

            model.Id = Utils.getStringValue(json, "Id");
            model.imageReference = Utils.getStringValue(json, "ImageReference");
            model.key = Utils.getStringValue(json, "Key");

            // The rectangle is built only when the key exists and Utils.getObjectValue returns
            // non-null. In either other case rectangle stays null.
            if (json.has("Rectangle")) {
                JSONObject rectJson = Utils.getObjectValue(json, "Rectangle");

                if (rectJson != null) {
                    RegionRectangle rect = RegionRectangle.initWithJSONObject(rectJson);
                    model.rectangle = rect;
                }
            }

            return model;

        } else {
            return null;
        }
    }

}
