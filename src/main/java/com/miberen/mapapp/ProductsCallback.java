package com.miberen.mapapp;

import java.util.List;

public interface ProductsCallback {
   void onProductsLoaded(List products);

   void onError(String message);
}
