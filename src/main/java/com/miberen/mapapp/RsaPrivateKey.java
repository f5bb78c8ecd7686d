/*
 * Private RSA key whose CRT parts p, q, dp, dq and qInv are exposed through getters.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaPrivateKey extends RsaKeyBase {

    private BigInteger p, q, dp, dq, d, qInv;

    RsaPrivateKey(BigInteger modulus,
                  BigInteger d,
                  BigInteger publicExponent,
                  BigInteger p,
                  BigInteger q,
                  BigInteger dp,
                  BigInteger dq,
                  BigInteger qInv) {
        // The base stores publicExponent, so getExponent returns the public exponent rather than
        // d; the true flag marks the key as private.
        super(true, modulus, publicExponent);

        this.d = d;
        this.dp = dp;
        this.dq = dq;

        this.p = p;
        this.q = q;
        this.qInv = qInv;
    }

    BigInteger getP() {
        return p;
    }

    BigInteger getQ() {
        return q;
    }

    BigInteger getDp() {
        return dp;
    }

    BigInteger getDq() {
        return dq;
    }

    BigInteger getQInv() {
        return qInv;
    }
}
