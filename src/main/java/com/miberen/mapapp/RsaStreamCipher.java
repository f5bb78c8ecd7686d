package com.miberen.mapapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

class RsaStreamCipher {

    private static RsaStreamCipher instance;
    private RsaCipher rsa;

    /**
     * Creates an instance with the supplied key, used to initialise
     * the underlying RSA engine.
     *
     * @param key The key for the RSA engine.
     */
    RsaStreamCipher(RsaPrivateKey key) {
        try {
            rsa = new RsaCipher();
            rsa.init(false, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an instance of this cipher engine, using a default
     * preformed key.
     *
     * @return A configured instance of this engine.
     */
    static RsaStreamCipher getInstance() {
        if (instance == null) {
            RsaPrivateKey privKey = createKey();
            instance = new RsaStreamCipher(privKey);
        }
        return instance;
    }

    /**
     * Creates a private key for use with the RSA cipher
     * engine.
     *
     * @return RSA Private key
     */
    private static RsaPrivateKey createKey() {
        RsaPrivateKey privateKey = new RsaPrivateKey(
                new BigInteger("259477867430274581337978454488626938751"),
                new BigInteger("9223372036854775807"),
                new BigInteger("134384964845711125507090188211431860479"),
                new BigInteger("17589019049494638143"),
                new BigInteger("14752264847750552257"),
                new BigInteger("171511380979028979"),
                new BigInteger("9797499245056507327"),
                new BigInteger("10406242890144093010"));
        return privateKey;
    }

    /**
     * Uses the initialised RSA engine to decrypt data read from
     * the specified input stream, writing it to the supplied output
     * stream. Both streams are closed afterwards.
     *
     * @param in      Stream to read input from.
     * @param output Stream to write output to.
     */
    void transform(InputStream in, OutputStream output) throws IOException {
        try {
            final int blockSize = 16;

            byte[] inBlock = new byte[blockSize];

            while (in.read(inBlock) != -1) {
                byte[] outBlock = rsa.process(inBlock, 0, blockSize);
                output.write(outBlock);
            }

            output.flush();
        } finally {
            if (in != null) in.close();
            if (output != null) output.close();
        }
    }
}
