/*
 * Every reader also accepts a null object, so lookups on nested objects can be chained without
 * checks. getArrayValueFromJson differs from getArrayValue only in never giving null. The date and
 * bitmap converters give null for null input rather than throwing.
 */
package com.norrilin.acuantdocumentprocessing.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lenient readers for the service's JSON answers: an absent or null key gives null (or 0, false,
 * an empty array) instead of an exception.
 */
public class Utils {
    /** The service writes dates as "/Date(milliseconds since the epoch)/". */
    private static final Pattern DATE_FIELD = Pattern.compile("^/Date\\((-?\\d+)([+-]\\d{4})?\\)/$");

    @Nullable
    public static String getStringValue(JSONObject object, String key) {
        // Without the isNull check, a JSON null would come back as the text null.
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        // Non-string values come back as their text: the number 5 gives "5" and true gives "true".
        return String.valueOf(object.opt(key));
    }

    public static int getIntValue(JSONObject object, String key) {
        // optInt converts numeric text and truncates decimals: the string "12" gives 12, and 3.9
        // gives 3.
        return object == null ? 0 : object.optInt(key, 0);
    }

    public static boolean getBooleanValue(JSONObject object, String key) {
        return object != null && object.optBoolean(key, false);
    }

    @Nullable
    public static JSONObject getObjectValue(JSONObject object, String key) {
        return object == null ? null : object.optJSONObject(key);
    }

    @Nullable
    public static JSONArray getArrayValue(JSONObject object, String key) {
        return object == null ? null : object.optJSONArray(key);
    }

    @NonNull
    public static JSONArray getArrayValueFromJson(JSONObject object, String key) {
        JSONArray array = getArrayValue(object, key);
        // A fresh array is made on each call, so adding to it does not change the object.
        return array != null ? array : new JSONArray();
    }

    /**
     * Gives "MM-dd-yyyy" (UTC) for a "/Date(ms)/" field; any other text comes back unchanged.
     */
    @Nullable
    public static String dateFieldToDateString(@Nullable String field) {
        if (field == null) {
            return null;
        }
        // Only the digits decide the date. An offset such as -0500 matches but is ignored, so
        // /Date(86400000-0500)/ gives 01-02-1970.
        Matcher matcher = DATE_FIELD.matcher(field.trim());
        if (!matcher.matches()) {
            return field;
        }
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // More digits than a long can hold throw NumberFormatException, because the pattern limits
        // the form but not the size.
        return format.format(new Date(Long.parseLong(matcher.group(1))));
    }

    @Nullable
    public static Bitmap getBitmapFromString(@Nullable String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            // Malformed base64 throws IllegalArgumentException, which is caught below; bytes that
            // are not an image make decodeByteArray give null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
