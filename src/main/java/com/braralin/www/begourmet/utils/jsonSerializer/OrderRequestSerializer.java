package com.braralin.www.begourmet.utils.jsonSerializer;

import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.utils.Util;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * This class is used to parse the OrderRequest object to a JSON object
 * Only the fields listed in AllowedFields are serialized
 */
public class OrderRequestSerializer implements JsonSerializer<OrderRequest>
{
    @Override
    public JsonElement serialize(final OrderRequest src, final Type typeOfSrc, final JsonSerializationContext context)
    {
        // A fresh Gson is built on each call, so this serializer's own registrations do not apply
        // recursively.
        Gson gson = new GsonBuilder()
                .addSerializationExclusionStrategy(new ExclusionStrategy()
                {
                    @Override
                    public boolean shouldSkipField(final FieldAttributes f)
                    {
                        // Only fields declared on OrderRequest itself are filtered; fields of
                        // superclasses or nested types are always serialized.
                        return f.getDeclaringClass() == OrderRequest.class && !Util.objectContainField(AllowedFields.class, f.getName());
                    }

                    @Override
                    public boolean shouldSkipClass(final Class<?> clazz)
                    {
                        return false;
                    }
                }).create();
        // Throws IllegalStateException if the tree is not a JSON object.
        return src == null ? null :  gson.toJsonTree(src).getAsJsonObject();
    }

    /**
     * This class is used to tell to the builder what to send to the server
     */
    public class AllowedFields
    {
        /**
         * Each field name here must match an OrderRequest field name exactly for that field to be
         * sent.
         */
        public Integer organizationID;
    }
}
