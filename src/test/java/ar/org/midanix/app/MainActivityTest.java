/*
 * Robolectric tests drive MainActivity through launch, the system splash exit, a ready signal from
 * the page, the fallback timeout, font scale changes and destroy. They check the WebView bridge
 * and the splash overlay, which sits as the last child of the content view. A custom shadow keeps
 * the splash exit listener so that a test can fire it by hand. Timing is checked by advancing the
 * paused main looper over set spans and asserting on either side of each deadline.
 */
package ar.org.midanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowSplashActivity.class)
public class MainActivityTest {

    /** Plays the system splash: keeps the exit listener that Robolectric's own splash screen drops. */
    @Implements(Activity.class)
    public static class ShadowSplashActivity extends ShadowActivity {
        /**
         * Written by the anonymous SplashScreen below and read by the exit test; stays null until
         * the activity registers a listener.
         */
        SplashScreen.OnExitAnimationListener exitListener;

        /**
         * The shadow method only applies from API 31, where Activity.getSplashScreen exists.
         */
        @Implementation(minSdk = Build.VERSION_CODES.S)
        @Override
        protected synchronized Object getSplashScreen() {
            // Each call returns a new object, but all of them write the same shadow field, so the
            // last listener registered wins.
            return new SplashScreen() {
                @Override
                public void setOnExitAnimationListener(SplashScreen.OnExitAnimationListener listener) {
                    exitListener = listener;
                }

                @Override
                public void clearOnExitAnimationListener() {
                    exitListener = null;
                }

                // Theme changes are ignored because the tests only need the exit listener.
                @Override
                public void setSplashScreenTheme(int themeId) {
                }
            };
        }
    }

    @Before
    public void setWebViewPackage() {
        // Gives ShadowWebView a current package with a version name before every launch, so code
        // that queries it during bridge setup gets a non-null package.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private static ActivityController<MainActivity> launch() {
        // setup() runs create, start, postCreate, resume and visible, so the bridge and overlay
        // exist when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static View overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // With no children the index would be -1 and getChildAt would return null.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static void idleFor(long millis) {
        // Advances the looper clock, running each delayed runnable that falls due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Posts a notifyReady call as the page's script does and waits for Capacitor's plugin thread. */
    private static void notifyReadyFromPage(MainActivity activity) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        // Posting JSON to the "androidBridge" interface mimics a plugin call made by the page's
        // script.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"AppReady\",\"methodName\":\"notifyReady\",\"options\":{}}");
        CountDownLatch done = new CountDownLatch(1);
        // This runnable queues behind the posted plugin call on the bridge's thread, so the latch
        // opening shows that the call has been handled.
        activity.getBridge().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Runs main-thread work the plugin posted, such as evaluating the callback script.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchBringsUpBridgeAndOverlay() {
        MainActivity activity = launch().get();

        WebView webView = activity.getBridge().getWebView();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://localhost"));
        assertNotNull(activity.getBridge().getPlugin("AppReady"));

        FrameLayout overlay = (FrameLayout) overlay(activity);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) overlay.getBackground()).getColor());
        ImageView logo = (ImageView) overlay.getChildAt(0);
        assertEquals(R.drawable.apl_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        float density = activity.getResources().getDisplayMetrics().density;
        // The logo is laid out 170dp wide, and a scale of 97/170 makes it look 97dp wide; at
        // density 1 that is 170 px laid out and about 97 px shown.
        assertEquals(Math.round(170 * density), logo.getLayoutParams().width);
        assertEquals(97f / 170, logo.getScaleX(), 0.001f);
    }

    @Test
    public void systemSplashExitFadesItAndAnimatesLogo() {
        MainActivity activity = launch().get();
        ImageView logo = (ImageView) ((ViewGroup) overlay(activity)).getChildAt(0);
        ShadowSplashActivity shadow = Shadow.extract(activity);
        SplashScreenView systemView = new SplashScreenView(activity);

        shadow.exitListener.onSplashScreenExit(systemView);
        // 1400 ms is long enough for the system view to fade fully and for the logo to grow to
        // 140/170, which looks like 140dp.
        idleFor(1400);

        assertEquals(0f, systemView.getAlpha(), 0f);
        assertEquals(140f / 170, logo.getScaleX(), 0.001f);
        assertEquals(140f / 170, logo.getScaleY(), 0.001f);
    }

    @Test
    public void readySignalRemovesOverlayAfterMinimumOnlyForItsOwnLaunch() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity first = controller.get();
        View overlay = overlay(first);
        notifyReadyFromPage(first);
        assertTrue(shadowOf(first.getBridge().getWebView()).getLastEvaluatedJavascript().endsWith(
                "\"callbackId\":\"7\",\"pluginId\":\"AppReady\",\"methodName\":\"notifyReady\",\"success\":true})"));

        // The signal arrives at time zero, yet the overlay stays at 1900 ms and is gone by 2400
        // ms, so a minimum display time ends between the two.
        idleFor(1900);
        assertSame(overlay, overlay(first));
        idleFor(500);
        assertNull(overlay.getParent());

        controller.pause().stop().destroy();
        MainActivity second = launch().get();
        View secondOverlay = overlay(second);
        // The new activity got no signal, so its overlay is still present at 2500 ms; the first
        // launch's signal does not carry over.
        idleFor(2500);
        assertSame(secondOverlay, overlay(second));
    }

    @Test
    public void overlayLeavesAtTimeoutWithoutSignal() {
        MainActivity activity = launch().get();
        View overlay = overlay(activity);

        // Without a signal the overlay survives 9900 ms and is removed by 10400 ms.
        idleFor(9900);
        assertSame(overlay, overlay(activity));
        idleFor(500);
        assertNull(overlay.getParent());
    }

    @Test
    public void textZoomFollowsClampedFontScale() {
        RuntimeEnvironment.setFontScale(1.3f);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // A font scale of 1.3 yields 110, not 130, so the zoom is capped at the top; 0.85 below
        // yields 90, so it is also raised at the bottom.
        assertEquals(110, activity.getBridge().getWebView().getSettings().getTextZoom());

        Configuration smaller = new Configuration(activity.getResources().getConfiguration());
        smaller.fontScale = 0.85f;
        controller.configurationChange(smaller);
        // Being the same instance shows the activity handled the change itself instead of being
        // recreated.
        assertSame(activity, controller.get());
        assertEquals(90, activity.getBridge().getWebView().getSettings().getTextZoom());
    }

    @Test
    public void destroyCancelsPendingPoll() {
        ActivityController<MainActivity> controller = launch();
        View overlay = overlay(controller.get());

        controller.pause().stop().destroy();
        // Idling past the 10 s timeout leaves the overlay opaque and attached, so destroy removed
        // the scheduled fade and removal.
        idleFor(11000);

        assertEquals(1f, overlay.getAlpha(), 0f);
        assertNotNull(overlay.getParent());
    }
}
