package com.miberen.mapapp;

public interface ProductSelectionListener {
    void onLayer(ProductPurchasePair productPurchase);
}
