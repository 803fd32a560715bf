/*
 * Builds a Subscription from a JSON object. Id and Name go through the Utils string helper, while
 * the mode number and the four flags are read directly and only when their key exists. Absent keys
 * leave primitives at their Java defaults, so a missing IsActive reads as false and a missing
 * DocumentProcessMode as 0, the same as explicit values.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription {
    public String Id;
    public int documentProcessMode;
    public boolean isActive, isDevelopment, isTrial;
    public String name;
    public boolean storePII;

    private Subscription() {
    }

    /**
     * Unlike the region factories there is no null check, so jsonData must be non-null; IDResult
     * calls this only after its own null check.
     */
    public static Subscription initWithJsonObject(JSONObject jsonData) throws JSONException {
        Subscription subscription = new Subscription();

        if (jsonData.has("DocumentProcessMode")) {
            subscription.documentProcessMode = jsonData.getInt("DocumentProcessMode");
        }
        subscription.Id = Utils.getStringValue(jsonData, "Id");
        if (jsonData.has("IsActive")) {
            // getBoolean accepts a JSON boolean or the strings true/false in any case, and throws
            // JSONException otherwise.
            subscription.isActive = jsonData.getBoolean("IsActive");
        }
        if (jsonData.has("IsDevelopment")) {
            subscription.isDevelopment = jsonData.getBoolean("IsDevelopment");
        }
        if (jsonData.has("IsTrial")) {
            subscription.isTrial = jsonData.getBoolean("IsTrial");
        }
        subscription.name = Utils.getStringValue(jsonData, "Name");
        if (jsonData.has("StorePII")) {
            subscription.storePII = jsonData.getBoolean("StorePII");
        }

        return subscription;
    }
}
