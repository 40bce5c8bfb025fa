package com.braralin.www.begourmet.utils.jsonSerializer;

import com.braralin.www.begourmet.utils.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;

/**
 * This class helps to extract date from Json response.
 */
public class DateToUTCDeserializer implements JsonSerializer<Date>, JsonDeserializer<Date>
{
    /**
     * This function format string date to a date
     * @param json response
     * @param typeOfT type of output
     * @param context context to deserialize
     * @return Return date with no loss of time
     */
    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException
    {
        if (!json.isJsonPrimitive())
            return null;
        final String dateAsString = json.getAsString();
        // An empty string maps to null instead of failing the parse.
        if (dateAsString == null || dateAsString.equals(""))
            return null;
        // Needs at least 23 characters, so a date without milliseconds throws
        // StringIndexOutOfBoundsException.
        final String filtered = dateAsString.replace("T", " ").substring(0, 23);
        Date value = Util.stringDateToDate(filtered);
        if (value == null)
            value = Util.stringDateToDate(filtered, DateFormat.getInstance());
        return value;
    }

    @Override
    public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context)
    {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create();
        // Output has no zone designator, so it reads back symmetrically through deserialize only
        // in the same default time zone.
        return src == null ? null : gson.toJsonTree(src).getAsJsonPrimitive();
    }
}
