// Stand-in for the Play Billing library: Google Play's side, one store for the process. The host
// puts in the products, as a developer does in the Play Console; the stand-in ships none. A billing
// flow ends unpaid unless test code sets paid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class PlayStore {
    public static final List<ProductDetails> products = new ArrayList<>();
    public static final List<Purchase> owned = new ArrayList<>();
    public static boolean paid;

    private PlayStore() {
    }
}
