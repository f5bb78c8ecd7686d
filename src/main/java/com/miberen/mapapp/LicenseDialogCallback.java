/*
 * Listener with two notifications: one when a license is accepted, one when it is closed.
 */
package com.miberen.mapapp;

public interface LicenseDialogCallback {
   void onLicenseAccepted();

   void onLicenseClosed();
}
