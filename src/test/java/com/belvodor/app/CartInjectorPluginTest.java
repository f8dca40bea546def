/*
 * Robolectric tests that call the CartInjector plugin through the activity's bridge, the way the
 * page would. Each call gets a queue that receives its answer, either resolved data or the reject
 * message. addListener calls stay registered, so their queue fills with every later event of that
 * name. Fake installed packages decide which apps can open https links. The tests then check the
 * started VIEW intents, the progress events and the resolved totals for cart injection, for batch
 * dispatch with its supersede, cancel and destroy paths, and for clearing the launch intent.
 */
package com.belvodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import unnamed.JSObject;
import unnamed.PluginCall;

/**
 * The page's calls to CartInjector, made through the bridge that MainActivity builds.
 */
@RunWith(RobolectricTestRunner.class)
public class CartInjectorPluginTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the bridge and its plugins exist before each
        // test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Calls a CartInjector method; the queue gets each answer: the data, or the reject message. */
    private LinkedBlockingQueue<Object> call(String method, JSObject options) {
        LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // A resolve puts its data on the queue and a reject puts its message string there, so
        // tests tell them apart by type.
        activity.a.callPluginMethod("CartInjector", method,
                new PluginCall(options, (data, error) -> answers.add(data != null ? data : error)));
        return answers;
    }

    private LinkedBlockingQueue<Object> listen(String eventName) {
        // The plugin keeps this call and resolves it once per notified event, so the queue
        // collects every event of that name.
        return call("addListener", new JSObject().j("eventName", eventName));
    }

    private static Object next(LinkedBlockingQueue<Object> answers) throws InterruptedException {
        // A timeout fails the test with a message instead of passing null on to a cast.
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer in time", answer != null);
        return answer;
    }

    private static JSObject urls(String... urls) throws Exception {
        // 20 ms between URLs keeps multi-URL runs short; tests that need a sequence still running
        // override it with 60000.
        JSObject options = new JSObject().f(20, "intervalMs");
        options.put("urls", new JSONArray(urls));
        return options;
    }

    private void install(String packageName, boolean opensHttps) {
        // Every package gets a launchable activity, but only with opensHttps does it also get a
        // browsable https VIEW filter, so only then can it resolve a shop link.
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(component);
        if (opensHttps) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addDataScheme("https");
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    /** Dispatches one URL under "batchUrls" and returns the VIEW intent started for it, if any. */
    private Intent dispatchOne(JSObject options) throws Exception {
        // The plugin also reads URLs under batchUrls, so the caller's options need no urls key
        // here; when no activity was started the result is null.
        options.put("batchUrls", new JSONArray().put("https://shop.example/1"));
        assertTrue(((JSObject) next(call("dispatchBatchSequence", options))).getBoolean("success"));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void injectCartResolvesStorefrontUrlAfterOneProgressEvent() throws Exception {
        LinkedBlockingQueue<Object> events = listen("cartInjectionProgress");
        JSObject options = new JSObject().j("retailer", "Walmart");
        options.put("items", new JSONArray().put("milk").put("eggs"));

        JSObject result = (JSObject) next(call("injectCart", options));

        assertEquals(2, result.getInt("addedCount"));
        // Walmart with no targetCartUrl option resolves to Walmart's cart page, and addedCount
        // equals the number of items.
        assertEquals("https://www.walmart.com/cart", result.getString("targetCartUrl"));
        JSObject progress = (JSObject) next(events);
        assertEquals(100, progress.getInt("percent"));
        assertEquals("complete", progress.getString("stage"));
        // Exactly one event, complete at 100 percent, is sent per injection.
        assertTrue(events.isEmpty());
    }

    @Test
    public void injectCartPicksUrlByRetailerAndRejectsBlankRetailer() throws Exception {
        JSObject other = new JSObject().j("retailer", "Kroger");
        other.put("items", new JSONArray().put("milk"));
        // Kroger resolves to the Target co-cart URL; once targetCartUrl is set on the same options
        // object, it replaces the derived URL.
        assertEquals("https://www.target.com/co-cart", ((JSObject) next(call("injectCart", other))).get("targetCartUrl"));
        other.j("targetCartUrl", "https://cart.example/mine");
        assertEquals("https://cart.example/mine", ((JSObject) next(call("injectCart", other))).get("targetCartUrl"));

        LinkedBlockingQueue<Object> events = listen("cartInjectionProgress");
        // Without items the call still resolves, with addedCount 0, and the listener added just
        // before receives no event.
        assertEquals(0, ((JSObject) next(call("injectCart", new JSObject().j("retailer", "walmart")))).get("addedCount"));
        assertTrue(events.isEmpty());
        // A retailer made only of spaces is rejected the same way as a missing one.
        assertEquals("Retailer must be specified", next(call("injectCart", new JSObject().j("retailer", "  "))));
        assertEquals("Retailer must be specified", next(call("injectCart", new JSObject())));
    }

    @Test
    public void dispatchBatchSequenceOpensEachUrlInOrderAndResolvesTotals() throws Exception {
        install("com.browser", true);
        LinkedBlockingQueue<Object> events = listen("batchSequenceProgress");

        JSObject result = (JSObject) next(call("dispatchBatchSequence",
                urls("https://shop.example/1", "https://shop.example/2", "https://shop.example/3")));

        assertEquals(3, result.getInt("total"));
        assertEquals(3, result.getInt("dispatched"));
        // Percent is the dispatched share rounded to the nearest whole number: 1/3 gives 33, 2/3
        // (66.7) gives 67 and 3/3 gives 100.
        int[] percents = {33, 67, 100};
        for (int i = 0; i < 3; i++) {
            JSObject progress = (JSObject) next(events);
            assertEquals(percents[i], progress.getInt("percent"));
            assertEquals(i == 2 ? "complete" : "batch_dispatched", progress.getString("stage"));
            assertTrue(progress.getBoolean("launched"));
        }
        // Robolectric hands back the latest start first.
        for (int i = 3; i >= 1; i--) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse("https://shop.example/" + i), started.getData());
        }
    }

    @Test
    public void dispatchBatchSequencePrefersTheRetailersAppThenAnyHandler() throws Exception {
        LinkedBlockingQueue<Object> events = listen("batchSequenceProgress");
        // With nothing installed the plugin starts no intent, and the event reports launched
        // false, yet the call still resolves with success.
        assertNull(dispatchOne(new JSObject()));
        assertFalse(((JSObject) next(events)).getBoolean("launched"));

        // Target's app opens https and Walmart's does not, so preferring the retailer's app is
        // tested apart from whether that app can open the link.
        install("com.browser", true);
        install("com.walmart.android", false);
        install("com.target.ui", true);
        // Retailer names match regardless of case, and a packageName option, with its spaces
        // trimmed, pins that app even when the retailer names another.
        assertEquals("com.target.ui", dispatchOne(new JSObject().j("retailer", "TARGET")).getPackage());
        assertEquals("com.target.ui", dispatchOne(new JSObject().j("retailer", "Walmart")
                .j("packageName", " com.target.ui ")).getPackage());
        // Walmart's app is installed but can't open the URL, so the intent goes out unpinned.
        Intent started = dispatchOne(new JSObject().j("retailer", "Walmart"));
        assertNull(started.getPackage());
        assertEquals(Uri.parse("https://shop.example/1"), started.getData());
    }

    @Test
    public void dispatchBatchSequenceRejectsMissingEmptyOrBlankUrls() throws Exception {
        // Empty and missing arrays share one message; an array of blank strings passes that check
        // and fails the next one, once the blanks are dropped.
        assertEquals("urls must be a non-empty array of URL strings", next(call("dispatchBatchSequence", urls())));
        assertEquals("urls must be a non-empty array of URL strings",
                next(call("dispatchBatchSequence", new JSObject())));
        assertEquals("No valid URL strings found in urls array",
                next(call("dispatchBatchSequence", urls(" ", ""))));
    }

    @Test
    public void newDispatchSupersedesTheRunningOne() throws Exception {
        // With a 60-second interval the first sequence is still waiting after URL 1 when the
        // second call arrives.
        LinkedBlockingQueue<Object> first = call("dispatchBatchSequence",
                urls("https://shop.example/1", "https://shop.example/2").f(60000, "intervalMs"));
        LinkedBlockingQueue<Object> second = call("dispatchBatchSequence", urls("https://shop.example/3"));

        // Superseding resolves the older call with success false rather than rejecting it, so next
        // yields a JSObject.
        JSObject cancelled = (JSObject) next(first);
        assertFalse(cancelled.getBoolean("success"));
        assertEquals("Superseded by new dispatchBatchSequence call", cancelled.getString("error"));
        assertTrue(((JSObject) next(second)).getBoolean("success"));

        // A dispatch made as the last batch reports itself keeps its own sequence and totals.
        JSObject followUp = urls("https://shop.example/4", "https://shop.example/5").f(1000, "intervalMs");
        LinkedBlockingQueue<LinkedBlockingQueue<Object>> third = new LinkedBlockingQueue<>();
        // This listener runs inside the /6 dispatch's progress event and starts the follow-up
        // before that sequence has finished, handing the follow-up's queue out through third.
        activity.a.callPluginMethod("CartInjector", "addListener", new PluginCall(
                new JSObject().j("eventName", "batchSequenceProgress"), (data, error) -> {
                    if (data.optString("url").endsWith("/6")) third.add(call("dispatchBatchSequence", followUp));
                }));
        next(call("dispatchBatchSequence", urls("https://shop.example/6")));
        // take blocks until the follow-up exists; its two URLs, one second apart, finish well
        // within next's ten-second wait.
        JSObject resolved = (JSObject) next(third.take());
        assertTrue(resolved.getBoolean("success"));
        assertEquals(2, resolved.getInt("total"));
    }

    @Test
    public void cancelStopsTheRunningSequence() throws Exception {
        install("com.browser", true);
        LinkedBlockingQueue<Object> events = listen("batchSequenceProgress");
        LinkedBlockingQueue<Object> dispatch = call("dispatchBatchSequence",
                urls("https://shop.example/1", "https://shop.example/2").f(60000, "intervalMs"));
        // The first event shows that URL 1 was opened and that the sequence sits in its long wait
        // before it is queried and cancelled.
        next(events);
        assertTrue(((JSObject) next(call("isBatchSequenceRunning", new JSObject()))).getBoolean("running"));

        JSObject cancel = (JSObject) next(call("cancelBatchSequence", new JSObject()));

        assertTrue(cancel.getBoolean("success"));
        JSObject cancelled = (JSObject) next(dispatch);
        assertTrue(cancelled.getBoolean("cancelled"));
        assertEquals("Cancelled by user or caller", cancelled.getString("error"));
        assertFalse(((JSObject) next(call("isBatchSequenceRunning", new JSObject()))).getBoolean("running"));
        // The cancel came during the 60-second wait, so only URL 1 was ever started.
        assertEquals(Uri.parse("https://shop.example/1"), shadowOf(activity).getNextStartedActivity().getData());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clearLaunchIntentLeavesAPlainMainIntent() throws Exception {
        // A new activity launched from a deep link replaces the one from launch, so call reaches
        // this activity's bridge.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("belvodor://agent?prompt=hi"))).setup().get();

        JSObject result = (JSObject) next(call("clearLaunchIntent", new JSObject()));

        assertTrue(result.getBoolean("cleared"));
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        assertNull(activity.getIntent().getData());
    }

    @Test
    public void destroyResolvesThePendingSequenceAsCancelled() throws Exception {
        LinkedBlockingQueue<Object> dispatch = call("dispatchBatchSequence",
                urls("https://shop.example/1", "https://shop.example/2").f(60000, "intervalMs"));

        // Destruction reaches each plugin's handleOnDestroy through the bridge, and the waiting
        // dispatch resolves with success false.
        controller.pause().stop().destroy();

        JSObject cancelled = (JSObject) next(dispatch);
        assertFalse(cancelled.getBoolean("success"));
        assertEquals("Plugin destroyed", cancelled.getString("error"));
    }
}
