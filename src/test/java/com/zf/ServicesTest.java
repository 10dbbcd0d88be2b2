/*
 * Tests the game's background services: memory warnings, the dead-thread recovery controller,
 * analytics, store price formatting and ads. Most tests launch the game and read engine calls by
 * name. warnings() drains the onMemoryWarning calls into a list of levels and clears the log, so
 * each check sees only new warnings. The default locale and the native heap size are global, so
 * the tests that change them restore them in finally blocks.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.ixvotix.ads.StandInBanner;
import com.ixvotix.ads.StandInInterstitialAdSource;
import com.ixvotix.core.ZAdContext;
import com.zaldelix.ctr.billing.Store;
import com.zf.modules.device.ZSystemInfo;
import com.zf3.core.GameContext;
import com.zf3.memory.LowMemoryListener;

import engine.Engine;
import host.ShadowDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServicesTest extends GameTest {

    /**
     * Collects the level argument of each onMemoryWarning call and checks that each call's first
     * argument is the listener's id. It then clears the engine log so the next check starts empty.
     */
    private static List<Object> warnings() {
        List<Object> levels = new ArrayList<Object>();
        for (Engine.Call call : engine("onMemoryWarning")) {
            // The int id given to LowMemoryListener arrives as a long.
            assertEquals(42L, call.args.get(0));
            levels.add(call.args.get(1));
        }
        Engine.clear();
        return levels;
    }

    @Test
    public void memoryWarningsReachTheEngineUntilInvalidated() {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        LowMemoryListener listener = new LowMemoryListener(42);
        // Trim levels 5, 10 and 15 give warning levels 1, 2 and 3, and 20 gives 0. Levels 40, 60
        // and 80 give 1, 2 and 3 again. An unlisted level such as 7 gives -1, and onLowMemory
        // gives 3.
        for (int level : new int[] { 5, 10, 15, 20, 40, 60, 80, 7 }) {
            app.onTrimMemory(level);
        }
        app.onLowMemory();
        assertEquals(List.of(1, 2, 3, 0, 1, 2, 3, -1, 3), warnings());

        // The native heap's share of all memory, past 0.25, 0.4 and 0.5, gives levels 1 to 3.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // With totalMem at 1000, each heap size reads as thousandths of all memory.
        memory.totalMem = 1000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        try {
            // 250 equals the 0.25 bound and reports nothing. 251 and 400 give 1, 450 and 500 give
            // 2, and 501 gives 3, so six checks yield five levels.
            for (long heap : new long[] { 250, 251, 400, 450, 500, 501 }) {
                ShadowDebug.setNativeHeapSize(heap);
                listener.checkMemoryConsumption();
            }
        } finally {
            // Reset in finally so a failed assertion does not leave the heap size set for other
            // tests.
            ShadowDebug.setNativeHeapSize(0);
        }
        assertEquals(List.of(1, 1, 2, 2, 3), warnings());

        // Once invalidated, neither the application's trim callback nor a direct call on the
        // listener reports anything.
        listener.invalidate();
        app.onTrimMemory(80);
        listener.onTrimMemory(80);
        assertEquals(List.of(), warnings());
    }

    /**
     * Its stack frame carries both the method name crashInLoader and the class name ServicesTest,
     * so handler keys can match either.
     */
    static void crashInLoader() {
        throw new IllegalStateException("broken level");
    }

    /**
     * The dying thread is named Loader and joined, so the default handler has finished with the
     * exception before the caller asserts.
     */
    private static void dieIn(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work, "Loader");
        thread.start();
        thread.join();
    }

    @Test
    public void aDyingThreadReachesTheFirstMatchingRecovery() throws Exception {
        // The default uncaught-exception handler must be a DeadThreadController, or the cast
        // fails. Its handlers are replaced with a TreeMap so keys are tried in sorted order.
        DeadThreadController controller = (DeadThreadController) Thread.getDefaultUncaughtExceptionHandler();
        List<String> recovered = new ArrayList<String>();
        controller.handlers = new TreeMap<String, DeadThreadController.Recovery>();
        controller.handlers.put("crashInLoader", () -> recovered.add("method"));
        controller.handlers.put("ServicesTest", () -> recovered.add("class"));
        // The key "Thread" matches only frames further out than the code that threw.
        controller.handlers.put("Thread", () -> recovered.add("outer frame"));
        dieIn(ServicesTest::crashInLoader);
        // Both keys match the throwing frame; the first in sorted order recovers, once.
        assertEquals(List.of("class"), recovered);

        controller.handlers.remove("ServicesTest");
        dieIn(ServicesTest::crashInLoader);
        // With the class key gone, the method key matches the same frame.
        assertEquals(List.of("class", "method"), recovered);

        // Frames are tried from the throwing one outward.
        controller.handlers.remove("crashInLoader");
        dieIn(() -> {
            throw new IllegalStateException("elsewhere");
        });
        assertEquals(List.of("class", "method", "outer frame"), recovered);

        // With no match the death is only logged.
        controller.handlers.clear();
        dieIn(ServicesTest::crashInLoader);
        assertEquals(3, recovered.size());
    }

    @Test
    public void analyticsForwardEcommerceAndGiveTheInstallsConversionData() {
        launch();
        List<String> sent = new ArrayList<String>();
        // The anonymous subclass records what logEcommerceEvent would send, so the test sees only
        // which logEvent calls get forwarded.
        ZAnalytics analytics = new ZAnalytics(activity, new ZSystemInfo(activity), service("preferences")) {
            @Override
            public void logEcommerceEvent(String productId, String price, String currency) {
                sent.add(productId + " " + price + " " + currency);
            }
        };
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "hints");
        params.put("price", "0.99");
        params.put("currency", "USD");
        // Of these four calls only the third forwards. The first comes before initEnum assigns the
        // flag values, the second lacks the 16 bit, and the fourth has no currency.
        analytics.logEvent("ecommerce", params, 16);
        analytics.initEnum(1, 2, 4, 8, 16);
        analytics.logEvent("ecommerce", params, 1);
        analytics.logEvent("ecommerce", params, 16 | 1);
        params.remove("currency");
        analytics.logEvent("ecommerce", params, 16);
        assertEquals(List.of("hints 0.99 USD"), sent);

        ZAnalytics shared = service("analytics");
        // There is no conversion data until a referrer broadcast arrives.
        assertNull(shared.getConversionData());
        // The referrer query is split into pairs and URL-decoded, so %20 becomes a space. Only the
        // utm_ keys are kept, so gclid is dropped.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
                .putExtra("referrer", "utm_source=partner&utm_campaign=winter%20sale&gclid=7"));
        idle();
        // A TreeMap sorts the keys, so toString compares in a fixed order.
        Map<String, Object> data = new TreeMap<String, Object>();
        for (Iterator<Map.Entry<String, Object>> it = shared.getConversionData(); it.hasNext();) {
            Map.Entry<String, Object> entry = it.next();
            data.put(entry.getKey(), entry.getValue());
        }
        assertEquals("{utm_campaign=winter sale, utm_source=partner}", data.toString());
    }

    @Test
    public void pricesAreFormattedForTheDevicesLocale() {
        // The default locale is process-wide, so the old one is restored in finally.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals("$0.99", Store.getFormattedPrice("USD", 0.99));
            assertEquals("€1,234.50", Store.getFormattedPrice("EUR", 1234.5));
            // A null or unrecognised code such as XYZ1 falls back to the locale's own currency,
            // which is dollars under US.
            assertEquals("$2.00", Store.getFormattedPrice(null, 2));
            assertEquals("$2.00", Store.getFormattedPrice("XYZ1", 2));
            Locale.setDefault(Locale.GERMANY);
            // The German format puts the symbol after the number with a no-break space, which is
            // turned into a plain space for comparison. A null code gives euros there.
            assertEquals("0,99 €", Store.getFormattedPrice(null, 0.99).replace('\u00a0', ' '));
            assertEquals("0,99 $", Store.getFormattedPrice("USD", 0.99).replace('\u00a0', ' '));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void adsShowInTheGamesLayoutAndReportToTheEngine() {
        launch();
        // The game's RelativeLayout is fetched from the GameContext registry.
        RelativeLayout layout = GameContext.getInstance().get(RelativeLayout.class);
        StandInBanner banner = new StandInBanner(new ZAdContext());
        // Showing twice adds the view only once: the layout ends with its one earlier child plus
        // the banner.
        banner.show();
        banner.show();
        idle();
        assertSame(layout, banner.getView().getParent());
        assertEquals(2, layout.getChildCount());
        banner.getView().performClick();
        assertEquals(1, engine("nativeOnClick").size());
        // Hiding twice removes the view once, leaving the layout's one earlier child.
        banner.hide();
        banner.hide();
        idle();
        assertEquals(1, layout.getChildCount());
        // Destroying only clears the shown flag: the view stays where it is.
        banner.show();
        banner.destroy();
        idle();
        assertSame(layout, banner.getView().getParent());

        StandInInterstitialAdSource interstitial = new StandInInterstitialAdSource();
        // The delegate 77 comes back as a long in every engine callback.
        interstitial.setDelegate(77);
        // Showing before cache reports onErrorNative. After cache, isReady is true, and show
        // reports will-be-shown and was-closed with false, after which the ad is no longer ready.
        interstitial.show();
        assertEquals(List.of(77L), engine("onErrorNative").get(0).args);
        interstitial.cache();
        assertTrue(interstitial.isReady());
        interstitial.show();
        assertFalse(interstitial.isReady());
        assertEquals(List.of(77L), engine("onWillBeShownNative").get(0).args);
        assertEquals(List.of(77L, false), engine("onWasClosedNative").get(0).args);
        interstitial.cache();
        // dealloc drops a cached ad, so isReady is false again.
        interstitial.dealloc();
        assertFalse(interstitial.isReady());
    }
}
