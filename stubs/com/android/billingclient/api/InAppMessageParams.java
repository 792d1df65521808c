// Stand-in for the Play Billing library: which in-app messages to show; the stand-in has transactional ones only.
package com.android.billingclient.api;

public final class InAppMessageParams {
    public @interface InAppMessageCategoryId {
        int TRANSACTIONAL = 2;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder addInAppMessageCategoryToShow(int inAppMessageCategoryId) {
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams();
        }
    }
}
