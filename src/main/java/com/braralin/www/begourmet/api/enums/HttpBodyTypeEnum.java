/*
 * Body encodings FormData, FormUrlEncoded and Json, each returning its own constant name as a
 * string from getHttpBodyType.
 */
package com.braralin.www.begourmet.api.enums;

public enum HttpBodyTypeEnum {

    FormData("FormData"),
    FormUrlEncoded("FormUrlEncoded"),
    Json("Json")
    ;

    private String httpBodyType;

    HttpBodyTypeEnum(String httpBodyType) {
        this.httpBodyType = httpBodyType;
    }

    public String getHttpBodyType() {
        return httpBodyType;
    }
}
