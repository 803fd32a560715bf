/*
 * Wraps a JSON array of alert objects as a list of Action models, built in array order by
 * Action.initWithJSONObject.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alerts
{
    public ArrayList<Action> actions;

    private Alerts() {}

    /**
     * A null or empty array yields null rather than an Alerts with an empty list. An element that
     * is not a JSON object makes getJSONObject throw JSONException, which aborts the whole list.
     */
    public static Alerts initWithJsonArray(JSONArray array) throws JSONException {

        if (array != null && array.length() > 0) {

            Alerts model = new Alerts();
            model.actions = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Action value = Action.initWithJSONObject(obj);
                model.actions.add(value);
            }
            return model;

        } else {
            return null;
        }
    }

}
