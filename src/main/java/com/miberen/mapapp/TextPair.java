/*
 * Holds two mutable text values, each read and replaced through its own final getter and setter;
 * both stay null until their setter runs.
 */
package com.miberen.mapapp;

public abstract class TextPair {

    private String firstText;

    private String secondText;

    public final String getFirstText() {
        return firstText;
    }

    public final String getSecondText() {
        return secondText;
    }

    public final void setFirstText(String firstText) {
        this.firstText = firstText;
    }

    public final void setSecondText(String secondText) {
        this.secondText = secondText;
    }
}
