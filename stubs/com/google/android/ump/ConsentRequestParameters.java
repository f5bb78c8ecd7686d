/* Stand-in for UMP's ConsentRequestParameters (com.google.android.ump): parameters of a consent info update. */
package com.google.android.ump;

public class ConsentRequestParameters {
    private final boolean tagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tag) { this.tagForUnderAgeOfConsent = tag; }

    public boolean isTagForUnderAgeOfConsent() { return tagForUnderAgeOfConsent; }

    /**
     * Lacks the library's debug settings setter.
     */
    public static class Builder {
        private boolean tag;

        public Builder setTagForUnderAgeOfConsent(boolean tag) { this.tag = tag; return this; }

        public ConsentRequestParameters build() { return new ConsentRequestParameters(tag); }
    }
}
