package com.renleria.puzzle.bliss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.telveza.ads.SDKManager;
import com.telveza.ads.ad.AdSize;
import com.telveza.ads.views.BannerView;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKProxyTest {
    /**
     * Must equal the ids SDKProxy gives its container and banner, since findViewById looks them up
     * by these.
     */
    private static final int LAYOUT_ID = 974124142;
    private static final int BANNER_ID = 841245421;

    private Activity activity;

    @Before
    public void setUp() {
        // The states are static and outlive a test, so each test starts them from 0.
        SDKProxy.videoState = 0;
        SDKProxy.interstitialState = 0;
        // The no-fill switch is static in the ad stub too; left on, it would fail every later
        // load.
        SDKManager.setNoFill(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game object received, as logged by the Unity stand-in. */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Each message is logged as Object.Method(argument) under the UnityPlayer tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) messages.add(item.msg);
        return messages;
    }

    /** The lines that the ad SDK stand-in logged which start with the given text. */
    private static List<String> adLog(String start) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsStub"))
            if (item.msg.startsWith(start)) lines.add(item.msg);
        return lines;
    }

    @Test
    public void init_createsBothAdsWithListenersThatPushToAdSDK() {
        SDKProxy.INIT(activity);
        SDKProxy.PreloadVideoAd(activity);
        SDKProxy.PreloadInterstitialAd(activity);
        idle();
        // State 2 follows a load, 3 a failed load and 4 a dismissal.
        assertEquals(Arrays.asList("AdSDK.VideoStateUpdate(2)", "AdSDK.InterstitialStateUpdate(2)"), unityMessages());
    }

    @Test
    public void videoAd_preloadThenShow_sendsDismissalBeforeDismissedState() {
        SDKProxy.INIT(activity);
        SDKProxy.PreloadVideoAd(activity);
        idle();
        SDKProxy.ShowVideoAd(activity);
        idle();
        // OnDismissVideo must arrive before state 4.
        assertEquals(Arrays.asList("AdSDK.VideoStateUpdate(2)", "AdSDK.VideoStateUpdate(2)",
                "AdSDK.OnDismissVideo(true)", "AdSDK.VideoStateUpdate(4)"), unityMessages());
    }

    @Test
    public void interstitialAd_preloadThenShow() {
        SDKProxy.INIT(activity);
        SDKProxy.PreloadInterstitialAd(activity);
        idle();
        SDKProxy.ShowInterstitialAd(activity);
        idle();
        assertEquals(Arrays.asList("AdSDK.InterstitialStateUpdate(2)", "AdSDK.InterstitialStateUpdate(4)"),
                unityMessages());
    }

    @Test
    public void adStates_showOnlyWhenReady() {
        // Shows before a preload, and while the load is still pending before idle, must not reach
        // the ad SDK.
        SDKProxy.INIT(activity);
        SDKProxy.ShowVideoAd(activity);
        SDKProxy.ShowInterstitialAd(activity);
        SDKProxy.PreloadVideoAd(activity);
        SDKProxy.PreloadInterstitialAd(activity);
        SDKProxy.ShowVideoAd(activity);
        SDKProxy.ShowInterstitialAd(activity);
        idle();
        assertTrue(adLog("Video: show").isEmpty());
        assertTrue(adLog("Interstitial: show").isEmpty());
        // Only the interstitial logs its refused shows, once for each.
        assertEquals(2, ShadowLog.getLogsForTag("SDKProxy").stream()
                .filter(item -> item.msg.startsWith("ShowInterstitialAd failed")).count());
        assertEquals(Arrays.asList("AdSDK.VideoStateUpdate(2)", "AdSDK.InterstitialStateUpdate(2)"), unityMessages());
    }

    @Test
    public void adStates_preloadSkippedWhileLoadingOrReady() {
        SDKProxy.INIT(activity);
        SDKProxy.PreloadVideoAd(activity);
        SDKProxy.PreloadInterstitialAd(activity);
        // A second preload while loading, and a third after the ad is ready, send no new request.
        SDKProxy.PreloadVideoAd(activity);
        SDKProxy.PreloadInterstitialAd(activity);
        idle();
        SDKProxy.PreloadVideoAd(activity);
        SDKProxy.PreloadInterstitialAd(activity);
        idle();
        assertEquals(1, adLog("Video: ad request").size());
        assertEquals(1, adLog("Interstitial: ad request").size());
    }

    @Test
    public void adStates_failedLoadGives3AndALaterPreloadLoadsAgain() {
        SDKProxy.INIT(activity);
        SDKManager.setNoFill(true);
        SDKProxy.PreloadVideoAd(activity);
        SDKProxy.PreloadInterstitialAd(activity);
        idle();
        SDKManager.setNoFill(false);
        SDKProxy.PreloadVideoAd(activity);
        SDKProxy.PreloadInterstitialAd(activity);
        idle();
        assertEquals(2, adLog("Video: ad request").size());
        assertEquals(2, adLog("Interstitial: ad request").size());
        assertEquals(Arrays.asList("AdSDK.VideoStateUpdate(3)", "AdSDK.InterstitialStateUpdate(3)",
                "AdSDK.VideoStateUpdate(2)", "AdSDK.InterstitialStateUpdate(2)"), unityMessages());
    }

    @Test
    public void sendEventAndConversion_sendTypicalParametersToTracker() {
        SDKProxy.SendEvent(activity, "level_complete");
        SDKProxy.SendConversion(activity);
        List<String> events = adLog("Tracker: event");
        assertEquals(2, events.size());
        // Only the prefix is fixed; the rest of the parameter map depends on the device running
        // the test.
        assertTrue(events.get(0), events.get(0).startsWith("Tracker: event level_complete {app=com.renleria.puzzle.bliss,"));
        assertTrue(events.get(1), events.get(1).startsWith("Tracker: event CONVERSION {app=com.renleria.puzzle.bliss,"));
    }

    @Test
    public void sendPayment_sendsPurchaseForUnitysActivity() {
        SDKProxy.SendPayment("Hint pack", "hints_10", 2, 0.99, "USD", "receipt-1");
        // getLocalClassName gives the full name here because Activity is outside the app's
        // package; "{}" is the empty parameter map.
        assertEquals(Arrays.asList("Analytics: purchase by android.app.Activity: Hint pack, hints_10, 2 x 0.99 USD,"
                + " receipt receipt-1 {}"), adLog("Analytics"));
    }

    @Test
    public void share_startsChooserForJpegWithSubjectTextAndStream() throws Exception {
        // getFilesDir is what the provider exposes as the "files" path in the URI checked below.
        File picture = new File(activity.getFilesDir(), "puzzle.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        SDKProxy.Share(activity, "Share", "My puzzle", picture.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals("Share", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My puzzle", share.getStringExtra(Intent.EXTRA_TEXT));
        // Android 7 and later refuse file URIs: the picture goes as a readable content URI.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.renleria.puzzle.bliss.fileprovider/files/puzzle.jpg", stream.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void sideBanner_showHideShowAndReplace() {
        SDKProxy.SetSideBannerVisible(activity, true);
        FrameLayout container = activity.findViewById(LAYOUT_ID);
        BannerView banner = activity.findViewById(BANNER_ID);
        assertEquals(1, container.getChildCount());
        assertEquals(-90f, banner.getRotation(), 0f);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, lp.gravity);
        assertEquals(1080, lp.width);
        assertEquals(-465, lp.rightMargin);
        assertTrue(banner.getBackground() instanceof ColorDrawable);

        // Hiding destroys the ad only; the banner stays in its container.
        SDKProxy.SetSideBannerVisible(activity, false);
        assertNull(banner.getBackground());
        assertEquals(container, banner.getParent());

        SDKProxy.SetSideBannerVisible(activity, true);
        assertTrue(banner.getBackground() instanceof ColorDrawable);
        // Each show loads a new ad.
        assertEquals(2, adLog("Banner: ad request").size());

        // Adding again destroys the old banner and puts a new one in the same container, which
        // keeps a single child.
        SDKProxy.addBanner(activity);
        BannerView replacement = activity.findViewById(BANNER_ID);
        assertNotSame(banner, replacement);
        assertNull(banner.getBackground());
        assertEquals(1, container.getChildCount());
        assertEquals(container, activity.findViewById(LAYOUT_ID));

        SDKProxy.DestroySideBanner(activity);
        assertNull(replacement.getBackground());
    }

    @Test
    public void bannerSizing_thresholdsAndBoundaries() {
        Context context = RuntimeEnvironment.getApplication();
        // Each threshold is tried on both sides: 320 gives 300x50 and 321 gives 320x50; 468 gives
        // 320x50 and 469 gives 468x60; 727 gives 468x60 and 728 gives 728x90. In the third case
        // the height is the smaller side, and it decides rather than the 600dp width.
        String[] screens = {"w320dp-h600dp", "w321dp-h600dp", "w600dp-h468dp", "w469dp-h600dp",
                "w727dp-h1000dp", "w728dp-h1000dp"};
        int[] heights = {50, 50, 50, 60, 60, 90};
        AdSize[] sizes = {AdSize.BANNER_300x50, AdSize.BANNER_320x50, AdSize.BANNER_320x50,
                AdSize.BANNER_468x60, AdSize.BANNER_468x60, AdSize.BANNER_728x90};
        for (int i = 0; i < screens.length; i++) {
            RuntimeEnvironment.setQualifiers(screens[i] + "-mdpi");
            assertEquals(screens[i], heights[i], SDKProxy.getHeight(context));
            assertEquals(screens[i], sizes[i], SDKProxy.getAdSizeBanner(context));
        }
        // At 3x, 411dp is 1233 px wide. 411 lies between 321 and 468, so the banner is 50dp, or
        // 150 px.
        RuntimeEnvironment.setQualifiers("w411dp-h731dp-xxhdpi");
        assertEquals(411f, SDKProxy.getWidthInDP(context), 0.01f);
        assertEquals(731f, SDKProxy.getHeightInDP(context), 0.01f);
        assertEquals(1233, SDKProxy.getWidth(context));
        assertEquals(150f, SDKProxy.getHeightPX(context), 0f);
    }

    @Test
    public void toastCall_showsShortToastOnUnitysActivity() {
        SDKProxy.ToastCall("Well done");
        assertEquals("Well done", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void finish_finishesTheActivity() {
        SDKProxy.finish(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manifest_declaresAndUsesC2dMessagePermission() throws Exception {
        PackageManager pm = activity.getPackageManager();
        // The permission must be declared by the app's own package and also requested by it.
        assertEquals("com.renleria.puzzle.bliss", pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
        String[] requested = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.C2D_MESSAGE));
    }
}
