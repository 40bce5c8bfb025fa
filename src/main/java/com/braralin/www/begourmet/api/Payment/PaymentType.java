/*
 * Describes one payment option with its type, code, wallet data, amount, selected card and room.
 * Copies are made by serializing the object to JSON with Convert and reading it back, so a copy
 * holds only what that mapping carries.
 */
package com.braralin.www.begourmet.api.Payment;

import com.braralin.www.begourmet.api.entities.Card;
import com.braralin.www.begourmet.api.entities.PaymentTypeOption;
import com.braralin.www.begourmet.api.entities.Room;
import com.braralin.www.begourmet.api.entities.Wallet;
import com.braralin.www.begourmet.utils.Convert;

public class PaymentType implements Cloneable {
    public String type;
    public String code;
    public String wallet;
    public boolean isRequired;
    public Wallet walletObj;
    public PaymentTypeOption option;
    public Float amount;
    public Card card;
    public String title;
    public Room room;

    // deep copy through a JSON round trip
    @Override
    public PaymentType clone() throws CloneNotSupportedException {
        String jsonBody = new Convert<PaymentType>().toJSONElement(this, PaymentType.class);
        return new Convert<PaymentType>().fromJSON(jsonBody, PaymentType.class);
    }

    /**
     * Wraps clone for callers that cannot handle checked exceptions. Any exception during the JSON
     * round trip yields null, so callers must check the result before using it.
     */
    public PaymentType cloneObject() {
        try {
            return clone();
        }
        catch (Exception ex) {
            return null;
        }
    }
}
