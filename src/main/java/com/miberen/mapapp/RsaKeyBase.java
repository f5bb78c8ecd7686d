/*
 * Holds an RSA modulus and exponent, both set only in the constructor, and passes the private flag
 * to the Command superclass constructor.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

abstract class RsaKeyBase extends Command {

    private BigInteger modulus;
    private BigInteger exponent;

    RsaKeyBase(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
        super(isPrivate);
        this.modulus = modulus;
        this.exponent = exponent;
    }

    BigInteger getExponent() {
        return exponent;
    }

    BigInteger getModulus() {
        return modulus;
    }
}
