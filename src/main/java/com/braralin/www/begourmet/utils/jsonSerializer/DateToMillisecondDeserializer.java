package com.braralin.www.begourmet.utils.jsonSerializer;

import com.braralin.www.begourmet.utils.Util;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class helps to extract date from Json response.
 */
public class DateToMillisecondDeserializer implements JsonSerializer<Date>, JsonDeserializer<Date>
{
    /**
     * This function format string date to a date shifted by the local timezone offset
     * @param json response
     * @param typeOfT type of output
     * @param context context to deserialize
     * @return Return date to the milisecond format
     */
    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException
    {
        if (!json.isJsonPrimitive())
            return null;
        // Keeps only seconds precision (19 characters); milliseconds and any zone suffix are
        // discarded.
        final String dateAsString = json.getAsString().replace("T", " ").substring(0, 19);
        Date value = Util.stringDateToDate(dateAsString);
        if (value == null) {
            value = Util.stringDateToDate(dateAsString, DateFormat.getInstance());
        }
        // The offset is taken for the parsed date itself; a null parse result throws here.
        long unixDate = value.getTime() + TimeZone.getDefault().getOffset(value.getTime());
        return new Date(unixDate);
    }

    @Override
    public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context)
    {
        // Writes seconds, not milliseconds, after adding the local offset for that date.
        return src == null ? null : new JsonPrimitive((src.getTime() + TimeZone.getDefault().getOffset(src.getTime())) / 1000);
    }
}
