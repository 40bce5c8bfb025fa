/*
 * Holds one voucher as exchanged in JSON, with Gson reading both dates through
 * DateToUTCDeserializer. clone makes a deep copy by writing the whole voucher to JSON through
 * Convert and parsing that text back into a new Voucher. cloneObject wraps clone for callers that
 * do not want to handle the checked exception.
 */
package com.braralin.www.begourmet.api.entities;

import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.jsonSerializer.DateToUTCDeserializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Date;
import java.util.List;

public class Voucher implements Cloneable {

    public Integer voucherID;
    public String title;
    public String description;
    public String code;
    public VoucherCategory voucherCategory;

    public String logo;
    public List<String> gallery;

    @JsonAdapter(DateToUTCDeserializer.class)
    public Date startDate;
    @JsonAdapter(DateToUTCDeserializer.class)
    public Date endDate;

    public DiscountValueType valueType;
    public Float value;
    public Float amount;
    public String symbol;

    public Currency currency;

    public Status status;

    public List<Availability> availability;
    public List<UserContact> members;
    public List<Supplier> organizations;

    public Float paid;

    public List<UserContact> contactList;

    public UserContact contact;
    public VoucherProperty properties;

    public Voucher() {
    }

    @Override
    public Voucher clone() throws CloneNotSupportedException {
        // Round-tripping through JSON also rebuilds the nested lists and objects, so the copy
        // holds none of this voucher's mutable references.
        String voucherClone = new Convert<Voucher>().toJSONElement(this, Voucher.class);
        return new Convert<Voucher>().fromJSON(voucherClone, Voucher.class);
    }

    public Voucher cloneObject() {
        try {
            // Returns null instead of throwing when the JSON round trip fails, so callers must
            // check the result before using it.
            return clone();
        } catch (Exception e) {
            return null;
        }
    }
}
