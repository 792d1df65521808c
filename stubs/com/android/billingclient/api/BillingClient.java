// Stand-in for the Play Billing library: the client of Google Play, answering from PlayStore.
// While not connected every call answers SERVICE_DISCONNECTED. Queries, acknowledgements and
// in-app messages answer before the call returns; a billing flow ends later, on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        // Setup reports OK before startConnection returns; the real client binds to Google Play
        // and reports setup later, asynchronously.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /** Ending the connection is the stand-in's one way for the service to go away. */
    public void endConnection() {
        BillingClientStateListener disconnected = stateListener;
        stateListener = null;
        if (disconnected != null) disconnected.onBillingServiceDisconnected();
    }

    public boolean isReady() {
        return stateListener != null;
    }

    private BillingResult answer(int responseCode) {
        return new BillingResult(isReady() ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * The feature is ignored and OK is given whenever connected; the real client answers for the
     * feature asked.
     */
    public BillingResult isFeatureSupported(String feature) {
        return answer(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails product : isReady() ? PlayStore.products : List.<ProductDetails>of()) {
            for (QueryProductDetailsParams.Product asked : params.productList) {
                if (asked.productId.equals(product.getProductId())
                        && asked.productType.equals(product.getProductType())) {
                    found.add(product);
                }
            }
        }
        listener.onProductDetailsResponse(answer(found.isEmpty()
                ? BillingResponseCode.ITEM_UNAVAILABLE : BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        String packageName = activity.getPackageName();
        // No purchase screen appears: the result is decided only by PlayStore.paid, and the chosen
        // offer plays no part; the real client shows Google Play's purchase dialog.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!PlayStore.paid) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase purchase = new Purchase(packageName, product);
            PlayStore.owned.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(purchase));
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : isReady() ? PlayStore.owned : List.<Purchase>of()) {
            if (purchase.productType.equals(params.productType)) found.add(purchase);
        }
        listener.onQueryPurchasesResponse(answer(BillingResponseCode.OK), found);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : isReady() ? PlayStore.owned : List.<Purchase>of()) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                responseCode = BillingResponseCode.OK;
            }
        }
        listener.onAcknowledgePurchaseResponse(answer(responseCode));
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params,
                                           InAppMessageResponseListener listener) {
        if (!isReady()) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        String token = null;
        // The last owned subscription is reported as updated whether or not anything changed; the
        // real client asks Google Play which messages apply and shows them.
        for (Purchase purchase : PlayStore.owned) {
            if (ProductType.SUBS.equals(purchase.productType)) token = purchase.getPurchaseToken();
        }
        listener.onInAppMessageResponse(new InAppMessageResult(token == null
                ? InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED
                : InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED, token));
        return new BillingResult(BillingResponseCode.OK);
    }
}
