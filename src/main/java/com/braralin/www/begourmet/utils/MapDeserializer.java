/*
 * Gson deserializer that turns any JSON tree into plain Java values. Objects become LinkedTreeMap,
 * which keeps key order, and arrays become ArrayList. Strings and booleans map directly, and
 * numbers become Long or Double. JSON null, and any element matching none of the branches, gives
 * null. read recurses through nested objects and arrays.
 */
package com.braralin.www.begourmet.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapDeserializer implements JsonDeserializer<Map<String, Object>> {
    @Override
    public Map<String, Object> deserialize(JsonElement elem, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Meant to be registered for Map<String, Object>. The cast assumes the top-level element
        // is a JSON object.
        return elem!=null? (Map<String, Object>)read(elem) : null;
    }

    //helper methods
    /**
     * Depending on the type of the JsonElement, different reading methods are called
     */
    public Object read(JsonElement in) {
        if(in.isJsonArray()){
            List<Object> list = new ArrayList<Object>();
            JsonArray arr = in.getAsJsonArray();
            for (JsonElement anArr : arr) {
                list.add(read(anArr));
            }
            return list;
        }else if(in.isJsonObject()){
            // Insertion order is kept, so keys come back in the order they appear in the JSON.
            Map<String, Object> map = new LinkedTreeMap<String, Object>();
            JsonObject obj = in.getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entitySet = obj.entrySet();
            for(Map.Entry<String, JsonElement> entry: entitySet){
                map.put(entry.getKey(), read(entry.getValue()));
            }
            return map;
        }else if( in.isJsonPrimitive()){
            JsonPrimitive prim = in.getAsJsonPrimitive();
            if(prim.isBoolean()){
                return prim.getAsBoolean();
            }else if(prim.isString()){
                return prim.getAsString();
            }else if(prim.isNumber()){
                Number num = prim.getAsNumber();
                // this solution will transform 3.0 float to long values
                if(num.doubleValue() == num.longValue()){
                    return num.longValue();
                }else{
                    return num.doubleValue();
                }
            }
        }
        return null;
    }
}
