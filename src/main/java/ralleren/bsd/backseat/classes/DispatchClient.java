package ralleren.bsd.backseat.classes;

import android.util.Log;

import org.json.JSONObject;

import ralleren.bsd.backseat.common.StaticFunctions;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The dispatch server, at the dispatch URL of the settings: card payments are posted to it as JSON.
 * A post that cannot reach the server is tried again every RETRY_MILLIS until it goes through.
 */
public class DispatchClient {
    private static final long RETRY_MILLIS = 5000;
    private final String url;
    private volatile boolean connectionAlive = true;

    public DispatchClient(String url) {
        this.url = url;
    }

    /** False once a post could not reach the server, true again when a post or its retry does. */
    public boolean isConnectionAlive() {
        return connectionAlive;
    }

    public void sendPaymentData(String paymentMethod, String authCode, double tip, double amount, String email) {
        try {
            final JSONObject payment = new JSONObject();
            payment.put("paymentMethod", paymentMethod);
            payment.put("authCode", authCode);
            payment.put("tip", tip);
            payment.put("amount", amount);
            payment.put("email", email);
            new Thread(() -> post(payment.toString()), "DispatchClient").start();
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in DispatchClient:sendPaymentData] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    private void post(String body) {
        while (true) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                connectionAlive = true;
                StaticFunctions.WriteinLogFile("DispatchClient", "Payment posted: " + responseCode + "\n");
                return;
            } catch (Exception e) {
                connectionAlive = false;
                StaticFunctions.WriteinLogFile("DispatchClient", "[Exception in DispatchClient:post] \n[" + e.getLocalizedMessage() + "]\n");
            }
            try {
                Thread.sleep(RETRY_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
