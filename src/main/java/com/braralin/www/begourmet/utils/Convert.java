/*
 * Generic helpers that move objects of type T to and from JSON strings with Gson. They also clone
 * lists through a JSON round trip, convert one type into another through JSON, and compare objects
 * field by field using reflection. Each method creates its own Gson instance, so no state is
 * shared between calls.
 */
package com.braralin.www.begourmet.utils;

import android.widget.Adapter;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Convert<T> {

    /**
     * The copy is shallow: the new array holds the same element references.
     */
    public static <T> T[] copyArray(T[] args) {
        return args.clone();
    }

    /**
     * Each element's JSON is appended with no separator or brackets. For example, two objects give
     * {"a":1}{"a":2}, which is not a JSON array.
     */
    public String toJSON(ArrayList<T> data) {
        Gson gson = new Gson();
        StringBuilder containerObj = new StringBuilder();
        for (Object elem : data) {
            String json = gson.toJson(elem);
            containerObj.append(json);
        }
        return containerObj.toString();
    }

    /**
     * ""+jsonTree calls JsonElement.toString(), which gives compact JSON text.
     */
    public String toJSONSessionArray(ArrayList<T> data) {
        Gson gson = new Gson();
        JsonElement jsonTree = gson.toJsonTree(data, new TypeToken<ArrayList<T>>(){}.getType());
        return ""+jsonTree;
    }

    /**
     * primClass must be the array class, for example Item[].class. The result is wrapped in a new
     * ArrayList, so it can be changed in size, unlike the fixed-size list from Arrays.asList.
     */
    public ArrayList<T> fromJsonArray(JsonArray elements, Class<T[]> primClass) {
        Gson gson = new Gson();
        T[] obj = gson.fromJson(elements.toString(), primClass);
        return new ArrayList<>(Arrays.asList(obj));
    }

    /**
     * Gson returns null for null or empty input, and Arrays.asList then throws
     * NullPointerException.
     */
    public ArrayList<T> fromJsonToArray(String data, Class<T[]> primClass) {
        Gson gson = new Gson();
        T[] obj = gson.fromJson(data, primClass);
        return new ArrayList<>(Arrays.asList(obj));
    }

    public String toJSONElement(ArrayList<T> data) {
        Gson gson = new Gson();
        JsonElement jsonTree = gson.toJsonTree(data, new TypeToken<ArrayList<T>>(){}.getType());
        return ""+jsonTree;
    }

    /**
     * Any serialization exception is caught and printed, and an empty string is returned.
     */
    public String toJSONElement(List<T> data) {
        Gson gson = new Gson();
        StringBuilder containerObj = new StringBuilder();
        try {
            Type type = new TypeToken<ArrayList<T>>() {}.getType();
            String json = gson.toJson(data, type);
            containerObj.append(json);
        }catch (Exception e){
            e.printStackTrace();
        }
        return containerObj.toString();
    }

    public String toJSONElement(T data, Class<T> primClass) {
        Gson gson = new Gson();
        JsonElement jsonTree = gson.toJsonTree(data, primClass);
        return ""+jsonTree;
    }

    public String toJSON(T data) {
        Gson gson = new Gson();
        return gson.toJson(data);
    }

    public T fromJSON(String data, Class<T> primClass) {
        Gson gson = new Gson();
        return gson.fromJson(data, primClass);
    }
    /**
     * The cast is unchecked, so a wrong type surfaces as a ClassCastException where the caller
     * uses the item.
     */
    public T getAdapterSelectedItemField(Adapter adapter, int pos) {
        return (T)adapter.getItem(pos);
    }

    public boolean compareFields(T obj1, T obj2) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return compareFields(obj1, obj2, null);
    }

    /**
     * Only fields declared directly on the class are compared, because getDeclaredFields excludes
     * inherited ones. Two nulls count as equal, null against non-null is a mismatch, and other
     * values are compared with equals. The method stops at the first mismatch.
     */
    public boolean compareFields(T obj1, T obj2, Field[] fields) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        Class activity = null;
        if(fields == null)
        {
            if(obj1 != null)
                activity =  obj1.getClass();
            else
                activity =  obj2.getClass();

            fields = activity.getDeclaredFields();
        }

        for(Field field : fields)
        {
            if((obj1 == null && obj2 != null) || (obj2 == null && obj1 != null))
                return false;
            else if (field.get(obj1) == null && field.get(obj2) != null)
                return false;
            else if(field.get(obj1) != null && field.get(obj2) == null)
                return false;
            else if(field.get(obj1) != null && field.get(obj2) != null && !field.get(obj1).equals(field.get(obj2)))
                return false ;
        }

        return  true;
    }

    /**
     * Gives a deep copy through JSON. An ArrayList argument binds to the ArrayList overload of
     * toJSONElement. Fields that Gson skips, such as transient ones, come back with default
     * values.
     */
    public ArrayList<T> cloneArray(ArrayList<T> models, Class<T[]> primClass)
    {
        return fromJsonToArray(toJSONElement(models), primClass);
    }

    /**
     * Fields whose JSON names match in both classes carry over. Fields present only in the target
     * class keep their default values, for example null or 0.
     */
    public <G> T convertTo(G subject, Class<T> newSubjectClass)
    {
        String json = new Convert<G>().toJSON(subject);
        return new Convert<T>().fromJSON(json, newSubjectClass);
    }
}
