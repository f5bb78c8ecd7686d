package com.miberen.mapapp;

/** Base of the RSA key parameters: tells a private key from a public one. */
abstract class Command {

    private final boolean isPrivate;

    Command(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    boolean isPrivate() {
        return isPrivate;
    }
}
