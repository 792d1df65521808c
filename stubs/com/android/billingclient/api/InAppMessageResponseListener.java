// Stand-in for the Play Billing library: receives the answer of showInAppMessages.
package com.android.billingclient.api;

public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
