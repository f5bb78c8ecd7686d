/*
 * Stores the app can be distributed through; MapProvider reports the current one.
 */
package com.miberen.mapapp;

public enum MapStore {
    GOOGLE, AMAZON, HUAWEI, XIAOMI
}
