/*
 * Holds a product id and its purchased and optional flags.
 */
package com.miberen.mapapp

class SkuPurchase(val sku: String, val purchased: Boolean, val optional: Boolean = false)
