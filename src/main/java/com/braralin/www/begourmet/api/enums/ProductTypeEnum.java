/*
 * Product kinds, each tied to a fixed integer from 1 to 4 that getProductType returns as stored,
 * independent of declaration order.
 */
package com.braralin.www.begourmet.api.enums;

public enum ProductTypeEnum {
    Article(1),
    Service(2),
    Financial(3),
    Delivery(4);

    private Integer productType;

    ProductTypeEnum(Integer productType) {
        this.productType = productType;
    }

    public Integer getProductType() {
        return productType;
    }
}
