/*
 * Product identifiers with numeric values, where -1 marks an invalid product.
 */
package com.talsatix;

public enum ProductType {
    INVALID_PRODUCT_ID(-1),
    FRING(0),
    PLAYGROUNDS(1);

    private int mValue;

    ProductType(int evalue) {
        mValue = evalue;
    }

    public final int getValue() {
        return mValue;
    }
}
