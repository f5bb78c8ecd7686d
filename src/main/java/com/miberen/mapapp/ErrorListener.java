package com.miberen.mapapp;

public interface ErrorListener {

    /**
     * Enumerates the possible error causes.
     */
    public enum ErrorCode {
        /**
         * Use to indicate no error has occurred.
         */
        NONE,
        /**
         * Use when an error has occurred due to no network available.
         */
        NO_NETWORK,
        /**
         * Use when the user attempts an action which requires them to be signed in, but they
         * are not.
         */
        NOT_SIGNED_IN,
        /**
         * Use when a communication error has occurred.
         */
        COMMUNICATION_ERROR,
        /**
         * Use when an otherwise unspecified error has occurred.
         */
        OTHER
    }

    void onError(ErrorCode errorCode, String info);
}
