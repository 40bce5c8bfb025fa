/*
 * One payment type with its id, title, code, selectable options and the operation modes it applies
 * to.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.PaymentTypeOption;

import java.util.List;

public class PaymentTypeElement {
    public Integer paymentTypeID;
    public String title;
    public String code;
    public List<PaymentTypeOption> options;
    public List<String> operationMode;
}
