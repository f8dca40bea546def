/*
 * Routes cart requests and opens lists of URLs one at a time. injectCart checks the retailer,
 * picks a default cart URL when none is given, and resolves with it. dispatchBatchSequence
 * schedules one task per URL on its own single background thread; each task calls
 * launchBatchIntent and emits a progress event. The batch state (isSequenceActive,
 * sequenceExecutor, activeSequenceCall) is shared with cancelBatchSequence, handleOnDestroy and
 * the final task, all guarded by the plugin's monitor, and a new dispatch first cancels any
 * running sequence. clearLaunchIntent resets the host activity's intent.
 */
package com.belvodor.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.CapacitorPlugin;
import unnamed.JSObject;
import unnamed.Plugin;
import unnamed.PluginCall;
import unnamed.PluginMethod;

/**
 * CartInjector — native plugin for retailer storefront routing.
 *
 * Resolves cart requests with the retailer's storefront URL and launches
 * batch URL sequences, preferring the retailer's app when it is installed.
 */
@CapacitorPlugin(name = "CartInjector")
public class CartInjectorPlugin extends Plugin {

    // ─── Batch Sequence State ─────────────────────────────────────────────
    private final AtomicBoolean isSequenceActive = new AtomicBoolean(false);
    /**
     * Created for each dispatch and set back to null when the sequence finishes or is cancelled,
     * so it is null whenever no sequence has run.
     */
    private ScheduledExecutorService sequenceExecutor;
    /**
     * The dispatch call stays unresolved until its last batch runs or its sequence is cancelled;
     * setting it to null afterwards is what stops a second resolve.
     */
    private PluginCall activeSequenceCall;

    /**
     * Cancel any active batch sequence. Resolves the pending PluginCall.
     */
    private synchronized void cancelSequenceInternal(String reason) {
        // Cleared first so that tasks still running see the flag and return before launching
        // anything.
        isSequenceActive.set(false);
        if (sequenceExecutor != null && !sequenceExecutor.isShutdown()) {
            // shutdownNow discards delayed tasks that are still waiting and interrupts the worker
            // thread.
            sequenceExecutor.shutdownNow();
            sequenceExecutor = null;
        }
        if (activeSequenceCall != null) {
            JSObject result = new JSObject();
            result.k("success", false);
            result.k("cancelled", true);
            result.j("error", reason);
            // The pending dispatch is resolved rather than rejected, and the reason passed in goes
            // into its result.
            activeSequenceCall.resolve(result);
            activeSequenceCall = null;
        }
    }

    /**
     * Launch a VIEW intent for the URL, preferring the retailer's package when installed.
     */
    private boolean launchBatchIntent(String url, String pkg) {
        try {
            Context context = getContext();
            // A missing context or a blank URL returns false, which the caller reports as
            // launched=false.
            if (context == null || url == null || url.trim().isEmpty()) return false;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PackageManager pm = context.getPackageManager();

            if (pm != null && pkg != null && !pkg.isEmpty()) {
                try {
                    // getPackageInfo throws when the package is not installed, so setPackage is
                    // reached only for an installed package.
                    pm.getPackageInfo(pkg, 0);
                    intent.setPackage(pkg);
                } catch (Exception ignored) {
                    // Package not installed or not found — deliberately no-op
                }
            }
            // startActivity throws when nothing can handle the intent, so it is called only after
            // resolveActivity finds a handler, limited to the package if one was set.
            if (pm != null && intent.resolveActivity(pm) != null) {
                context.startActivity(intent);
                return true;
            }
            // Fallback when the package cannot handle the URL: clearing it lets any app that
            // handles the URL open it.
            intent.setPackage(null);
            if (pm != null && intent.resolveActivity(pm) != null) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception ignored) {}
        // Every failure, including an exception from startActivity, ends up here as false.
        return false;
    }

    /**
     * Cancel an active batch sequence.
     */
    @PluginMethod
    public void cancelBatchSequence(PluginCall call) {
        // Holding the monitor keeps a final scheduled task from resolving the old call between the
        // cancel and this resolve.
        synchronized (this) {
            cancelSequenceInternal("Cancelled by user or caller");
            JSObject result = new JSObject();
            result.k("success", true);
            result.k("cancelled", true);
            // This call is resolved separately from the dispatch call that was cancelled, and it
            // reports success even when no sequence was running.
            call.resolve(result);
        }
    }

