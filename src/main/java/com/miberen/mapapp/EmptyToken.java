/*
 * Abstract class declaring nothing, so it offers no state or operations.
 */
package com.miberen.mapapp;

public abstract class EmptyToken {
}
