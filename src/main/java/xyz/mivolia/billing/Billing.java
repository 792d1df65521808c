/*
 * Exposes Google Play Billing to App Inventor blocks through one BillingClient built in the
 * constructor. Blocks start asynchronous client calls, and the callbacks come back as events
 * posted to the form's UI thread. Connect answers with BillingSetupFinished. Query runs
 * queryProductDetails and parseJSON to fire QueriedProductInfo. Purchase looks up details and
 * calls flowLaunch, which fires FlowResult, while the purchases listener later fires Purchased,
 * whose Purchase object Acknowledge takes. IsPurchased instead blocks until its query answers
 * through a RunnableTask. A type of 0 selects in-app products, and any other value selects
 * subscriptions.
 */
package xyz.mivolia.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;
import com.google.appinventor.components.runtime.util.YailList;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing extends AndroidNonvisibleComponent {

    private static final String TAG = "Billing";
    /**
     * Built once in the constructor and shared by every block and callback in this component.
     */
    private final BillingClient billingClient;

    public Billing(ComponentContainer container) {
        super(container.$form());

        // Receives every purchase update for the client. An OK code with a non-null list fires
        // Purchased once per purchase, and a user cancel fires PurchaseCancelled. Every other code
        // is only logged, so blocks get no event for it.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "Billing: " + purchase);
                    // The Purchase itself is passed as the last argument so blocks can hand it
                    // back to Acknowledge, which ignores any other kind of object.
                    Purchased(purchase.getPackageName(), purchase.isAcknowledged(), purchase.getOrderId(),
                            YailList.makeList(purchase.getProducts()),
                            purchase.getDeveloperPayload(),
                            purchase.getPurchaseTime(),
                            purchase.getPurchaseState(),
                            purchase.getPurchaseToken(),
                            purchase
                    );
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d(TAG, "User Canceled" + responseCode);
                PurchaseCancelled();
            } else {
                Log.d(TAG, "Other code" + responseCode);
            }
        }
        ;

        // With pending purchases enabled, Purchased can report a purchase that is still pending,
        // and its purchaseState argument tells the two apart.
        billingClient = BillingClient.newBuilder(form)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

    }

    @SimpleEvent(description = "When no action is needed for in app messaging from google " +
            "play client")
    public void NoActionNeeded() {
        // Each event is posted with runOnUiThread, so block handlers run on the form's UI thread
        // whichever thread the billing callback used.
        form.runOnUiThread(() -> EventDispatcher.dispatchEvent(this, "NoActionNeeded"));
    }

    @SimpleEvent(description = "When subscription status updated, a token is returned (google " +
            "play billing)")
    public void SubscriptionUpdated(String purchaseToken) {
        form.runOnUiThread(() -> EventDispatcher.dispatchEvent(this, "SubscriptionUpdated",
                purchaseToken));
    }

    @SimpleFunction(description = "Block to show in app messages, like when the payment is " +
            "declined, it alerts the user to fix it.")
    public void InAppMessages() {
        Utils.assertNotNull(billingClient);
        // Only transactional messages are requested, such as a declined payment that the user must
        // fix.
        InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder().
                addInAppMessageCategoryToShow(
                        InAppMessageParams
                                .InAppMessageCategoryId
                                .TRANSACTIONAL
                )
                .build();

        // Only two result codes raise events. NO_ACTION_NEEDED fires NoActionNeeded,
        // SUBSCRIPTION_STATUS_UPDATED forwards the purchase token, and any other code is dropped.
        billingClient.showInAppMessages(form,
                inAppMessageParams,
                inAppMessageResult -> {
                    if (inAppMessageResult.getResponseCode()
                            == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED) {
                        NoActionNeeded();
                    } else if (inAppMessageResult.getResponseCode()
                            == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                        SubscriptionUpdated(inAppMessageResult.getPurchaseToken());
                    }

                }
        );
    }

    @SimpleEvent(description = "Event is fired when a product is purchased and the is " +
            "successful, now you have to acknowledge the product using AcknowledgeConsumable or " +
            "AcknowledgeNonConsumable block.")
    public void Purchased(String packageName,
                          boolean isAcknowledged,
                          String orderId,
                          YailList products, String developerPayload, long purchaseTime,
                          int purchaseState,
                          String purchaseToken,
                          Object gPlayObject) {
        form.runOnUiThread(() -> EventDispatcher.dispatchEvent(this, "Purchased",
                packageName,
                isAcknowledged,
                orderId,
                products,
                developerPayload,
                purchaseTime,
                purchaseState,
                purchaseToken,
                gPlayObject)
        );
    }

    @SimpleEvent(description = "When the purchase got cancelled by the user.")
    public void PurchaseCancelled() {
        form.runOnUiThread(
                () -> EventDispatcher.dispatchEvent(this, "PurchaseCancelled"));
    }

    @SimpleProperty(description = "To know if the client is ready to proceed.")
    public boolean Ready() {
        // Returns false rather than throwing when the client is missing, unlike the blocks that
        // call Utils.assertNotNull.
        if (billingClient == null) return false;

        return billingClient.isReady();
    }

    @SimpleProperty(description = "To check if the client supports subscription type purchases.")
    public boolean SupportsSubscription() {
        // True only for an OK code. Any other code, such as FEATURE_NOT_SUPPORTED, gives false.
        return billingClient.isFeatureSupported(
                BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
                == BillingClient.BillingResponseCode.OK;
    }

    @SimpleFunction(description = "Starts to establish connection to google play client")
    public void Connect() {
        Utils.assertNotNull(billingClient);
        // A fresh BillingState is made per call, so the outcome of each connect attempt arrives as
        // BillingSetupFinished or BillingServiceDisconnected.
        billingClient.startConnection(new BillingState());
    }

    @SimpleFunction(description = "Disconnects the connection to google play client")
    public void Disconnect() {
        Utils.assertNotNull(billingClient);
        billingClient.endConnection();
    }

    @SimpleFunction(description = "To check if subscribed or purchased")
    public boolean IsPurchased(String productId, int type) {
        Log.i(TAG, "----- call purchased " + type);
        Utils.assertNotNull(billingClient);
        CallableTask task = new CallableTask() {
            @Override
            public void call(RunnableTask task) {
                // Type 0 queries in-app purchases, and any other value, e.g. 1, queries
                // subscriptions.
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(
                                        type == 0
                                                ? BillingClient.ProductType.INAPP
                                                : BillingClient.ProductType.SUBS)
                                .build(), (billingResult, list) -> {
                            try {
                                Log.d(TAG, "call: " + billingResult.getResponseCode());
                                Log.e(TAG, "IsPurchased: " + list + " type = " + type);

                                boolean isPurchased = false;
                                // A null list throws here and lands in the catch, so the waiting
                                // caller is still released, with false.
                                for (Purchase purchase : list) {
                                    for (String product : purchase.getProducts()) {
                                        if (productId.equals(product)) {
                                            isPurchased = true;
                                            // Exits only the inner product loop; the outer loop
                                            // goes on, but isPurchased stays true.
                                            break;
                                        }
                                    }
                                }
                                task.done(isPurchased);
                            } catch (Exception e) {
                                task.done(false);
                            }
                        });
            }
        };

        // The holder is created first, task.call starts the query, and get holds this thread until
        // done has stored the Boolean.
        RunnableTask callback = new RunnableTask();
        task.call(callback);
        return (Boolean) callback.get();
    }

    @SimpleFunction(description = "Queries all the products available form the given types.")
    public void Query(String productId, int productType) {
        // Wraps the single id in the one-element list that QueryProductDetailsParams takes.
        List<QueryProductDetailsParams.Product> products = productBuild(productId,
                productType == 0 ? BillingClient.ProductType.INAPP
                        : BillingClient.ProductType.SUBS);

        queryProductDetails(products);
    }

    @SimpleFunction(description = "Begin the operation to purchase a subscription")
    public void Purchase(String productId,
                         String offer,
                         int productType) {

        List<QueryProductDetailsParams.Product> products = productBuild(productId,
                productType == 0 ? BillingClient.ProductType.INAPP
                        : BillingClient.ProductType.SUBS);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                products)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    Log.d(TAG, "Purchase Response Code = " + billingResult.getResponseCode());
                    // An empty result throws a YailRuntimeError from inside the callback, naming
                    // the id and the current Ready value; no event is fired.
                    if (productDetailsList.isEmpty()) {
                        throw new YailRuntimeError(
                                "Product Not Found '" + productId + "' loaded = "+Ready(),
                                TAG);
                    }

                    // If several details come back, only the first is used for the purchase flow.
                    ProductDetails productDetails = productDetailsList.get(0);

                    try {
                        // The flow is posted to the UI thread, so this try only covers posting;
                        // exceptions thrown later inside flowLaunch are not caught here.
                        form.runOnUiThread(() -> flowLaunch(productDetails, offer));
                    } catch (Exception e) {
                        Log.e(TAG, "Subscribe: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
        );
    }

    private void flowLaunch(ProductDetails productDetails, String offer) {
        BillingFlowParams.ProductDetailsParams.Builder pdBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);

        // The offer string is passed through unchanged. Subscription offers use the offer_token
        // values that parseJSON puts into subscription_offer_details.
        pdBuilder.setOfferToken(offer);

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(pdBuilder.build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // launchBillingFlow returns at once with only a launch code, which goes to FlowResult. The
        // purchase outcome arrives later through the purchases listener in the constructor.
        BillingResult billingResult = billingClient.launchBillingFlow(form,
                billingFlowParams);
        FlowResult(billingResult.getResponseCode());
    }

    private void queryProductDetails(List<QueryProductDetailsParams.Product> products) {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                products)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "Query Response Code = " + responseCode +
                            " productDetailsList = " + productDetailsList);
                    // On OK only the first entry is turned into JSON, and a JSONException is
                    // printed without raising any event. Every non-OK code goes to
                    // FailedFetchProductInfo.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        try {
                            this.parseJSON(productDetailsList.get(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        FailedFetchProductInfo(responseCode);
                    }

                }
        );
    }

    /**
     * Builds the product JSON that QueriedProductInfo delivers for Get. It holds the name,
     * description, title, id and type, plus a one_time_purchase_offer object that stays empty when
     * there is no one-time offer. It also holds a subscription_offer_details array, empty when
     * there are no subscription offers, with one entry per offer giving its token, tags and
     * pricing phases.
     */
    private void parseJSON(ProductDetails productDetails) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject
                .put("name", productDetails.getName())
                .put("description", productDetails.getDescription())
                .put("title", productDetails.getTitle())
                .put("id", productDetails.getProductId())
                .put("type", productDetails.getProductType());

        JSONObject oneTimePurchaseOfferJson = new JSONObject();
        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails =
                productDetails.getOneTimePurchaseOfferDetails();

        Log.d(TAG, "toJson: one time offer = " + oneTimePurchaseOfferDetails);
        if (oneTimePurchaseOfferDetails != null) {
            oneTimePurchaseOfferJson.put("formatted_price",
                    oneTimePurchaseOfferDetails.getFormattedPrice());
            oneTimePurchaseOfferJson.put("currency_code",
                    oneTimePurchaseOfferDetails.getPriceCurrencyCode());
            // The price is given in millionths of the currency unit, so 1990000 means 1.99.
            oneTimePurchaseOfferJson.put("amount_micros",
                    oneTimePurchaseOfferDetails.getPriceAmountMicros());
        }


        jsonObject.put("one_time_purchase_offer", oneTimePurchaseOfferJson);

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails =
                productDetails.getSubscriptionOfferDetails();

        JSONArray subscriptionOffers = new JSONArray();

        if (subscriptionOfferDetails != null) {
            for (ProductDetails.SubscriptionOfferDetails offerDetail : subscriptionOfferDetails) {
                JSONObject offer = new JSONObject();
                offer.put("offer_token", offerDetail.getOfferToken());
                offer.put("offer_tags", new JSONArray(offerDetail.getOfferTags()));

                JSONArray pricingPhases = new JSONArray();
                List<ProductDetails.PricingPhase> pricingPhaseList =
                        offerDetail.getPricingPhases().getPricingPhaseList();

                // Phases are copied in the library's order, so a trial phase comes before the
                // recurring phase when an offer has both.
                for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                    JSONObject priceObj = new JSONObject();

                    priceObj.put("billing_period",
                            pricingPhase.getBillingPeriod());

                    priceObj.put("formatted_price",
                            pricingPhase.getFormattedPrice());

                    priceObj.put("recurrence_mode",
                            pricingPhase.getRecurrenceMode());

                    // The value stored under currency_mode is the price's currency code.
                    priceObj.put("currency_mode",
                            pricingPhase.getPriceCurrencyCode());

                    priceObj.put("billing_cycle_count",
                            pricingPhase.getBillingCycleCount());

                    priceObj.put("price_amount_micros",
                            pricingPhase.getPriceAmountMicros());

                    pricingPhases.put(priceObj);
                }

                offer.put("pricing_phases", pricingPhases);
                subscriptionOffers.put(offer);
            }
        }

        jsonObject.put("subscription_offer_details", subscriptionOffers);

        QueriedProductInfo(
                productDetails.getName(),
                productDetails.getDescription(),
                productDetails.getTitle(),
                productDetails.getProductId(),
                productDetails.getProductType(),
                jsonObject
        );
    }

    @SimpleEvent(description = "Fired when the product info is queried." +
            "the @productId element is the type of product, weather in-app or subscription. " +
            "The @product object can be then later used for additional info such as @price etc.")
    public void QueriedProductInfo(
            String productName,
            String description,
            String title,
            String productID,
            String type,
            Object product) {
        form.runOnUiThread(() -> EventDispatcher.dispatchEvent(this, "QueriedProductInfo",
                productName, description, title, productID, type, product)
        );
    }

    @SimpleEvent(description = "When the product info is failed to fetch or returned a non-zero " +
            "result code")
    public void FailedFetchProductInfo(int errorCode) {
        form.runOnUiThread(() -> EventDispatcher.dispatchEvent(this, "FailedFetchProductInfo",
                errorCode)
        );
    }

    @SimpleFunction(description = "Returns the subscription offer details from the product")
    public Object Get(Object json, String key) throws JSONException {
        // A non-JSONObject input or a missing key gives null, and non-array values are returned
        // unchanged. An array becomes a YailList of its raw elements, and nested JSONObjects stay
        // objects that can be passed to Get again. For example, Get(product,
        // "subscription_offer_details") returns a list of offers, and Get(offer, "offer_token")
        // returns a string.
        if (!(json instanceof JSONObject)) return null;
        JSONObject jsonObject = (JSONObject) json;
        if (!jsonObject.has(key)) return null;
        Object object = jsonObject.get(key);
        if (!(object instanceof JSONArray)) return object;
        JSONArray jsonArray = (JSONArray) object;
        ArrayList<Object> yailArray = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            yailArray.add(jsonArray.get(i));
        }
        return YailList.makeList(yailArray);
    }

    @SimpleEvent(description = "Raised when flow launch result is arrived with an response code.")
    public void FlowResult(int responseCode) {
        form.runOnUiThread(() -> EventDispatcher.dispatchEvent(this, "FlowResult", responseCode));
    }

    private List<QueryProductDetailsParams.Product> productBuild(String productId,
                                                                 String productType) {
        // Sized for the single product that every caller queries.
        List<QueryProductDetailsParams.Product> products =
                new ArrayList<>(1);

        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType).build());
        return products;
    }

    @SimpleFunction(description = "Block that will acknowledge non - consumable purchases.")
    public void Acknowledge(Object gPlayObject, int token) {
        // Any object that is not a Purchase returns silently, so no Acknowledged event follows.
        if (!(gPlayObject instanceof Purchase)) return;

        Purchase purchase = (Purchase) gPlayObject;

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // The caller's int is echoed back as requestCode so replies can be matched to requests;
        // needToPush is always false from this path.
        AcknowledgePurchaseResponseListener listener =
                result -> Acknowledged(result.getResponseCode(), token, false);

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

    }

    @SimpleEvent(description = "When acknowledge is finished.")
    public void Acknowledged(int responseCode, int requestCode, boolean needToPush) {
        form.runOnUiThread(() -> EventDispatcher.dispatchEvent(this, "Acknowledged",
                responseCode,
                requestCode,
                needToPush)
        );
    }

    @SimpleEvent(description = "Billing -> start connection -> setup finished")
    public void BillingSetupFinished(boolean ready, int responseCode) {
        form.runOnUiThread(() -> EventDispatcher.dispatchEvent(this, "BillingSetupFinished",
                ready, responseCode)
        );
    }

    @SimpleEvent(description = "When billing service disconnected.")
    public void BillingServiceDisconnected() {
        EventDispatcher.dispatchEvent(this, "BillingServiceDisconnected");
    }

    /**
     * Forwards connection callbacks as events. ready is true only when the setup code is OK, and
     * the raw code is passed along as well.
     */
    private class BillingState implements BillingClientStateListener {

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Log.d(TAG, "onBillingSetupFinished()");

            int responseCode = billingResult.getResponseCode();
            BillingSetupFinished(responseCode == BillingClient.BillingResponseCode.OK, responseCode);
        }

        @Override
        public void onBillingServiceDisconnected() {
            Billing.this.BillingServiceDisconnected();
        }
    }
}
