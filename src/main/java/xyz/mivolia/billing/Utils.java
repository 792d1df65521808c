/*
 * Guards blocks that need the billing client, throwing a YailRuntimeError with a fixed message
 * when the client is null.
 */
package xyz.mivolia.billing;

import com.android.billingclient.api.BillingClient;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;

public class Utils {
	private static final String TAG = "Utils";

	public static void assertNotNull(BillingClient billingClient) {
		if (billingClient == null) {
			throw new YailRuntimeError("Billing is not initialized yet!", TAG);
		}
	}
}
