/* Stand-in for the old Google ads consent library (com.google.android.ads.consent:consent-library): consent states. */
package com.google.ads.consent;

public enum ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
