/*
 * Collects app id, OS level, first locale and screen pixel size from the Context into an ordered
 * map; build returns a read-only copy.
 */
package com.telveza.ads.ad;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the ad SDK's request parameters: the typical builder takes them from the Context.
 */
public class AdParametersBuilder {
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public static AdParametersBuilder createTypicalBuilder(Context context) {
        AdParametersBuilder builder = new AdParametersBuilder();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        builder.parameters.put("app", context.getPackageName());
        builder.parameters.put("os", "android " + Build.VERSION.SDK_INT);
        builder.parameters.put("locale", context.getResources().getConfiguration().getLocales().get(0).toString());
        builder.parameters.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        return builder;
    }

    public AdParameters build() {
        return new AdParameters(Collections.unmodifiableMap(new LinkedHashMap<>(parameters)));
    }

    public static class AdParameters {
        private final Map<String, String> map;

        AdParameters(Map<String, String> map) {
            this.map = map;
        }

        public Map<String, String> toMap() {
            return map;
        }
    }
}
