package com.telveza.ads;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the ad SDK's bridge to an outside analytics service: it logs the purchase event
 * that it would send, with its values.
 */
public class ExternalAnalyticsManager {
    public static void sendPurchaseEventFlurry(Activity activity, String productName, String actionId, int quantity,
                                               double price, String currencyCode, String receipt,
                                               Map<String, String> parameters) {
        Log.i(SDKManager.TAG, "Analytics: purchase by " + activity.getLocalClassName() + ": " + productName + ", "
                + actionId + ", " + quantity + " x " + price + " " + currencyCode + ", receipt " + receipt
                + " " + parameters);
    }
}
