/*
 * Hosts the app's WebView and passes Android events into the page. handleIncomingIntent turns
 * shared plain text and agent/add deep links into JSON detail for dispatchWebEvent, which posts a
 * script that fires a DOM CustomEvent. When the WebView is not ready, it keeps an external prompt
 * in pendingExternalPrompt for onResume to send. onCreate registers plugin classes before the
 * bridge starts, then sets up the WebView and handles the launch intent; onNewIntent handles later
 * intents. The lifecycle methods reset MAIN intents and clear their data, and picture-in-picture
 * changes are reported to the page.
 */
package com.belvodor.app;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Rational;
import android.webkit.WebView;

import com.whitestein.securestorage.SecureStoragePluginPlugin;

import org.json.JSONObject;

import unnamed.Bridge;
import unnamed.BridgeActivity;
import unnamed.NativeBridgeInterface;
import unnamed.ScriptEvaluator;

/**
 * Hosts the bridge WebView. Forwards shared text and agent/add deep links to the page as
 * "belvodor:external-agent-prompt" events, and reports picture-in-picture changes.
 */
public class MainActivity extends BridgeActivity {
    // When set, enter picture-in-picture as the user leaves the app.
    public boolean enterPipOnLeave = false;
    /**
     * Holds at most one prompt JSON waiting for the WebView; a newer prompt overwrites an older
     * one.
     */
    public String pendingExternalPrompt = null;

    /**
     * Enter Android picture-in-picture with a portrait aspect ratio.
     */
    public final boolean enterPipMode() {
        try {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            // Tall portrait ratio
            Rational aspectRatio = new Rational(9, 16);
            builder.setAspectRatio(aspectRatio);

            // Returns the platform's own success flag.
            return enterPictureInPictureMode(builder.build());
        } catch (Exception e) {
            // PiP not supported on this device or API level
            return false;
        }
    }

    public final void dispatchWebEvent(String eventName, String detailJson) {
        Bridge bridge = this.a;
        // While the bridge or WebView is missing, only external prompts are kept for later; other
        // events, such as PiP changes, are dropped.
        if (bridge == null || bridge.k == null) {
            if ("belvodor:external-agent-prompt".equals(eventName)) {
                pendingExternalPrompt = detailJson;
            }
            return;
        }

        WebView webView = bridge.k;
        String js;
        if ("belvodor:external-agent-prompt".equals(eventName)) {
            // The prompt is also stored in a page global, so page code can still read it after the
            // event has fired.
            js = "window.__pendingExternalAgentPrompt = " + detailJson + "; " +
                 "window.dispatchEvent(new CustomEvent('" + eventName + "', { detail: " + detailJson + " }));";
        } else {
            js = "window.dispatchEvent(new CustomEvent('" + eventName + "', { detail: " + detailJson + " }));";
        }
        // The script is posted to the WebView's message queue instead of being run inline.
        webView.post(new ScriptEvaluator(webView, js));
    }

