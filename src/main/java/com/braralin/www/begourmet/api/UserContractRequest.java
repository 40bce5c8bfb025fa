/*
 * Request body carrying one contract string.
 */
package com.braralin.www.begourmet.api;

public class UserContractRequest {
    public String contract;
}
