/*
 * Holds the product type as a single compile-time constant for the build.
 */
package com.talsatix.app;

import com.talsatix.ProductType;

public class ProductConfiguration {
    public static final ProductType product = ProductType.FRING;
}
