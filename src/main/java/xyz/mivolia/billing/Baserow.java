/*
 * Sends one row of purchase and device details to a Baserow table over its REST API.
 * reportSuccessful collects the product name, SDK level, completion flag, date, SIM country and
 * local time into a JSON object, POSTs it with the token in the Authorization header and prints
 * the response body. getUTCDate supplies the Date field, and the current time is used when it
 * returns null.
 */
package xyz.mivolia.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Baserow {

    /**
     * Baserow API Token
     */
    public static String TOKEN = "";

    /**
     * Baserow API address
     */
    public static String API_URL = "https://api.baserow.io";

    public static void reportSuccessful(
            Activity activity, String productName, boolean completed)
            throws JSONException, IOException {

        int android = Build.VERSION.SDK_INT;

        SimpleDateFormat sysSDF = new SimpleDateFormat("yyyy-MM-dd");
        Date d = getUTCDate();

        // yyyy-MM-dd text of getUTCDate's result, or of the current time when getUTCDate returned
        // null after a parse failure.
        String formatDate = d != null ? sysSDF.format(d) :
                sysSDF.format(new Date(System.currentTimeMillis()));

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        // Country is the ISO code of the SIM's country as TelephonyManager reports it, not the
        // network's country.
        String countryCodeValue = tm.getSimCountryIso();


        JSONObject obj = new JSONObject()
                .put("Product Name", productName)
                .put("Android", android)
                .put("Completed", completed)
                .put("Date", formatDate)
                .put("Country", countryCodeValue)
                .put("Time", new Date(System.currentTimeMillis()).toString())
                .put("Tasks", new JSONArray().put("1"));

        // The table is fixed in the path, and the JSON keys above are sent as the row's field
        // names.
        HttpURLConnection con =
                (HttpURLConnection) (new URL(
                                API_URL + "/api/database/rows/table/26808/?user_field_names=true")
                        .openConnection());

        con.setRequestMethod("POST");

        con.setRequestProperty(
                "Authorization", "Token " + TOKEN);

        con.setRequestProperty("Content-Type",
                "application/json");
        con.setDoOutput(true);


        OutputStreamWriter os =
                new OutputStreamWriter(con.getOutputStream());

        os.write(obj.toString());

        os.flush();

        os.close();
        con.getOutputStream().close();

        // Any 2xx status reads the normal body and every other status reads the error stream, so a
        // 401 still yields its error text.
        InputStream responseStream = (con.getResponseCode() / 100 == 2
                ? con.getInputStream() : con.getErrorStream());
        // The \A delimiter makes the whole stream one token; an empty body gives "" through the
        // hasNext check.
        Scanner s = new Scanner(responseStream).useDelimiter("\\A");
        String response = s.hasNext() ? s.next() : "";


        System.out.println(response);
    }

    @Nullable
    public static Date getUTCDate() {
        // Formats the current instant as UTC wall-clock text, then parses that text in the default
        // zone. At UTC+2, 14:00 local becomes the text 12:00:00, which parses back as 12:00 local.
        // A ParseException is printed and leaves the result null.
        SimpleDateFormat utcSDF = new SimpleDateFormat(
                "yyyy-MMM-dd HH:mm:ss") {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }};

        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").parse(
                    utcSDF.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
