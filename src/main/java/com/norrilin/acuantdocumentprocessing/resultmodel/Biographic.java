/*
 * Reads biographic details from a JSON object: an age, two dates converted by
 * Utils.dateFieldToDateString, a full name, a numeric gender code and a photo string.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Biographic
{
    public int age;
    public String birthDate;
    public String expirationDate;
    public String fullName;
    public int gender;
    public String photo;

    private Biographic() {}

    /**
     * There is no null check here, unlike most factories in this package, so a null json fails at
     * the first has() call. A missing Age, Gender or Photo leaves 0, 0 or null.
     */
    public static Biographic initWithJsonObject(JSONObject json) throws JSONException {

        Biographic model = new Biographic();

        if (json.has("Age")) {
            model.age = json.getInt("Age");
        }

        // Both dates pass through Utils.dateFieldToDateString after lookup, so the stored strings
        // are that helper's output and not the raw JSON text.
        model.birthDate = Utils.dateFieldToDateString(Utils.getStringValue(json, "BirthDate"));
        model.expirationDate = Utils.dateFieldToDateString(Utils.getStringValue(json, "ExpirationDate"));
        model.fullName = Utils.getStringValue(json, "FullName");

        if(json.has("Gender")) {
            model.gender = Utils.getIntValue(json, "Gender");
        }

        if(json.has("Photo")) {
            model.photo = Utils.getStringValue(json, "Photo");
        }
        return model;
    }
}
