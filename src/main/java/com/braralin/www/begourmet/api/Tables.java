/*
 * Models a table in an organization with its open order request, amounts, currency, discount and
 * waiter and payment call events, and offers helpers that work on lists of tables. The format
 * methods build labeled display strings ending in the currency code. The lookup and filter methods
 * walk a list in order, and toOrderRequest maps a table onto an OrderRequest, using the table's
 * own id as the department's organization ID.
 */
package com.braralin.www.begourmet.api;

import com.braralin.www.begourmet.api.entities.Currency;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.TableEvent;
import com.braralin.www.begourmet.api.enums.DiscountValueTypeEnum;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;

import java.util.ArrayList;
import java.util.List;

public class Tables {
    public Integer id;
    public String title;
    public String firstName;
    public Integer articleOrderRequestID;
    public Integer organizationID;
    public SupplierProperties properties;
    public Float amount;
    public Float total;
    public String currencyCode;
    public String organizationTitle;
    public Discount discount;
    public Currency currency;
    public OrganizationType organizationType;
    public TableEvent waiterCallEvent;
    public TableEvent paymentCallEvent;
    /**
     * A null or non-positive amount prints as 0.0, because the conditional promotes the int 0 to
     * float. Currency must be non-null or this throws. Example: amount 12.5 with code EUR gives
     * "Amount   12.5 EUR".
     */
    public String formatStringAmount(){
        return "Amount   " + (amount!=null && amount>0? amount:0) + " " + currency.code;
    }

    /**
     * Uses the same rule as formatStringAmount, applied to total. Example: a null total with code
     * EUR gives "Total    0.0 EUR".
     */
    public String formatStringTotal(){
        return "Total    " + (total!=null && total>0? total:0) + " " + currency.code;
    }
    /**
     * A percent discount is that share of amount, any other is value as a flat sum. Example: 10
     * percent of amount 50 gives 5.0; a value of 10 gives 10.0.
     */
    public String formatStringDiscount(){

        float discVal= 0;
        // The second alternative alone already admits any positive value, so in effect this only
        // requires a discount with a positive value. A null, zero or negative value leaves discVal
        // at 0.
        if(discount != null &&
                (discount.valueType != null && discount.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())&& discount.value != null && discount.value > 0 ||
                        discount.value != null && discount.value > 0))
        {
            if(discount.value != null )
                discVal = discount.value;
            // A percent type replaces the flat value set just above. Amount must be non-null here,
            // or unboxing throws.
            if(discount.valueType != null && discount.valueType.code.equals(DiscountValueTypeEnum.Percent.getDiscountValueType())) {
                discVal = (discount.value / 100) * amount;

            }

        }
        return "Discount "  + (discVal) + " " + currency.code;
    }
    /**
     * Scans the list in order and returns the first table whose id equals the given one, or null
     * if none matches. Every item must have a non-null id, and the method ignores this object's
     * own fields.
     */
    public Tables FindTableByID(List<Tables> tables, Integer id){
        for (Tables item:tables){
            if(item.id.equals(id)){
                return  item;
            }
        }
        return null;
    }
    /**
     * Keeps tables in their list order and skips three kinds: any whose operation mode value
     * contains the Pickup mode, the one whose id equals currentTable, and any with an
     * articleOrderRequestID. Example: table 1 with an open order, table 2, and table 3 as
     * currentTable give only table 2.
     */
    public List<Tables> GetEmptyTables(List<Tables> tables, Integer currentTable){
        List<Tables> emptyTables= new ArrayList<>();
        for (Tables item:tables){
            if( ((item.properties != null
                    && item.properties.operationMode != null
                    && item.properties.operationMode.value != null)
                    && (item.properties.operationMode.value.contains(OperationModeEnum.Pickup.getOperationsMode())))
                    || item.id.equals(currentTable)
                    || item.articleOrderRequestID!=null
            )

            {
                continue;
            }
            emptyTables.add(item);
        }
        return  emptyTables;
    }
    /**
     * Builds a new OrderRequest with two new Supplier objects: the table's id and title become the
     * department, and organizationID becomes the organization. Amount, currency, discount and
     * total are assigned by reference, so currency and discount objects are shared with the table.
     */
    public static OrderRequest toOrderRequest(Tables item){

        OrderRequest orderRequest= new OrderRequest();
        orderRequest.department = new Supplier();
        orderRequest.department.organizationID = item.id;
        orderRequest.department.title = item.title;
        orderRequest.articleOrderRequestID = item.articleOrderRequestID;
        orderRequest.amount = item.amount;
        orderRequest.currency = item.currency;
        orderRequest.organization = new Supplier();
        orderRequest.organization.organizationID = item.organizationID;
        orderRequest.discount = item.discount;
        orderRequest.total = item.total;
        return orderRequest;
    }
}
