// Stand-in for the in-app billing helper's result (see IabHelper).
package com.telderen.appfetch.utils;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    /**
     * Keeps the message as given, where the library's result appends the response's description.
     */
    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
