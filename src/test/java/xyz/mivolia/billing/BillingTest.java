package xyz.mivolia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private BillingExample.Screen screen;
    private Billing billing;

    @Before
    public void setUp() {
        BillingExample.addProducts();
        screen = Robolectric.buildActivity(BillingExample.Screen.class).setup().get();
        billing = new Billing(screen);
    }

    @After
    public void tearDown() {
        PlayStore.products.clear();
        PlayStore.owned.clear();
        PlayStore.paid = false;
    }

    /**
     * Starts a flow with an empty offer token and idles the main looper so the stub's posted
     * result is delivered. It returns the Purchased arguments, or null when the flow was
     * cancelled, since each test's screen starts with no events.
     */
    private Object[] purchase(String productId, int type) {
        billing.Purchase(productId, "", type);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.lastArgs.get("Purchased");
    }

    @Test
    public void connectsAndDisconnects() {
        billing.Connect();
        assertEquals(List.of("BillingSetupFinished[true, 0]"), screen.events);
        assertTrue(billing.Ready());
        assertTrue(billing.SupportsSubscription());

        billing.Disconnect();
        // The stub's endConnection calls onBillingServiceDisconnected, which is what produces this
        // second event.
        assertEquals("BillingServiceDisconnected[]", screen.events.get(1));
        assertFalse(billing.Ready());
        assertFalse(billing.SupportsSubscription());
    }

    @Test
    public void queriesProductInfoAsJson() throws Exception {
        billing.Query("coins", 0);
        // Before Connect, the stub answers SERVICE_DISCONNECTED, -1, which arrives as the event's
        // code.
        assertEquals(List.of("FailedFetchProductInfo[-1]"), screen.events);

        billing.Connect();
        billing.Query("coins", 0);
        JSONObject coins = (JSONObject) screen.lastArgs.get("QueriedProductInfo")[5];
        assertEquals("inapp", coins.getString("type"));
        assertEquals(1990000, coins.getJSONObject("one_time_purchase_offer").getLong("amount_micros"));
        // An in-app product has null subscription offers in the stub, yet the JSON holds an empty
        // array, so the conversion turns null into [].
        assertEquals(0, coins.getJSONArray("subscription_offer_details").length());

        billing.Query("premium", 1);
        Object[] premium = screen.lastArgs.get("QueriedProductInfo");
        // Arguments 0 to 4 are name, description, title, id and type, in that order.
        assertEquals(List.of("Premium", "Every feature", "Premium (Example)", "premium", "subs"),
                List.of(premium).subList(0, 5));
        // Get hands a JSON array field back as a List whose items are JSONObjects.
        List<?> offers = (List<?>) billing.Get(premium[5], "subscription_offer_details");
        JSONObject offer = (JSONObject) offers.get(0);
        assertEquals("premium-trial-offer", offer.getString("offer_token"));
        JSONObject monthly = offer.getJSONArray("pricing_phases").getJSONObject(1);
        assertEquals("P1M", monthly.getString("billing_period"));
        assertEquals("USD", monthly.getString("currency_mode"));
        assertEquals(4990000, monthly.getLong("price_amount_micros"));
        // Get gives null both for a key the JSON lacks and for a value that is not a product
        // object, such as the plain id string.
        assertNull(billing.Get(premium[5], "price"));
        assertNull(billing.Get("premium", "id"));

        billing.Query("premium", 0);
        // The stub matches on both id and type, so asking for premium as in-app finds nothing and
        // ITEM_UNAVAILABLE, 4, comes back.
        assertEquals("FailedFetchProductInfo[4]", screen.events.get(screen.events.size() - 1));
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        billing.Connect();
        // PlayStore.paid is false here, so the flow answers USER_CANCELED and no Purchased event
        // arrives.
        assertNull(purchase("coins", 0));
        // Event 0 is BillingSetupFinished; FlowResult[0] is launchBillingFlow's immediate OK,
        // dispatched before idling delivers the cancellation.
        assertEquals(List.of("FlowResult[0]", "PurchaseCancelled[]"), screen.events.subList(1, 3));
        assertFalse(billing.IsPurchased("coins", 0));

        YailRuntimeError error = assertThrows(YailRuntimeError.class,
                () -> billing.Purchase("gems", "", 0));
        assertTrue(error.getMessage().startsWith("Product Not Found 'gems'"));
    }

    @Test
    public void paidPurchaseIsOwnedAcknowledgedAndMessaged() {
        PlayStore.paid = true;
        billing.Connect();
        billing.InAppMessages();
        // No subscription is owned yet, so the stub reports that no action is needed.
        assertEquals("NoActionNeeded[]", screen.events.get(1));

        Object[] purchased = purchase("premium", 1);
        Purchase purchase = (Purchase) purchased[8];
        // Arguments 0 to 7 in order are package name, false, order id, product ids, an empty
        // string, purchase time, 1 and token; index 8 is the Purchase object itself.
        assertEquals(List.of(screen.getPackageName(), false, purchase.getOrderId(), List.of("premium"),
                "", purchase.getPurchaseTime(), 1, purchase.getPurchaseToken()),
                List.of(purchased).subList(0, 8));
        assertTrue(billing.IsPurchased("premium", 1));
        // Ownership needs both id and type to match: premium asked as in-app, or coins asked as a
        // subscription, is not owned.
        assertFalse(billing.IsPurchased("premium", 0));
        assertFalse(billing.IsPurchased("coins", 1));

        billing.Acknowledge(purchase, 7);
        // Response code 0, then the 7 given to Acknowledge echoed back, then false.
        assertEquals(List.of(0, 7, false), List.of(screen.lastArgs.get("Acknowledged")));
        assertTrue(purchase.isAcknowledged());
        int events = screen.events.size();
        billing.Acknowledge("not a purchase", 8);
        // A value that is not a Purchase is ignored, and no event is dispatched.
        assertEquals(events, screen.events.size());

        billing.InAppMessages();
        // Taken before the ignored call, events is the index of the first event after it, here the
        // stub's report of the owned subscription with its token.
        assertEquals("SubscriptionUpdated[" + purchase.getPurchaseToken() + "]",
                screen.events.get(events));
    }

    @Test
    public void resultHolderAndClientCheckRefuseMisuse() throws InterruptedException {
        RunnableTask task = new RunnableTask();
        task.done(true);
        assertEquals(true, task.get());
        // RunnableTask holds one result: a second done throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> task.done(false));

        RunnableTask answer = new RunnableTask();
        // get blocks until done is called. The thread is a daemon so that a get that never returns
        // cannot keep the JVM alive, and after done it must end within five seconds.
        Thread waiter = new Thread(answer::get);
        waiter.setDaemon(true);
        waiter.start();
        Thread.sleep(1000);
        answer.done(true);
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        // Utils.assertNotNull turns null into a YailRuntimeError.
        assertThrows(YailRuntimeError.class, () -> Utils.assertNotNull(null));
    }
}
