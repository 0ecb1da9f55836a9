// Stand-in for the Audience Network SDK's AdError: the error a failed load reports. The stand-in
// reports only NO_FILL.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError("no ad to show");

    private final String errorMessage;

    private AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
