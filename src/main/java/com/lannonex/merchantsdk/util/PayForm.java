/*
 * Signs the sorted field map with Utility.prepareSecureHash, then writes an HTML page whose form
 * posts one hidden input per map entry in key order, plus a final secureHash input, to the
 * configured form action URL. The body's onload submits the form as soon as the page loads. Every
 * name, value and the action URL pass through escape.
 */
package com.lannonex.merchantsdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.lannonex.merchantsdk.APISettings;
import com.lannonex.merchantsdk.Utility;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the pay form page: an HTML form that posts the given fields and their secureHash to the
 * form action URL as soon as the page loads.
 */
public class PayForm {

    /**
     * Because valueMap is a TreeMap, the inputs come out in ascending key order, the same order
     * the hash was computed over. A key named secureHash already in the map would produce two
     * inputs with that name.
     */
    public static String getPayFormHtml(Context context, String secureToken, TreeMap<String, String> valueMap) {
        // The hash is taken over the same sorted map whose fields the form posts.
        String secureHash = Utility.prepareSecureHash(secureToken, valueMap);

        StringBuilder html = new StringBuilder();
        html.append("<html><body onload=\"document.forms[0].submit()\">");
        // The action URL is escaped as well, so quotes or ampersands in it cannot break out of the
        // attribute.
        html.append("<form method=\"POST\" action=\"").append(escape(APISettings.getApiSettings().getFormActionUrl())).append("\">");
        for (Map.Entry<String, String> entry : valueMap.entrySet()) {
            appendField(html, entry.getKey(), entry.getValue());
        }
        // secureHash is appended after the loop rather than put into valueMap, so the hash never
        // covers itself.
        appendField(html, "secureHash", secureHash);
        html.append("</form></body></html>");
        return html.toString();
    }

    private static void appendField(StringBuilder html, String name, String value) {
        html.append("<input type=\"hidden\" name=\"").append(escape(name))
                .append("\" value=\"").append(escape(value)).append("\"/>");
    }

    /**
     * A null name or value becomes an empty attribute, not the text null. htmlEncode turns quotes,
     * ampersands and angle brackets into entities, so a value cannot end its attribute early.
     */
    private static String escape(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }
}
