/*
 * Parses a classification result into a mode, two change flags, optional ClassificationDetails and
 * a required Type. The input can be a JSON string or an already parsed object; the string form is
 * parsed and then handed to the object form.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class Classification
{
    public ClassificationDetails classificationDetails;
    public int mode;
    public boolean orientationChanged;
    public boolean presentationChanged;
    public Type type;

    private Classification() {}

    /**
     * new JSONObject throws JSONException on malformed text before any field is read.
     */
    public static Classification initWithJsonString(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        return initWithJsonObject(jsonObject);
    }

    public static Classification initWithJsonObject(JSONObject json) throws JSONException {

        Classification model = new Classification();
        // Mode, and Type further down, are read without has() checks, so an object missing either
        // throws JSONException. The other three keys are optional and stay false or null when
        // absent.
        model.mode = json.getInt("Mode");

        if (json.has("OrientationChanged")) {
            model.orientationChanged = json.getBoolean("OrientationChanged");
        }

        if(json.has("PresentationChanged")){
            model.presentationChanged = json.getBoolean("PresentationChanged");
        }

        if(json.has("ClassificationDetails")) {
            model.classificationDetails = ClassificationDetails.initWithJsonObject(json.getJSONObject("ClassificationDetails"));
        }

        model.type = Type.initWithJsonObject(json.getJSONObject("Type"));

        return model;
    }

}
