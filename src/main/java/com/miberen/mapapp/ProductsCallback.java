/*
 * Result callback delivering either a list of ProductPurchasePair entries or an error message.
 */
package com.miberen.mapapp;

import java.util.List;

public interface ProductsCallback {
   void onProducts(List<ProductPurchasePair> products);

   void onError(String message);
}