    public final void handleIncomingIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        try {
            // Only text/plain shares are handled; the trimmed text is sent as both promptText and
            // rawText.
            if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(intent.getType())) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText == null || sharedText.trim().isEmpty()) {
                    return;
                }

                JSONObject detail = new JSONObject();
                detail.put("promptText", sharedText.trim());
                detail.put("rawText", sharedText.trim());
                detail.put("sourceModel", "Phone AI Share Sheet");
                dispatchWebEvent("belvodor:external-agent-prompt", detail.toString());
                // Removing the extra stops the same text from being sent again if this intent is
                // handled a second time.
                intent.removeExtra(Intent.EXTRA_TEXT);
                return;
            }

            if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
                Uri uri = intent.getData();
                String host = uri.getHost();
                // Matches on the host alone, ignoring case and scheme; e.g. "?items=milk,eggs"
                // with no prompt or text becomes "Add milk,eggs to my shopping list".
                if ("agent".equalsIgnoreCase(host) || "add".equalsIgnoreCase(host)) {
                    String prompt = uri.getQueryParameter("prompt");
                    if (prompt == null || prompt.trim().isEmpty()) {
                        prompt = uri.getQueryParameter("text");
                    }
                    String items = uri.getQueryParameter("items");
                    String source = uri.getQueryParameter("source");

                    if ((prompt == null || prompt.trim().isEmpty()) && items != null && !items.trim().isEmpty()) {
                        prompt = "Add " + items.trim() + " to my shopping list";
                    }
                    if (prompt == null || prompt.trim().isEmpty()) {
                        return;
                    }

                    JSONObject detail = new JSONObject();
                    detail.put("promptText", prompt.trim());
                    detail.put("rawText", uri.toString());
                    // Falls back to a fixed label when the link carries no source parameter.
                    detail.put("sourceModel", (source == null || source.isEmpty()) ? "Phone AI Deep Link" : source);
                    dispatchWebEvent("belvodor:external-agent-prompt", detail.toString());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called by Android when the PiP window mode changes.
     */
    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        try {
            JSONObject detail = new JSONObject();
            // "active" and "isInPip" carry the same value, so page code can read either key.
            detail.put("active", isInPictureInPictureMode);
            detail.put("isInPip", isInPictureInPictureMode);
            detail.put("mode", "android-pip");
            dispatchWebEvent("belvodor:pip-mode-changed", detail.toString());
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Register native plugins with the bridge BEFORE super.onCreate()
        this.d.b.add(CartInjectorPlugin.class);
        this.d.b.add(AudioSpeakerPlugin.class);
        this.d.b.add(SecureStoragePluginPlugin.class);

        // Clear data carried by a MAIN launch intent
        Intent intent = getIntent();
        if (intent != null) {
            if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                intent.setData(null);
            }
        }

        // The bridge fields are read only after this call; if the WebView is still missing, the
        // settings and interface are skipped but the intent is still handled.
        super.onCreate(savedInstanceState);

        // Set audio stream to media so the volume keys adjust media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable remote WebView debugging for debuggable builds
        if (0 != (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Allow media autoplay without user gesture and expose the native bridge to JS
        Bridge bridge = this.a;
        if (bridge != null && bridge.k != null) {
            android.webkit.WebSettings settings = bridge.k.getSettings();
            settings.setMediaPlaybackRequiresUserGesture(false);
            // The interface is exposed to page scripts under the name BelvoDorNativeBridge.
            bridge.k.addJavascriptInterface(new NativeBridgeInterface(this), "BelvoDorNativeBridge");
        }

        // If the WebView was not ready, dispatchWebEvent keeps an external prompt and onResume
        // sends it.
        handleIncomingIntent(intent);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, in onPause, onResume and clearLaunchIntent, see
        // this intent.
        setIntent(intent);
        if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            intent.setData(null);
        } else {
            handleIncomingIntent(intent);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Reset the current intent to a plain MAIN intent.
        Intent intent = getIntent();
        if (intent != null) {
            // Every pause turns the intent into a plain MAIN intent, so the MAIN check in onResume
            // also clears its data.
            intent.setData(null);
            intent.setAction(Intent.ACTION_MAIN);
        }
    }

    /**
     * Called when the user presses Home or switches away from the app.
     * Enters picture-in-picture when that is enabled.
     */
    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // With the default of false, leaving the app never enters PiP here.
        if (enterPipOnLeave) {
            enterPipMode();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Clear MAIN intent data again after resume.
        Intent intent = getIntent();
        if (intent != null) {
            if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                intent.setData(null);
            }
        }

        // Deliver a prompt that arrived before the WebView was ready.
        if (pendingExternalPrompt != null) {
            Bridge bridge = this.a;
            // If the WebView is still missing, the prompt stays stored and is tried again on the
            // next resume.
            if (bridge != null && bridge.k != null) {
                String pendingPrompt = pendingExternalPrompt;
                // The field is cleared before dispatch so the prompt is delivered only once.
                pendingExternalPrompt = null;
                dispatchWebEvent("belvodor:external-agent-prompt", pendingPrompt);
            }
        }
    }
}
