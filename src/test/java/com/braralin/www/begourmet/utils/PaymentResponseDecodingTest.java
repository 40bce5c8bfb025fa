/*
 * Checks that decoding the payment gateway's initialize answer with a plain Gson, into a response
 * typed with a string-to-object map, keeps each free-form field's JSON kind. Whole numbers come
 * back as Long and fractions as Double, strings and booleans keep their kinds, nested lists and
 * maps stay lists and maps, and an explicit null stays as a present key.
 */
package com.braralin.www.begourmet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braralin.www.begourmet.api.Payment.PaymentProcessorInitializeResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The gateway's initialize answer: its free-form fields keep whole numbers whole (PaymentRedirect posts them back). */
public class PaymentResponseDecodingTest {

    @Test
    public void fieldsKeepTheirJsonKinds() {
        String json = "{\"baseURL\":\"http://localhost:8090/\",\"url\":\"order_card/\",\"bodyURL\":true,"
                + "\"fields\":{\"amount\":12.0,\"rate\":2.5,\"currency\":\"EUR\",\"items\":[1,{\"a\":null}],\"test\":false}}";
        PaymentProcessorInitializeResponse<Map<String, Object>> response = new Gson().fromJson(json,
                new TypeToken<PaymentProcessorInitializeResponse<Map<String, Object>>>() {}.getType());

        assertEquals("order_card/", response.url);
        assertTrue(response.bodyURL);
        // assertEquals compares boxed values with equals, so this passes only for the Long 12,
        // never for a Double 12.0 or an Integer 12.
        assertEquals(12L, response.fields.get("amount"));
        assertEquals(2.5, response.fields.get("rate"));
        assertEquals("EUR", response.fields.get("currency"));
        assertEquals(Boolean.FALSE, response.fields.get("test"));
        List<?> items = (List<?>) response.fields.get("items");
        // The rule also holds inside nested arrays, where the 1 must also be a Long.
        assertEquals(1L, items.get(0));
        assertTrue(((Map<?, ?>) items.get(1)).containsKey("a"));
        assertNull(((Map<?, ?>) items.get(1)).get("a"));
    }
}
