/*
 * Bridges a Unity game to the telveza ads SDK, the SDK's event tracker and Android sharing. INIT
 * registers video and interstitial listeners that update the static state fields and forward each
 * change to the Unity object "AdSDK" through UnitySendMessage. The preload and show methods read
 * those same fields to decide whether to request or display an ad. The banner methods build,
 * reload, hide and destroy one rotated banner view. They locate it and its overlay container
 * through two fixed view ids, so every call after the first finds the same views. Most UI work is
 * posted to the activity's UI thread with runOnUiThread.
 */
package com.renleria.puzzle.bliss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.telveza.ads.ExternalAnalyticsManager;
import com.telveza.ads.Interstitial;
import com.telveza.ads.SDKManager;
import com.telveza.ads.Video;
import com.telveza.ads.ad.AdParametersBuilder;
import com.telveza.ads.ad.AdSize;
import com.telveza.ads.ad.models.Ad;
import com.telveza.ads.tracking.ModernTracker;
import com.telveza.ads.views.BannerView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every member is static, so the ad states and the banner flag are shared by all callers in the
 * process.
 */
public class SDKProxy {
    public static int bannerState = 0;
    public static int interstitialState = 0;
    /**
     * The three state fields use the codes listed here and are sent to Unity as their decimal
     * string, for example "2" once an ad has loaded.
     */
    public static int videoState = 0; // 0 -notstarted, 1 -load in progress, 2 -ready, 3 -loadfailed, 4 -dismissed


    /**
     * Posted to the UI thread, so the activity closes after the runnable runs, not before this
     * method returns.
     */
    public static void finish(final Activity A){
        A.runOnUiThread(new Runnable() {
            public void run() {

                A.finish();
            }
        });
    }

    /**
     * Creates the video ad before the interstitial and sets one listener on each. Only these
     * listeners move a state out of 1 (loading), so preloads requested before this runs stay at 1
     * until a callback fires.
     */
    public static void INIT(final Activity A) {
        // Video
        Log.d("SDKProxy", "Create Video Ad");
        SDKManager.createVideoAd(A);
        SDKManager.setVideoListener(new Video.VideoAdListener() {
            @Override
            public void onAdFailedToLoad(String error) {
                Log.d("SDKProxy", "Video: onAdFailedToLoad");
                videoState=3;
                UnityPlayer.UnitySendMessage("AdSDK", "VideoStateUpdate", String.valueOf(videoState));
            }

            @Override
            public void onClicked() {Log.d("SDKProxy", "VIDEO: onClicked");}

            @Override
            public void onAdShowed() {
                Log.d("SDKProxy", "Video: onAdShowed");
                // Sends the unchanged state, normally still 2, so Unity hears that the ad is on
                // screen without a state change.
                UnityPlayer.UnitySendMessage("AdSDK", "VideoStateUpdate", String.valueOf(videoState));
            }

            @Override
            public void onAdLoaded() {
                Log.d("SDKProxy", "Video: onAdLoaded");
                videoState=2;
                UnityPlayer.UnitySendMessage("AdSDK", "VideoStateUpdate", String.valueOf(videoState));
            }

            @Override
            public void onDismiss() {
                Log.d("SDKProxy", "Video: onDismiss");
                videoState=4;
                // Unity gets OnDismissVideo before the state update carrying 4.
                UnityPlayer.UnitySendMessage("AdSDK", "OnDismissVideo", "true");
                UnityPlayer.UnitySendMessage("AdSDK", "VideoStateUpdate", String.valueOf(videoState));
            }
        });

        // Interstitial
        Log.d("SDKProxy", "Create Interstitial Ad");
        SDKManager.createInterstitialAd(A);
        SDKManager.setInterstitialListener(new Interstitial.InterstitialListener() {
            @Override
            public void onOptLoadFailed(Interstitial.ErrorCode errorCode) {
                // Only logs, so interstitialState keeps its current value.
                Log.d("SDKProxy", "Interstitial: onOptLoadFailed");
            }

            @Override
            public void onAdReady(Ad ad) {
                Log.d("SDKProxy", "Interstitial: onAdReady");
                interstitialState=2;
                UnityPlayer.UnitySendMessage("AdSDK", "InterstitialStateUpdate", String.valueOf(interstitialState));
            }

            @Override
            public void onAdReadyFailed(Interstitial.ErrorCode errorCode) {
                Log.d("SDKProxy", "Interstitial: onAdReadyFailed");
                interstitialState=3;
                UnityPlayer.UnitySendMessage("AdSDK", "InterstitialStateUpdate", String.valueOf(interstitialState));
            }

            @Override
            public void onAdShow(Ad ad) { Log.d("SDKProxy", "Interstitial: onAdShow");
            }

            @Override
            public void onAdClick(Ad ad) { Log.d("SDKProxy", "Interstitial: onAdClick");}

            @Override
            public void onDismiss(Ad ad) {
                Log.d("SDKProxy", "Interstitial: onDismiss");
                interstitialState=4;
                UnityPlayer.UnitySendMessage("AdSDK", "InterstitialStateUpdate", String.valueOf(interstitialState));
            }
        });
    }



