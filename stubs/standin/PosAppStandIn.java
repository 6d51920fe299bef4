/*
 * Stand-in for the POS app (the card-terminal app started with "pogo://" MAKE_PAYMENT or
 * ENQUIRY intents). It is not the real app and reads no card: from the request it builds the
 * ACTION_VIEW reply the app sends back to "<schemeName>://" (interapp), answering unpaid unless
 * the test's own call says paid.
 */
package standin;

import android.content.Intent;
import android.net.Uri;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class PosAppStandIn {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The reply to a pogo:// MAKE_PAYMENT or ENQUIRY request; paid is the test's own choice. */
    public static Intent reply(Intent request, boolean paid) {
        Map<String, String> q = parameters(request);
        String action = q.getOrDefault("action", "");
        String scheme = q.getOrDefault("schemeName", "");
        if (scheme.isEmpty() || !(action.equals("MAKE_PAYMENT") || action.equals("ENQUIRY"))) {
            throw new IllegalArgumentException("Not a POS request: " + request.getData());
        }
        String invoice = q.containsKey("Invoice _Number") ? q.get("Invoice _Number") : q.getOrDefault("Invoice_Number", "");
        Map<String, String> r = new LinkedHashMap<>();
        String error = missing(q, "appId", "hid", "checksum", "Transaction_Ref");
        if (error == null && action.equals("MAKE_PAYMENT") && !isAmount(q.get("amount"))) {
            error = "invalid amount " + q.get("amount");
        }
        if (error != null) {
            r.put("RESPONSE", "91");
            r.put("MESSAGE", "Invalid request: " + error);
        } else if (paid) {
            r.put("RESPONSE", "00");
            r.put("MESSAGE", "APPROVED");
            r.put("AUTHID", digits(6));
            r.put("TRANSID", digits(12));
        } else {
            r.put("RESPONSE", "01");
            r.put("MESSAGE", action.equals("ENQUIRY") ? "Transaction not completed" : "Payment not completed");
        }
        r.put("Transaction_Ref", q.getOrDefault("Transaction_Ref", ""));
        r.put("Invoice _Number", invoice);
        if (q.containsKey("amount")) {
            r.put("AMOUNT", q.get("amount"));
        }
        StringBuilder query = new StringBuilder("?");
        for (Map.Entry<String, String> e : r.entrySet()) {
            query.append(query.length() > 1 ? "&" : "").append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
        }
        // Encoded as a whole once more, as the SDK encodes its own pogo:// request.
        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse(scheme + "://" + Uri.encode(query.toString())));
    }

    /** The request's parameters: "pogo://" + Uri.encode("?action=...&Transaction_Ref=... "). */
    static Map<String, String> parameters(Intent request) {
        Map<String, String> q = new LinkedHashMap<>();
        Uri data = request.getData();
        if (data == null || !"pogo".equals(data.getScheme())) {
            return q;
        }
        String text = Uri.decode(data.toString().substring("pogo://".length()));
        for (String pair : text.substring(text.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return q;
    }

    private static String missing(Map<String, String> q, String... names) {
        for (String n : names) {
            if (q.getOrDefault(n, "").isEmpty() || q.get(n).equals("null")) {
                return "missing " + n;
            }
        }
        return null;
    }

    private static boolean isAmount(String s) {
        try {
            return new BigDecimal(s).signum() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
