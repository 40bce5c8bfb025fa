/*
 * Converts between JSON arrays of date strings and lists of Date for Gson. Reading trims each
 * string, swaps T for a space, parses it with a fallback format and drops entries that still fail.
 * Writing formats each date to milliseconds.
 */
package com.braralin.www.begourmet.utils.jsonSerializer;

import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DateArrayToUTCDeserializer implements JsonSerializer<ArrayList<Date>>, JsonDeserializer<ArrayList<Date>>
{
    @Override
    public ArrayList<Date> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException
    {
        // A non-array element yields null rather than an empty list.
        if (!json.isJsonArray())
            return null;

        JsonArray o = json.getAsJsonArray();
        ArrayList<String> tmpList = new Convert<String>().fromJsonArray(o, String[].class);
        ArrayList<Date> dates = new ArrayList<>();
        for(String st: tmpList){
            // The first 23 characters span date, time and three millisecond digits, in the shape
            // yyyy-MM-dd HH:mm:ss.SSS; a shorter string makes substring throw.
            final String dateAsString = st.replace("T", " ").substring(0, 23);
            Date value = Util.stringDateToDate(dateAsString);
            if (value == null) {
                // When the first parse fails, the platform's default DateFormat is tried; a second
                // failure leaves null, and that entry is skipped below.
                value = Util.stringDateToDate(dateAsString, DateFormat.getInstance());
            }
            if (value != null)
                dates.add(value);
        }
        return dates;
    }

    @Override
    public JsonElement serialize(final ArrayList<Date> src, final Type typeOfSrc,
            final JsonSerializationContext context)
    {
        // A separate Gson with a fixed millisecond pattern writes each Date; no time zone is set,
        // so the device default applies.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create();

        return src == null ? null : gson.toJsonTree(src).getAsJsonArray();
    }
}
