/*
 * Converts an org.json tree into bridge maps and arrays. toWritableMap walks keys and
 * toWritableArray walks indices, and each calls the other or itself for nested containers, so the
 * output keeps the input's shape.
 */
package le;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON document into the maps and arrays that React Native hands to JS. Nested objects and
 * arrays are converted recursively, and every number becomes a JS number (a double).
 */
public class JsonMapper {
    /**
     * Builds a new map on every call, so two callers converting the same JSONObject get separate
     * maps; an empty object gives an empty map.
     */
    public static WritableMap toWritableMap(JSONObject object) throws JSONException {
        WritableMap map = new WritableNativeMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            // Numbers are widened to double, so {"a":1} yields a → 1.0. JSONObject.NULL is matched
            // by identity before the toString fallback, which would otherwise turn it into the
            // string "null".
            if (value instanceof JSONObject) map.putMap(key, toWritableMap((JSONObject) value));
            else if (value instanceof JSONArray) map.putArray(key, toWritableArray((JSONArray) value));
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value == JSONObject.NULL) map.putNull(key);
            else map.putString(key, value.toString());
        }
        return map;
    }

    private static WritableArray toWritableArray(JSONArray array) throws JSONException {
        WritableArray result = new WritableNativeArray();
        // Walks by index, so the output keeps the array's order: [1,"x",true,null] becomes 1.0,
        // "x", true, null.
        for (int index = 0; index < array.length(); ++index) {
            Object value = array.get(index);
            if (value instanceof JSONObject) result.pushMap(toWritableMap((JSONObject) value));
            else if (value instanceof JSONArray) result.pushArray(toWritableArray((JSONArray) value));
            else if (value instanceof Number) result.pushDouble(((Number) value).doubleValue());
            else if (value instanceof Boolean) result.pushBoolean((Boolean) value);
            else if (value == JSONObject.NULL) result.pushNull();
            else result.pushString(value.toString());
        }
        return result;
    }
}
