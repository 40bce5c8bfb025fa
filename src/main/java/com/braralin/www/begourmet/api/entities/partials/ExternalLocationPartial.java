/*
 * Organization and department pair for an outside location. Each goes through
 * SupplierPartialSerializer, so Gson uses that adapter instead of reflecting over every Supplier
 * field.
 */
package com.braralin.www.begourmet.api.entities.partials;

import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.utils.jsonSerializer.SupplierPartialSerializer;
import com.google.gson.annotations.JsonAdapter;

public class ExternalLocationPartial {

    @JsonAdapter(SupplierPartialSerializer.class)
    public Supplier organization;

    @JsonAdapter(SupplierPartialSerializer.class)
    public Supplier department;

    public ExternalLocationPartial() {
    }
}
