package com.telveza.ads;

import android.util.Log;

/**
 * Stand-in for the ad SDK's video ad: a load answers loaded, or failed while the no-fill switch is
 * on; a show of a loaded ad calls back shown, then dismissed.
 */
public class Video {
    public interface VideoAdListener {
        void onAdFailedToLoad(String error);

        void onClicked();

        void onAdShowed();

        void onAdLoaded();

        void onDismiss();
    }

    VideoAdListener listener;
    private boolean loaded;

    void load() {
        Log.d(SDKManager.TAG, "Video: ad request");
        SDKManager.MAIN.post(new Runnable() {
            public void run() {
                if (SDKManager.noFill) {
                    listener.onAdFailedToLoad("no fill");
                } else {
                    loaded = true;
                    listener.onAdLoaded();
                }
            }
        });
    }

    void show() {
        Log.d(SDKManager.TAG, "Video: show, loaded " + loaded);
        if (!loaded) return;
        loaded = false;
        SDKManager.MAIN.post(new Runnable() {
            public void run() {
                listener.onAdShowed();
                listener.onDismiss();
            }
        });
    }
}
