package xyz.mivolia.billing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: a screen that creates the Billing component and calls its blocks as an app
 * would, printing each event it receives. Run it with
 * mvn -B test -Dtest=BillingExample [-Dbaserow.url=http://localhost:8081 -Dbaserow.token=TOKEN]
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    /** A screen whose blocks print each event, and keep it for the tests to read. */
    public static class Screen extends Form {
        /**
         * Every event in arrival order, for tests that check sequence.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Only the latest arguments per event name: a repeated event overwrites the earlier one,
         * so two queries leave just the second QueriedProductInfo.
         */
        final Map<String, Object[]> lastArgs = new HashMap<>();

        @Override
        public void dispatchEvent(Object component, String eventName, Object... args) {
            // Name and arguments joined as one string, e.g. BillingSetupFinished[true, 0] after a
            // successful Connect.
            String event = eventName + Arrays.toString(args);
            System.out.println("event " + event);
            events.add(event);
            lastArgs.put(eventName, args);
        }
    }

    /** The products set up in the Play Console: one in-app, one subscription. */
    static void addProducts() {
        // PlayStore.products is static and only appended to here, so each call adds another copy
        // unless the list is cleared, as BillingTest's tearDown does; 1990000 micros is 1990000 /
        // 1000000 = $1.99.
        PlayStore.products.add(new ProductDetails("coins", BillingClient.ProductType.INAPP,
                "100 coins (Example)", "100 coins", "A bag of coins",
                new ProductDetails.OneTimePurchaseOfferDetails("$1.99", "USD", 1990000), null));
        PlayStore.products.add(new ProductDetails("premium", BillingClient.ProductType.SUBS,
                "Premium (Example)", "Premium", "Every feature", null,
                List.of(new ProductDetails.SubscriptionOfferDetails("premium-trial-offer",
                        List.of("trial"), List.of(
                        new ProductDetails.PricingPhase("P1W", "Free", 2, "USD", 1, 0),
                        new ProductDetails.PricingPhase("P1M", "$4.99", 1, "USD", 0, 4990000))))));
    }

    @Test
    public void run() throws Exception {
        addProducts();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Billing billing = new Billing(screen);

        billing.Connect();
        System.out.println("Ready = " + billing.Ready());
        System.out.println("SupportsSubscription = " + billing.SupportsSubscription());
        billing.Query("coins", 0);
        billing.Query("premium", 1);
        // Index 5 of QueriedProductInfo is the product object that Get reads; BillingTest casts it
        // to JSONObject.
        Object product = screen.lastArgs.get("QueriedProductInfo")[5];
        System.out.println("Get(product, \"subscription_offer_details\") = "
                + billing.Get(product, "subscription_offer_details"));
        System.out.println("IsPurchased(premium) = " + billing.IsPurchased("premium", 1));
        billing.Purchase("premium", "premium-trial-offer", 1);
        // The stub posts the flow's result to the main looper, so Purchased or PurchaseCancelled
        // is dispatched only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        billing.InAppMessages();
        billing.Disconnect();
        System.out.println("Ready = " + billing.Ready());

        String url = System.getProperty("baserow.url");
        if (url != null) {
            Baserow.API_URL = url;
            Baserow.TOKEN = System.getProperty("baserow.token", "");
            // PlayStore.paid is left at its default false in this run, so the flow ends cancelled
            // and this reports false.
            Baserow.reportSuccessful(screen, "premium", screen.lastArgs.containsKey("Purchased"));
        }
    }
}
