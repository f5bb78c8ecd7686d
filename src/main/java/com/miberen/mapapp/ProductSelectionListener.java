/*
 * Callback told which product and purchase pair the user selected.
 */
package com.miberen.mapapp;

public interface ProductSelectionListener {
    void onProductSelected(ProductPurchasePair productPurchase);
}
