package com.telveza.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's entry point (an ad service is not rebuilt here). It keeps one video and
 * one interstitial ad; their loads answer later on the main looper, as a network answer would.
 */
public class SDKManager {
    static final String TAG = "AdsStub";
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static boolean noFill;

    private static Video video;
    private static Interstitial interstitial;

    /** While on, every load fails as an empty answer from the ad network. */
    public static void setNoFill(boolean on) {
        noFill = on;
    }

    public static void createVideoAd(Activity activity) {
        video = new Video();
    }

    public static void setVideoListener(Video.VideoAdListener listener) {
        video.listener = listener;
    }

    public static void preloadVideoAd() {
        video.load();
    }

    public static void showVideoAd() {
        video.show();
    }

    public static void createInterstitialAd(Activity activity) {
        interstitial = new Interstitial();
    }

    public static void setInterstitialListener(Interstitial.InterstitialListener listener) {
        interstitial.listener = listener;
    }

    public static void preloadInterstitialAd() {
        interstitial.load();
    }

    public static void showInterstitialAd() {
        interstitial.show();
    }
}
