package com.telveza.ads.views;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.telveza.ads.ad.AdParametersBuilder;

/**
 * Stand-in for the ad SDK's banner: a loaded ad shows as a plain solid placeholder, and destroy
 * clears it.
 */
public class BannerView extends View {
    public BannerView(Context context) {
        super(context);
    }

    public void loadAd(AdParametersBuilder.AdParameters parameters) {
        Log.d("AdsStub", "Banner: ad request " + parameters.toMap());
        setBackgroundColor(Color.rgb(255, 140, 0));
    }

    public void destroy() {
        Log.d("AdsStub", "Banner: destroy");
        setBackground(null);
    }
}
