/*
 * Plain mutable pairing of a product SKU with its payload string.
 */
package com.dalveria.reelvalley

class ProductInfo  (
        var sku:String,
        var payload:String
)