    public static void PreloadVideoAd(final Activity A){
        Log.d("SDKProxy", "Video: PreloadVideoAd");
        A.runOnUiThread(new Runnable() {
            public void run() {
                // Skips the request while one is loading (1) or an ad is ready (2). From 0, 3 or 4
                // it sets 1 and asks for a new ad, so a failed or dismissed video can be preloaded
                // again.
                if (videoState!=1 && videoState!=2) {
                    videoState=1;
                    SDKManager.preloadVideoAd();
                }
            }
        });


    }

    public static void ShowVideoAd(final Activity A){
        Log.d("SDKProxy", "Video: ShowVideoAd");
        A.runOnUiThread(new Runnable() {
            public void run() {
                // Does nothing unless a video has loaded. A call in any other state is dropped
                // without telling Unity.
                if (videoState==2) {
                    SDKManager.showVideoAd();
                }
            }
        });


    }

    public static void PreloadInterstitialAd(final Activity A){
        Log.d("SDKProxy", "Interstitial: PreloadInterstitialAd");
        A.runOnUiThread(new Runnable() {
            public void run() {
                // Same guard as the video preload: only states 0, 3 and 4 start a new interstitial
                // request.
                if (interstitialState!=1 && interstitialState!=2) {
                    interstitialState=1;
                    SDKManager.preloadInterstitialAd();
                }
            }
        });
    }

    public static void ShowInterstitialAd(final Activity A){
        Log.d("SDKProxy", "Interstitial: ShowInterstitialAd");
        A.runOnUiThread(new Runnable() {
            public void run() {
                // Shows only a ready ad. Otherwise it logs the current state code, for example
                // "ShowInterstitialAd failed: 1" while a load is still running.
                if (interstitialState==2) {
                    SDKManager.showInterstitialAd();
                }
                else Log.d("SDKProxy", "ShowInterstitialAd failed: " + interstitialState);
            }
        });

    }
    public static void SendConversion(final Activity A){
        Log.d("SDKProxy", "Events: " + "conversion");
        // Attaches the SDK's standard ad parameters, built for this activity, as the event's
        // parameter map.
        ModernTracker.getInstance(A).sendEvent(ModernTracker.TrackEvent.CONVERSION, AdParametersBuilder.createTypicalBuilder(A).build().toMap());
    }
    public static void SendEvent(final Activity A, final String eventName){
        Log.d("SDKProxy", "Events: " + eventName);
        // The caller's name is passed as the event name, with the same standard parameter map as
        // the conversion event.
        ModernTracker.getInstance(A).sendEvent(eventName, AdParametersBuilder.createTypicalBuilder(A).build().toMap());
    }

    public static void SendPayment(String productName, String actionId, int quantity, double price, String currencyCode, String receipt){
        Log.d("SDKProxy", "Events: " + actionId);
        // Reports through Unity's current activity, not a caller-supplied one, with an empty map
        // of extra parameters.
        ExternalAnalyticsManager.sendPurchaseEventFlurry(UnityPlayer.currentActivity, productName, actionId, quantity, price, currencyCode, receipt, new HashMap<>());
    }

