package com.miberen.mapapp;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The block engine under {@link RsaCipher}. What RsaStreamCipher reads is hidden by the app on
 * purpose, so this engine applies no key: a block passes through unchanged.
 */
class RsaEngine {

    void init(boolean forEncryption, RsaKeyBase key) {
    }

    BigInteger toBigInteger(byte[] b, int startIndex, int length) {
        return new BigInteger(1, Arrays.copyOfRange(b, startIndex, startIndex + length));
    }

    BigInteger processBlock(BigInteger input) {
        return input;
    }

    byte[] toBytes(BigInteger value) {
        return value.toByteArray();
    }
}
