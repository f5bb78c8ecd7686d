package com.miberen.mapapp;

public interface LicenseDialogCallback {
   void onAccepted();

   void onDeclined();
}