    /**
     * Check if a batch sequence is currently running.
     */
    @PluginMethod
    public void isBatchSequenceRunning(PluginCall call) {
        JSObject result = new JSObject();
        // The atomic flag is read without the lock; it turns false on cancel or once the last
        // batch has run.
        result.k("running", isSequenceActive.get());
        call.resolve(result);
    }

    /**
     * Dispatch a sequence of batch URLs sequentially.
     */
    @PluginMethod
    public void dispatchBatchSequence(PluginCall call) {
        // Accepts either "urls" or "batchUrls"; "urls" wins when both are present.
        JSONArray urlsArray = call.getArray("urls");
        if (urlsArray == null) {
            urlsArray = call.getArray("batchUrls");
        }
        if (urlsArray == null || urlsArray.length() == 0) {
            call.reject("urls must be a non-empty array of URL strings");
            return;
        }

        final ArrayList<String> urls = new ArrayList<>();
        // Blank entries and entries that throw are skipped, so totalBatches can be smaller than
        // the array; e.g. ["a", "", " b "] gives "a" and "b".
        for (int i = 0; i < urlsArray.length(); i++) {
            try {
                String url = urlsArray.getString(i);
                if (url != null && !url.trim().isEmpty()) {
                    urls.add(url.trim());
                }
            } catch (JSONException ignored) {}
        }
        if (urls.isEmpty()) {
            call.reject("No valid URL strings found in urls array");
            return;
        }

        final long intervalMs;
        Integer intervalInt = call.getInt("intervalMs");
        // A zero, negative or missing interval falls back to 2500 ms.
        if (intervalInt != null && intervalInt > 0) {
            intervalMs = intervalInt;
        } else {
            intervalMs = 2500L;
        }

        final long firstDelayMs;
        Integer firstDelayInt = call.getInt("firstBatchDelayMs");
        // Zero is accepted here, but the schedule below treats zero the same as an unset first
        // delay.
        if (firstDelayInt != null && firstDelayInt >= 0) {
            firstDelayMs = firstDelayInt;
        } else {
            firstDelayMs = 0L;
        }

        final String retailer = call.getString("retailer", "");
        final String resolvedPackage;
        // An explicit packageName wins; otherwise a retailer equal to "target" in any case selects
        // the first built-in package, and any other value, including empty, selects the second.
        String explicitPkg = call.getString("packageName");
        if (explicitPkg != null && !explicitPkg.trim().isEmpty()) {
            resolvedPackage = explicitPkg.trim();
        } else if ("target".equalsIgnoreCase(retailer)) {
            resolvedPackage = "com.target.ui";
        } else {
            resolvedPackage = "com.walmart.android";
        }
        final int totalBatches = urls.size();

        // All setup runs under the monitor, so no cancel or finishing task can slip between
        // tearing down the old sequence and installing the new one.
        synchronized (this) {
            if (isSequenceActive.get()) {
                // The superseded call is resolved as cancelled before activeSequenceCall is
                // overwritten, so no pending call is left unresolved.
                cancelSequenceInternal("Superseded by new dispatchBatchSequence call");
            }
            isSequenceActive.set(true);
            this.activeSequenceCall = call;
            // Daemon worker thread for the scheduled batch launches
            this.sequenceExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "CartInjector-BatchSequence");
                // As a daemon, the thread does not keep the process alive; with a single thread,
                // tasks run one at a time in delay order.
                thread.setDaemon(true);
                return thread;
            });

            for (int i = 0; i < totalBatches; i++) {
                final int currentIndex = i;
                final String batchUrl = urls.get(i);
                final boolean isLast = (i == totalBatches - 1);

                long delayMs;
                // Every delay is measured from now, not from the previous batch. With intervalMs
                // 2500 and no first delay, the delays are 0, 2500 and 5000 ms; with
                // firstBatchDelayMs 1000 they are 0, 1000 and 3500 ms.
                if (i == 0) {
                    delayMs = 0;
                } else if (i == 1 && firstDelayMs > 0) {
                    delayMs = firstDelayMs;
                } else if (firstDelayMs > 0) {
                    delayMs = firstDelayMs + (i - 1) * intervalMs;
                } else {
                    delayMs = intervalMs + (i - 1) * intervalMs;
                }

                sequenceExecutor.schedule(() -> {
                    // Tasks belonging to a cancelled sequence return here without launching or
                    // reporting.
                    if (!isSequenceActive.get()) return;

                    // A failed launch does not stop the sequence; it only shows up as
                    // launched=false in the progress event.
                    boolean launched = launchBatchIntent(batchUrl, resolvedPackage);

                    String stage = isLast ? "complete" : "batch_dispatched";
                    JSObject progress = new JSObject();
                    progress.j("stage", stage);
                    progress.f(currentIndex, "index");
                    progress.f(currentIndex + 1, "current");
                    progress.f(totalBatches, "total");
                    progress.j("url", batchUrl);
                    progress.k("launched", launched);
                    // With 3 batches the percentages are 33, 67 and 100 after rounding.
                    progress.f(Math.round(((float)(currentIndex + 1) / totalBatches) * 100), "percent");
                    notifyListeners("batchSequenceProgress", progress);

                    if (isLast) {
                        // Uses the same monitor as cancelSequenceInternal, so the call is resolved
                        // at most once. A task whose call was cancelled or superseded leaves the
                        // state of the sequence that replaced it alone.
                        synchronized (CartInjectorPlugin.this) {
                            if (activeSequenceCall != call) return;
                            isSequenceActive.set(false);
                            JSObject resolved = new JSObject();
                            resolved.k("success", true);
                            resolved.f(totalBatches, "total");
                            resolved.f(totalBatches, "dispatched");
                            resolved.j("mode", "direct_navigation");
                            resolved.j("message", "All batches dispatched successfully");
                            activeSequenceCall.resolve(resolved);
                            activeSequenceCall = null;
                            // The plain shutdown lets this running task finish, and the executor
                            // is dropped so the next dispatch creates its own.
                            sequenceExecutor.shutdown();
                            sequenceExecutor = null;
                        }
                    }

                }, delayMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        // Resolves any pending dispatch as cancelled and stops its thread when the plugin is torn
        // down.
        cancelSequenceInternal("Plugin destroyed");
    }

    /**
     * Report the cart items for the retailer and resolve with its storefront URL.
     */
    @PluginMethod
    public void injectCart(PluginCall call) {
        String retailer = call.getString("retailer", "");
        JSONArray items = call.getArray("items");
        String targetCartUrl = call.getString("targetCartUrl", "");

        // The retailer defaults to an empty string, so leaving it out is rejected here.
        if (retailer == null || retailer.trim().isEmpty()) {
            call.reject("Retailer must be specified");
            return;
        }

        // A missing items array counts as zero items; the items are only counted and never read.
        int totalItems = items != null ? items.length() : 0;
        // Only a retailer matching the first literal in any case gets the first cart URL; every
        // other retailer gets the second.
        if (targetCartUrl == null || targetCartUrl.isEmpty()) {
            if ("walmart".equalsIgnoreCase(retailer)) {
                targetCartUrl = "https://www.walmart.com/cart";
            } else {
                targetCartUrl = "https://www.target.com/co-cart";
            }
        }

        // With no items, resolve right away without a progress event.
        if (totalItems == 0) {
            JSObject result = new JSObject();
            result.k("success", true);
            result.f(0, "addedCount");
            result.j("targetCartUrl", targetCartUrl);
            result.k("openedUrl", true);
            result.j("mode", "direct_navigation");
            result.j("message", "Opened retailer storefront with restock items");
            call.resolve(result);
            return;
        }

        // Completion is reported at once, with current and total both equal to the item count.
        JSObject progress = new JSObject();
        progress.j("stage", "complete");
        progress.f(totalItems, "current");
        progress.f(totalItems, "total");
        progress.f(100, "percent");
        progress.j("retailer", retailer);
        notifyListeners("cartInjectionProgress", progress);

        JSObject result = new JSObject();
        result.k("success", true);
        result.f(totalItems, "addedCount");
        result.j("targetCartUrl", targetCartUrl);
        result.k("openedUrl", true);
        result.j("mode", "direct_navigation");
        result.j("message", "Opened retailer storefront with restock items");
        call.resolve(result);
    }

    /**
     * Clear any pending launch intent data.
     */
    @PluginMethod
    public void clearLaunchIntent(PluginCall call) {
        // Replacing the data and action means a later read of the activity's intent no longer sees
        // the earlier deep link.
        if (getActivity() != null && getActivity().getIntent() != null) {
            getActivity().getIntent().setData(null);
            getActivity().getIntent().setAction(Intent.ACTION_MAIN);
        }
        JSObject result = new JSObject();
        result.k("cleared", true);
        call.resolve(result);
    }
}
