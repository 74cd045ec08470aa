/*
 * Stand-in for the Google Play in-app billing helper (IabHelper sample code). There is no Play
 * store on this machine: the stand-in owns nothing and sells nothing.
 */
package com.renrinix.freeflight.purchase.util;

/**
 * Outcome of a billing operation: a response code (0 means success) and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
