/*
 * Thin wrapper around RsaEngine: init creates the engine once and rekeys it, and process runs a
 * byte range through toBigInteger, processBlock and toBytes.
 */
package com.miberen.mapapp;

class RsaCipher {

    private RsaEngine engine;

    void init(boolean forEncryption, RsaPrivateKey key) {
        if (engine == null) {
            engine = new RsaEngine();
        }

        engine.init(forEncryption, key);
    }

    byte[] process(byte[] b, int startIndex, int length) {
        if (engine != null) {
            return engine.toBytes(
                    engine.processBlock(
                            engine.toBigInteger(b, startIndex, length)));
        } else {
            throw new IllegalStateException("RSA engine not initialised");
        }
    }
}
