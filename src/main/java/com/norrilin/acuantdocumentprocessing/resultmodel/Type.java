/*
 * Parses a document type description into a Type. Strings come from the Utils string helper;
 * Class, Size and IsGeneric are read through Utils only when their key exists; and four arrays
 * become Java lists. GeographicRegions gets a list whenever the array exists, even an empty one,
 * whereas ReferenceDocumentDataTypes, DocumentDataTypes and SupportedImages stay null when their
 * array is absent or empty, so callers must handle null for those three. Any element of the wrong
 * JSON type throws JSONException and aborts the whole parse.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Type {
    public int Class;
    public String  classCode;
    public String className;
    public String countryCode;
    public ArrayList<String> geographicRegions;
    public String Id;
    public boolean isGeneric;
    public String issue;
    public String issueType;
    public String issuerCode;
    public String issuerName;
    public String keesingCode;
    public String name;
    public ArrayList<Integer> referenceDocumentDataTypes;
    public ArrayList<Integer> documentDataTypes;
    public int size;
    /**
     * Each entry maps only those of the keys Light and Side that appeared in that JSON element, so
     * a missing key gives null from get rather than 0.
     */
    public ArrayList<HashMap<String,Integer>> supportedImages;

    private Type(){}

    /**
     * jsonData must be non-null, since has is called on it first.
     */
    public static Type initWithJsonObject(JSONObject jsonData) throws JSONException {
        Type type = new Type();
        // Class and size keep 0 when their key is absent, because the helper call is skipped.
        if (jsonData.has("Class")){
            type.Class = Utils.getIntValue(jsonData, "Class");
        }
        type.classCode = Utils.getStringValue(jsonData, "ClassCode");
        type.className = Utils.getStringValue(jsonData, "ClassName");
        type.countryCode = Utils.getStringValue(jsonData, "CountryCode");
        // jsonArray is reused for each array section below.
        JSONArray jsonArray = Utils.getArrayValue(jsonData, "GeographicRegions");
        if (jsonArray != null) {
            // An empty GeographicRegions array still yields an empty list here, unlike the later
            // arrays, which stay null when empty.
            type.geographicRegions = new ArrayList<>();
            for (int j = 0; j < jsonArray.length(); j++) {
                type.geographicRegions.add(jsonArray.getString(j));
            }
        }
        type.Id = Utils.getStringValue(jsonData, "Id");
        if (jsonData.has("IsGeneric")) {
            type.isGeneric = Utils.getBooleanValue(jsonData, "IsGeneric");
        }
        type.issue = Utils.getStringValue(jsonData, "Issue");
        type.issueType = Utils.getStringValue(jsonData, "IssueType");
        type.issuerCode = Utils.getStringValue(jsonData, "IssuerCode");
        type.issuerName = Utils.getStringValue(jsonData, "IssuerName");
        type.keesingCode = Utils.getStringValue(jsonData, "KeesingCode");
        type.name = Utils.getStringValue(jsonData, "Name");

        jsonArray = Utils.getArrayValue(jsonData, "ReferenceDocumentDataTypes");
        if (jsonArray != null && jsonArray.length() > 0) {
            type.referenceDocumentDataTypes = new ArrayList<>();
            for (int j = 0; j < jsonArray.length(); j++) {
                // getInt throws JSONException for an element that is not numeric.
                type.referenceDocumentDataTypes.add(jsonArray.getInt(j));
            }
        }
        jsonArray = Utils.getArrayValue(jsonData, "DocumentDataTypes");
        if (jsonArray != null && jsonArray.length() > 0) {
            type.documentDataTypes = new ArrayList<>();
            for (int j = 0; j < jsonArray.length(); j++) {
                type.documentDataTypes.add(jsonArray.getInt(j));
            }
        }
        if (jsonData.has("Size")){
            type.size = Utils.getIntValue(jsonData,"Size");
        }
        jsonArray = Utils.getArrayValue(jsonData, "SupportedImages");
        if (jsonArray != null && jsonArray.length() > 0) {
            type.supportedImages = new ArrayList<>();
            for (int j = 0; j < jsonArray.length(); j++) {
                // Each SupportedImages element must be a JSON object, or getJSONObject throws
                // JSONException.
                JSONObject supportedImageJson = jsonArray.getJSONObject(j);
                HashMap<String,Integer> supportedImage = new HashMap<>();
                if (supportedImageJson.has("Light")) {
                    supportedImage.put("Light",supportedImageJson.getInt("Light"));
                }
                if (supportedImageJson.has("Side")) {
                    supportedImage.put("Side", supportedImageJson.getInt("Side"));
                }
                // Example: [{"Light":0,"Side":1},{"Side":2}] becomes [{Light=0, Side=1},
                // {Side=2}]; an element {} still adds an empty map.
                type.supportedImages.add(supportedImage);
            }
        }

        return type;
    }
}
