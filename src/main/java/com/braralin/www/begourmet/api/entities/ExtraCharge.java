/*
 * Groups the extra services that apply under one operation mode code.
 */
package com.braralin.www.begourmet.api.entities;

import java.util.List;

public class ExtraCharge {
    public String operationMode;
    public List<ExtraService> services;
}
