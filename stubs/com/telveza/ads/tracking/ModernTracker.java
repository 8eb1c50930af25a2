package com.telveza.ads.tracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the ad SDK's event tracker: it logs each event that it would send, with its values.
 */
public class ModernTracker {
    public enum TrackEvent { CONVERSION }

    private static ModernTracker instance;

    public static synchronized ModernTracker getInstance(Context context) {
        if (instance == null) instance = new ModernTracker();
        return instance;
    }

    public void sendEvent(TrackEvent event, Map<String, String> parameters) {
        sendEvent(event.name(), parameters);
    }

    public void sendEvent(String eventName, Map<String, String> parameters) {
        Log.i("AdsStub", "Tracker: event " + eventName + " " + parameters);
    }
}
