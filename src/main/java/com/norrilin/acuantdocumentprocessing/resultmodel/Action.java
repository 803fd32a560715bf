/*
 * Builds an Action from one JSON object by copying nine string properties, each read through
 * Utils.getStringValue under its capitalized key, such as "Actions" into actions and "Result" into
 * result. Alerts creates one of these for each element of an alert array.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import org.json.JSONObject;

public class Action
{
    public String actions;
    public String description;
    public String disposition;
    public String Id;
    public String information;
    public String key;
    public String model;
    public String name;
    public String result;

    private Action() {}

    /**
     * A null object yields null rather than an empty Action, so a list built from these can
     * contain null entries. The private constructor makes this factory the only way to get an
     * instance.
     */
    public static Action initWithJSONObject(JSONObject json) {

        if (json != null) {
            Action model = new Action();
            model.actions = Utils.getStringValue(json, "Actions");
            model.description = Utils.getStringValue(json, "Description");
            model.disposition = Utils.getStringValue(json, "Disposition");
            model.Id = Utils.getStringValue(json, "Id");
            model.information = Utils.getStringValue(json, "Information");
            model.key = Utils.getStringValue(json, "Key");
            model.model = Utils.getStringValue(json, "Model");
            model.name = Utils.getStringValue(json, "Name");
            model.result = Utils.getStringValue(json, "Result");
            return model;
        } else {
            return null;
        }
    }
}
