/*
 * Parses a health insurance card result JSON string into flat string fields, two decoded card
 * images and an instance id supplied by the caller. Scalar values are copied key by key through
 * Utils.getStringValue. The address, telephone, email, web and plan code lists are each walked
 * entry by entry, and values found for the same field are joined with a comma and a space. The
 * images come from the FrontImage and BackImage strings through Utils.getBitmapFromString. All
 * work happens in the single static factory, and the private constructor allows no other way to
 * create one.
 */
package com.norrilin.acuantdocumentprocessing.resultmodel;

import android.graphics.Bitmap;

import com.norrilin.acuantdocumentprocessing.helper.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthInsuranceCardResult {
    /**
     * JSON key names used by the parser. Most are looked up on the top-level object. City,
     * FullAddress, State, Street and Zip are matched against keys inside ListAddress entries, and
     * the List keys name the arrays to walk.
     */
    private static final String kCardBackImageKey = "BackImage";
    private static final String kCardCityKey = "City";
    private static final String kCardContractCodeKey = "ContractCode";
    private static final String kCardCopayErKey = "CopayEr";
    private static final String kCardCopayOvKey = "CopayOv";
    private static final String kCardCopaySpKey = "CopaySp";
    private static final String kCardCopayUcKey = "CopayUc";
    private static final String kCardCoverageKey = "Coverage";
    private static final String kCardDateOfBirthKey = "DateOfBirth";
    private static final String kCardDeductibleKey = "Deductible";
    private static final String kCardEffectiveDateKey = "EffectiveDate";
    private static final String kCardEmployerKey = "Employer";
    private static final String kCardExpirationDateKey = "ExpirationDate";
    private static final String kCardFirstNameKey = "FirstName";
    private static final String kCardFrontImageKey = "FrontImage";
    private static final String kCardFullAddressKey = "FullAddress";
    private static final String kCardGroupNameKey = "GroupName";
    private static final String kCardGroupNumberKey = "GroupNumber";
    private static final String kCardIssuerNumberKey = "IssuerNumber";
    private static final String kCardLastNameKey = "LastName";
    private static final String kCardListAddressKey = "ListAddress";
    private static final String kCardListEmailkey = "ListEmail";
    private static final String kCardListPhoneKey = "ListTelephone";
    private static final String kCardListPlanCodeKey = "ListPlanCode";
    private static final String kCardListWebKey = "ListWeb";
    private static final String kCardMemberIdKey = "MemberId";
    private static final String kCardMemberNameKey = "MemberName";
    private static final String kCardMiddlenameKey = "MiddleName";
    private static final String kCardNamePrefixKey = "NamePrefix";
    private static final String kCardNameSuffixKey = "NameSuffix";
    private static final String kCardOtherKey = "Other";
    private static final String kCardPayerIdKey = "PayerId";
    private static final String kCardPlanAdminKey = "PlanAdmin";
    private static final String kCardPlanProviderKey = "PlanProvider";
    private static final String kCardPlanTypeKey = "PlanType";
    private static final String kCardRxBinKey = "RxBin";
    private static final String kCardRxGroupKey = "RxGroup";
    private static final String kCardRxIdKey = "RxId";
    private static final String kCardRxPcnKey = "RxPcn";
    private static final String kCardStateKey = "State";
    private static final String kCardStreetKey = "Street";
    private static final String kCardZipKey = "Zip";

    /**
     * Copied one-to-one from top-level keys of the same name, with no conversion.
     */
    public String copayEr;
    public String copayOv;
    public String copaySp;
    public String copayUc;
    public String coverage;
    public String contractCode;
    public String dateOfBirth;
    public String deductible;
    public String effectiveDate;
    public String employer;
    public String expirationDate;
    public String firstName;
    public String groupName;
    public String groupNumber;
    public String issuerNumber;
    public String lastName;
    public String memberId;
    public String memberName;
    public String middlename;
    public String namePrefix;
    public String nameSuffix;
    public String other;
    public String payerId;
    public String planAdmin;
    public String planProvider;
    public String planType;
    public String rxBin;
    public String rxGroup;
    public String rxId;
    public String rxPcn;

    /**
     * Aggregated from list entries. Each starts as an empty string and can end up holding several
     * values joined by ", ".
     */
    public String city;
    public String fullAddress;
    public String state;
    public String street;
    public String zip;
    public String planCode;
    public String phoneNumber;
    public String email;
    public String webAddress;

    /**
     * Decoded from the FrontImage and BackImage string values.
     */
    public Bitmap backImage;
    public Bitmap frontImage;

    /**
     * Not read from JSON; copied from the instanceID argument so the result can be tied back to
     * the request that produced it.
     */
    public String instanceID;

    private HealthInsuranceCardResult() { }
    /**
     * jsonString must hold a complete JSON object. instanceID is stored as given.
     */
    public static HealthInsuranceCardResult initWithJsonString(String jsonString, String instanceID) throws JSONException
    {

        // new JSONObject throws JSONException on malformed text before any field is set, so no
        // partly filled model is returned in that case.
        JSONObject obj = new JSONObject(jsonString);

        HealthInsuranceCardResult model = new HealthInsuranceCardResult();
        model.instanceID = instanceID;
        model.copayEr = Utils.getStringValue(obj, kCardCopayErKey);
        model.copayOv = Utils.getStringValue(obj, kCardCopayOvKey);
        model.copaySp = Utils.getStringValue(obj, kCardCopaySpKey);
        model.copayUc = Utils.getStringValue(obj, kCardCopayUcKey);
        model.coverage = Utils.getStringValue(obj, kCardCoverageKey);

        model.contractCode = Utils.getStringValue(obj, kCardContractCodeKey);
        model.dateOfBirth = Utils.getStringValue(obj, kCardDateOfBirthKey);
        model.deductible = Utils.getStringValue(obj, kCardDeductibleKey);
        model.effectiveDate = Utils.getStringValue(obj, kCardEffectiveDateKey);
        model.employer = Utils.getStringValue(obj, kCardEmployerKey);
        model.expirationDate = Utils.getStringValue(obj, kCardExpirationDateKey);
        model.firstName = Utils.getStringValue(obj, kCardFirstNameKey);

        model.groupName = Utils.getStringValue(obj, kCardGroupNameKey);
        model.groupNumber = Utils.getStringValue(obj, kCardGroupNumberKey);

        model.issuerNumber = Utils.getStringValue(obj, kCardIssuerNumberKey);
        model.lastName = Utils.getStringValue(obj, kCardLastNameKey);
        model.memberId = Utils.getStringValue(obj, kCardMemberIdKey);

        model.memberName = Utils.getStringValue(obj, kCardMemberNameKey);
        model.middlename = Utils.getStringValue(obj, kCardMiddlenameKey);
        model.namePrefix = Utils.getStringValue(obj, kCardNamePrefixKey);

        model.nameSuffix = Utils.getStringValue(obj, kCardNameSuffixKey);
        model.other = Utils.getStringValue(obj, kCardOtherKey);
        model.payerId = Utils.getStringValue(obj, kCardPayerIdKey);

        model.planAdmin = Utils.getStringValue(obj, kCardPlanAdminKey);
        model.planProvider = Utils.getStringValue(obj, kCardPlanProviderKey);
        model.planType = Utils.getStringValue(obj, kCardPlanTypeKey);

        model.rxBin = Utils.getStringValue(obj, kCardRxBinKey);
        model.rxGroup = Utils.getStringValue(obj, kCardRxGroupKey);
        model.rxId = Utils.getStringValue(obj, kCardRxIdKey);
        model.rxPcn = Utils.getStringValue(obj, kCardRxPcnKey);

        // The aggregated fields are preset to "" so the length() == 0 tests below can tell a first
        // value from later ones. It also means a list with no matching entries leaves its field
        // empty instead of null.
        model.city = "";
        model.fullAddress = "";
        model.state = "";
        model.street = "";
        model.zip = "";
        model.planCode = "";
        model.phoneNumber = "";
        model.email = "";
        model.webAddress = "";

        // length() is called on the result directly, so the address loop relies on
        // Utils.getArrayValueFromJson returning an array for this key. The four other list loops
        // below rely on it in the same way.
        JSONArray arrayAddress = Utils.getArrayValueFromJson(obj, kCardListAddressKey);
        for (int i = 0; i < arrayAddress.length(); i++) {
            // Each element is turned into text and parsed again as a JSONObject. An element whose
            // text is not a JSON object, such as a plain string, makes this throw JSONException.
            JSONObject entry = new JSONObject(arrayAddress.get(i).toString());
            // Every key of an entry is visited and compared with the five address keys. One entry
            // can therefore feed several fields, and keys outside the five are skipped.
            Iterator<String> iter = entry.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // The value is read as a string for every key, including keys that are then
                // ignored.
                String val = entry.getString(key);

                if(key.equals(kCardCityKey))
                {
                    // For example, entries {City: A} and {City: B} give city "A" and then "A, B".
                    // If the first City value is "", city stays empty and the next City value is
                    // taken as if it were the first. The same rule applies to the other four
                    // address fields.
                    if(model.city.length() == 0)
                    {
                        model.city = val;
                    }
                    else
                        model.city = model.city + ", " + val;
                }

                if(key.equals(kCardFullAddressKey))
                {
                    if(model.fullAddress.length() == 0)
                    {
                        model.fullAddress = val;
                    }
                    else
                        model.fullAddress = model.fullAddress + ", " + val;
                }

                if(key.equals(kCardStateKey))
                {
                    if(model.state.length() == 0)
                    {
                        model.state = val;
                    }
                    else
                        model.state = model.state + ", " + val;
                }

                if(key.equals(kCardStreetKey))
                {
                    if(model.street.length() == 0)
                    {
                        model.street = val;
                    }
                    else
                        model.street = model.street + ", " + val;
                }

                if(key.equals(kCardZipKey))
                {
                    if(model.zip.length() == 0)
                    {
                        model.zip = val;
                    }
                    else
                        model.zip = model.zip + ", " + val;
                }
            }
        }

        // The phone, email, web and plan code lists share one pattern: only the Value key of each
        // entry is kept, and values are joined by ", " in array order.
        JSONArray arrayListPhone = Utils.getArrayValueFromJson(obj, kCardListPhoneKey);
        for (int i = 0; i < arrayListPhone.length(); i++) {
            JSONObject entry = new JSONObject(arrayListPhone.get(i).toString());
            Iterator<String> iter = entry.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = entry.getString(key);

                // For example, two telephone entries with Value 111 and 222 give phoneNumber "111,
                // 222". Keys other than Value, such as a type label, are read but dropped.
                if(key.equals("Value"))
                {
                    if(model.phoneNumber.length() == 0)
                    {
                        model.phoneNumber = val;
                    }
                    else
                        model.phoneNumber = model.phoneNumber + ", " + val;
                }
            }
        }

        // Same Value joining as for phones, applied to ListEmail and stored in email.
        JSONArray arrayListEmail = Utils.getArrayValueFromJson(obj, kCardListEmailkey);
        for (int i = 0; i < arrayListEmail.length(); i++) {
            JSONObject entry = new JSONObject(arrayListEmail.get(i).toString());
            Iterator<String> iter = entry.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = entry.getString(key);

                if(key.equals("Value"))
                {
                    if(model.email.length() == 0)
                    {
                        model.email = val;
                    }
                    else
                        model.email = model.email + ", " + val;
                }
            }
        }

        // Same Value joining, applied to ListWeb and stored in webAddress.
        JSONArray arrayListWeb = Utils.getArrayValueFromJson(obj, kCardListWebKey);
        for (int i = 0; i < arrayListWeb.length(); i++) {
            JSONObject entry = new JSONObject(arrayListWeb.get(i).toString());
            Iterator<String> iter = entry.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = entry.getString(key);

                if(key.equals("Value"))
                {
                    if(model.webAddress.length() == 0)
                    {
                        model.webAddress = val;
                    }
                    else
                        model.webAddress = model.webAddress + ", " + val;
                }
            }
        }

        // Same Value joining, applied to ListPlanCode and stored in planCode. ListPlanCode is read
        // through its key constant even though the target field is simply planCode.
        JSONArray arrayPlanCode = Utils.getArrayValueFromJson(obj, kCardListPlanCodeKey);
        for (int i = 0; i < arrayPlanCode.length(); i++) {
            JSONObject entry = new JSONObject(arrayPlanCode.get(i).toString());
            Iterator<String> iter = entry.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = entry.getString(key);

                if(key.equals("Value"))
                {
                    if(model.planCode.length() == 0)
                    {
                        model.planCode = val;
                    }
                    else
                        model.planCode = model.planCode + ", " + val;
                }
            }
        }

        // Get Front and Back Image
        String imgStrFront = Utils.getStringValue(obj, kCardFrontImageKey);
        // What an absent or undecodable image string turns into is decided by
        // Utils.getBitmapFromString.
        model.frontImage = Utils.getBitmapFromString(imgStrFront);

        // The back image is decoded in the same way and independently of the front, so one side
        // can be present without the other.
        String imgStrBack = Utils.getStringValue(obj, kCardBackImageKey);
        model.backImage = Utils.getBitmapFromString(imgStrBack);

        // In the returned model the nine aggregated fields are never null. The one-to-one fields
        // and images hold whatever the Utils helpers returned.
        return model;
    }
}