    public static void Share(final Activity A, String Title,String Menu_lable_share, String path) {
       // Every failure in this block is logged and swallowed, including a path outside the
       // FileProvider's configured roots, for which getUriForFile throws IllegalArgumentException.
       try {
        // The list holds one intent, and it is removed below to become the chooser's main intent.
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_SUBJECT, Title);
        share.putExtra(Intent.EXTRA_TEXT, Menu_lable_share);
        // The file goes to the receiving app as a content URI of the package's FileProvider, with
        // read access granted, since Android 7 refuses to hand file URIs to other apps.
        share.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(A, A.getPackageName() + ".fileprovider", new File(path)));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        targetedShareIntents.add(share);

        // After remove(0) the list is empty, so EXTRA_INITIAL_INTENTS adds no other targets to the
        // chooser.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), Title);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        A.startActivity(chooserIntent);
       }
    catch(Exception e) {
      Log.v("VM","Exception while sending image, " + e.getMessage());
    }
    }
    /**
     * Fixed id of the overlay container, looked up with findViewById so later calls reuse it
     * rather than stacking new overlays.
     */
    private static final int LAYOUT_ID = 974124142;
    /**
     * Fixed id of the banner view, used by the other banner methods to find the current banner.
     */
    private static final int BANNER_ID = 841245421;

    // Banner
    public static boolean bannerSideVisibility = false ;
    /**
     * Replaces any existing banner with a new one. The old view is destroyed and the container
     * cleared before the new view is added, so only one banner is ever inside the container.
     */
    public static void addBanner(final Activity activity) {
        Log.d("Banner", "Start");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("Banner", "Create");
                BannerView bannerView = (BannerView) activity.findViewById(BANNER_ID);
                FrameLayout container = (FrameLayout) activity.findViewById(LAYOUT_ID);
                if (bannerView != null){
                    Log.d("Banner", "bannerView!=null");
                bannerView.destroy();
                    if (container != null) {
                        Log.d("Banner", "container!=null");
                        container.removeAllViews();
                    }
                }

                // The container is created and added to the activity only once, as a transparent
                // full-screen layer over the existing content.
                if (container==null) {
                    Log.d("Banner", "container==null");
                    container = new FrameLayout(activity);
                    container.setId(LAYOUT_ID);
                    container.setBackgroundColor(Color.TRANSPARENT);
                    FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    activity.addContentView(container, llp);
                }
                Log.d("Banner", "BannerView");
                // The unrotated view is as wide as the screen in pixels, and its height wraps the
                // ad.
                bannerView = new BannerView(activity);
                bannerView.setId(BANNER_ID);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getWidth(activity), ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity=Gravity.CENTER_VERTICAL | Gravity.RIGHT;

                // rotated banner along the right edge; margin compensates for the rotation
                bannerView.setRotation(-90.0f);
                // The margin shifts the view right so the rotated strip sits on the right edge.
                // For example, 1080 px wide at density 2.75 gives a 50 dp banner of 137.5 px, so
                // the margin is -(1080 - 137.5) / 2 = -471.25, cast to -471.
                lp.rightMargin=(int)(-(getWidth(activity)-getHeightPX(activity))/2);

                bannerView.setLayoutParams(lp);
                container.addView(bannerView);
                Log.d("Banner", "setLayoutParams");
                bannerView.setVisibility( View.VISIBLE);
                bannerView.loadAd(AdParametersBuilder.createTypicalBuilder(activity).build());

                Log.d("Banner", "finish");
            }
        });
    }

    /**
     * Destroys the banner but keeps it in the layout, so findViewById still returns it afterwards.
     */
    public static void DestroySideBanner(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                BannerView bannerView = (BannerView) activity.findViewById(BANNER_ID);
                if (bannerView != null){

                    bannerView.destroy();
                }
            }
        });
    }


    public static void SetSideBannerVisible(final Activity A, final boolean vis) {
        Log.d("SDKProxy", "Banner set start "+vis);
        A.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("SDKProxy", "Banner set visibility "+vis);
                // Records the requested visibility even when no banner exists and nothing else
                // changes.
                bannerSideVisibility=vis;
                BannerView bannerView = (BannerView) A.findViewById(BANNER_ID);
                // Four cases: existing and show reloads it, existing and hide destroys it, missing
                // and show builds one, and missing and hide does nothing.
                if (bannerView != null) {
                    if (vis) {
                        Log.d("SDKProxy", "Banner show");
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView .loadAd(AdParametersBuilder.createTypicalBuilder(A).build());
                    }
                    else {
                        Log.d("SDKProxy", "Banner hide - destroying");
                        // The view is not removed from the layout, so a later show finds it by id
                        // and reloads it. This already runs on the UI thread, so DestroySideBanner
                        // destroys the banner at once.
                        DestroySideBanner(A);
                    }
                }else if (vis) {
                    // addBanner posts to the UI thread again, and because this already runs there,
                    // runOnUiThread runs it at once.
                    Log.d("SDKProxy", "Banner try to create");
                    addBanner(A);
                }

            }
        });
    }

        /**
         * Converts the pixel width to dp by dividing by the density, for example 1080 / 2.75 =
         * 392.7 dp. On a ClassCastException it uses the system resources instead.
         */
        public static float getWidthInDP(Context context) {
            float x;

            try {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                float density = context.getResources().getDisplayMetrics().density;

                x = metrics.widthPixels / density;
            } catch(ClassCastException ex) {
                x = Resources.getSystem().getDisplayMetrics().widthPixels / Resources.getSystem().getDisplayMetrics().density;
            }

            return x;
        }

    /**
     * Same as getWidthInDP but for the height, for example 2400 / 2.75 = 872.7 dp.
     */
    public static float getHeightInDP(Context context) {
        float y;

        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float density = context.getResources().getDisplayMetrics().density;

            y = metrics.heightPixels / density;
        } catch(ClassCastException ex) {
            y = Resources.getSystem().getDisplayMetrics().heightPixels / Resources.getSystem().getDisplayMetrics().density;
        }

        return y;
    }

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * Returns a banner height in dp from the smaller screen side, which stays the same across
     * orientations. With sides 392.7 and 872.7 dp, the minimum 392.7 is at most 468, so the result
     * is 50. A side of exactly 468 dp also gives 50.
     */
    public static int getHeight(Context context) {
        double w = getWidthInDP(context);
        double h = getHeightInDP(context);
        double result = Math.min(w, h);

        // banner height in dp for the smaller screen side
        return result >= 728.0 ? 90
                      : result > 468.0 ? 60
                      : 50;
    }
    /**
     * Scales getHeight's dp value by the density, for example 50 * 2.75 = 137.5 px. Any error
     * falls back to the system density.
     */
    public static float getHeightPX(Context context) {
        float px;
        try {
            px = getHeight(context) * context.getResources().getDisplayMetrics().density ;
        } catch (Throwable ignore){
            px = getHeight(context) * Resources.getSystem().getDisplayMetrics().density ;
        }
        return px;
    }

    /**
     * Uses the same smaller-side rule and the same thresholds as getHeight, so the chosen size's
     * height matches it. For example, 600 dp gives 468x60, and exactly 320 dp gives 300x50.
     */
    public static AdSize getAdSizeBanner(Context context){
        double w = getWidthInDP(context);
        double h = getHeightInDP(context);
        double result = Math.min(w, h);

        return result >= 728.0 ? AdSize.BANNER_728x90
                : result > 468.0 ? AdSize.BANNER_468x60
                : result > 320.0 ? AdSize.BANNER_320x50
                : AdSize.BANNER_300x50;
    }

    /**
     * Shows a short toast on Unity's current activity.
     */
    public static void ToastCall(String args){
        Toast.makeText(UnityPlayer.currentActivity, args, Toast.LENGTH_SHORT).show();
    }

}
