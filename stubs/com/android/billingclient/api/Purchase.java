// Stand-in for the Play Billing library: a purchase that the store holds as owned.
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;

public final class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private static int orders;

    private final String orderId = "GPA.0000-" + ++orders;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final long purchaseTime = System.currentTimeMillis();
    private final String packageName;
    private final List<String> products;
    final String productType;
    boolean acknowledged;

    Purchase(String packageName, ProductDetails product) {
        this.packageName = packageName;
        this.products = List.of(product.getProductId());
        this.productType = product.getProductType();
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Always PURCHASED in this stub, which defines no pending state; the Play Billing library can
     * also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getDeveloperPayload() {
        return "";
    }
}
