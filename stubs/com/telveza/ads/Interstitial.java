package com.telveza.ads;

import android.util.Log;

import com.telveza.ads.ad.models.Ad;

/**
 * Stand-in for the ad SDK's interstitial ad: a load answers ready, or failed with NO_FILL while the
 * no-fill switch is on; a show of a ready ad calls back shown, then dismissed.
 */
public class Interstitial {
    public enum ErrorCode { NO_FILL }

    public interface InterstitialListener {
        void onOptLoadFailed(ErrorCode errorCode);

        void onAdReady(Ad ad);

        void onAdReadyFailed(ErrorCode errorCode);

        void onAdShow(Ad ad);

        void onAdClick(Ad ad);

        void onDismiss(Ad ad);
    }

    InterstitialListener listener;
    private Ad ad;

    void load() {
        Log.d(SDKManager.TAG, "Interstitial: ad request");
        SDKManager.MAIN.post(new Runnable() {
            public void run() {
                if (SDKManager.noFill) {
                    listener.onAdReadyFailed(ErrorCode.NO_FILL);
                } else {
                    ad = new Ad();
                    listener.onAdReady(ad);
                }
            }
        });
    }

    void show() {
        Log.d(SDKManager.TAG, "Interstitial: show, ready " + (ad != null));
        if (ad == null) return;
        final Ad shown = ad;
        ad = null;
        SDKManager.MAIN.post(new Runnable() {
            public void run() {
                listener.onAdShow(shown);
                listener.onDismiss(shown);
            }
        });
    }
}
