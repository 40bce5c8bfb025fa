/*
 * Generic response envelope: a typed payload plus message, code, numeric error and warnings.
 */
package com.braralin.www.begourmet.api.entities;

public class BaseResponse<T> {
    public T payload;
    public String message;
    public String code;
    public int error;
    public String warnings;
}
