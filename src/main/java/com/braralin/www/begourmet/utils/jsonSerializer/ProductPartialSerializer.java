package com.braralin.www.begourmet.utils.jsonSerializer;

import com.braralin.www.begourmet.api.entities.Product;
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
 * This class is used to serialize (transform to JSON) the object.
 * If new field is added need to add it to "AllowedFields" class below or it will not be serialized
 */
public class ProductPartialSerializer implements JsonSerializer<Product>
{
    @Override
    public JsonElement serialize(final Product src, final Type typeOfSrc, final JsonSerializationContext context)
    {
        Gson gson = new GsonBuilder()
                .addSerializationExclusionStrategy(new ExclusionStrategy()
                {
                    @Override
                    public boolean shouldSkipField(final FieldAttributes f)
                    {
                        // Only fields declared on Product are filtered; inherited or nested fields
                        // pass through unchanged.
                        return f.getDeclaringClass() == Product.class && !Util.objectContainField(AllowedFields.class, f.getName());
                    }

                    @Override
                    public boolean shouldSkipClass(final Class<?> clazz)
                    {
                        return false;
                    }
                }).create();
        // Unlike the other partial serializers, the tree is returned as is, without forcing a JSON
        // object.
        return src == null ? null :  gson.toJsonTree(src);
    }

    /**
     * This class is used to tell to the builder what to send to the server
     */
    public class AllowedFields
    {
        /**
         * Names here are matched against Product field names by string, so renaming a Product
         * field silently drops it from the output.
         */
        public Integer articleID;
    }
}
