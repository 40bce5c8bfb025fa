/*
 * Holds reservation details: amount, execution-time bounds and quantum, preorder and collective
 * flags, the linked article, accepted payment types, tags and custom fields.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.api.PaymentTypeElement;

import java.util.List;

public class SupplierPropertiesReservationProperties {
    public String description;
    public Float amount;
    public Integer minExecutionTime, maxExecutionTime, quantum;
    public Boolean acceptPreorder, acceptCollective, onlyRelatedArticles;
    public Product article;
    public List<PaymentTypeElement> paymentTypes;
    public List<String>  tags;
    public List<CustomField> fields;
}
