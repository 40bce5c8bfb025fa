package com.braralin.www.begourmet.api.Payment;

import com.braralin.www.begourmet.utils.MapDeserializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Map;

/**
 * fields is decoded with MapDeserializer into the type given as T. baseURL, url and returnURL
 * together build the redirect described below.
 */
public class PaymentProcessorInitializeResponse<T> {

    /**
     * base url of payment processor
     */
    public String baseURL;
    /**
     * api to redirect to make payment (e.g order_card/ or new_card/)
     */
    public String url;
    /**
     * json body or x-www-form-urlencoded
     */
    public String bodyType;
    /**
     * required query params: basically this will contain all requirement key:value pair for making request
     */
    @JsonAdapter(MapDeserializer.class)
    public T fields;

    /**
     * when you hit the URL provide {{baseURL}}?{{redirectURL}}={{returnURL}}
     */
    public boolean bodyURL;
    /**
     * Extra HTTP headers to send with the processor request.
     */
    public Map<String,String> headers;
    public boolean xFrameOption;
    public String returnURL;
    public String methodType;
}
