package ly.warp.sdk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe readers for JSON values. None of them throws: a null container, a missing key or a
 * value of another type gives the default (or null where no default is taken).
 */
public class WarpJSONParser {

    /**
     * @param json         the object to read, may be null
     * @param key          the key to read
     * @param defaultValue returned when json is null or the value is missing or not a number
     * @return the value as an int; a numeric string is converted
     */
    public static int getIntFromJSONObject(JSONObject json, String key, int defaultValue) {
        // A null object is answered here because optInt is an instance method and would throw on
        // null.
        if (json == null) {
            return defaultValue;
        }
        // A double is cut toward zero (2.9 gives 2), and a numeric string is parsed the same way
        // ("3.7" gives 3).
        return json.optInt(key, defaultValue);
    }

    /**
     * @param json         the object to read, may be null
     * @param key          the key to read
     * @param defaultValue returned when json is null or the value is missing or not a number
     * @return the value as a long; a numeric string is converted
     */
    public static long getLongFromJSONObject(JSONObject json, String key, long defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        return json.optLong(key, defaultValue);
    }

    /**
     * @param json         the object to read, may be null
     * @param key          the key to read
     * @param defaultValue returned when json is null or the value is missing or not a boolean
     * @return the value as a boolean; the strings "true" and "false" are converted
     */
    public static boolean getBooleanFromJSONObject(JSONObject json, String key, boolean defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        // Strings match "true" or "false" in any case; any other string gives defaultValue.
        return json.optBoolean(key, defaultValue);
    }

    /**
     * @param json the object to read, may be null
     * @param key  the key to read
     * @return the nested object, or null when json is null or the value is missing or not an
     * object
     */
    public static JSONObject getJObjectFromJSON(JSONObject json, String key) {
        if (json == null) {
            return null;
        }
        // JSON null, a string or a number under key also give null here, the same as a missing
        // key.
        return json.optJSONObject(key);
    }

    /**
     * @param json         the object to read, may be null
     * @param key          the key to read
     * @param defaultValue returned when json is null or the value is missing or not a string
     * @return the string value; numbers, booleans and JSON null are not converted
     */
    public static String getStringFromJSON(JSONObject json, String key, String defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        // opt returns JSONObject.NULL for a JSON null, which is not a String, so it falls through
        // to defaultValue. optString would have given the text "null".
        Object value = json.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * @param json the object to read, may be null
     * @param key  the key to read
     * @return the nested array, or null when json is null or the value is missing or not an array
     */
    public static JSONArray getJSONArrayFromJson(JSONObject json, String key) {
        if (json == null) {
            return null;
        }
        return json.optJSONArray(key);
    }

    /**
     * @param array        the array to read, may be null
     * @param index        the index to read
     * @param defaultValue returned when array is null or the element is missing or not a string
     * @return the string element; numbers, booleans and JSON null are not converted
     */
    public static String getStringFromJSONArray(JSONArray array, int index, String defaultValue) {
        if (array == null) {
            return defaultValue;
        }
        // opt gives null for any index outside 0..length-1, negatives included, so no bounds check
        // is needed here.
        Object value = array.opt(index);
        return value instanceof String ? (String) value : defaultValue;
    }
}
