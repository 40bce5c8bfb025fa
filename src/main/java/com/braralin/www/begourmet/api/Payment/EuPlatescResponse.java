/*
 * Plain data holder of string fields such as amount, curr, invoice_id, merch_id, nonce, fp_hash
 * and url, plus a nested ExtraData object.
 */
package com.braralin.www.begourmet.api.Payment;

public class EuPlatescResponse {

    public String amount;
    public String curr;
    public String invoice_id;
    public String order_desc;
    public String merch_id;
    public String timestamp;
    public String nonce;
    public String fp_hash;
    public String url;
    public String recurent;
    public String recurent_freq;
    public String recurent_exp;
    public ExtraData ExtraData;

}
