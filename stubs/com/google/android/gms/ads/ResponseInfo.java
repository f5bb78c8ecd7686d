/* Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): information about a loaded ad. */
package com.google.android.gms.ads;

public class ResponseInfo {
    public String getMediationAdapterClassName() { return null; }

    public String getResponseId() { return null; }
}
