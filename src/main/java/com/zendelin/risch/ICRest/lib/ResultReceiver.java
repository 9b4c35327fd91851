/*
 * Callbacks for a RestMethod: an error with a code, or a result.
 */
package com.zendelin.risch.ICRest.lib;

public interface ResultReceiver {
    void onError(RestMethod restMethod, int errorCode);

    void onResult(RestMethod restMethod);
}
