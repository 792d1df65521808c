/*
 * Checks that Baserow.reportSuccessful posts one row to table 26808 of a local BaserowServer,
 * holding the product, Android level, completion flag, UTC date, SIM country, tasks and a Time
 * field. It also checks that a rejected token adds no row without throwing, and that a stopped
 * server makes the report throw IOException.
 */
package xyz.mivolia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import baserow.BaserowServer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaserowTest {

    @Test
    public void reportsOneRowWithTheUtcDate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("nz");
        TimeZone zone = TimeZone.getDefault();
        // Kiritimati is UTC+14, so from 10:00 UTC on its local date is a day ahead of UTC; the
        // Date assertion then passes only if the row carries the UTC date.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        BaserowServer server = new BaserowServer(0, "secret");
        try {
            Baserow.API_URL = server.url();
            Baserow.TOKEN = "secret";
            Baserow.reportSuccessful(activity, "premium", true);

            JSONObject row = new JSONObject(server.tables.get("26808").get(0));
            assertEquals(1, row.getInt("id"));
            assertEquals("premium", row.getString("Product Name"));
            assertEquals(35, row.getInt("Android"));
            assertEquals(true, row.getBoolean("Completed"));
            assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), row.getString("Date"));
            assertEquals("nz", row.getString("Country"));
            assertEquals("[\"1\"]", row.getJSONArray("Tasks").toString());
            // getString throws when the key is absent, so this asserts that Time exists without
            // pinning its value.
            row.getString("Time");

            Baserow.TOKEN = "wrong";
            Baserow.reportSuccessful(activity, "premium", false);
            // The server answers 401 to the wrong token, so the table still holds only the first
            // row.
            assertEquals(1, server.tables.get("26808").size());
        } finally {
            server.stop();
            // Restoring the default zone keeps the +14 offset out of later tests in the same JVM.
            TimeZone.setDefault(zone);
        }
        // Once the server is stopped, nothing listens on the port, so the report fails and
        // surfaces as IOException.
        assertThrows(IOException.class, () -> Baserow.reportSuccessful(activity, "premium", true));
    }
}
