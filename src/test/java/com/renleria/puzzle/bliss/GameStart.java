package com.renleria.puzzle.bliss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start. SDKProxy's host, the Unity game, can't run here, so this plays its part under
 * Robolectric: it calls the jobs in the order a game would and prints the log, where the lines of
 * the UnityPlayer tag are what the game object AdSDK receives.
 * Run it with: mvn test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void play() {
        // Sends Log output to stdout, so the run prints what the stubs log.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // SDKProxy calls that take no activity, such as the payment and the toast, act on Unity's
        // current activity.
        UnityPlayer.currentActivity = activity;

        SDKProxy.INIT(activity);
        SDKProxy.PreloadVideoAd(activity);
        SDKProxy.PreloadInterstitialAd(activity);
        // Ad loads answer by posts to the main looper, so idling is needed before the shows find
        // ready ads.
        shadowOf(Looper.getMainLooper()).idle();
        SDKProxy.ShowVideoAd(activity);
        SDKProxy.ShowInterstitialAd(activity);
        // Runs the posted shown-then-dismissed callbacks.
        shadowOf(Looper.getMainLooper()).idle();

        SDKProxy.SendEvent(activity, "level_complete");
        SDKProxy.SendConversion(activity);
        SDKProxy.SendPayment("Hint pack", "hints_10", 1, 0.99, "USD", "receipt-1");
        SDKProxy.Share(activity, "Share", "My puzzle", activity.getCacheDir() + "/puzzle.jpg");
        // Share starts a chooser activity; this prints its intent.
        System.out.println("Started: " + shadowOf(activity).getNextStartedActivity());
        SDKProxy.SetSideBannerVisible(activity, true);
        SDKProxy.SetSideBannerVisible(activity, false);
        SDKProxy.ToastCall("Well done");
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        SDKProxy.finish(activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Activity finishing: " + activity.isFinishing());
    }
}
